/*
 * Lists members sorted by pinyin under letter headers. Each row has an avatar, a name and an edit
 * icon that opens TeamSingleMemberOperActivity for that member. setData sorts the contacts and
 * builds ListItem rows through ListItemUtil.buildDataList; the two-argument form also places a
 * "创建者" header and the creator at the top. convert styles each row by its type, and
 * getPositionForSection lets an index bar jump to a letter header. A row tap and an edit-icon tap
 * both open the same member screen.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.ListItem;
import com.evrerel.ercs.main.activity.TeamSingleMemberOperActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactEditAdapter extends CommonAdapter<ListItem> implements IContactBaseAdapter, SectionIndexer {


    private Context context;

    public ContactEditAdapter(Context context, List<ListItem> mData,  int itmeLayoutId) {
        super(context, mData, itmeLayoutId);
        // If no list is in place after the base constructor runs, an empty one is used so that
        // getCount, get and add have a list to work on.
        if (this.mDatas == null) {
            this.mDatas = new ArrayList<ListItem>();
        }
        this.context = context;
    }

    public ContactEditAdapter(Context context,int itmeLayoutId){
        super(context, new ArrayList<ListItem>(),itmeLayoutId);
        this.context = context;
    }

    /**
     * Sorts the caller's list in place with PinYinUtility.compare on each pinyin, so the list must
     * be mutable and the caller sees the new order too. Nothing here redraws the view.
     */
    public void setData(List<Contact> list) {
        Collections.sort(list, new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                return PinYinUtility.compare(contact1.getPinyin(),contact2.getPinyin());
            }
        });
        this.mDatas = ListItemUtil.buildDataList(list, null, false, false, false);
    }

    public void setData(List<Contact> list,Contact creater) {
        Collections.sort(list, new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                return PinYinUtility.compare(contact1.getPinyin(),contact2.getPinyin());
            }
        });
        this.mDatas = ListItemUtil.buildDataList(list, null, false, false, false);
        // When a creator is given, a "创建者" header and the creator's row are inserted at indexes 0
        // and 1, placing them above the alphabetical rows.
        if(creater!=null){
            this.mDatas.add(0,new ListItem("创建者"));
            this.mDatas.add(1,new ListItem(creater));
        }
    }

    /**
     * item click listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        // Only contact rows respond; header rows are ignored. Unlike the edit icon, this path is
        // not gated by ViewUtil.canClick().
        ListItem item = mDatas.get(position);
        if (item.getType() == ListItem.CONTACT) {
            Contact contact = (Contact) item.getData();
            TeamSingleMemberOperActivity.showTeamSingleMemberOperActivity(mContext, contact);
        }
    }

    @Override
    public AdapterType getType() {
        return AdapterType.SELECT_CONTACT;
    }

    @Override
    public void convert(ViewHolder helper, ListItem item, int position) {
        if (item.getType() == ListItem.CONTACT) {
            /*contact item*/
            Contact contact = (Contact) item.getData();
            if (contact != null) {
                displayContactItem(helper);
                displayDivider(helper, position);
                helper.setText(R.id.tv_name, contact.getName());
                HeadImgCreate.getAvatarBitmap((RoundImageView) helper.getView(R.id.riv_avatar),
                        contact.getUid(),contact.getAvatarTime(),contact.getName());

                // The contact is stored on the icon so the shared imageViewOnClickListener knows
                // which member to open.
                ImageView imageView = (ImageView)helper.getView(R.id.iv_select_edit);
                imageView.setOnClickListener(imageViewOnClickListener);
                imageView.setTag(contact);
            }
        } else if (item.getType() == ListItem.CHARACTER) {
                /* section type */
            displayCharacterItem(helper);
            helper.setText(R.id.tv_section_text, (String) item.getData());
        }
    }


    /**
     * sectionIndex is compared with a char, so callers pass a character code such as 67 for 'C'.
     * Each remaining header's first character is uppercased and mapped through
     * PinYinUtility.getSorkKey. The first header whose uppercased key starts with that character
     * gives the row index, and -1 means no match.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            ListItem listItem = mDatas.get(i);
            if (listItem.getType() != ListItem.CONTACT) {
                if (listItem.getType() == ListItem.CHARACTER) {
                    String itemStr = (String)listItem.getData();
                    // The "群主" and "创建者" headers are never index-bar targets.
                    if("群主".equals(itemStr) || "创建者".equals(itemStr)){
                        continue;
                    }
                    char sectionChar = itemStr.toUpperCase().charAt(0);
                    String section = String.valueOf(sectionChar);
                    section = PinYinUtility.getSorkKey(section);
                    // A null or empty key stops the search with -1 instead of moving on to later
                    // headers.
                    if (section == null || section.length() == 0) {
                        return -1;
                    }
                    sectionChar = section.toUpperCase().charAt(0);
                    if (sectionChar == sectionIndex) {
                        return i;
                    }
                }

            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {

        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /***
     * option menu item type  view mangment.
     */
    private void displayOptionItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.rl_item_content, View.VISIBLE);
        holder.setViewVisibility(R.id.rl_section_layout, View.GONE);
        holder.setViewVisibility(R.id.iv_select_edit, View.GONE);
    }

    /*******
     * section type.
     */
    private void displayCharacterItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.rl_item_content, View.GONE);
        holder.setViewVisibility(R.id.rl_section_layout, View.VISIBLE);
    }

    /*******
     * contact item view visable.
     */
    private void displayContactItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.rl_item_content, View.VISIBLE);
        holder.setViewVisibility(R.id.rl_section_layout, View.GONE);
        holder.setViewVisibility(R.id.iv_select_edit, View.VISIBLE);
    }

    /**
     * The divider is hidden only on a row directly followed by a letter header, so each group ends
     * without a line; the last row keeps it. It reads mDatas at position + 1, so position must be
     * below getCount().
     */
    private void displayDivider(ViewHolder helper, int position) {

        if (position + 1 == getCount()) {
            helper.setViewVisibility(R.id.content_divider, View.VISIBLE);
        } else {
            if (mDatas.get(position + 1).getType() == ListItem.CHARACTER) {
                helper.setViewVisibility(R.id.content_divider, View.GONE);
            } else {
                helper.setViewVisibility(R.id.content_divider, View.VISIBLE);
            }
        }
    }

    /**
     * Runs only when ViewUtil.canClick() returns true, and opens the member screen for the contact
     * stored on the icon in convert.
     */
    private View.OnClickListener imageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        if(ViewUtil.canClick()){
                Contact c = (Contact) v.getTag();

                TeamSingleMemberOperActivity.showTeamSingleMemberOperActivity(mContext,c);
            }

        }
    };
}
