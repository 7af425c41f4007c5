/*
 * Shows one organization node as a RecyclerView with two row layouts: its people first, then its
 * organizations. bindData loads both lists through the DAO helpers and returns their combined
 * count; bindData itself does not notify the RecyclerView. getItemViewType and getItem share one
 * index rule: positions below personList.size() are people, and the rest are organizations offset
 * by that size. Clicks on either row type go to a single OnOrgItemClickListener with the row view,
 * the position and the backing object.
 */
package com.evrerel.ercs.contact.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.bean.Organization;
import com.evrerel.ercs.app.db.daohelper.ContactOrgDaoHelper;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;

import java.util.ArrayList;
import java.util.List;

public class OrgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_TYPE_ORG = 0;
    private static final int ITEM_TYPE_PERSON = 1;

    private List<Organization> orgList = new ArrayList<>();
    private Organization currentOrg;
    private List<ContactOrg> personList = new ArrayList<>();

    /**
     * A null org returns 0 and leaves the previously bound lists and currentOrg in place.
     */
    public int bindData(Organization org) {
        if (org == null) return 0;
        currentOrg = org;
        orgList.clear();
        personList.clear();
        // Loads the organizations that OrgDaoHelper.getDescdents returns for this node, and the
        // ContactOrg links stored under its org id.
        orgList = OrgDaoHelper.getInstance().getDescdents(currentOrg);
        personList = ContactOrgDaoHelper.getInstance().getDataByOrgId(currentOrg.getOrg_id());
        MyLogger.getLogger().e("personList.size:" + (personList == null ? 0 : personList.size()));
        // Null results are replaced by empty lists so that size() and getItem never dereference
        // null.
        if (orgList == null) {
            orgList = new ArrayList<>();
        }
        if (personList == null) {
            personList = new ArrayList<>();
        }
        // For example, 3 people and 2 organizations return 5, the same value that getItemCount
        // then reports.
        return orgList.size() + personList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == ITEM_TYPE_ORG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_org_item, parent, false);
            holder = new OrgViewHolder(view);
        } else if(viewType == ITEM_TYPE_PERSON){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_person_item, parent, false);
            holder = new PersonViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 people, positions 0–2 are person rows and positions 3 and above are organization
        // rows.
        return position < personList.size() ? ITEM_TYPE_PERSON : ITEM_TYPE_ORG;
    }

    public Object getItem(int position) {
        // With 3 people, position 4 maps to orgList.get(1).
        return position < personList.size() ? personList.get(position) : orgList.get(position - personList.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof OrgViewHolder){
            final Organization temp = (Organization) getItem(position);
            final OrgViewHolder orgViewHolder = (OrgViewHolder) holder;
            orgViewHolder.orgNameTv.setText(temp.getName());
            orgViewHolder.orgWholeRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ViewUtil.canClick()) {
                        if (mListener != null) {
                            // The item is looked up again at click time from the position captured
                            // at bind time.
                            mListener.onItemClick(orgViewHolder.orgWholeRl, position, getItem(position));
                        }
                    }
                }
            });
        }else if(holder instanceof PersonViewHolder){
            final ContactOrg contactOrg = (ContactOrg) getItem(position);
            Contact contact = contactOrg.getContact();
            final PersonViewHolder personViewHolder = (PersonViewHolder) holder;
            if (contact != null) {
                personViewHolder.personNameTv.setText(contact.getName());
                personViewHolder.personPhoneTv.setText(contact.getPhone());
                personViewHolder.personWholeRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewUtil.canClick()) {
                            if (mListener != null) {
                                mListener.onItemClick(personViewHolder.personWholeRl, position, getItem(position));
                            }
                        }
                    }
                });
                personViewHolder.personImage.setVisibility(View.VISIBLE);
                // The avatar is keyed by the ContactOrg's uid, while the avatar time and name come
                // from its Contact.
                HeadImgCreate.getAvatarBitmap(personViewHolder.personImage, contactOrg.getUid(), contact.getAvatarTime(), contact.getName());
            }
        }
    }

    @Override
    public int getItemCount() {
        return orgList.size() + personList.size();
    }

    private OnOrgItemClickListener mListener;

    /**
     * Both row types report through onItemClick, whose Object is either an Organization or a
     * ContactOrg, depending on the row.
     */
    public interface OnOrgItemClickListener {
        void onItemClick(View view, int position, Object object);

        void onItemLongClick(View view, int position);
    }

    public void setOnOrgItemClickListener(OnOrgItemClickListener onOrgItemClickListener) {
        this.mListener = onOrgItemClickListener;
    }


    public static class OrgViewHolder extends RecyclerView.ViewHolder {
        private TextView orgNameTv;
        private View orgWholeRl;

        public OrgViewHolder(View itemView) {
            super(itemView);
            orgNameTv = (TextView) itemView.findViewById(R.id.contact_org_name_tv);
            orgWholeRl = itemView.findViewById(R.id.contact_org_rl);
        }
    }

    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        private TextView personNameTv;
        private TextView personPhoneTv;
        private ImageView personImage;
        private View personWholeRl;

        public PersonViewHolder(View itemView) {
            super(itemView);
            personNameTv = (TextView) itemView.findViewById(R.id.contact_person_name_tv);
            personWholeRl = itemView.findViewById(R.id.contact_person_rl);
            personImage = (ImageView) itemView.findViewById(R.id.contact_person_riv);
            personPhoneTv = (TextView) itemView.findViewById(R.id.contact_person_phone_tv);
        }
    }

}
