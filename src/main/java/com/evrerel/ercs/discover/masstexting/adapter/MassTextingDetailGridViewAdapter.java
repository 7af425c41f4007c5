/*
 * Fills a grid of contacts for a mass-text detail screen. Items whose uid is "plus" or "delete"
 * are placeholders shown with a fixed drawable and no name, while every other item shows the
 * contact's avatar and name. The inner click listener opens a contact's detail screen.
 */
package com.evrerel.ercs.discover.masstexting.adapter;

import android.content.Context;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;

import java.util.List;

public class MassTextingDetailGridViewAdapter extends CommonAdapter<Contact> {
    private Context context;

    public MassTextingDetailGridViewAdapter(Context context, List<Contact> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
        // mDatas is set to the caller's list object itself, so the adapter and the caller share
        // one list.
        this.mDatas = mDatas;
    }


    @Override
    public void convert(ViewHolder holder, Contact contact, int position) {
        // The uid is compared against string markers, so each contact must have a non-null uid.
        // The two marker values select fixed drawable icons instead of a loaded avatar.
        if (contact.getUid().equals("plus")) {
            HeadImgCreate.getAvatarBitmap(((RoundImageView) holder.getView(R.id.riv_msg_detail_item_portrait)), "drawable://2130838062", 0, null);
            holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
            holder.setText(R.id.tv_msg_detail_item_name, "");
        } else if (contact.getUid().equals("delete")) {
            HeadImgCreate.getAvatarBitmap(((RoundImageView) holder.getView(R.id.riv_msg_detail_item_portrait)), "drawable://2130838063", 0, null);
            holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
            holder.setText(R.id.tv_msg_detail_item_name, "");
        } else {
            // Real contacts get an avatar built from uid, avatar time and name. The delete badge
            // is hidden here, as in the placeholder branches.
            HeadImgCreate.getAvatarBitmap((RoundImageView) holder.getView(R.id.riv_msg_detail_item_portrait), contact.getUid(), contact.getAvatarTime(), contact.getName());
            holder.setText(R.id.tv_msg_detail_item_name, contact == null ? "未知成员" : contact.getName());
            holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
        }
    }

    private class ItemOnClickListener implements View.OnClickListener {

        private Contact contact;

        public ItemOnClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_msg_detail_item:
                    if (ViewUtil.canClick())
                        ContactDetailActivity.showDetailActivity(context, contact);
                    break;
            }
        }
    }
}
