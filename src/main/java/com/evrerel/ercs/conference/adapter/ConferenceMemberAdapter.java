/*
 * Binds a list of contacts to conference grid cells, showing each one's name, avatar and call
 * state. For each cell, getView looks up the contact's participant status in the
 * TeleConferenceManager singleton by phone number and chooses the overlay and loading indicator
 * from it. Avatar taps go to an ICoferenceGridViewCallBack, but only when the adapter was built
 * for the host. Callers swap data with bindData and must refresh the view themselves.
 */
package com.evrerel.ercs.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.conference.bean.ParticipantInfo;
import com.evrerel.ercs.conference.manager.TeleConferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ConferenceMemberAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Receives avatar taps; it is never null-checked before use, so it must be set before a host
     * taps a cell.
     */
    private ICoferenceGridViewCallBack callback;
    private List<Contact> contactList = new ArrayList<Contact>();
    private Context context;

    /**
     * When false, avatar taps do nothing at all.
     */
    private boolean isHost = false;

    public static class ViewHolder {
        TextView name; // 姓名
        ImageView avatar;
        ImageView avatar_bg;
        ImageView avatar_shadow;
        ProgressBar invitingProgressBar;
    }

    public ConferenceMemberAdapter(final Context context, List<Contact> data, ICoferenceGridViewCallBack callback, boolean isHost) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // Keeps the caller's list object itself, so later changes the caller makes to it show up
        // on the next refresh.
        this.contactList = data;
        this.callback = callback;
        this.isHost = isHost;
    }

    public void registerCallback(ICoferenceGridViewCallBack callback) {
        this.callback = callback;
    }

    /**
     * A null argument is ignored and the previous list stays bound; the adapter does not notify
     * the view, so the caller has to.
     */
    public void bindData(List<Contact> data) {
        if (data != null) {
            this.contactList = data;
        }
    }

    public int getCount() {
        return contactList.size();
    }

    public Object getItem(int position) {
        return contactList.get(position);
    }

    /**
     * The row id is simply the position.
     */
    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.tele_conference_gridview_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tele_conference_name);
            holder.avatar = (ImageView) convertView.findViewById(R.id.tele_conference_avatar);
            holder.avatar_bg = (ImageView) convertView.findViewById(R.id.tele_conference_avatar_bg);
            holder.avatar_shadow = (ImageView) convertView.findViewById(R.id.tele_conference_avatar_shadow);
            holder.invitingProgressBar = (ProgressBar) convertView.findViewById(R.id.tele_conference_item_loading_pb);

            // The listener is attached once per inflated cell and reused across recycling, so it
            // reads the current position from the avatar's tag rather than capturing it.
            holder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (isHost) {
                        int position = (Integer) view.getTag();
                        // The last cell is treated as the add action while the list holds fewer
                        // than 199 entries. For example, with 5 contacts, tapping position 4 calls
                        // onAddContact and positions 0 to 3 call onSelectContact; with 199 or more
                        // entries, the last cell selects its contact too.
                        if (position == getCount() - 1 && isHost && contactList.size() < 199) {
                            callback.onAddContact();
                        } else {
                            callback.onSelectContact(contactList.get(position));
                        }
                    }
                }
            });
            // The background overlay starts hidden and is shown only for status "2".
            holder.avatar_bg.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry leaves the cell exactly as it was inflated or recycled, with the old text;
        // only the avatar's tag is updated to the current position.
        holder.avatar.setTag(Integer.valueOf(position));
        Contact contact = contactList.get(position);
        if (contact != null) {
            // Status is keyed by the contact's phone number, not its uid.
            ParticipantInfo contactStatus = TeleConferenceManager.getInstance().getParicipantInfoByUid(contact.getPhone());
            if (contactStatus != null) {
                // 拒绝会议
                if (contactStatus.getStatus().equals("2")) {
                    holder.avatar_bg.setVisibility(View.VISIBLE);
                    holder.avatar_shadow.setVisibility(View.GONE);
                    holder.invitingProgressBar.clearAnimation();
                    holder.invitingProgressBar.setVisibility(View.GONE);
                    // 正在会议或正在被邀
                } else if (contactStatus.getStatus().equals("0") || contactStatus.getStatus().equals("1")) {
                    holder.avatar_bg.setVisibility(View.GONE);
                    holder.avatar_shadow.setVisibility(View.VISIBLE);
                    holder.invitingProgressBar.setVisibility(View.VISIBLE);
                    if (!holder.invitingProgressBar.isShown()) {
                        Animation ani = AnimationUtils.loadAnimation(context, R.anim.loading_ani);
                        holder.invitingProgressBar.startAnimation(ani);
                    }

                    // 其他状态：挂断、没接、无效
                } else {
                    holder.invitingProgressBar.clearAnimation();
                    holder.invitingProgressBar.setVisibility(View.GONE);
                    holder.avatar_bg.setVisibility(View.GONE);
                    holder.avatar_shadow.setVisibility(View.VISIBLE);
                }
            } else {
            	// A contact with no participant record looks the same as the hung-up, missed or
            	// invalid case.
            	holder.invitingProgressBar.clearAnimation();
                holder.invitingProgressBar.setVisibility(View.GONE);
            	holder.avatar_bg.setVisibility(View.GONE);
                holder.avatar_shadow.setVisibility(View.VISIBLE);
            }
            HeadImgCreate.getAvatarBitmap(holder.avatar, contact.getUid(), contact.getAvatarTime().longValue(), contact.getName());
            holder.name.setText(contact.getName());
            // Refreshing the tag on every bind keeps the shared click listener pointing at the
            // right row after the cell is recycled.
            holder.avatar.setTag(Integer.valueOf(position));
        }

        return convertView;
    }

}
