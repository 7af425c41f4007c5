/*
 * Shows a list of contacts given as id strings. Each bind looks up the Contact through
 * ContactDaoHelper and shows its name and avatar; when the lookup finds nothing, the row shows a
 * placeholder name instead. A tap on a row is passed to an optional OnItemClickListener, and only
 * when ViewUtil.canClick() allows it.
 */
package com.evrerel.ercs.discover.attendance.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;

import java.util.ArrayList;

public class StateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;

    /**
     * The callback receives the row's Contact, which is null when the database lookup for that id
     * failed.
     */
    public interface OnItemClickListener {
        void onItemClick(Contact contact);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Contact ids, one row per entry in list order; the caller's list is stored as given.
     */
    private ArrayList<String> stateDetailList;

    private boolean needContent = true;

    public StateListAdapter(ArrayList<String> data, Context context, boolean needContent) {
        this.stateDetailList = data;
        this.mContext = context;
        this.needContent = needContent;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.states_list_item, parent, false);
        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewItemHolder vh = (ViewItemHolder) holder;
        // The lookup runs on every bind rather than being cached, so a contact added to the
        // database later shows up the next time its row is rebound.
        final Contact contact = ContactDaoHelper.getInstance().getDataById(stateDetailList.get(position));
        if (contact != null) {
            vh.mTitleTv.setText(contact.getName());
            HeadImgCreate.getAvatarBitmap(vh.mHeadIv, contact.getUid(), contact.getAvatarTime(), contact.getName());
        } else {
            vh.mTitleTv.setText("未知");
            HeadImgCreate.getAvatarBitmap(vh.mHeadIv, "", 0, "未知");
        }

        // A new click listener is set on each bind and captures this row's contact. A recycled
        // holder therefore always reports the contact it currently shows.
        vh.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is forwarded only when canClick() returns true and a listener has been
                // set; otherwise it is dropped silently.
                if (ViewUtil.canClick()) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(contact);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return stateDetailList.size();
    }

    public static class ViewItemHolder extends RecyclerView.ViewHolder {
        //布局中可见的组件
        public RoundImageView mHeadIv;
        public TextView mTitleTv;
        public RelativeLayout mCardView;
        public View mLine;
        public ViewItemHolder(View v) {
            super(v);
            mCardView = (RelativeLayout) v.findViewById(R.id.main_rl);
            mHeadIv = (RoundImageView) v.findViewById(R.id.head_iv);
            mTitleTv = (TextView) v.findViewById(R.id.name_tv);
            mLine = v.findViewById(R.id.line);
        }
    }
}
