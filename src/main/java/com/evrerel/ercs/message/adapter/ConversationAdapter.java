package com.evrerel.ercs.message.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Notification;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.discover.masstexting.activity.MassTextingMessageActivity;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.message.activity.AdminApproveActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.message.utils.MsgUtils;

import java.util.List;

/**
 * Rows of the conversation list: avatar with the unread badge, name, time of the last message
 * and its preview. A tap opens the conversation, a long press offers pinning and removing it.
 * Built by the conversation tab (with the needMail flag) and by the mass-texting list, whose
 * conversations (type 5) open in the mass-texting chat.
 * <p>
 * Conversation types: 0 single chat, 1 group, 2 team notices, 3 mail entrance, 4 new-member
 * approvals, 5 mass texting, -1 mail group, -2 single mail contact.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationHolder> {

    private static final String[] MENU_TOP = {"置顶聊天", "删除聊天"};
    private static final String[] MENU_NOT_TOP = {"取消置顶", "删除聊天"};

    private static final int COLOR_TOP_BG = 0xfff4f4f4;

    private final Context context;
    private final List<Conversation> conversationList;
    private final boolean needMail;
    private final boolean massTexting;

    /**
     * For the conversation tab.
     *
     * @param needMail passed on to the chat screen, which then also lists mail conversations
     */
    public ConversationAdapter(Context context, List<Conversation> conversationList, boolean needMail) {
        this(context, conversationList, needMail, false);
    }

    /**
     * For the mass-texting list: its rows open the mass-texting chat.
     */
    public ConversationAdapter(Context context, List<Conversation> conversationList) {
        this(context, conversationList, false, true);
    }

    private ConversationAdapter(Context context, List<Conversation> conversationList, boolean needMail, boolean massTexting) {
        this.context = context;
        this.conversationList = conversationList;
        this.needMail = needMail;
        this.massTexting = massTexting;
    }

    @Override
    public int getItemCount() {
        return conversationList == null ? 0 : conversationList.size();
    }

    @Override
    public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConversationHolder(buildRow(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ConversationHolder holder, int position) {
        final Conversation conversation = conversationList.get(position);
        boolean top = conversation.getTop() != null && conversation.getTop() > 0;
        holder.itemView.setBackgroundColor(top ? COLOR_TOP_BG : Color.WHITE);

        bindNameAndAvatar(holder, conversation);

        holder.tvDate.setText(conversation.getDate() == null ? "" : MsgUtils.getDetailFormattedTime(context, conversation.getDate().getTime()));
        try {
            holder.tvContent.setText(MsgUtils.getConversationContentWithType(conversation, holder.tvContent.getTextSize()));
        } catch (Exception e) {
            // A preview whose stored type or JSON does not parse falls back to the raw text.
            MyLogger.getLogger().w("ConversationAdapter: preview of conversation " + conversation.getId() + " failed", e);
            holder.tvContent.setText(conversation.getMsg_content() == null ? "" : conversation.getMsg_content());
        }
        bindUnread(holder, conversation);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    openConversation(conversation);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(conversation);
                return true;
            }
        });
    }

    private void bindNameAndAvatar(ConversationHolder holder, Conversation conversation) {
        String address = conversation.getRecipient_address() == null ? "" : conversation.getRecipient_address();
        ImageView avatar = holder.ivAvatar;
        HeadImgCreate.cancelAvatarMultiBitmap(avatar);
        String name;
        switch (conversation.getType()) {
            case 0: {
                Contact contact = ContactDaoHelper.getInstance().getContactByUid(address.split("_")[0]);
                name = contact == null ? "未知成员" : contact.getName();
                bindContactAvatar(avatar, contact, name, false);
                break;
            }
            case 1:
            case -1: {
                GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(address);
                name = group == null || TextUtils.isEmpty(group.getSubject()) ? "群聊" : group.getSubject();
                bindGroupAvatar(avatar, group, conversation.getType() == -1);
                break;
            }
            case 2: {
                Contact team = ContactDaoHelper.getInstance().getGroupTeam();
                name = team == null ? context.getString(R.string.yiqi_group) : team.getName();
                if (team == null) {
                    avatar.setImageResource(R.drawable.public_avatar_s_group);
                } else {
                    bindContactAvatar(avatar, team, name, false);
                }
                break;
            }
            case 3:
                name = "邮件";
                avatar.setImageResource(R.drawable.email_icon);
                break;
            case 4:
                name = "新成员";
                avatar.setImageResource(R.drawable.msg_detail_add_member);
                break;
            case 5: {
                GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(address);
                if (group != null) {
                    name = TextUtils.isEmpty(group.getSubject()) ? "群发" : group.getSubject();
                    bindGroupAvatar(avatar, group, false);
                } else {
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(address.split("_")[0]);
                    name = contact == null ? "未知成员" : contact.getName();
                    bindContactAvatar(avatar, contact, name, false);
                }
                break;
            }
            case -2: {
                Contact contact = ContactDaoHelper.getInstance().getAllContactByMail(address);
                name = contact == null ? MsgUtils.getUsernameFromMail(address) : contact.getName();
                bindContactAvatar(avatar, contact, name, true);
                break;
            }
            default:
                name = address;
                avatar.setImageResource(R.drawable.public_avatar_s);
                break;
        }
        holder.tvName.setText(name);
    }

    private void bindContactAvatar(ImageView avatar, Contact contact, String name, boolean forMail) {
        if (contact == null) {
            HeadImgCreate.getAvatarBitmap(avatar, "", 0, name, forMail);
        } else {
            long avatarTime = contact.getAvatarTime() == null ? 0 : contact.getAvatarTime();
            HeadImgCreate.getAvatarBitmap(avatar, contact.getUid(), avatarTime, contact.getName(), forMail);
        }
    }

    private void bindGroupAvatar(ImageView avatar, GroupEQ group, boolean forMail) {
        if (group == null) {
            avatar.setImageResource(forMail ? R.drawable.mail_avatar_s_group : R.drawable.public_avatar_s_group);
        } else if (group.getType() != null && group.getType() == 1) {
            // The all-member group has a fixed picture instead of its members' faces.
            avatar.setImageResource(R.drawable.icon_default_group);
        } else {
            HeadImgCreate.getAvatarMultiBitmap(avatar, group.getGroup_id(), group.getMembers(), forMail);
        }
    }

    /**
     * A count badge for conversations that notify; a muted one (the count then stands in the
     * preview) only gets a small dot.
     */
    private void bindUnread(ConversationHolder holder, Conversation conversation) {
        int unread = conversation.getUnread_count() == null ? 0 : conversation.getUnread_count();
        if (unread <= 0) {
            holder.tvUnread.setVisibility(View.GONE);
            return;
        }
        holder.tvUnread.setVisibility(View.VISIBLE);
        Notification notification = null;
        if (!TextUtils.isEmpty(conversation.getRecipient_address())) {
            notification = MsgUtils.createNotificationIfNotExits(conversation.getRecipient_address());
        }
        boolean muted = notification != null && notification.get_notify() != null && notification.get_notify() == 1;
        ViewGroup.LayoutParams lp = holder.tvUnread.getLayoutParams();
        if (muted) {
            int dot = ThemeUtil.dpToPx(context, 10);
            lp.width = dot;
            lp.height = dot;
            holder.tvUnread.setText("");
            holder.tvUnread.setBackgroundResource(R.drawable.public_list_item_notify);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.tvUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.tvUnread.setBackgroundResource(unread < 10 ? R.drawable.public_list_item_notify : R.drawable.public_list_item_notify_large);
        }
        holder.tvUnread.setLayoutParams(lp);
    }

    private void openConversation(Conversation conversation) {
        long convId = conversation.getId() == null ? 0 : conversation.getId();
        if (massTexting || conversation.getType() == 5) {
            MassTextingMessageActivity.startMessageActivityFromConversation(context, convId);
            return;
        }
        switch (conversation.getType()) {
            case 2:
                MessageActivity2.startMessageActivityFromGroupTeam(context, convId);
                break;
            case 3:
                MailListActivity.showMailListActivity(context);
                break;
            case 4:
                AdminApproveActivity.startAdminApproveActivity(context);
                break;
            default:
                MessageActivity2.startMessageActivityFromConversation(context, convId, needMail);
                break;
        }
    }

    private void showMenu(final Conversation conversation) {
        final boolean top = conversation.getTop() != null && conversation.getTop() > 0;
        Dialog dialog = DialogFactory.getListDialog(context, top ? MENU_NOT_TOP : MENU_TOP, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (top) {
                        ConversationDaoHelper.getInstance().setConversationNotTop(String.valueOf(conversation.getId()));
                    } else {
                        ConversationDaoHelper.getInstance().setConversationTop(String.valueOf(conversation.getId()));
                    }
                } else if (position == 1) {
                    removeConversation(conversation);
                }
            }
        });
        dialog.show();
    }

    /**
     * Hides the conversation (its messages stay) and tells the server and the IM service; that
     * talks to the network, so it runs off the main thread. The list reloads on the change event
     * the DB helper posts.
     */
    private void removeConversation(final Conversation conversation) {
        int index = conversationList.indexOf(conversation);
        if (index >= 0) {
            conversationList.remove(index);
            notifyItemRemoved(index);
        }
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationDaoHelper.getInstance().hideData(conversation);
                } catch (Exception e) {
                    MyLogger.getLogger().e("ConversationAdapter: hiding conversation " + conversation.getId() + " failed", e);
                }
            }
        });
    }

    /** Row layout, built in code: avatar with badge, then name/time over the preview. */
    private static View buildRow(Context context) {
        int dp4 = ThemeUtil.dpToPx(context, 4);
        int dp12 = ThemeUtil.dpToPx(context, 12);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp12, dp12 - dp4, dp12, dp12 - dp4);
        row.setMinimumHeight(ThemeUtil.dpToPx(context, 68));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout avatarBox = new FrameLayout(context);
        int avatarSize = ThemeUtil.dpToPx(context, 48);
        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarLp.topMargin = dp4;
        avatarLp.rightMargin = dp4;
        avatarBox.addView(avatar, avatarLp);
        TextView unread = new TextView(context);
        unread.setTextColor(Color.WHITE);
        unread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        unread.setGravity(Gravity.CENTER);
        unread.setVisibility(View.GONE);
        avatarBox.addView(unread, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        row.addView(avatarBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp12 - dp4, 0, 0, 0);
        LinearLayout firstLine = new LinearLayout(context);
        firstLine.setOrientation(LinearLayout.HORIZONTAL);
        firstLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(context);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTextColor(context.getResources().getColor(R.color.cor1));
        firstLine.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView date = new TextView(context);
        date.setSingleLine(true);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        date.setTextColor(context.getResources().getColor(R.color.cor3));
        date.setPadding(dp4, 0, 0, 0);
        firstLine.addView(date, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        texts.addView(firstLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView content = new TextView(context);
        content.setSingleLine(true);
        content.setEllipsize(TextUtils.TruncateAt.END);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        content.setTextColor(context.getResources().getColor(R.color.cor2));
        content.setPadding(0, dp4, 0, 0);
        texts.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row.setTag(new View[]{avatar, unread, name, date, content});
        return row;
    }

    static class ConversationHolder extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final TextView tvUnread;
        final TextView tvName;
        final TextView tvDate;
        final TextView tvContent;

        ConversationHolder(View itemView) {
            super(itemView);
            View[] views = (View[]) itemView.getTag();
            ivAvatar = (ImageView) views[0];
            tvUnread = (TextView) views[1];
            tvName = (TextView) views[2];
            tvDate = (TextView) views[3];
            tvContent = (TextView) views[4];
        }
    }
}
