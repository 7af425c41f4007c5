/*
 * Fills a grid of chat members for ChatDetailActivity. Two placeholder entries, with uid "plus"
 * and "delete", stand for the add and remove tiles. Real contacts get a generated avatar and their
 * name. They show a delete badge only while the activity is in delete mode and the contact is not
 * the logged-in user. Tapping a tile either calls back into the activity for a placeholder or
 * opens that member's contact detail screen.
 */
package com.evrerel.ercs.message.adapter;

import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ChatDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ChatDetailGridViewAdapter extends CommonAdapter<Contact> {

	/**
	 * Typed as ChatDetailActivity, not a plain Context, so the adapter can query delete mode and
	 * call the add and remove callbacks.
	 */
	private ChatDetailActivity context;

	public ChatDetailGridViewAdapter(ChatDetailActivity context, List<Contact> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		this.context = context;
		this.mDatas = mDatas;
	}

	@Override
	public void convert(ViewHolder holder, Contact contact, int position) {
		if (contact.getUid().equals("plus")) {
			ImageLoader.getInstance().displayImage("drawable://2130838062", (RoundImageView) holder.getView(R.id.riv_msg_detail_item_portrait));
			holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
			holder.setText(R.id.tv_msg_detail_item_name, "");

		} else if (contact.getUid().equals("delete")) {
			ImageLoader.getInstance().displayImage("drawable://2130838063", (RoundImageView) holder.getView(R.id.riv_msg_detail_item_portrait));
			holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
			holder.setText(R.id.tv_msg_detail_item_name, "");
		} else {
			// The avatar is built from the uid, avatar time and name.
			HeadImgCreate.getAvatarBitmap((RoundImageView) holder.getView(R.id.riv_msg_detail_item_portrait), contact.getUid(), contact.getAvatarTime(), contact.getName());

			holder.setText(R.id.tv_msg_detail_item_name, contact == null ? "未知成员" : contact.getName());
			//set delete
			if (context.isInModeDelete()) {
				// The signed-in user never gets a delete badge on their own tile, so they cannot
				// remove themselves from the grid.
				if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
					holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.VISIBLE);
				} else {
					holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
				}
			} else {
				holder.getView(R.id.iv_msg_detail_item_delete).setVisibility(View.GONE);
			}
		}
		// A fresh listener per bind ties the click to the contact shown in that tile.
		holder.getView(R.id.rl_msg_detail_item).setOnClickListener(new ItemOnClickListener(contact));

	}

	private class ItemOnClickListener implements View.OnClickListener {

		private Contact contact;

		public ItemOnClickListener(Contact contact) {
			this.contact = contact;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.rl_msg_detail_item:
					// Placeholder taps log a MobclickAgent event and then hand off to the
					// activity. Member taps open the detail screen only when ViewUtil.canClick()
					// returns true.
					if (contact.getUid().equals("plus")) {
						MobclickAgent.onEvent(context, "ChatAddPerson");
						context.wantToAddMember();
					} else if (contact.getUid().equals("delete")) {
						MobclickAgent.onEvent(context, "ChatDeletePerson");
						context.wantToDelMember();
					} else {
						if (ViewUtil.canClick()) {
							ContactDetailActivity.showDetailActivity(context, contact);
						}
					}

					break;

			}
		}
	}

}
