/*
 * Lists conferences in a RecyclerView and marks the one the user is currently in. The constructor
 * and update store the list and the talking conference's number, name and type; update then forces
 * a full rebind. Each bind resolves the creator's display name from local contacts, picks the type
 * and lock icons from the row's own call type, and styles the row active or normal by comparing
 * its number with the talking number. A click reaches the listener set through
 * setOnItemClickListener; clicks made while none is set are dropped.
 */
package com.evrerel.ercs.talk.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.mobile.voip.sdk.callback.VoIP;

import java.util.ArrayList;

public class ConferenceListAdapter extends RecyclerView.Adapter<ConferenceListAdapter.ViewConferenceHolder> {

	/**
	 * Holds the caller's list by reference rather than a copy; the constructor and update each
	 * replace it.
	 */
	private ArrayList<ConfernceData> mLists = new ArrayList<ConfernceData>();
	private Context mContext;
	private Dialog tipDialog = null;
	/**
	 * Compared with each row's conference number to choose the highlight; when null, String.equals
	 * returns false, so no row is highlighted.
	 */
	private String talkingConfNum;
	private String talkingConfName;
	/**
	 * Stored and written to the log on each bind; the icons and clicks use each row's own type
	 * instead.
	 */
	private int callType;
	private OnRecyclerItemClickListener mOnItemClickListener = null;

	public ConferenceListAdapter(Context context, ArrayList<ConfernceData> lists, String talkingNum, String talkingConfName, int type) {
		this.mContext = context;
		this.mLists = lists;
		this.talkingConfNum = talkingNum;
		this.talkingConfName = talkingConfName;
		callType = type;
	}

	/**
	 * notifyDataSetChanged rebinds every visible row, so the highlight moves to the new talking
	 * conference in one pass.
	 */
	public void update(ArrayList<ConfernceData> mConfLists, String talkingNum, String name, int type) {
		this.mLists = mConfLists;
		talkingConfNum = talkingNum;
		talkingConfName = name;
		callType = type;
		notifyDataSetChanged();
	}

	@Override
	public ViewConferenceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// attachToRoot is false because the RecyclerView adds the row view itself.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conference_list_item, viewGroup, false);
		return new ViewConferenceHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewConferenceHolder holder, int i) {
		// Final so the click listener below can capture this row's data.
		final ConfernceData mConfData = mLists.get(i);

		MyLogger.getLogger().i("adapter talk data : " + talkingConfNum + " " + talkingConfName + " " + callType);

		holder.create_time.setText(mConfData.getTime());
		// Only the part before the first underscore is looked up, e.g. "1001_7" becomes "1001"; a
		// string without an underscore is looked up whole. With no contact, the raw string, suffix
		// included, is shown.
		Contact contact = ContactDaoHelper.getInstance().getContactByNum(mConfData.getCreatePhone().split("_")[0]);
		if (contact != null) {
			holder.conference_creator.setText(contact.getName());
		} else {
			holder.conference_creator.setText(mConfData.getCreatePhone());
		}

		// The icons follow the row's own call type: audio meetings show theirs and their lock.
		if (mConfData.getCallType() == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO)) {
			holder.conference_type_icon.setImageResource(R.drawable.icon_meetinglist_audio);
		} else {
			holder.conference_type_icon.setImageResource(R.drawable.icon_meetinglist_video);
		}
		if (mConfData.getCallType() == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO)) {
			// islock 0 shows the unlocked icon; any other value shows the locked one.
			holder.conference_lock_icon.setImageResource(mConfData.getIslock() == 0 ? R.drawable.icon_meetinglist_unlock : R.drawable.icon_meetinglist_lock);
			holder.conference_lock_icon.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so video rows give no space to the lock.
			holder.conference_lock_icon.setVisibility(View.GONE);
		}
		// Both branches set the background, the state text and all five text colors, so a recycled
		// holder never keeps the styling of the row it showed before.
		if (mConfData.getConfNumber().equals(talkingConfNum)) {
			holder.conference_list_bg.setBackgroundResource(R.drawable.list_conferencecall_bg_act);
			holder.conference_state.setText("参与中");
			int resColor = mContext.getResources().getColor(R.color.bgcor3);
			holder.conference_creator.setTextColor(resColor);
			holder.conference_state.setTextColor(resColor);
			holder.create_time.setTextColor(resColor);
			holder.conference_text.setTextColor(resColor);
			holder.text_time.setTextColor(resColor);

		} else {
			holder.conference_list_bg.setBackgroundResource(R.drawable.list_conferencecall_bg_nor);
			holder.conference_state.setText("进入会议");
			int resColor = mContext.getResources().getColor(R.color.cor1);
			int resColor2 = mContext.getResources().getColor(R.color.cor2);
			holder.conference_creator.setTextColor(resColor);
			holder.conference_state.setTextColor(resColor);
			// In the normal state the two time fields take the second color; in the active state
			// every field shares one color.
			holder.create_time.setTextColor(resColor2);
			holder.conference_text.setTextColor(resColor);
			holder.text_time.setTextColor(resColor2);
		}

		// A new listener replaces the old one on each bind, and it reads mOnItemClickListener at
		// click time, so a listener set after binding still gets clicks.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mOnItemClickListener != null) {
					// Passes the row's own call type, the one its icons show.
					mOnItemClickListener.onItemClick(view, mConfData.getConfNumber(), mConfData.getConfName(), mConfData.getCallType());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list yields zero rows instead of a crash.
		return mLists == null ? 0 : mLists.size();
	}

	/**
	 * Looks up the eight child views once per inflated row, so binds need no findViewById.
	 */
	class ViewConferenceHolder extends RecyclerView.ViewHolder {

		private LinearLayout conference_list_bg;//条目背景
		private TextView conference_creator;//会议创建人
		private TextView conference_state;//进入会议
		private TextView create_time;//创建时间
		private TextView conference_text;
		private TextView text_time;//时间
		private ImageView conference_type_icon;//电话会议类型，视频还是音频
		private ImageView conference_lock_icon;//会议锁定状态

		public ViewConferenceHolder(View itemView) {
			super(itemView);
			conference_list_bg = (LinearLayout) itemView.findViewById(R.id.conference_list_bg);
			conference_creator = (TextView) itemView.findViewById(R.id.conference_creator);
			conference_state = (TextView) itemView.findViewById(R.id.conference_state);
			create_time = (TextView) itemView.findViewById(R.id.create_time);
			conference_text = (TextView) itemView.findViewById(R.id.conference_text);
			text_time = (TextView) itemView.findViewById(R.id.text_time);
			conference_type_icon = (ImageView) itemView.findViewById(R.id.conference_type_icon);
			conference_lock_icon = (ImageView) itemView.findViewById(R.id.conference_lock_icon);
		}

	}

	/**
	 * 条目点击监听器接口
	 */
	public interface OnRecyclerItemClickListener {
		/**
		 * Receives the clicked row view, the conference number and name, and that row's call type
		 * as an int.
		 */
		void onItemClick(View view, String conNum, String confName, int type);
	}

	/**
	 * 设置监听
	 *
	 * @param listener
	 */
	public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
		// Passing null stops delivery, because onClick checks for null.
		this.mOnItemClickListener = listener;
	}
}
