/*
 * Backs a grid of conference members. getView reuses row views through a ViewHolder kept in the
 * view tag. For each member it shows one state icon by precedence and shows or hides the hangup
 * overlay from the numeric status. It then calls syncAdapterMember, which takes the name and
 * avatar from a local contact or falls back to the member's display name. The creator's number is
 * rewritten the first time a row is bound so that it carries the account's corporation suffix, the
 * form used for the comparison with each member's user name.
 */
package com.evrerel.ercs.talk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.data.ConferenceMember;
import com.evrerel.ercs.talk.util.DisplayUtils;
import com.mobile.voip.sdk.api.utils.MyLogger;

import java.util.List;

public class ConferenceMemberAdapter extends BaseAdapter {
	private static final MyLogger sLogger = MyLogger.getLogger("ConferenceMemberAdapter");
	/**
	 * Held by reference, not copied; getCount reads its current size, so caller edits show after
	 * notifyDataSetChanged.
	 */
	private List<ConferenceMember> conferMemberList;
	private LayoutInflater mInflater;
	/**
	 * Rewritten in place by getView the first time it lacks an underscore.
	 */
	private String meetingCreatePhone; //会议发起人
	private Context mContext;
	/**
	 * Counts bindings of position 0, see getView.
	 */
	private int mCount = 0;

	
	public ConferenceMemberAdapter(Context context, String meetingCreatePhone, List<ConferenceMember> conferMemberList) {
		this.conferMemberList = conferMemberList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.meetingCreatePhone = meetingCreatePhone;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return this.conferMemberList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.conferMemberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it follows the slot rather than the member when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated once per new row; attachToRoot is false because the grid adds the view
			// itself.
			convertView = mInflater.inflate(R.layout.item_member_grid, parent, false);
			holder = new ViewHolder();
			holder.footStateIcon = (ImageView) convertView.findViewById(R.id.foot_state_icon);
			holder.memberHead = (RoundImageView) convertView.findViewById(R.id.member_head);
			holder.memberHangupStatus = (RelativeLayout) convertView.findViewById(R.id.member_hangup_status);
			holder.memberName = (TextView) convertView.findViewById(R.id.member_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ConferenceMember cm = this.conferMemberList.get(position);
		String userNumber = cm.getUserName();
		// Appends "_" plus the logged-in account's corporation id, e.g. "1001" with corp id 7
		// becomes "1001_7". The result contains "_", so this runs only once per adapter.
		if (!meetingCreatePhone.contains("_")) {
			meetingCreatePhone = meetingCreatePhone + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
		}

		// Later checks override the icon, so mute wins over the circuit-switched mark, which wins
		// over the creator mark. The icon is hidden first, so a recycled view drops an old mark.
		holder.footStateIcon.setVisibility(View.GONE);
		if (userNumber.equals(meetingCreatePhone)) {
			holder.footStateIcon.setVisibility(View.VISIBLE);
			holder.footStateIcon.setImageResource(R.drawable.icon_leader_clarity);
		}
		if (cm.getCscall() == 1) {
			holder.footStateIcon.setVisibility(View.VISIBLE);
			holder.footStateIcon.setImageResource(R.drawable.icon_sphone_clarity);
		}
		if (cm.getMute() == 1) {
			holder.footStateIcon.setVisibility(View.VISIBLE);
			holder.footStateIcon.setImageResource(R.drawable.icon_mutemember);
		}
		String status = cm.getStatus();
		// Throws NumberFormatException on a non-numeric status. Status 3 hides the hangup
		// overlay; any other status shows it.
		final int sta = Integer.parseInt(status);
		switch (sta) {
			case 3:
				holder.memberHangupStatus.setVisibility(View.GONE);
				break;
			default:
				holder.memberHangupStatus.setVisibility(View.VISIBLE);
				break;
		}
		// 在同时有成员在自定义列表中和联系人列表中,调用设置头像,第一次加载,或位置有变换,都会调用此方法
		if (position == 0) {
			syncAdapterMember(userNumber, holder, sta, cm.getDisplayName());
			mCount++;
		} else if (position > 0) {
			syncAdapterMember(userNumber, holder, sta, cm.getDisplayName());
			mCount = 0;
		}
		return convertView;
	}

	private void syncAdapterMember(String userNumber, ViewHolder holder, final int sta, String displayName) {
		// Looks up only the part before the first underscore. With no contact, it passes an empty
		// uid and zero time, so the display name is the only input for the avatar.
		Contact c = ContactDaoHelper.getInstance().getContactByNum(userNumber.split("_")[0]);
		if (c != null) {
			DisplayUtils.setText(holder.memberName, c.getName());
			HeadImgCreate.getAvatarBitmap(holder.memberHead, c.getUid(), c.getAvatarTime(), c.getName());
		} else {
			String name = displayName;
			DisplayUtils.setText(holder.memberName, name);
			HeadImgCreate.getAvatarBitmap(holder.memberHead, "", 0, name);
		}
	}

	/**
	 * Stored as the row view's tag so a recycled view returns its cached children.
	 */
	static class ViewHolder {
		RoundImageView memberHead;
		TextView memberName;
		RelativeLayout memberHangupStatus;
		ImageView footStateIcon;
	}
}
