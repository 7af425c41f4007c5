/*
 * Shows and edits the settings of one chat: a group chat, a one-to-one contact chat, a mail
 * contact or a mail group, chosen by the "type" extra that the four static starters set. onCreate
 * loads the group, contact and conversation from the local DAO helpers and builds a member grid
 * capped at MAX tiles, with optional plus and delete tiles. It then sets the pin, mute and save
 * switches before attaching their listeners. Inviting and removing members go through
 * SelectContactActivity, while renaming, quitting and clearing go through delayed messages on the
 * handler. Results come back as EventBus events in onEventMainThread, which redraws the grid. For
 * group chats a background task compares the group with the server copy, writes any differences to
 * the database and posts events.
 */
package com.evrerel.ercs.message.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Notification;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.NotificationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.app.event.message.GroupEditEvent;
import com.evrerel.ercs.app.event.message.GroupOperateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.contact.activity.ContactChoiceActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.adapter.ChatDetailGridViewAdapter;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.widget.ExpandableHeightGridView;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMIMHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Acts as the click listener for every row registered in setListners and dispatches by view id in
 * onClick. Mode and member state live in fields shared by the grid, the event handler, the
 * background sync and the delayed handler below.
 */
public class ChatDetailActivity extends BaseEventActivity implements View.OnClickListener {
    private LinearLayout ll_msg_detail_quit_group, ll_msg_detail_clean, ll_msg_detail_group_name,ll_msg_detail_mail_group_name, ll_msg_detail_group_search, ll_msg_detail_save;
    private Switch switch_msg_detail_up, switch_msg_detail_mute, switch_msg_detail_save;
    private ExpandableHeightGridView mContactGridView;
    private TextView tv_msg_detail_group_members, tv_msg_detail_set_group_name, tv_msg_detail_title_bar_next,tv_msg_detail_set_mail_group_name;
    private RelativeLayout rl_msg_detail_group_info,rl_msg_showall_group;
    /**
     * May stay null when no conversation exists yet. Every switch and dialog that dereferences it
     * calls checkConversation first, which creates one on demand.
     */
    private Conversation conversation;
    /**
     * Set only on group and mail group screens. onEventMainThread replaces it with a fresh
     * database read, and the background sync and handler case 4 change it in place.
     */
    private GroupEQ group;
    private Contact contact;
    /**
     * Full member list of the chat, or a single entry for a contact or mail contact.
     * refreshGroupItemView rebuilds it from the group after member changes.
     */
    public ArrayList<Contact> contactList;
    /**
     * What the grid shows: at most MAX entries, with members first, then the plus tile and, for
     * the chairman, the delete tile at the end. setModeInDelete depends on those tiles being the
     * last entries.
     */
    public ArrayList<Contact> contactShowList = new ArrayList<Contact>();
    /**
     * Holds one of the four FROM_WITH_ constants read from the "type" extra. It picks the branch
     * in initDatas, initViews and checkConversation.
     */
    private int from_type;
    public static final int FROM_WITH_GROUP = 1;
    public static final int FROM_WITH_CONTACT = 2;
    public static final int FROM_WITH_MAIL_CONTACT = 3, FROM_WITH_MAIL_GROUP = 4;
    /**
     * Cap on grid tiles, counting the plus and delete tiles. Members beyond it are reached only
     * through the show-all row.
     */
    private static final int MAX = 30;
    private boolean isInDeleteMode = false;
    private ChatDetailGridViewAdapter mChatDetailGridViewAdapter;
    public Dialog loadingDialog;
    /**
     * True when the stored group type is 1. Such groups get no plus or delete tile and hide the
     * quit and save rows.
     */
    boolean type_all_member = false;
    /**
     * Real member count, kept apart from contactShowList.size(), which includes the tiles and is
     * capped at MAX.
     */
    private int members = 0;

    /**
     * Single placeholder instances, reused on every re-add. setModeInDelete guards each re-add
     * with contains so a tile is not added twice.
     */
    private Contact contact_Old_plus = new Contact("plus");
    private Contact contact_Old_delete = new Contact("delete");

    /**
     * Each starter puts a type constant plus one key extra, and initDatas reads group_id,
     * contact_uid or contact_mail according to that type, so the two must stay paired.
     */
    public static void startChatDetailActivityWithGroup(Context context, String group_id) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra("type", FROM_WITH_GROUP);
        intent.putExtra("group_id", group_id);
        context.startActivity(intent);
    }

    public static void startChatDetailActivityWithContact(Context context, String contact_uid) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra("type", FROM_WITH_CONTACT);
        intent.putExtra("contact_uid", contact_uid);
        context.startActivity(intent);
    }

    public static void startChatDetailActivityWithMailContact(Context context, String address) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra("type", FROM_WITH_MAIL_CONTACT);
        intent.putExtra("contact_mail", address);
        context.startActivity(intent);
    }

    public static void startChatDetailActivityWithMailGroup(Context context, String group_id) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra("type", FROM_WITH_MAIL_GROUP);
        intent.putExtra("group_id", group_id);
        context.startActivity(intent);
    }

    /**
     * Switches delete mode, showing the title-bar button used to leave it. Only for the chairman
     * of a group chat, entering the mode drops the two tiles and leaving it puts them back. This
     * method does not notify the adapter; callers redraw the grid themselves, as onClick does.
     */
    public void setModeInDelete(boolean isInDelete) {
        isInDeleteMode = isInDelete;
        if (isInDeleteMode) {
            tv_msg_detail_title_bar_next.setVisibility(View.VISIBLE);
            // Chairman ids take the form userId_corpId, so the current account's id is built the
            // same way before comparing. Example: user 42 in corp 7 gives "42_7".
            if (from_type == FROM_WITH_GROUP && !group.getChairman().isEmpty() && group.getChairman().equals(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id())) {
                // Members are always inserted at index 0, so the tiles sit at the end. Two
                // removals drop the delete tile and then the plus tile, which assumes both are
                // present.
                contactShowList.remove(contactShowList.size() - 1);
                contactShowList.remove(contactShowList.size() - 1);
            }
        } else {
            tv_msg_detail_title_bar_next.setVisibility(View.GONE);
            if (from_type == FROM_WITH_GROUP && !group.getChairman().isEmpty() && group.getChairman().equals(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id())) {
                if (!contactShowList.contains(contact_Old_plus))
                    contactShowList.add(contact_Old_plus);
                // When members is 1 or less, only the plus tile returns and the delete tile stays
                // off the grid.
                if (members > 1 && !contactShowList.contains(contact_Old_delete))
                    contactShowList.add(contact_Old_delete);
            }
        }
    }

    public boolean isInModeDelete() {
        return isInDeleteMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        // Order matters here. findViews must bind the rows before initDatas hides some of them,
        // and initViews sets the switches' checked state before setListners attaches listeners, so
        // loading the saved state writes nothing back to the database or server.
        findViews();
        initDatas();
        initViews();
        setListners();
    }

    private void findViews() {
        setTitle("聊天详情");
        // The back arrow only finishes the activity. Each switch already writes its change at the
        // moment it is toggled.
        initNavigation(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        rl_msg_detail_group_info = (RelativeLayout) findViewById(R.id.rl_msg_detail_group_info);
        rl_msg_showall_group = (RelativeLayout) findViewById(R.id.rl_msg_showall_group);
        ll_msg_detail_group_name = (LinearLayout) findViewById(R.id.ll_msg_detail_group_name);
        ll_msg_detail_mail_group_name = (LinearLayout) findViewById(R.id.ll_msg_detail_mail_group_name);
        ll_msg_detail_group_search = (LinearLayout) findViewById(R.id.ll_msg_detail_group_search);
        ll_msg_detail_clean = (LinearLayout) findViewById(R.id.ll_msg_detail_clean);
        ll_msg_detail_quit_group = (LinearLayout) findViewById(R.id.ll_msg_detail_quit_group);
        ll_msg_detail_save = (LinearLayout) findViewById(R.id.ll_msg_detail_save);
        tv_msg_detail_group_members = (TextView) findViewById(R.id.tv_msg_detail_group_members);
        tv_msg_detail_set_group_name = (TextView) findViewById(R.id.tv_msg_detail_set_group_name);
        tv_msg_detail_set_mail_group_name = (TextView) findViewById(R.id.tv_msg_detail_set_mail_group_name);
        tv_msg_detail_title_bar_next = (TextView) findViewById(R.id.tv_msg_detail_title_bar_next);
        switch_msg_detail_up = (Switch) findViewById(R.id.switch_msg_detail_up);
        switch_msg_detail_mute = (Switch) findViewById(R.id.switch_msg_detail_mute);
        switch_msg_detail_save = (Switch) findViewById(R.id.switch_msg_detail_save);
        mContactGridView = (ExpandableHeightGridView) findViewById(R.id.gv_msg_detail);
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // Falls back to 0 when the extra is missing, a value that matches none of the cases below.
        from_type = getIntent().getIntExtra("type", 0);
        type_all_member = false;
        switch (from_type) {
            case FROM_WITH_GROUP:
                // The group is read from the local database. Its id also serves as the
                // conversation address for group and mail group chats.
                group = GroupDaoHelper.getInstance().getGroupByGroupId(getIntent().getStringExtra("group_id"));
                HeadImgCreate.clearAvatarMultiBitmap(group.getGroup_id());
                conversation = ConversationDaoHelper.getInstance().getConversationByAddress(group.getGroup_id());
                contactList = MsgUtils.getContacListFromGroup(group, null);
                // Server calls for the save switch, built only for group chats. initViews hides
                // the save row for every other chat type.
                mSaveGroupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        GroupManager.getInstance().saveGroupOnServer(group.getGroup_id());
                    }
                };
                mUnSaveGroupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        GroupManager.getInstance().unSaveGroupOnServer(group.getGroup_id());
                    }
                };
                // A group type of 1 marks an all-member group, and a null type counts as ordinary.
                type_all_member = group.getType() == null ? false : (1 == group.getType().intValue() ? true : false);
                if (type_all_member) {
                    ll_msg_detail_quit_group.setVisibility(View.GONE);
                    ll_msg_detail_save.setVisibility(View.GONE);
                }
                // Starts the background comparison with the server. Any changes it finds return as
                // GroupOperateEvents handled in onEventMainThread.
                updateGroupFromServer();
                break;
            case FROM_WITH_CONTACT:
                contact = ContactDaoHelper.getInstance().getContactByUid(getIntent().getStringExtra("contact_uid"));
                // Contact conversations are addressed as uid_corpId, the same key that initViews
                // uses for the contact's notification record.
                conversation = ConversationDaoHelper.getInstance().getConversationByAddress(
                        contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                contactList = new ArrayList<Contact>();
                contactList.add(contact);
                break;
            case FROM_WITH_MAIL_CONTACT:
                // Mail contacts are looked up by address, and the same address is the conversation
                // key.
                contact = ContactDaoHelper.getInstance().getAllContactByMail(getIntent().getStringExtra("contact_mail"));
                conversation = ConversationDaoHelper.getInstance().getConversationByAddress(contact.getMail());
                contactList = new ArrayList<Contact>();
                contactList.add(contact);
                //邮件会话不显示退出群聊和清空记录
                ll_msg_detail_quit_group.setVisibility(View.GONE);
                ll_msg_detail_clean.setVisibility(View.GONE);
                break;
            case FROM_WITH_MAIL_GROUP:
                group = GroupDaoHelper.getInstance().getGroupByGroupId(getIntent().getStringExtra("group_id"));
                HeadImgCreate.clearAvatarMultiBitmap(group.getGroup_id());
                conversation = ConversationDaoHelper.getInstance().getConversationByAddress(group.getGroup_id());
                contactList = MsgUtils.getContacListFromGroup(group, null);
                //邮件会话不显示退出群聊和清空记录
                ll_msg_detail_quit_group.setVisibility(View.GONE);
                ll_msg_detail_clean.setVisibility(View.GONE);
                break;
        }

        // members counts real contacts only, taken before any tiles are added.
        members = contactList.size();

        // The plus tile appears for group and contact chats, except all-member groups. It never
        // appears for mail chats.
        if (!type_all_member && from_type != FROM_WITH_MAIL_GROUP && from_type != FROM_WITH_MAIL_CONTACT)
            contactShowList.add(contact_Old_plus);

        // Only the chairman of an ordinary group chat gets the delete tile.
        if (from_type == FROM_WITH_GROUP && !type_all_member && !TextUtils.isEmpty(group.getChairman()) && group.getChairman().equals(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()))
            contactShowList.add(contact_Old_delete);

        // len is the room left for members. For the chairman of a 35-member group there are two
        // tiles, so len is 28: the first 28 members go in front of the tiles and the show-all row
        // appears. A 20-member group fits as 20 members plus 2 tiles. A contact chat has one tile,
        // so len is 29 and the grid holds the contact followed by plus.
        int len = MAX - contactShowList.size();
        if (len >= members) {
            contactShowList.addAll(0, contactList);
        } else {
            rl_msg_showall_group.setVisibility(View.VISIBLE);
            contactShowList.addAll(0, contactList.subList(0, len));
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Each branch hides rows that do not apply, attaches the grid adapter over contactShowList
        // and loads the switch states. Listeners are not attached yet, so setChecked here triggers
        // no writes.
        switch (from_type) {
            case FROM_WITH_GROUP:
                mChatDetailGridViewAdapter = new ChatDetailGridViewAdapter(this, contactShowList, R.layout.msg_detail_grid_item);
                mContactGridView.setExpanded(true);
                mContactGridView.setAdapter(mChatDetailGridViewAdapter);
                ll_msg_detail_group_name.setVisibility(View.VISIBLE);
                tv_msg_detail_group_members.setText(members + "人");
                tv_msg_detail_set_group_name.setText(group.getSubject());
                // Creates the notification record when none exists, so get_notify below always has
                // a row to read. A value of 0 means notifications are on.
                Notification notification = MsgUtils.createNotificationIfNotExits(group.getGroup_id());
                // With no conversation yet, the pin switch keeps its layout default. The first
                // toggle creates the conversation through checkConversation.
                if (conversation != null) {
                    if (conversation.getTop() != 0)
                        switch_msg_detail_up.setChecked(true);
                    else
                        switch_msg_detail_up.setChecked(false);
                }
                if (notification.get_notify() == 0)
                    switch_msg_detail_mute.setChecked(false);
                else
                    switch_msg_detail_mute.setChecked(true);

                // A getSave value of 0 means not saved, and any other value turns the switch on.
                if (group.getSave() == 0)
                    switch_msg_detail_save.setChecked(false);
                else
                    switch_msg_detail_save.setChecked(true);

                break;
            case FROM_WITH_CONTACT:
                rl_msg_detail_group_info.setVisibility(View.GONE);
                ll_msg_detail_group_name.setVisibility(View.GONE);
                ll_msg_detail_quit_group.setVisibility(View.GONE);
                ll_msg_detail_save.setVisibility(View.GONE);
                mChatDetailGridViewAdapter = new ChatDetailGridViewAdapter(this, contactShowList, R.layout.msg_detail_grid_item);
                mContactGridView.setExpanded(true);
                mContactGridView.setAdapter(mChatDetailGridViewAdapter);
                // The contact's notification record uses the same uid_corpId key as its
                // conversation.
                Notification notification2 = MsgUtils.createNotificationIfNotExits(contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                if (conversation != null) {
                    if (conversation.getTop() != 0)
                        switch_msg_detail_up.setChecked(true);
                    else
                        switch_msg_detail_up.setChecked(false);
                }
                if (notification2.get_notify() == 0)
                    switch_msg_detail_mute.setChecked(false);
                else
                    switch_msg_detail_mute.setChecked(true);
                break;

            case FROM_WITH_MAIL_CONTACT://邮件通讯录
                rl_msg_detail_group_info.setVisibility(View.GONE);
                ll_msg_detail_group_name.setVisibility(View.GONE);
                ll_msg_detail_quit_group.setVisibility(View.GONE);
                ll_msg_detail_save.setVisibility(View.GONE);
                // The notify row is hidden, but the mute switch state is still loaded from the
                // notification keyed by the mail address.
                findViewById(R.id.ll_msg_detail_notify).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_tip_top)).setText("置顶");
                mChatDetailGridViewAdapter = new ChatDetailGridViewAdapter(this, contactShowList, R.layout.msg_detail_grid_item);
                mContactGridView.setExpanded(true);
                mContactGridView.setAdapter(mChatDetailGridViewAdapter);
                Notification notification3 = MsgUtils.createNotificationIfNotExits(contact.getMail());
                if (conversation != null) {
                    if (conversation.getTop() != 0)
                        switch_msg_detail_up.setChecked(true);
                    else
                        switch_msg_detail_up.setChecked(false);
                }
                if (notification3.get_notify() == 0)
                    switch_msg_detail_mute.setChecked(false);
                else
                    switch_msg_detail_mute.setChecked(true);
                break;

            case FROM_WITH_MAIL_GROUP://邮件群组
                // Mail groups hide save, mute and quit, show the mail group name row, and read no
                // notification record.
                setTitle("邮件组设置");
                ll_msg_detail_save.setVisibility(View.GONE);
                switch_msg_detail_mute.setVisibility(View.GONE);
                ll_msg_detail_quit_group.setVisibility(View.GONE);
                findViewById(R.id.ll_msg_detail_notify).setVisibility(View.GONE);
                ll_msg_detail_mail_group_name.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_tip_top)).setText("置顶");

                // Same view as the tv_msg_detail_set_mail_group_name field, which handler case 4
                // updates after a rename.
                TextView tv = (TextView) findViewById(R.id.tv_msg_detail_set_mail_group_name);

                tv.setText(group.getSubject());
                mChatDetailGridViewAdapter = new ChatDetailGridViewAdapter(this, contactShowList, R.layout.msg_detail_grid_item);
                mContactGridView.setExpanded(true);
                mContactGridView.setAdapter(mChatDetailGridViewAdapter);
                ll_msg_detail_group_name.setVisibility(View.GONE);

                // Both name labels are filled even though the group name row is hidden here. A
                // GROUP_NAME_CHANGE event updates the hidden label.
                tv_msg_detail_group_members.setText(members + "人");
                tv_msg_detail_set_group_name.setText(group.getSubject());
                if (conversation != null) {
                    if (conversation.getTop() != 0)
                        switch_msg_detail_up.setChecked(true);
                    else
                        switch_msg_detail_up.setChecked(false);
                }
                break;
        }
    }

    /**
     * 设置监听事件
     */
    private void setListners() {
        ll_msg_detail_quit_group.setOnClickListener(this);
        ll_msg_detail_clean.setOnClickListener(this);
        ll_msg_detail_group_name.setOnClickListener(this);
        rl_msg_showall_group.setOnClickListener(this);
        tv_msg_detail_title_bar_next.setOnClickListener(this);
        ll_msg_detail_mail_group_name.setOnClickListener(this);
        // Pauses Universal Image Loader while the grid is dragged or flung, so avatars load only
        // once it settles.
        mContactGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        switch_msg_detail_up.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Pin state is stored only locally, keyed by the conversation id converted to a
                // string.
                checkConversation();
                if (isChecked)
                    ConversationDaoHelper.getInstance().setConversationTop(conversation.getId() + "");
                else
                    ConversationDaoHelper.getInstance().setConversationNotTop(conversation.getId() + "");
            }
        });
        switch_msg_detail_mute.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkConversation();
                try {
                    // Type 1 conversations are groups, matching the type that checkConversation
                    // gives them; any other type goes to the contact manager. A server failure
                    // throws before the local write, so the stored flag keeps its old value.
                    if (conversation.getType() == 1)
                        CMIMHelper.getCmGroupManager().muteNotifications(conversation.getRecipient_address(), isChecked);
                    else
                        CMIMHelper.getCmContactManager().muteNotifications(conversation.getRecipient_address(), isChecked);

                    // Locally, 1 marks the chat muted and 0 unmuted. The two events let
                    // conversation lists and group listeners refresh their mute display.
                    if (isChecked) {
                        MobclickAgent.onEvent(ChatDetailActivity.this, "MessageEnableMute");
                        com.evrerel.ercs.app.db.bean.Notification notification = MsgUtils.createNotificationIfNotExits(conversation.getRecipient_address());
                        notification.set_notify(1);
                        NotificationDaoHelper.getInstance().updateData(notification);
                        EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
                        EventBus.getDefault().post(new GroupOperateEvent("", GroupOperateEvent.CONV_MUTE_CHANGE, ""));
                    } else {
                        MobclickAgent.onEvent(ChatDetailActivity.this, "MessageDisableMute");
                        com.evrerel.ercs.app.db.bean.Notification notification = MsgUtils.createNotificationIfNotExits(conversation.getRecipient_address());
                        notification.set_notify(0);
                        NotificationDaoHelper.getInstance().updateData(notification);
                        EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
                        EventBus.getDefault().post(new GroupOperateEvent("", GroupOperateEvent.CONV_MUTE_CHANGE, ""));
                    }
                } catch (Exception e) {
                    // Puts the switch back and tells the user that setting it failed. Calling
                    // setChecked with a changed value fires this listener again with the reverted
                    // state.
                    buttonView.setChecked(isChecked ? false : true);
                    Toast.makeText(ChatDetailActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        switch_msg_detail_save.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkConversation();
                // The local flag is written at once, while the server call waits 500 ms on the
                // main thread handler. Removing the pending runnable first merges repeated toggles
                // in the same direction. Example: on at 0 ms, off at 100 ms and on at 300 ms
                // leaves an unsave due at 600 ms and a save at 800 ms, so the group ends up saved.
                if (isChecked) {
                    MobclickAgent.onEvent(ChatDetailActivity.this, "MessageSaveGroup");
                    group.setSave(1);
                    GroupDaoHelper.getInstance().updateData(group);
                    RCSApp.getInstance().getMainThreadHandler().removeCallbacks(mSaveGroupRunnable);
                    RCSApp.getInstance().getMainThreadHandler().postDelayed(mSaveGroupRunnable, 500);
                } else {
                    MobclickAgent.onEvent(ChatDetailActivity.this, "MessageNotSaveGroup");
                    group.setSave(0);
                    GroupDaoHelper.getInstance().updateData(group);
                    RCSApp.getInstance().getMainThreadHandler().removeCallbacks(mUnSaveGroupRunnable);
                    RCSApp.getInstance().getMainThreadHandler().postDelayed(mUnSaveGroupRunnable, 500);
                }
            }
        });
    }

    private Runnable mSaveGroupRunnable = null;
    private Runnable mUnSaveGroupRunnable = null;

    /**
     * Lazily creates the conversation: contact chats use "<uid>_<corpId>" with type 0, mail contacts
     * their mail address with type -2, every other case uses the group id with type 1.
     */
    private void checkConversation() {
        // Called before every use of conversation. The type passed here must match what the mute
        // listener tests, where 1 selects the group manager.
        if (conversation == null) {
            if (from_type == FROM_WITH_CONTACT)
                conversation = MsgUtils.createConvertionIfNoExits(contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), 0);
            else if (from_type == FROM_WITH_MAIL_CONTACT)
                conversation = MsgUtils.createConvertionIfNoExits(contact.getMail(), -2);
            else
                conversation = MsgUtils.createConvertionIfNoExits(group.getGroup_id(), 1);
        }
    }


    /**
     * 处理移除群成员的选择结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the removal picker's result is handled; the chosen contacts arrive as a
        // serializable list. The loading dialog stays open until the GROUP_KICK event dismisses
        // it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SelectContactActivity.RESULT_CONTACT_CHOCIE:
                    ArrayList<Contact> selectedContacts = (ArrayList<Contact>) data.getSerializableExtra("key_selected_contact_list");
                    if (selectedContacts != null && selectedContacts.size() > 0) {

                        loadingDialog = DialogFactory.getLoadingDialog(this, "正在移除群聊成员…");
                        loadingDialog.show();
                        GroupManager.getInstance().kickGroupMember(group.getGroup_id(), selectedContacts);
                    }
            }
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {
        // EventBus delivers this on the main thread, so it can touch views. Events for other
        // groups are ignored, and on contact screens group is null, so nothing happens.
        if (event instanceof GroupOperateEvent) {
            GroupOperateEvent groupEvent = (GroupOperateEvent) event;
            if (group == null || !groupEvent.getGroup_id().equals(group.getGroup_id()))
                return;
            // Rereads the group because the background sync writes the database before it posts.
            group = GroupDaoHelper.getInstance().getGroupByGroupId(group.getGroup_id());
            switch (groupEvent.getType()) {
                case GroupOperateEvent.GROUP_MEMBERS_CHANGE:
                    refreshGroupItemView();
                    break;
                case GroupOperateEvent.GROUP_NAME_CHANGE:
                    tv_msg_detail_set_group_name.setText(group.getSubject());
                    break;
            }
        }

        if (event instanceof GroupEditEvent) {
            GroupEditEvent groupEdit = (GroupEditEvent) event;
            if (group == null || !groupEdit.getGroup_id().equals(group.getGroup_id()))
                return;
            switch (groupEdit.getType()) {
                // Closes the quit dialog. On success it opens the main tab and also removes the
                // group from the saved list on the server.
                case GroupEditEvent.GROUP_QUIT:
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    if (groupEdit.getResponse() == GroupEditEvent.EDIT_SUCCESS) {
                        MainTabActivity.startActivity(this, this.getClass().getSimpleName());
                        GroupManager.getInstance().unSaveGroupOnServer(groupEdit.getGroup_id());
                    } else {
                        Toast.makeText(this, "群聊退出失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GroupEditEvent.GROUP_INVITE:
                    if (groupEdit.getResponse() == GroupEditEvent.EDIT_SUCCESS) {
                        // The event carries the new member string. It is set on the in-memory
                        // group only, and the grid is rebuilt from it.
                        String newMembers = (String) groupEdit.getMsg();
                        group.setMembers(newMembers);
                        refreshGroupItemView();
                        Toast.makeText(this, "邀请新成员成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "邀请新成员失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GroupEditEvent.GROUP_KICK:
                    if (groupEdit.getResponse() == GroupEditEvent.EDIT_SUCCESS) {
                        // After a kick, refreshGroupItemView recounts members. If only 1 member
                        // remains, leaving delete mode brings back the plus tile alone, because
                        // setModeInDelete skips the delete tile when members is 1.
                        group = GroupDaoHelper.getInstance().getGroupByGroupId(group.getGroup_id());
                        refreshGroupItemView();
                        if (members == 1)
                            setModeInDelete(false);
                        Toast.makeText(this, "群成员移除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "群成员移除失败", Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.dismiss();
                    break;
                case GroupEditEvent.GROUP_SUBJECT:
                    if (groupEdit.getResponse() == GroupEditEvent.EDIT_SUCCESS) {
                        // On success the new name goes to both the label and the in-memory group,
                        // and the rename's loading dialog is closed either way.
                        String newName = (String) groupEdit.getMsg();
                        tv_msg_detail_set_group_name.setText(newName);
                        group.setSubject(newName);
                        Toast.makeText(this, "群名称修改成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "群名称修改失败", Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * 邀请联系人
     */
    public void wantToAddMember() {
        // Collects the uids the picker should exclude: current members, minus the placeholder ids
        // and the current user's plain uid. Group chats use request code 101 and pass the group
        // id, while contact chats use 99 with a title and no group id.
        ArrayList<String> unSelecedId = new ArrayList<>();
        String id = null;
        for (Contact contact : contactList) {
            id = contact.getUid();
            if (!id.equals("plus") && !id.equals("delete") && !id.equals(AccountManager.getInstance().getAccount().getUserId()))
                unSelecedId.add(id);
        }
        if (from_type == FROM_WITH_GROUP)
            SelectContactActivity.startSelectContactActivityByList(this, 101, null, unSelecedId, null,group.getGroup_id(),false);
        else
            SelectContactActivity.startSelectContactActivityByList(this, 99, null, unSelecedId, "选择联系人",null,false);
    }

    /**
     * 删除联系人
     */
    public void wantToDelMember() {
        // Offers every member except the current user for removal, using request code 98 and the
        // group id.
        ArrayList<String> mAllMemberList = new ArrayList<>();
        for (Contact contact : contactList) {
            if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId()))
                mAllMemberList.add(contact.getUid());
        }
        SelectContactActivity.startSelectContactActivityByList(this, 98, mAllMemberList, null, "移出群成员",group.getGroup_id(),false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Passes the full contactList, not the capped grid list, along with the real count.
            // The last-but-one argument is empty for all-member and mail groups and
            // "show_group_member" otherwise.
            case R.id.rl_msg_showall_group:
                if (ViewUtil.canClick())
                    ContactChoiceActivity.showActivity(this, 0,
                            "群成员（" + members + "）", contactList, type_all_member || from_type == FROM_WITH_MAIL_GROUP ? "" : "show_group_member",group.getGroup_id());
                break;
            case R.id.tv_msg_detail_title_bar_next:
                // Leaves delete mode, re-adding the tiles, then redraws the grid because
                // setModeInDelete does not notify the adapter.
                setModeInDelete(false);
                mChatDetailGridViewAdapter.notifyDataSetChanged();
                break;
            case R.id.ll_msg_detail_group_name:
                // Ignored while in delete mode, as are the mail name, clean and quit rows.
                if (isInDeleteMode == false) {
                    Dialog dialog = DialogFactory.getInputDialog(this, "请输入群聊名称", "群名称", tv_msg_detail_set_group_name.getText().toString(), "取消", "确定", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(ChatDetailActivity.this,"MessageUpdateGroupName");
                            loadingDialog = DialogFactory.getLoadingDialog(ChatDetailActivity.this, "正在更改群名称…");
                            loadingDialog.show();
                            // The entered name is read from the confirm view's tag. Handler case 3
                            // sends it to the server 2 s later, and the loading dialog stays open
                            // until the GROUP_SUBJECT event closes it.
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            Bundle b = new Bundle();
                            b.putString("subject", v.getTag().toString());
                            msg.setData(b);
                            handler.sendMessageDelayed(msg, 2000);

                        }
                    });
                    dialog.show();

                }
                break;
            case R.id.ll_msg_detail_mail_group_name:
                if (isInDeleteMode == false) {
                    Dialog dialog = DialogFactory.getInputDialog(this, "请输入邮件群聊名称", "群名称", tv_msg_detail_set_mail_group_name.getText().toString(), "取消", "确定", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(ChatDetailActivity.this,"MessageUpdateGroupName");
                            // Mail group names change only locally. Handler case 4 runs 500 ms
                            // later and shows no loading dialog.
                            Message msg = handler.obtainMessage();
                            msg.what = 4;
                            Bundle b = new Bundle();
                            b.putString("subject", v.getTag().toString());
                            msg.setData(b);
                            handler.sendMessageDelayed(msg, 500);
                        }
                    });
                    dialog.show();

                }
                break;
            case R.id.ll_msg_detail_clean:
                if (isInDeleteMode == false) {
                    Dialog dialog = DialogFactory.getConfirmDialog(this, "确定清空所有聊天记录吗?", "取消", "清空", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkConversation();
                            loadingDialog = DialogFactory.getLoadingDialog(ChatDetailActivity.this, "正在清空聊天记录…");
                            loadingDialog.show();
                            // Messages are deleted immediately. Handler case 2 only closes the
                            // loading dialog after 2 s.
                            MessageDaoHelper.getInstance().deleteList(
                                    MessageDaoHelper.getInstance().getAllMessageByConversation(conversation.getId()));
                            handler.sendEmptyMessageDelayed(2, 2000);
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.ll_msg_detail_quit_group:
                if (isInDeleteMode == false) {
                    Dialog dialog = DialogFactory.getConfirmDialog(this, "删除并退出后，将不再接收此群聊消息", "取消", "退出", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Handler case 1 calls quitGroup after 2 s. The GROUP_QUIT event
                            // closes the dialog and, on success, opens the main tab.
                            if (ViewUtil.canClick()) {
                                checkConversation();
                                loadingDialog = DialogFactory.getLoadingDialog(ChatDetailActivity.this, "正在退出群聊…");
                                loadingDialog.show();
                                handler.sendEmptyMessageDelayed(1, 2000);
                            }
                        }
                    });
                    dialog.show();
                }
                break;
        }

    }

    /**
     * 在后台从服务器同步群名称、成员、群主和群类型，有变化时写入数据库并发送事件
     */
    private void updateGroupFromServer() {
        if (group == null) return;
        // The sync runs only when the stored member string contains the current user id or is
        // empty. Otherwise the group is left as stored.
        if (group.getMembers().contains(AccountManager.getInstance().getAccount().getUserId()) || "".equals(group.getMembers())) {
            mUpdateGroupRunnable = new Runnable() {
                @Override
                public void run() {

                    String subject = null;
                    ArrayList<CMMember> memberArrayList = null;
                    CMMember cmMember = null;
                    Integer groupType = 0;
                    try {
                        // Makes three server calls. If one throws a caught Smack exception, the
                        // remaining calls are skipped and the null check below ends the run
                        // without writing anything.
                        subject = CMIMHelper.getCmGroupManager().getGroupNamefromServer(group.getGroup_id());
                        CMGroup mGroup = CMIMHelper.getCmGroupManager().getGroupInfoFromServer(group.getGroup_id());
                        // A server group type equal to "qyfx" maps to local type 1; every other
                        // value maps to 0.
                        groupType = "qyfx".equals(mGroup.getGroupType()) ? 1 : 0;
                        memberArrayList = (ArrayList<CMMember>) mGroup.getMembers();
                        cmMember = CMIMHelper.getCmGroupManager().getGroupOwnerfromServer(group.getGroup_id());
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    boolean isChange = false;
                    GroupOperateEvent groupEvent = null;
                    GroupOperateEvent subjectEvent = null;
                    if (subject == null || memberArrayList == null || cmMember == null)
                        return;
                    // A name change posts its own event; of the other changes only the last
                    // matching event is posted, so a type change wins over a member or chairman
                    // change.
                    String membersUid = MsgUtils.getGroupMembersUid(memberArrayList, null);
                    // Example: when subject and members both differ, subjectEvent holds the name
                    // event and groupEvent the members event, so the name event is posted first,
                    // then the members event. When only the subject differs, both variables hold
                    // the same event, and it is posted once.
                    if (!subject.equals(group.getSubject())) {
                        isChange = true;
                        group.setSubject(subject);
                        subjectEvent = groupEvent = new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_NAME_CHANGE, subject);
                    }
                    if (!membersUid.equals(group.getMembers())) {
                        isChange = true;
                        group.setMembers(membersUid);
                        groupEvent = new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, membersUid);
                    }
                    // A chairman change posts a members-change event, so onEventMainThread
                    // rebuilds the grid and re-decides whether the delete tile is shown.
                    if (!cmMember.getMemberId().equals(group.getChairman())) {
                        isChange = true;
                        group.setChairman(cmMember.getMemberId());
                        groupEvent = new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, membersUid);
                    }
                    // Changes the type in either direction, with a null stored type treated as 0
                    // when moving to 1.
                    if (groupType == 1 && (group.getType() == null || group.getType() == 0)) {
                        isChange = true;
                        group.setType(groupType);
                        groupEvent = new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_TYPE_CHANGE, membersUid);
                    }
                    if (groupType == 0 && group.getType() != null && group.getType() == 1){
                        isChange = true;
                        group.setType(groupType);
                        groupEvent = new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_TYPE_CHANGE, membersUid);
                    }
                    if (isChange) {
                        // The database is written before posting, so receivers that reread the
                        // group, such as onEventMainThread here, see the new values.
                        GroupDaoHelper.getInstance().updateData(group);
                        if (subjectEvent != null && subjectEvent != groupEvent)
                            EventBus.getDefault().post(subjectEvent);
                        EventBus.getDefault().post(groupEvent);
                    }

                }
            };
            // Runs on the app's executor, off the main thread. The events it posts reach
            // onEventMainThread on the main thread.
            RCSApp.getInstance().getExecutorServices().submit(mUpdateGroupRunnable);
        }
    }

    private Runnable mUpdateGroupRunnable = null;

    /**
     * Rebuilds the grid as initDatas does, but adds neither tile while in delete mode. It also
     * hides the show-all row again when every member fits.
     */
    private void refreshGroupItemView() {
        contactList = MsgUtils.getContacListFromGroup(group, null);
        members = contactList.size();
        contactShowList.clear();
        if (!type_all_member && !isInModeDelete())
            contactShowList.add(contact_Old_plus);
        if (!type_all_member &&!group.getChairman().isEmpty() && group.getChairman().equals(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()) && !isInModeDelete())
            contactShowList.add(contact_Old_delete);
        // In delete mode no tiles are added, so len is 30 and up to 30 members are shown.
        int len = MAX - contactShowList.size();
        if (len >= members) {
            rl_msg_showall_group.setVisibility(View.GONE);
            contactShowList.addAll(0, contactList);
        } else {
            rl_msg_showall_group.setVisibility(View.VISIBLE);
            contactShowList.addAll(0, contactList.subList(0, len));
        }
        mChatDetailGridViewAdapter.notifyDataSetChanged();
        tv_msg_detail_group_members.setText(members + "人");
    }

    /**
     * Created on the main thread together with the activity, so its delayed work also runs there.
     * Codes: 1 quits the group, 2 closes the loading dialog after clearing history, 3 sends a
     * rename to the server, and 4 renames a mail group locally.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The outcome arrives later as a GROUP_QUIT event.
                    GroupManager.getInstance().quitGroup(group.getGroup_id());
                    break;
                case 2:
                    loadingDialog.dismiss();
                    break;
                case 3:
                    // The outcome arrives as a GROUP_SUBJECT event, which closes the loading
                    // dialog.
                    GroupManager.getInstance().setGroupSubject(group.getGroup_id(), msg.getData().getString("subject"));
                    break;
                case 4:
                    //数据库中还没有更新，刷新界面前要先更新数据库
                    GroupEQ up = GroupDaoHelper.getInstance().getGroupByGroupId(group.getGroup_id());
                    if (up != null) {
                        up.setSubject(msg.getData().getString("subject"));
                        GroupDaoHelper.getInstance().updateData(up);
                    }
                    // Rereads so group holds the saved row. When the group is missing from the
                    // database, the label shows the unchanged name.
                    if (up != null)
                        group = GroupDaoHelper.getInstance().getGroupByGroupId(group.getGroup_id());
                    tv_msg_detail_set_mail_group_name.setText(group.getSubject());
                    // ConvChangeEvent refreshes conversation lists. The GROUP_NAME_CHANGE event
                    // also reaches this activity, which rereads the group and sets the other name
                    // label.
                    EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
                    GroupOperateEvent event = new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_NAME_CHANGE, group.getSubject());
                    EventBus.getDefault().post(event);

                    break;
            }
        }


    };
}
