/*
 * Shows one conversation's messages from the local database and sends new text, voice, image,
 * location, rich-text and mail replies into it. A static start method puts a launch source in the
 * "from" extra, along with a conversation id, a contact or a group. onCreate then runs findViews,
 * initDatas and initViews in that order, because initDatas fills the conversation, contact, group,
 * message list and plug-in set that initViews and the later read-marking call rely on. A
 * conversation that does not exist yet is created lazily by checkConversation before anything
 * needs its id. When onEventMainThread receives a MessageDbOperateEvent for this conversation, the
 * list is reloaded from the database.
 */
package com.evrerel.ercs.message.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.GroupEditEvent;
import com.evrerel.ercs.app.event.message.GroupOperateEvent;
import com.evrerel.ercs.app.event.message.MessageDbOperateEvent;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.app.event.message.RecordEvent;
import com.evrerel.ercs.app.event.message.ShowMaskEvent;
import com.evrerel.ercs.auth.activity.ResConsumActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.SoftKeyboardStateWatcher;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.conference.activity.TeleConferenceSdActivity;
import com.evrerel.ercs.conference.bean.CreateConfInfo;
import com.evrerel.ercs.conference.manager.TeleConferenceManager;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.location.GaoDeLocationActivity;
import com.evrerel.ercs.mail.activity.ComposeMailActivity;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.adapter.MessageAdapter2;
import com.evrerel.ercs.message.jimao.activity.JiMaoCreateActivity;
import com.evrerel.ercs.message.service.MessageReceiver;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.evrerel.ercs.task.widget.DynamicSendView;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mobile.voip.sdk.callback.VoIP;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * Besides being the chat screen, the activity is its own click handler for the title-bar buttons
 * and the new-message badge. It is also the touch handler that collapses the input panel when the
 * list is dragged, and the pull-to-refresh listener that loads older pages.
 */
public class MessageActivity2 extends BaseEventActivity implements View.OnClickListener, View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String CONV_ID = "conv_id";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_RICH_TEXT = "urlRichText";
    public static final String EXTRA_APPROVE = "approve";
    public static final String EXTRA_JIMAO = "jimao";
    public static final String EXTRA_FILE = "cloud_file";

    /**
     * Page size: the number of newest messages loaded on entry, and the number of older messages
     * fetched by each pull-to-refresh or history insert.
     */
    private static final int MAX_SIZE = 20;

    /**
     * Launch-source codes carried in the "from" extra. initDatas and initViews branch on them.
     * checkConversation only creates a conversation for the contact, group and group-team codes. A
     * missing extra is read as FROM_CONVERSATION.
     */
    private static final int FROM_CONVERSATION = 1;
    private static final int FROM_CONTACT_WITH_NO_CONV = 2;
    private static final int FROM_GROUP_WITH_NO_CONV = 3;
    private static final int FROM_SEARCH = 4;
    private static final int FROM_GROUP_TEAM = 5;
    /**
     * Opens an existing conversation and, once the list view's posted runnable runs, forwards the
     * message whose id is in the "msg_id" extra into it.
     */
    private static final int FROM_CONVERSATION_REPLY = 6;//转发进来

    private RecyclerView msgListView;
    private TextView tv_title_bar_title;
    /**
     * Address of the other side. For a contact launch it is built as uid + "_" + corp id, for
     * example uid 1001 in corp 55 gives "1001_55". Otherwise it is the conversation's recipient
     * address, the group id, or "group_team". It is registered with MessageReceiver in initDatas
     * and onResume and cleared in onPause.
     */
    public String mCurrentRecipient;
    private TextView new_message_count;
    private TextView tvLeaveState;
    private TextView tv_mail_pop_tip;
    private RelativeLayout rl_msg_list_title_bar_detail, rl_msg_title_bar_back, rl_msg_title_bar_call;
    private ImageView iv_msg_title_bar_group, iv_msg_title_bar_single, iv_msg_list_title_bar_slient, iv_msg_list_title_bar_in_call;

    private DynamicSendView mDynamicSendDsv;
    private MessageAdapter2 messageAdapter;
    /**
     * Loaded messages backing the adapter. The screen scrolls to the last index to show the
     * bottom, and onRefresh uses element 0's time as the bound for the next older page. Every
     * database event replaces the list with a fresh query result.
     */
    private List<Message> msgList;

    /**
     * Launch source read from the intent. It decides how initDatas loads data, how initViews sets
     * up the title bar, and whether checkConversation may create a conversation.
     */
    private int from_type = 0;
    /**
     * Starts true. Sending anything, or receiving a database event for this conversation, sets it
     * false. After that, onBackPressed reopens the main tab unless needMail is set.
     */
    private boolean needback = true;
    private boolean needMail = false;
    /**
     * Tracks whether the send view's extra panel is unfolded. hideMailTip leaves the mail tip
     * visible while this is true.
     */
    private boolean emojiUnfold = false;


    private SwipeRefreshLayout mSwipeLayout = null;
    private boolean isNoMoreMsg = false;
    /**
     * True when the last adapter item is visible after scrolling stops. A TYPE_UPDATE event only
     * jumps to the bottom when this holds, so reading older messages is not interrupted.
     */
    private boolean isBottom = true;
    int noTMReadSize = 0;

    private long startGuid = 0;
    /**
     * Null for a contact or group-team launch with no stored conversation until checkConversation
     * creates one, or until onEventMainThread adopts one that matches an incoming event.
     */
    private Conversation conversation;
    private GroupEQ group;
    //单聊为0，群聊为1，团队群为2，单人邮件为-2，多人邮件为-1
    private int chatType;
    private Contact contact;
    /**
     * Waiting dialog shared by showWaitingDialog and dismissWaitingDialog. It is cleared to null
     * on every dismiss.
     */
    private Dialog loading_dialog;


    /**
     * Every start method sets "from" and the payload that the matching initDatas branch reads
     * back. The conversation id travels as a long and is turned into a string for the DAO lookup.
     */
    public static void startMessageActivityFromConversation(Context context, long conv_id) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_CONVERSATION);
        to_message.putExtra(CONV_ID, conv_id);
        context.startActivity(to_message);
    }

    /**
     * Passing needMail as true stops onBackPressed from reopening the main tab after a message was
     * sent here.
     */
    public static void startMessageActivityFromConversation(Context context, long conv_id, boolean needMail) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_CONVERSATION);
        to_message.putExtra(CONV_ID, conv_id);
        to_message.putExtra("needMail", needMail);
        context.startActivity(to_message);
    }

    /**
     * 转发进入会话
     */
    public static void startMessageActivityFromConversationReply(Context context, long conv_id, long messageId) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_CONVERSATION_REPLY);
        to_message.putExtra(CONV_ID, conv_id);
        to_message.putExtra("msg_id", messageId);
        context.startActivity(to_message);
    }

    /**
     * For a search hit, initDatas loads messages with getMessageWithID for the given msg_id, and
     * initViews scrolls to position 0 instead of to the bottom.
     */
    public static void startMessageActivityFromSearch(Context context, long conv_id, long msg_id) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_SEARCH);
        to_message.putExtra(CONV_ID, conv_id);
        to_message.putExtra("msg_id", msg_id);
        context.startActivity(to_message);
    }

    /**
     * The contact is passed as a Serializable extra. No conversation row is created until a send,
     * refresh, call or draft save needs one.
     */
    public static void startMessageActivityFromContactDetail(Context context, Contact contact) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_CONTACT_WITH_NO_CONV);
        to_message.putExtra("contact", contact);
        context.startActivity(to_message);
    }

    /**
     * The group is passed as a Serializable extra. initDatas creates its conversation right away,
     * so the first page of messages can be queried by id.
     */
    public static void startMessageActivityFromCreateGroup(Context context, GroupEQ group) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_GROUP_WITH_NO_CONV);
        to_message.putExtra("group", group);
        context.startActivity(to_message);
    }

    /**
     * Opens the group-team chat. If no conversation with that id exists, the recipient becomes
     * "group_team" and the conversation is created with type 2 on first use.
     */
    public static void startMessageActivityFromGroupTeam(Context context, long convId) {
        Intent to_message = new Intent(context, MessageActivity2.class);
        to_message.putExtra("from", FROM_GROUP_TEAM);
        to_message.putExtra(CONV_ID, convId);
        context.startActivity(to_message);
    }


    /**
     * initDatas must come after findViews because it writes into tvLeaveState and mDynamicSendDsv
     * and posts to msgListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newmessage);
        findViews();
        initDatas();
        initViews();
        // This runs after initViews because chatType is only assigned there. Before that call it
        // still holds its default 0.
        CMIMHelper.getCmMessageManager().setConversationReaded(chatType, mCurrentRecipient);
        setListeners();
    }

    private void findViews() {
        msgListView = (RecyclerView) findViewById(R.id.lv_message);
        mDynamicSendDsv = (DynamicSendView) findViewById(R.id.dynamic_send_dsv);
        iv_msg_list_title_bar_slient = (ImageView) findViewById(R.id.iv_msg_list_title_bar_slient);
        iv_msg_list_title_bar_in_call = (ImageView) findViewById(R.id.iv_msg_list_title_bar_in_call);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_msg_list_title_bar_title);
        new_message_count = (TextView) findViewById(R.id.new_message_count);
        tvLeaveState = (TextView) findViewById(R.id.tv_leave_state);
        tv_mail_pop_tip = (TextView) findViewById(R.id.tv_mail_pop_tip);

        rl_msg_list_title_bar_detail = (RelativeLayout) findViewById(R.id.rl_msg_list_title_bar_detail);
        rl_msg_title_bar_back = (RelativeLayout) findViewById(R.id.rl_msg_list_title_bar_back);
        rl_msg_title_bar_call = (RelativeLayout) findViewById(R.id.rl_msg_list_title_bar_call);

        iv_msg_title_bar_group = (ImageView) findViewById(R.id.iv_msg_list_title_bar_group);
        iv_msg_title_bar_single = (ImageView) findViewById(R.id.iv_msg_list_title_bar_single);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

    }

    /**
     * Sets from_type, loads the conversation, contact or group and the first page of messages, and
     * picks the send-view plug-ins. Any branch that does not assign plugs keeps the field's
     * initial set (picture, meeting, video meeting, jimao, location). For example, a type 1 group
     * where some member has no mail keeps that default. The branch then hands the draft and
     * plug-ins to the send view.
     */
    private void initDatas() {
        // Computed before setListeners adds the layout listener that reads systemBarHeight[0].
        systemBarHeight = getSystemBarHeight();
        from_type = getIntent().getIntExtra("from", FROM_CONVERSATION);
        needMail = getIntent().getBooleanExtra("needMail", false);
        switch (from_type) {
            case FROM_CONVERSATION:
                // A missing id defaults to 0 and is passed as the string "0". The following lines
                // read the result without a null check, so this launch type needs an existing
                // conversation.
                conversation = ConversationDaoHelper.getInstance().getDataById("" + getIntent().getLongExtra(CONV_ID, 0));
                // A null time with MAX_SIZE 20 asks for the newest 20 messages of the
                // conversation.
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, MAX_SIZE, true);
                if (conversation.getType() == 0) {
                    // Single-chat addresses have the form uid_corpId. For example "1001_55" splits
                    // to uid "1001" for the contact lookup.
                    contact = ContactDaoHelper.getInstance().getContactByUid(conversation.getRecipient_address().split("_")[0]);
                } else if (conversation.getType() == -2) {
                    // For type -2 (single mail) the recipient address is looked up as a mail
                    // address rather than a uid.
                    contact = ContactDaoHelper.getInstance().getAllContactByMail(conversation.getRecipient_address());
                } else {
                    // All remaining types, including 1, 2 and -1, treat the address as a group id.
                    group = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                }
                mCurrentRecipient = conversation.getRecipient_address();
                // Chatting with yourself offers only the picture plug-in, whatever the
                // conversation type.
                if (contact != null && contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    plugs = new DynamicSendView.PLUG[]{DynamicSendView.PLUG.PIC};
                } else if (conversation.getType() == 0) {
                    plugs = new DynamicSendView.PLUG[]{
                            DynamicSendView.PLUG.PIC,
                            DynamicSendView.PLUG.LOCATION,
                            DynamicSendView.PLUG.VOIP,
                            DynamicSendView.PLUG.VOIP_VIDEO
                    };
                } else if (conversation.getType() == -2
                        || conversation.getType() == -1) {
                    // Mail conversations (types -2 and -1) get no plug-ins.
                    plugs = null;
                } else if (conversation.getType() == 1) {
                    // The mail plug-in is offered only when checkIfEveryoneHasMail is true.
                    // Otherwise the default plug-in set stays.
                    if (checkIfEveryoneHasMail()) {
                        plugs = new DynamicSendView.PLUG[]{
                                DynamicSendView.PLUG.PIC,
                                DynamicSendView.PLUG.MAIL,
                                DynamicSendView.PLUG.LOCATION,
                                DynamicSendView.PLUG.VOIP,
                                DynamicSendView.PLUG.VOIP_VIDEO,
                                DynamicSendView.PLUG.JIMAO
                        };
                    }
                }
                break;
            case FROM_CONTACT_WITH_NO_CONV:
                contact = (Contact) getIntent().getSerializableExtra("contact");
                msgList = new ArrayList<>();
                // No stored conversation is read here, so the recipient address is rebuilt in the
                // same uid_corpId form that single-chat conversations store. This lets events and
                // later lookups match it.
                mCurrentRecipient = contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                if (contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    plugs = new DynamicSendView.PLUG[]{DynamicSendView.PLUG.PIC};
                } else {
                    plugs = new DynamicSendView.PLUG[]{
                            DynamicSendView.PLUG.PIC,
                            DynamicSendView.PLUG.LOCATION,
                            DynamicSendView.PLUG.VOIP,
                            DynamicSendView.PLUG.VOIP_VIDEO
                    };
                }
                break;
            case FROM_GROUP_WITH_NO_CONV:
                group = (GroupEQ) getIntent().getSerializableExtra("group");
                mCurrentRecipient = group.getGroup_id();
                // The conversation is created immediately, with type 1, because the next line
                // needs its id to load messages.
                checkConversation();
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, MAX_SIZE, true);
                break;
            case FROM_GROUP_TEAM:
                conversation = ConversationDaoHelper.getInstance().getDataById("" + getIntent().getLongExtra(CONV_ID, 0));
                if (conversation != null) {
                    msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, MAX_SIZE, true);
                } else {
                    msgList = new ArrayList<>();
                    // With no conversation, this fixed recipient is registered with
                    // MessageReceiver. checkConversation later creates the conversation with type
                    // 2.
                    mCurrentRecipient = "group_team";
                }
                // Group-team chats offer only the picture plug-in, and initViews also hides the
                // media view.
                plugs = new DynamicSendView.PLUG[]{
                        DynamicSendView.PLUG.PIC
                };
                break;
            case FROM_SEARCH:
                conversation = ConversationDaoHelper.getInstance().getDataById("" + getIntent().getLongExtra(CONV_ID, 0));
                if (conversation != null) {
                    // Loads messages around the found msg_id instead of the newest page.
                    msgList = MessageDaoHelper.getInstance().getMessageWithID(conversation.getId(), getIntent().getLongExtra("msg_id", 0));
                    // In search results, team chats (type 2) get no plug-ins, single chats get the
                    // four single-chat plug-ins, and groups keep the default set.
                    if (conversation.getType() == 2) {
                        plugs = null;
                    } else if (conversation.getType() == 0) {
                        contact = ContactDaoHelper.getInstance().getContactByUid(conversation.getRecipient_address().split("_")[0]);
                        plugs = new DynamicSendView.PLUG[]{
                                DynamicSendView.PLUG.PIC,
                                DynamicSendView.PLUG.LOCATION,
                                DynamicSendView.PLUG.VOIP,
                                DynamicSendView.PLUG.VOIP_VIDEO
                        };
                    } else {
                        group = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                    }
                    mCurrentRecipient = conversation.getRecipient_address();
                    needback = true;
                }
                break;
            case FROM_CONVERSATION_REPLY:
                conversation = ConversationDaoHelper.getInstance().getDataById("" + getIntent().getLongExtra(CONV_ID, 0));
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, MAX_SIZE, true);
                if (conversation.getType() == 0) {
                    contact = ContactDaoHelper.getInstance().getContactByUid(conversation.getRecipient_address().split("_")[0]);
                } else {
                    group = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
                }
                mCurrentRecipient = conversation.getRecipient_address();
                // The forward is posted to the list view instead of run inside initDatas, so it
                // runs after onCreate has returned.
                msgListView.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageSender.getInstance().forwardMessage("" + getIntent().getLongExtra("msg_id", 0), "" + getIntent().getLongExtra(CONV_ID, 0));
                    }
                });

                // When forwarding into a conversation with yourself, only pictures are offered.
                // Every other case keeps the default plug-ins.
                if (contact != null && contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    plugs = new DynamicSendView.PLUG[]{DynamicSendView.PLUG.PIC};
                }
                break;
            default:
                break;
        }

        // Registers the open recipient with MessageReceiver once initDatas has settled it.
        // onResume and onPause keep this registration in step with the screen's visibility.
        MessageReceiver.getInstance().setCurrentRecipient(mCurrentRecipient);
        // The draft text comes from the stored draft message of the conversation, if any. A new
        // conversation has no draft.
        String draft = null;
        if (conversation != null) {
            Message draftMessage = MessageDaoHelper.getInstance().getDraftMessageByConversation(conversation.getId());
            if (draftMessage != null) {
                draft = draftMessage.getContent();
            }
        }

        if (contact != null) {
            // Leave state 0 hides the label, and 1 and 2 show two different status texts. Any
            // other value leaves the label as the layout defines it.
            switch (AttendanceMgr.getInstance().getLeaveState(contact.getUid())) {
                case 0:
                    tvLeaveState.setVisibility(View.GONE);
                    break;
                case 1:
                    tvLeaveState.setVisibility(View.VISIBLE);
                    tvLeaveState.setText("请假中");
                    break;
                case 2:
                    tvLeaveState.setVisibility(View.VISIBLE);
                    tvLeaveState.setText("出差中");
                    break;
            }
        }


        // With no conversation, id 0 is passed. onDestroy later calls setViewId with the real id
        // once one is created for a draft.
        mDynamicSendDsv.setData(conversation == null ? 0 : conversation.getId(), mDynamicSendListener, draft, null, plugs, (RelativeLayout) findViewById(R.id.rl_message_main));
        if (conversation != null) {
            NotificationManager mgr = (NotificationManager) RCSApp.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the conversation id plus 105. For conversation 12 that is id
            // 117, so any notification posted under that id is removed when the chat opens.
            mgr.cancel(conversation.getId().intValue() + 105);
        }
    }

    /**
     * Returns false at the first member with an empty mail, and true when every member has one. An
     * empty member list also gives true.
     */
    private boolean checkIfEveryoneHasMail() {
        ArrayList<Contact> list = MsgUtils.getContacListFromGroup(group, null);
        for (Contact contact : list) {
            if (TextUtils.isEmpty(contact.getMail())) {
                return false;
            }
        }
        return true;
    }

    //获取状态和标题栏高度
    int[] systemBarHeight;

    //保存状态栏高度，标题栏高度
    public int[] getSystemBarHeight() {

        // result[0] is the status-bar height in pixels, read from the Android "status_bar_height"
        // dimen on Lollipop and later and left 0 otherwise. result[1] is ThemeUtil.dpToPx(this,
        // 50). Only result[0] is read elsewhere, in the layout listener.
        int result[] = {0, ThemeUtil.dpToPx(this, 50)};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarId > 0) {

                result[0] = getResources().getDimensionPixelSize(statusBarId);
            }
        }
        MyLogger.getLogger().d("MessageActivity::getSystemBarHeight height is [" + result[0] + "," + result[1] + "] || SDK_INT=" + Build.VERSION.SDK_INT);

        return result;
    }


    /**
     * Sets up the list, picks chatType and the title-bar icons for each launch source, attaches
     * the adapter, scrolls to the starting position and wires approval actions. It reads the
     * conversation, contact, group and msgList that initDatas prepared.
     */
    private void initViews() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        msgListView.setLayoutManager(linearLayoutManager);
        msgListView.setHasFixedSize(true);
        // Recomputes isBottom only when scrolling settles, not on every scroll step.
        msgListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager lm = (LinearLayoutManager) msgListView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With 20 items, isBottom is true only when position 19 is the last visible
                    // one.
                    if (lm.findLastVisibleItemPosition() == msgListView.getAdapter().getItemCount() - 1) {
                        isBottom = true;
                    } else {
                        isBottom = false;
                    }
                }
            }
        });
        // The in-call icon reflects the global RCSApp.VOICE_PLAY_IN_CELL flag at the time the
        // screen opens.
        iv_msg_list_title_bar_in_call.setVisibility(RCSApp.VOICE_PLAY_IN_CELL ? View.VISIBLE : View.GONE);
        switch (from_type) {
            case FROM_CONVERSATION:
            case FROM_CONVERSATION_REPLY:
                // chatType copies the conversation type directly, so mail conversations keep -2 or
                // -1 here.
                chatType = conversation.getType();
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                // Group and mail-group titles are the group subject plus a member count from
                // buildMemberSizeFromContact. Other types show the contact name, or a fallback
                // text when no contact was found.
                tv_title_bar_title.setText((conversation.getType() == 1 || conversation.getType() == -1) ? group.getSubject() + buildMemberSizeFromContact() : (contact == null ? "未知成员"
                        : contact.getName()));
                // The silent icon is hidden when the notification setting's get_notify() is 0, and
                // shown for any other value.
                iv_msg_list_title_bar_slient.setVisibility(MsgUtils.createNotificationIfNotExits(mCurrentRecipient).get_notify() == 0 ? View.GONE : View.VISIBLE);
                if (conversation.getType() == 0) {
                    iv_msg_title_bar_single.setVisibility(View.VISIBLE);
                    iv_msg_title_bar_group.setVisibility(View.GONE);
                    rl_msg_title_bar_call.setVisibility(View.VISIBLE);
                } else if (conversation.getType() == -2) {
                    // Single-mail titles fall back to the raw recipient address when the contact
                    // is unknown or has no name.
                    tv_title_bar_title.setText(contact != null && !TextUtils.isEmpty(contact.getName()) ? contact.getName() : mCurrentRecipient);
                    iv_msg_title_bar_single.setVisibility(View.VISIBLE);
                    iv_msg_title_bar_group.setVisibility(View.GONE);
                    rl_msg_title_bar_call.setVisibility(View.GONE);
                    // Mail chats show the media view with mail mode depending on whether any
                    // messages are loaded.
                    ShowMailDynamicSendView();
                } else if (conversation.getType() == -1) {
                    iv_msg_title_bar_single.setVisibility(View.GONE);
                    iv_msg_title_bar_group.setVisibility(View.VISIBLE);
                    rl_msg_title_bar_call.setVisibility(View.GONE);
                    ShowMailDynamicSendView();
                } else {
                    iv_msg_title_bar_single.setVisibility(View.GONE);
                    iv_msg_title_bar_group.setVisibility(View.VISIBLE);
                    rl_msg_title_bar_call.setVisibility(View.GONE);
                }


                msgListView.setAdapter(messageAdapter);
                break;
            case FROM_CONTACT_WITH_NO_CONV:
                // Contact launches are always single chat (0), even before a conversation exists.
                chatType = 0;
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                tv_title_bar_title.setText(contact.getName());
                iv_msg_title_bar_single.setVisibility(View.VISIBLE);
                iv_msg_title_bar_group.setVisibility(View.GONE);
                rl_msg_title_bar_call.setVisibility(View.VISIBLE);
                msgListView.setAdapter(messageAdapter);
                iv_msg_list_title_bar_slient.setVisibility(MsgUtils.createNotificationIfNotExits(mCurrentRecipient).get_notify() == 0 ? View.GONE : View.VISIBLE);
                break;
            case FROM_GROUP_WITH_NO_CONV:
                chatType = 1;
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                tv_title_bar_title.setText(group.getSubject() + buildMemberSize());
                iv_msg_title_bar_single.setVisibility(View.GONE);
                iv_msg_title_bar_group.setVisibility(View.VISIBLE);
                rl_msg_title_bar_call.setVisibility(View.GONE);
                msgListView.setAdapter(messageAdapter);
                iv_msg_list_title_bar_slient.setVisibility(MsgUtils.createNotificationIfNotExits(mCurrentRecipient).get_notify() == 0 ? View.GONE : View.VISIBLE);
                break;
            case FROM_GROUP_TEAM:
                chatType = 2;
                // The team name comes from the stored group-team contact. If that contact is
                // missing, a string resource is used.
                Contact groupTeam = ContactDaoHelper.getInstance().getGroupTeam();
                String teamName = groupTeam == null ? getString(R.string.yiqi_group) : groupTeam.getName();
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                msgListView.setAdapter(messageAdapter);
                tv_title_bar_title.setText(teamName);
                rl_msg_list_title_bar_detail.setVisibility(View.GONE);
                rl_msg_title_bar_call.setVisibility(View.GONE);
                mDynamicSendDsv.hideMediaView();
                break;
            case FROM_SEARCH:
                // Search launches reduce the type to 0, 2 or 1. A mail conversation of type -2 or
                // -1, for example, becomes chatType 1.
                chatType = conversation.getType() == 0 ? 0 : (conversation.getType() == 2 ? 2 : 1);
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                if (conversation.getType() == 2) {
                    //团队群
                    Contact groupTeam2 = ContactDaoHelper.getInstance().getGroupTeam();
                    String teamName2 = groupTeam2 == null ? getString(R.string.yiqi_group) : groupTeam2.getName();
                    tv_title_bar_title.setText(teamName2);
                    rl_msg_list_title_bar_detail.setVisibility(View.GONE);
                    rl_msg_title_bar_call.setVisibility(View.GONE);
                    mDynamicSendDsv.hideMediaView();
                } else {
                    tv_title_bar_title.setText(conversation.getType() == 0 ? contact.getName() : group.getSubject() + buildMemberSize());
                    if (conversation.getType() == 0) {
                        iv_msg_title_bar_single.setVisibility(View.VISIBLE);
                        iv_msg_title_bar_group.setVisibility(View.GONE);
                        rl_msg_title_bar_call.setVisibility(View.VISIBLE);
                    } else {
                        iv_msg_title_bar_single.setVisibility(View.GONE);
                        iv_msg_title_bar_group.setVisibility(View.VISIBLE);
                        rl_msg_title_bar_call.setVisibility(View.GONE);
                    }
                    iv_msg_list_title_bar_slient.setVisibility(MsgUtils.createNotificationIfNotExits(mCurrentRecipient).get_notify() == 0 ? View.GONE : View.VISIBLE);
                }
                msgListView.setAdapter(messageAdapter);
                break;
        }
        // Search hits scroll smoothly to the top, where the found message was loaded. Every other
        // launch jumps to the last index, or to 0 when the list is empty.
        if (from_type == FROM_SEARCH) {
            msgListView.smoothScrollToPosition(0);
        } else {
            if (msgList != null) {
                ((LinearLayoutManager) msgListView.getLayoutManager()).scrollToPositionWithOffset(msgList.size() > 0 ? msgList.size() - 1 : 0, 0);
            }
        }
        // The "cexiao" action first asks for confirmation through approveMakeSure. Any other
        // action type is posted at once.
        if (messageAdapter != null)
            messageAdapter.setOnApproveActionListener(new MessageAdapter2.OnApproveActionListener() {

                @Override
                public void approveAction(Message message, String type) {
                    if (type.equals("cexiao")) {
                        approveMakeSure(message, type);
                    } else {
                        approveActionEvent(message, type);
                    }
                }
            });
    }

    /**
     * Passes true to hideMediaViewWithMail when no messages are loaded, and false otherwise.
     * onEventMainThread later flips this as the list becomes empty or non-empty.
     */
    private void ShowMailDynamicSendView() {
        if (msgList.size() == 0) {
            mDynamicSendDsv.hideMediaViewWithMail(true);
        } else {
            mDynamicSendDsv.hideMediaViewWithMail(false);
        }
    }

    /**
     * Shows a confirm dialog. Only the positive button goes on to approveActionEvent, and the
     * negative button just runs the default dismiss behaviour.
     */
    public void approveMakeSure(final Message message, final String type) {

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                approveActionEvent(message, type);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.message("你确定撤销申请吗？")
                .line(false, true).positiveAction("确定").negativeAction("取消");
        DialogFragment cexiaoFragment = DialogFragment.newInstance(builder);
        cexiaoFragment.show(getSupportFragmentManager(), "EXIT_TASK_FRAGMENT");
    }


    /**
     * Marks the approval card busy by writing "http" 1 into its JSON content and saving it, then
     * posts the action with the access token. Both callbacks parse the message content again and
     * reset "http" to 0. On success, "state" becomes -2 for "cexiao", 1 for "tongyi" and -1 for
     * "jujue"; any other type only clears the flag.
     */
    public void approveActionEvent(final Message message, final String type) {
        JSONObject approveItem = JSON.parseObject(message.getContent());
        approveItem.put("http", 1);
        message.setContent(approveItem.toJSONString());
        MessageDaoHelper.getInstance().updateData(message);
        RequestParams params = new RequestParams();
        params.put("token", AccountManager.getInstance().getAccess_token());
        // The request URL is built from the card's "approveId" and the action type string.
        HttpEqClient.post(HttpEqClient.Message.getApproveAction(approveItem.getString("approveId"), type), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure only the busy flag is cleared, so the card keeps its earlier state.
                JSONObject approveItem = JSON.parseObject(message.getContent());
                approveItem.put("http", 0);
                message.setContent(approveItem.toJSONString());
                MessageDaoHelper.getInstance().updateData(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject approveItem = JSON.parseObject(message.getContent());
                approveItem.put("http", 0);
                if ("cexiao".equals(type)) {
                    approveItem.put("state", -2);
                } else if ("tongyi".equals(type)) {
                    approveItem.put("state", 1);
                } else if ("jujue".equals(type)) {
                    approveItem.put("state", -1);
                }
                message.setContent(approveItem.toJSONString());
                MessageDaoHelper.getInstance().updateData(message);
            }
        });
    }

    /**
     * Counts ';'-separated entries in the members string. "a;b;c" gives "(3)", and Java's split
     * drops trailing empties, so "a;b;" gives "(2)". A null group or empty members string gives
     * "".
     */
    private String buildMemberSize() {
        return group != null && !TextUtils.isEmpty(group.getMembers()) ? "(" + (group.getMembers().split(";").length) + ")" : "";
    }

    /**
     * Counts the members resolved by MsgUtils.getContacListFromGroup. A count of 0 yields an empty
     * suffix rather than "(0)".
     */
    private String buildMemberSizeFromContact() {
        int size = MsgUtils.getContacListFromGroup(group, null).size();
        return size > 0 ? "(" + size + ")" : "";
    }

    /**
     * Registers every click, touch, refresh, keyboard and layout listener. It runs last in
     * onCreate, after the views and data exist.
     */
    private void setListeners() {
        rl_msg_title_bar_back.setOnClickListener(this);
        rl_msg_title_bar_call.setOnClickListener(this);
        rl_msg_list_title_bar_detail.setOnClickListener(this);
        new_message_count.setOnClickListener(this);
        msgListView.setOnTouchListener(this);
        mSwipeLayout.setOnRefreshListener(this);
        // The keyboard watcher on the send view shows the mail tip when the keyboard opens and
        // hides it when the keyboard closes. Both methods act only in mail chats.
        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(findViewById(R.id.dynamic_send_dsv));

        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                showMailTip();
            }

            @Override
            public void onSoftKeyboardClosed() {
                hideMailTip();
            }
        });
        msgListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 键盘弹出导致列表变矮时，确保消息列表滚动到最后
                if (oldBottom - systemBarHeight[0] > bottom) {
                    // Triggers only when the bottom moved up by more than the status-bar height.
                    // For example, with oldBottom 1800 and a 72 px status bar it fires when bottom
                    // drops below 1728. The scroll is delayed 100 ms so it applies to the relaid
                    // list.
                    msgListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayoutManager) msgListView.getLayoutManager()).scrollToPositionWithOffset(msgList.size() > 0 ? msgList.size() - 1:0,0);
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Default plug-in set, assigned when the instance is built and so before onCreate. It stays in
     * force for every initDatas branch that does not replace it.
     */
    private DynamicSendView.PLUG[] plugs = new DynamicSendView.PLUG[]{
            DynamicSendView.PLUG.PIC,
            DynamicSendView.PLUG.MEETING,
            DynamicSendView.PLUG.MEETING_VIDEO,
            DynamicSendView.PLUG.JIMAO,
            DynamicSendView.PLUG.LOCATION
    };
    /**
     * Set true when the new-message badge is tapped. Nothing in this class sets it back to false.
     */
    private boolean isTranscriptMode = false;
    /**
     * Callbacks from the send view. Each send path calls checkConversation first so a conversation
     * id exists before a message is saved or sent.
     */
    private DynamicSendView.OnDynamicSendListener mDynamicSendListener = new DynamicSendView.OnDynamicSendListener() {
        @Override
        public void onTextSend(String content, String moredata_json) {
            checkConversation();
            Message textMessage = null;
            Message mailLasestMessage = null;
            // Mail chats save no local text message. The conversation preview is set to a reply
            // prefix plus the title of the latest mail, when one exists.
            if (chatType == -2 || chatType == -1) {
                //邮件类型发消息

                mailLasestMessage = MessageDaoHelper.getInstance().getLastedMailMessage(conversation.getId() + "");
                if (mailLasestMessage != null) {
                    conversation.setMsg_content("回复:" + mailLasestMessage.getTitle());
                }

            } else {
                // URL text in any chat except the group team goes through sendUrlTextMessage and
                // returns early. It still clears the input and sets needback.
                if (MsgUtils.isUrlContent(content) && chatType != 2) {
                    MessageSender.getInstance().sendUrlTextMessage(chatType, mCurrentRecipient, conversation, content);
                    mDynamicSendDsv.clearEdit();
                    needback = false;
                    return;
                } else {
                    // The message is stored first, and the returned object is what sendTextMessage
                    // or sendGroupTeamMessage then sends.
                    textMessage = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, content, 0, moredata_json);
                }
            }

            // Set before the network check, so a mail send that fails for lack of network still
            // makes back navigation open the main tab.
            needback = false;
            if (chatType == 2) {
                //团队群
                sendGroupTeamMessage(textMessage);
            } else if (chatType == -2 || chatType == -1) {
                //邮件类型

                if (!NetUtil.isNetworkConnected(MessageActivity2.this)) {
                    // Returning here skips clearEdit, so the typed mail text stays in the input
                    // for a retry.
                    Toast.makeText(MessageActivity2.this, "网络暂时不畅，稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }

                // With no earlier mail, a new quick mail goes to the single contact (type -2) or
                // to all resolved group members (type -1). Otherwise the reply targets the latest
                // mail's packet id, and send_recv equal to 0 is passed as the boolean flag.
                if (mailLasestMessage == null) {
                    MyLogger.getLogger().d("" + "lastMail is null");
                    List<Contact> list = new ArrayList<>();
                    if (chatType == -2) {
                        list.add(contact);
                    } else {
                        list = MsgUtils.getContacListFromGroup(group, null);
                    }

                    MessagingController.getInstance(RCSApp.getInstance()).quickSender(list, content);
                } else {
                    MyLogger.getLogger().d("" + "lastMail uid:" + mailLasestMessage.getPacket_id() + "," + "content:" + mailLasestMessage.getContent());
                    MessagingController.getInstance(RCSApp.getInstance()).quickReply(mailLasestMessage.getPacket_id(), mailLasestMessage.getSend_recv() == 0, content);
                }
            } else {
                // Single and group chats send the stored text message together with the raw
                // content and any extra JSON from the send view.
                MessageSender.getInstance().sendTextMessage(textMessage, chatType, mCurrentRecipient, content, null, moredata_json);
            }
            mDynamicSendDsv.clearEdit();
        }

        @Override
        public void onImageSelect() {
            // Allows up to 9 images. The chosen paths come back to onActivityResult under
            // REQUEST_GET_PIC and are uploaded by FileUploadAsync.
            ImageChooserActivity.startImageChooserActivityMulti(MessageActivity2.this, "选择", 9, "");//最多选择9张图片
        }

        @Override
        public void onFileSelect() {
        }

        @Override
        public void onMailSelect() {
            // Opens a group mail composer addressed to every member resolved from the current
            // group.
            ArrayList<Contact> list = MsgUtils.getContacListFromGroup(group, null);
            ComposeMailActivity.actionGroupMail(MessageActivity2.this, list);
        }

        @Override
        public void onJimaoSelect() {
            // Allowed when there is no group, or when the own user id occurs in the group's raw
            // members string. The test is a substring check on that string.
            if (group == null || group.getMembers().contains(AccountManager.getInstance().getAccount().getUserId())) {
                String uids = "";
                if (contact == null && group != null) {
                    uids = MsgUtils.getGroupMembersUid(group.getMembers());
                }
                if (contact != null && group == null) {
                    uids = "[" + contact.getUid() + "]";
                }
                // A jimao is sent into a group; a single chat has none, so nothing is opened there.
                if (!TextUtils.isEmpty(uids) && group != null) {
                    JiMaoCreateActivity.showActivity(MessageActivity2.this, uids, group.getGroup_id(), group.getSubject(), "im_jimao");
                }
            }
        }

        @Override
        public void onMeetSelect() {
            // A single chat (see isMeetCreateFromRcs) starts an audio conference right away with
            // the contact. Its title is built from the own account name.
            if (isMeetCreateFromRcs()) {
                ArrayList<Contact> memberList = new ArrayList<Contact>();
                memberList.add(contact);
                VoIPUtil.makeConference(AccountManager.getInstance().getAccount().getName() + "的会议"
                        , memberList, false, VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO)
                );
            } else if (isMeetCreateFromGroup()) {
                // Group chats open the contact chooser with request code 188, listing every member
                // uid, with no preselection and a false last flag.
                ArrayList<Contact> memberList = MsgUtils.getContacListFromGroup(group, null);
                ArrayList<String> selectList = new ArrayList<>();
                for (Contact contact : memberList) {
                    selectList.add(contact.getUid());
                }
                SelectContactActivity.startSelectContactActivityByList(MessageActivity2.this,
                        188, selectList, null, "电话会议", null, false);
            } else {
                // A running tele-conference blocks a new one. The user gets a toast, and
                // getConferenceInfo is called before returning.
                if (TeleConferenceManager.getInstance().isInConference()) {
                    Toast.makeText(getApplicationContext(), "当前有电话会议正在进行，请结束后重试", Toast.LENGTH_SHORT).show();
                    TeleConferenceManager.getInstance().getConferenceInfo();
                    return;
                }

                if (isMeetCreateFromRcs()) {
                    createTeleConf();
                } else if (isMeetCreateFromGroup()) {
                    ArrayList<Contact> memberList = MsgUtils.getContacListFromGroup(group, null);
                    ArrayList<String> selectList = new ArrayList<>();
                    for (Contact contact : memberList) {
                        selectList.add(contact.getUid());
                    }
                    dismissWaitingDialog();
                    // Groups with more than 16 members open the chooser without preselection and a
                    // false flag. Up to 16 members are all preselected and the flag is true.
                    if (memberList.size() > 16) {
                        SelectContactActivity.startSelectContactActivityByList(
                                MessageActivity2.this,
                                188,
                                selectList,
                                null,
                                "电话会议",
                                null,
                                false
                        );
                    } else {
                        SelectContactActivity.startSelectContactActivityByList(
                                MessageActivity2.this,
                                188,
                                selectList,
                                selectList,
                                "电话会议",
                                null,
                                true
                        );
                    }
                }
            }
        }

        @Override
        public void onVoipSelect() {
            checkConversation();
            // The callee is looked up by the uid before "_" in the recipient. The call address is
            // the contact's phone plus "_" plus the own corp id, for example phone 5551234 in corp
            // 9 gives "5551234_9". An unknown uid only logs an error.
            Contact con = ContactDaoHelper.getInstance().getContactByUid(mCurrentRecipient.split("_")[0]);

            if (con != null) {
                VoIPUtil.makeOneVOneAudio(con.getPhone() + "_"
                        + AccountManager.getInstance().getAccount()
                        .getLoginCorporation().getCorp_id(), con.getName());
            } else {
                MyLogger.getLogger().e("不是联系人关系");
            }
        }

        @Override
        public void onVoipVideoSelect() {
            checkConversation();
            // Same as the audio call, but starts a video call to the same phone_corpId address.
            Contact con = ContactDaoHelper.getInstance().getContactByUid(mCurrentRecipient.split("_")[0]);

            if (con != null) {
                VoIPUtil.makeOneVOneVideo(con.getPhone() + "_"
                        + AccountManager.getInstance().getAccount()
                        .getLoginCorporation().getCorp_id(), con.getName());
            } else {
                MyLogger.getLogger().e("不是联系人关系");
            }
        }

        @Override
        public void onVideoMeetSelect() {
            // Opens the chooser with request code 112 for a video meeting, listing every member
            // uid of the group.
            if (isMeetCreateFromGroup()) {
                ArrayList<Contact> memberList = MsgUtils.getContacListFromGroup(group, null);
                ArrayList<String> selectList = new ArrayList<>();
                for (Contact contact : memberList) {
                    selectList.add(contact.getUid());
                }
                SelectContactActivity.startSelectContactActivityByList(MessageActivity2.this,
                        112, selectList, null, "电话会议", null, false);
            }
        }

        @Override
        public void onVoiceSend(String voice_path, int duration) {
            // The voice file is stored as a message with its duration, then sent with the current
            // chatType and recipient.
            needback = false;
            checkConversation();
            Message voiceMessage = MessageSender.getInstance().saveVoiceMessageAndReadyToSend(conversation, voice_path, duration);
            MessageSender.getInstance().sendVoiceMessage(voiceMessage, chatType, mCurrentRecipient);
        }


        @Override
        public void onAtEvent() {
            // ViewUtil.canClick throttles repeated taps. Only group chats open the @ chooser, with
            // request code 190, and only when the member id list is non-empty.
            if (!ViewUtil.canClick()) return;
            if (group != null) {
                ArrayList<String> selectList = MsgUtils.getContacIdListFromGroup(group, AccountManager.getInstance().getAccount().getUserId());
                if (selectList != null && selectList.size() > 0) {
                    SelectContactActivity.startSelectContactActivity(MessageActivity2.this,
                            190, selectList, null, "选择要@的人", "", false);
                }
            }
        }

        @Override
        public void onLoadClouldMessage() {
            // Opens the cloud history screen for this conversation, which checkConversation has
            // just made sure exists.
            checkConversation();
            CloudMessageActivity.startActivity(MessageActivity2.this, conversation.getId(), chatType, mCurrentRecipient);
        }

        @Override
        public void onLocationSelect() {
            // The chosen location comes back in onActivityResult under REQUEST_TO_SEND_LOCATION.
            GaoDeLocationActivity.showActivityForResult(MessageActivity2.this, "发送", null, true);
        }

        @Override
        public void isUnfold() {
            // Unfolding the panel also shows the mail tip, like the keyboard does.
            emojiUnfold = true;
            showMailTip();
        }

        @Override
        public void isFold() {
            // Must clear emojiUnfold before hideMailTip, which does nothing while the flag is
            // true.
            emojiUnfold = false;
            hideMailTip();
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key goes to the send view first. If it consumes the key, for example to close
        // its panel, the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDynamicSendDsv.onKeyBack()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImageChooserActivity.REQUEST_GET_PIC) {//发送图片
                if (data != null) {
                    // Image paths arrive in the "select_imgs" list and are compressed, stored and
                    // sent off the main thread.
                    new FileUploadAsync(data.getStringArrayListExtra("select_imgs")).execute();
                }
            } else if (requestCode == JiMaoCreateActivity.JIMAO_REQUESTCODE) {
                if (data != null) {
                    String msg = data.getStringExtra("jimao_info");
                    needback = false;
                    checkConversation();
                    // When "jimao_mns_info" is true, the result is a message still to be sent:
                    // type 0 as text or URL text, type 1 as voice with its duration in
                    // "jimao_id_info". Otherwise the jimao was already sent elsewhere and is only
                    // recorded locally.
                    if (data.getBooleanExtra("jimao_mns_info", false)) {
                        // 多媒体类消息
                        int type = data.getIntExtra("jimao_type_info", -1);
                        if (type == 0) {
                            if (MsgUtils.isUrlContent(msg)) {
                                MessageSender.getInstance().sendUrlTextMessage(chatType, mCurrentRecipient, conversation, msg);
                            } else {
                                Message textMessage = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, msg, 0, null);
                                MessageSender.getInstance().sendTextMessage(textMessage, chatType, mCurrentRecipient, msg, null, null);
                            }
                        } else if (type == 1) {
                            int duration = data.getIntExtra("jimao_id_info", 0);
                            Message voiceMessage = MessageSender.getInstance().saveVoiceMessageAndReadyToSend(conversation, msg, duration);
                            MessageSender.getInstance().sendVoiceMessage(voiceMessage, chatType, mCurrentRecipient);
                        }
                    } else {
                        // For an already-sent jimao, "jimao_id_info" is passed as the message id
                        // argument, and the stored row is given status 2, the server guid and the
                        // optional packet id.
                        long id = data.getLongExtra("jimao_id_info", 0);
                        long guid = data.getLongExtra("jimao_guid_info", 0);
                        String msgId = data.getStringExtra("jimao_msg_id_info");
                        Message message = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, msg, id, null);
                        message.setStatus(2);
                        message.setGuid(guid);
                        // A positive guid is turned into a time with SdkUtils.restoreGuidToTime,
                        // parsed as epoch milliseconds. A guid of 0 or less uses the current time.
                        message.setTime(guid > 0 ? new Date(Long.parseLong(SdkUtils.restoreGuidToTime(guid))) : new Date());

                        if (!TextUtils.isEmpty(msgId)) {
                            message.setPacket_id(msgId);
                        }
                        MessageDaoHelper.getInstance().updateData(message);
                    }
                }
            } else if (requestCode == SelectContactActivity.RESULT_CONTACT_CHOCIE) {//选择联系人
                if (data != null) {
                    // Each returned contact is inserted as an @ mention into the input.
                    ArrayList<Contact> list = (ArrayList<Contact>) data.getSerializableExtra("list_contact");
                    if (list != null && list.size() > 0) {
                        for (Contact contact : list) {
                            mDynamicSendDsv.addAtContact(contact);
                        }
                    }
                }
            } else if (requestCode == GaoDeLocationActivity.REQUEST_TO_SEND_LOCATION) {
                if (data != null) {
                    checkConversation();

                    // The location message stores the map URL as content, the map image path,
                    // content type 10 with tag "location", and latitude and longitude joined by
                    // "_", for example "31.2_121.5".
                    Bundle bundle = data.getExtras();
                    double longitude = bundle.getDouble("longitude");
                    double latitude = bundle.getDouble("latitude");
                    String address = bundle.getString("address");
                    String city = bundle.getString("title");
                    String map_localPath = bundle.getString("imagePath");
                    String map_url = bundle.getString("content");
                    Message locationMessage = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, map_url, map_localPath, 0, null, 10, "location", latitude + "_" + longitude, city);
                    MessageSender.getInstance().sendTextMessage(locationMessage, chatType,
                            mCurrentRecipient, map_url, "location", null);
                }
            } else if (requestCode == 84931) {
                // Rich-text results need both a title and a URL. If either is empty, nothing is
                // sent.
                String title = data.getStringExtra("web_back_title");
                String url = data.getStringExtra("web_back_url");
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                    return;
                }
                String content = data.getStringExtra("web_back_content");
                String imgUrl = data.getStringExtra("web_back_imgUrl");
                String fromWhere = data.getStringExtra("web_back_fromWhere");
                String info = data.getStringExtra("web_back_info");
                sendRichTextMessage(title, content, imgUrl, url, fromWhere);
            }
        }
    }


    /**
     * Builds a JSON card with picture, subject, preview, source and contentUrl. It is stored as
     * content type 12 with tag "urlRichText", and the same JSON string is sent.
     */
    public void sendRichTextMessage(String title, String content, String imgUrl, String url, String fromWhere) {
        checkConversation();
        JSONObject object = new JSONObject();

        object.put("picture", imgUrl);
        object.put("subject", title);
        object.put("preview", content);
        object.put("source", fromWhere);
        object.put("contentUrl", url);

        Message message = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, object.toJSONString(), 0, null, 12, "urlRichText", content, title, imgUrl, url);
        MessageSender.getInstance().sendTextMessage(message, chatType, mCurrentRecipient, object.toJSONString(), "urlRichText", null);

    }

    @Override
    public void onClick(View v) {
        // ViewUtil.canClick throttles every title-bar and badge click handled below.
        if (!ViewUtil.canClick()) return;
        switch (v.getId()) {
            case R.id.rl_msg_list_title_bar_back:
                onBackPressed();
                break;
            case R.id.rl_msg_list_title_bar_detail:
                MobclickAgent.onEvent(this, "MessageChatDetail");
                // Whether the group icon is shown decides between group and contact details. A
                // type -1 conversation opens the mail-group variant.
                if (iv_msg_title_bar_group.isShown()) {
                    if (conversation != null && conversation.getType() == -1) {
                        ChatDetailActivity.startChatDetailActivityWithMailGroup(this, group.getGroup_id());
                    } else {
                        ChatDetailActivity.startChatDetailActivityWithGroup(this, group.getGroup_id());
                    }
                } else {
                    // Contact details use the mail address for single-mail chats and the uid
                    // otherwise. A missing contact shows a deleted-contact toast.
                    if (contact != null) {
                        if (conversation != null && conversation.getType() == -2) {
                            ChatDetailActivity.startChatDetailActivityWithMailContact(this, contact.getMail());
                        } else
                            ChatDetailActivity.startChatDetailActivityWithContact(this, contact.getUid());
                    } else {
                        Toast.makeText(this, getString(R.string.contact_has_deleted), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.rl_msg_list_title_bar_call:
                MobclickAgent.onEvent(this, "MessageDoCall");
                // Calls the contact's stored phone through doCall. A missing contact shows the
                // same deleted-contact toast as the detail button.
                if (contact != null) {
                    doCall(contact.getPhone());
                } else {
                    Toast.makeText(this, getString(R.string.contact_has_deleted), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.new_message_count:
                // Tapping the badge resets the unread counter and hides the badge.
                noTMReadSize = 0;
                new_message_count.setVisibility(View.GONE);
                if (!isTranscriptMode) {
                    isTranscriptMode = true;
                }
                break;
        }
    }

    /**
     * downY is the raw Y where the current drag is measured from, and 0 means not yet anchored.
     * mTouchSlop is computed once, on the first touch.
     */
    private float downY = 0;
    private int mTouchSlop = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.lv_message) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downY = event.getRawY();
                // The threshold is twice the system touch slop. For example, a slop of 8 px gives
                // 16 px.
                if (mTouchSlop == 0) {
                    mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                    mTouchSlop = mTouchSlop * 2;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (downY == 0) {
                    downY = event.getRawY();
                }
                // A vertical drag beyond the threshold collapses the input panel. downY is then
                // reset to 0 so the next move starts a new measurement.
                float offsetY = Math.abs(downY - event.getRawY());
                if (offsetY > mTouchSlop) {
                    downY = 0;
                    mDynamicSendDsv.pickUpView();
                }
            }
        }
        // Returning false lets the list handle the touch and scroll normally.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed. If this screen sent or received something and needMail
        // is false, the main tab at index 0 is started.
        if (!needback && !needMail) {
            MainTabActivity.startFromSecondActivity(this, 0);
        }
    }

    @Override
    public void finish() {
        // markVoipMsgs runs on every finish, including the finishes triggered by group events,
        // before the activity closes.
        markVoipMsgs();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the recipient again because onPause clears it.
        MessageReceiver.getInstance().setCurrentRecipient(mCurrentRecipient);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops voice playback, unregisters the recipient and stops any
        // recording in progress.
        VoicePlayer.getInstance().stopPlayVoice(false);
        MessageReceiver.getInstance().clearCurrentRecipient();
        mDynamicSendDsv.stopRecording();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDynamicSendDsv != null) {
            // When text remains in the input, the conversation is created if needed and its id is
            // given to the send view before finish() returns the draft. Non-empty draft text is
            // saved against the conversation, and an empty one deletes any stored draft.
            boolean isHaveContent = mDynamicSendDsv.editTextHasWord();
            if (isHaveContent) {
                checkConversation();
                mDynamicSendDsv.setViewId(conversation.getId());
            }
            String temp = mDynamicSendDsv.finish();
            if (!temp.equals(""))
                MsgUtils.saveDraftMessage(temp, conversation.getId());
            else if (conversation != null) {
                MessageDaoHelper.getInstance().deleteDraftMessageByConversation(conversation.getId());
            }
        }
        // A fresh copy of the conversation is read so its current unread count decides whether to
        // mark it read.
        if (conversation != null) {
            Conversation con = ConversationDaoHelper.getInstance().getDataById("" + conversation.getId());
            if (con != null && con.getUnread_count() > 0) {
                ConversationDaoHelper.getInstance().markConversationReaded("" + con.getId());
            }
        }
    }

    /**
     * The dialog is built lazily, and show is skipped when it is already showing, so repeated
     * calls show one dialog.
     */
    public void showWaitingDialog() {
        if (loading_dialog == null) {
            loading_dialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_create_groupcall));
        }
        if (!loading_dialog.isShowing()) {
            loading_dialog.show();
        }
    }

    public void dismissWaitingDialog() {
        if (loading_dialog != null && loading_dialog.isShowing()) {
            loading_dialog.dismiss();
        }
        // Clearing the field makes the next showWaitingDialog build a new dialog.
        loading_dialog = null;
    }

    public boolean isMeetCreateFromRcs() {
        // True for a stored single chat (type 0), or for a contact launch whose conversation has
        // not been created yet.
        return (conversation != null && conversation.getType() == 0) ||
                (conversation == null && from_type == FROM_CONTACT_WITH_NO_CONV);
    }

    public boolean isMeetCreateFromGroup() {
        // Always returns true.
        return true;
    }

    public void createTeleConf() {
        // Posts the contact as a member to the conference endpoint behind a waiting dialog. On
        // success the conference is created with the own phone and the contact, and its screen
        // opens. On failure the error JSON is read: "teleconf_limit_exceed" leads to
        // showLessDialog, other errors show their "error_description", and an unparsable body
        // shows a generic toast. Both callbacks dismiss the dialog.
        showWaitingDialog();

        RequestParams params = new RequestParams();
        params.put("members", TeleConferenceManager.getInstance().getCallee(Collections.singletonList(contact)));

        HttpEqClient.post("/neas/v1/teleconfs", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                CreateConfInfo info = new CreateConfInfo(responseString);
                if (info != null) {
                    ArrayList<Contact> memberList = new ArrayList<Contact>();
                    memberList.add(contact);
                    TeleConferenceManager.getInstance().createConference(info, AccountManager.getInstance().getAccount().getPhone(), memberList);
                    TeleConferenceSdActivity.showActivity(MessageActivity2.this);
                } else {

                    MyLogger.getLogger().w("Conference 创建CreateConfInfo 失败" + responseString);
                    Toast.makeText(MessageActivity2.this, "初始化电话会议信息失败", Toast.LENGTH_SHORT).show();
                }
                dismissWaitingDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                dismissWaitingDialog();
                try {
                    JSONObject jResponse = JSONObject.parseObject(responseString);
                    if ("teleconf_limit_exceed".equals(jResponse.getString("error"))) {
                        showLessDialog();
                    } else {
                        Toast.makeText(MessageActivity2.this, jResponse.getString("error_description"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(MessageActivity2.this, "创建电话会议失败", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showLessDialog() {
        // Administrators are offered the resource purchase page. Other users get a button that
        // opens the detail page of the first uid in the corp's admin JSON array, if that contact
        // is stored.
        if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
            DialogFactory.getConfirmDialog(MessageActivity2.this, "电话会议资源已为零，请及时购买", "取消", "查看详情", null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResConsumActivity.showActivity(MessageActivity2.this);
                }
            }).show();
        } else {
            DialogFactory.getConfirmDialog(MessageActivity2.this, "电话会议资源已为零，请联系管理员及时购买", "取消", "联系管理员", null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String admins = AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins();
                    if (!TextUtils.isEmpty(admins)) {
                        JSONArray jsonArray = JSONArray.parseArray(admins);
                        Contact con = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                        if (con != null) {
                            ContactDetailActivity.showDetailActivity(MessageActivity2.this, con);
                        }
                    }
                }
            }).show();
        }
    }


    private void doCall(String phone) {
        // An empty phone does nothing, and a non-numeric one shows a toast. ACTION_CALL dials
        // directly and needs the call permission; a SecurityException is caught and reported with
        // a toast.
        if (!TextUtils.isEmpty(phone)) {
            if (StringUtils.isNumeric(phone)) {
                try {
                    Intent phoneIntent = new Intent();
                    phoneIntent.setAction(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(phoneIntent);

                } catch (SecurityException e) {
                    Toast.makeText(this, R.string.permission_denial, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.data_is_not_number, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Launches that may have no conversation create it here, because the page query below
        // needs its id.
        if (from_type == FROM_CONTACT_WITH_NO_CONV
                || from_type == FROM_GROUP_WITH_NO_CONV
                || from_type == FROM_GROUP_TEAM) {
            checkConversation();
        }
        MyLogger.getLogger().d("onRefresh");
        // The spinner is stopped through the handler before the query runs, so it clears even when
        // no older messages exist.
        handler.sendEmptyMessage(STOP_REFRESH);
        int oldCount = msgList.size();
        Date time = null;
        if (msgList.size() > 0) {
            time = msgList.get(0).getTime();
        }
        // With messages loaded, the time of element 0 is the bound for the next older page of
        // MAX_SIZE. With an empty list the bound is null.
        List<Message> newList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), time, MAX_SIZE, false);
        if (newList != null && newList.size() > 0) {
            // The adapter merges the older page and returns the list it now holds. That list
            // replaces msgList, and the view scrolls 200 px up to reveal it.
            msgList = messageAdapter.addAll(newList, oldCount, newList.size(), false);
            msgListView.smoothScrollBy(0, -200);
        } else {
            handler.sendEmptyMessage(NO_MORE_MESSAGE);
        }
    }

    /**
     * what codes handled by the handler below. NO_MORE_MESSAGE shows a toast and STOP_REFRESH ends
     * the swipe spinner.
     */
    public final int NO_MORE_MESSAGE = 1;
    public final int STOP_REFRESH = 2;
    /**
     * Built while the activity is constructed, so it takes that thread's looper and handles both
     * codes there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NO_MORE_MESSAGE:
                    Toast.makeText(MessageActivity2.this, "没有更多的消息了！", Toast.LENGTH_SHORT).show();
                    break;
                case STOP_REFRESH:
                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(false);
                    }
                    break;
            }
        }
    };

    private void markVoipMsgs() {
        if (msgList != null) {
            // Runs on the app executor, reading msgList as it is when the task runs. Messages of
            // content type 100 or 101 whose title is "1" get their title cleared and read set to
            // 0, and are saved.
            RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
                @Override
                public void run() {
                    boolean isUpdate = false;
                    for (Message msg : msgList) {
                        if (msg.getContent_type() == 100 || msg.getContent_type() == 101) {
                            if ("1".equals(msg.getTitle())) {
                                msg.setTitle(null);
                                msg.setRead(0);
                                MessageDaoHelper.getInstance().updateData(msg);
                                isUpdate = true;
                            }
                        }
                    }
                    // The unread check uses the conversation object held by this activity, not a
                    // fresh database copy.
                    if (isUpdate && conversation.getUnread_count() > 0) {
                        ConversationDaoHelper.getInstance().markConversationReaded("" + conversation.getId());
                    }
                }
            });
        }
    }

    private void checkConversation() {
        // Acts only when no conversation exists, and only for the contact (type 0), new-group
        // (type 1) and group-team (type 2) launches. Any other launch leaves conversation as it
        // is.
        if (conversation == null) {
            switch (from_type) {
                case FROM_CONTACT_WITH_NO_CONV:
                    conversation = MsgUtils.createConvertionIfNoExits(mCurrentRecipient, 0);
                    break;
                case FROM_GROUP_WITH_NO_CONV:
                    conversation = MsgUtils.createConvertionIfNoExits(mCurrentRecipient, 1);
                    break;
                case FROM_GROUP_TEAM:
                    conversation = MsgUtils.createConvertionIfNoExits(mCurrentRecipient, 2);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {
        // Database, recording, group edit, group operation, search-exit and mask events are
        // handled here. Any other event type is ignored.
        if (event instanceof MessageDbOperateEvent) {//RCS消息
            MessageDbOperateEvent msgEvent = (MessageDbOperateEvent) event;
            // Before a conversation exists, one with a matching id is adopted from the database.
            // It is looked up by the contact's uid_corpId address, the group id, or type 2 for the
            // group team.
            if (conversation == null) {
                Conversation temp = null;
                if (contact != null) {
                    temp = ConversationDaoHelper.getInstance().getConversationByAddress(contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                } else if (group != null) {
                    temp = ConversationDaoHelper.getInstance().getConversationByAddress(group.getGroup_id());
                } else {
                    temp = ConversationDaoHelper.getInstance().getConversationByType(2);
                }
                if (temp != null && msgEvent.getConv_id().equals(temp.getId() + "")) {
                    conversation = temp;
                }
            }
            // Events for other conversations, or arriving while no conversation exists, are
            // dropped.
            if (conversation == null || !msgEvent.getConv_id().equals(conversation.getId() + "")) {
                return;
            }
            // Any event for this conversation counts as activity, so leaving will open the main
            // tab.
            needback = false;
            if (msgEvent.getType() == MessageDbOperateEvent.TYPE_INSERT) {//新消息通知
                int oldsize = msgList.size();
                int temp = oldsize;
                int msg_count = msgEvent.getMsg_count();
                if (msg_count >= 0) {
                    oldsize += msg_count;
                }
                // An insert reloads the newest oldsize + msg_count messages. For example, 20
                // loaded and 3 inserted fetches 23. A negative count reloads the same 20.
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, oldsize, true);
                messageAdapter.refreshAdapterWithNewDatas(msgList);
                ((LinearLayoutManager) msgListView.getLayoutManager()).scrollToPositionWithOffset(msgList.size() > 0 ? msgList.size() - 1 : 0, 0);
                int newsize = msgList.size();

                // The media view switches out of mail mode only when the list goes from empty to
                // non-empty, and back into it when the reload is empty.
                if (newsize > 0 && temp == 0) {
                    mDynamicSendDsv.hideMediaViewWithMail(false);
                } else if (newsize == 0) {
                    mDynamicSendDsv.hideMediaViewWithMail(true);
                }
            } else if (msgEvent.getType() == MessageDbOperateEvent.TYPE_UPDATE) {
                int oldsize = msgList.size();
                // Updates reload the same number of newest messages and keep the scroll position
                // unless isBottom is true.
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, oldsize, true);
                messageAdapter.refreshAdapterWithNewDatas(msgList);
                MyLogger.getLogger().i("isBottom：" + isBottom);
                if (isBottom) {
                    ((LinearLayoutManager) msgListView.getLayoutManager()).scrollToPositionWithOffset(msgList.size() > 0 ? msgList.size() - 1 : 0, 0);
                }
            } else if (msgEvent.getType() == MessageDbOperateEvent.TYPE_RESEND) {
                ((LinearLayoutManager) msgListView.getLayoutManager()).scrollToPositionWithOffset(msgList.size() > 0 ? msgList.size() - 1 : 0, 0);
                // For a resend, the jump to the bottom above is made before the reload, and it
                // uses the old list size.
                int oldsize = msgList.size();
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, oldsize, true);
                messageAdapter.refreshAdapterWithNewDatas(msgList);
            } else if (msgEvent.getType() == MessageDbOperateEvent.TYPE_DELETE) {
                int oldsize = msgList.size();
                // After a delete the same count is reloaded, and an empty result puts the media
                // view back into mail mode.
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, oldsize, true);
                if (msgList.size() == 0) {
                    mDynamicSendDsv.hideMediaViewWithMail(true);
                }
                messageAdapter.refreshAdapterWithNewDatas(msgList);
            } else if (msgEvent.getType() == MessageDbOperateEvent.TYPE_INSERT_HISTORY) {
                int oldsize = msgList.size();
                Message message = null;
                if (msgList.size() > 0) {
                    message = msgList.get(0);
                }
                // The id of the first loaded message is the history cursor. It is -1 when nothing
                // is loaded.
                long guid = -1;
                if (msgList.size() > 0) {
                    guid = msgList.get(0).getId();
                }
                List<Message> tmplist = MessageDaoHelper.getInstance().getMessageHistorySize(conversation.getId(), guid, MAX_SIZE);
                if (tmplist != null && tmplist.size() > 0) {
                    // History pages are merged like onRefresh pages and scrolled 200 px up.
                    msgList = messageAdapter.addAll(tmplist, oldsize, tmplist.size(), false);
                    msgListView.smoothScrollBy(0, -200);
                }
            }
        }  else if (event instanceof RecordEvent) {//录音、通话时长...
            mDynamicSendDsv.changeVoiceRecordTimer((RecordEvent) event);
        } else if (event instanceof GroupEditEvent) {

            // Only edits to the group shown here matter. The group is reloaded, and the screen
            // closes when the group is gone, has no members, or the quit succeeded. Otherwise only
            // the title and member count are refreshed.
            GroupEditEvent gevent = (GroupEditEvent) event;
            if (group == null || !gevent.getGroup_id().equals(group.getGroup_id())) {
                return;
            }
            group = GroupDaoHelper.getInstance().getGroupByGroupId(gevent.getGroup_id());
            if (group == null || TextUtils.isEmpty(group.getMembers())) {
                finish();
                return;
            }
            if (gevent.getType() == GroupEditEvent.GROUP_QUIT && gevent.getResponse() == GroupEditEvent.EDIT_SUCCESS) {
                finish();
            } else {
                tv_title_bar_title.setText(group.getSubject() + buildMemberSize());
            }
        } else if (event instanceof GroupOperateEvent) {
            // The silent icon is refreshed before the group filter below, so any group operation
            // event updates it.
            iv_msg_list_title_bar_slient.setVisibility(MsgUtils.createNotificationIfNotExits(mCurrentRecipient).get_notify() == 0 ? View.GONE : View.VISIBLE);

            GroupOperateEvent oevent = (GroupOperateEvent) event;
            if (group == null || !oevent.getGroup_id().equals(group.getGroup_id())) {
                return;
            }
            // A group that can no longer be loaded leaves the current group and title unchanged.
            GroupEQ refreshed = GroupDaoHelper.getInstance().getGroupByGroupId(oevent.getGroup_id());
            if (refreshed == null) {
                return;
            }
            group = refreshed;
            tv_title_bar_title.setText(group.getSubject() + buildMemberSize());
        } else if (event instanceof QuitContactSearchEvent) {
            // Redraws every row when a contact search ends.
            messageAdapter.notifyDataSetChanged();
        } else if (event instanceof ShowMaskEvent) {//显示遮罩页面
            ShowMaskEvent mEvent = (ShowMaskEvent) event;
            String convId = mEvent.getConversationId();

            if (conversation == null || !convId.equals(String.valueOf(conversation.getId()))) {
                return;
            }

            // The mask is shown only for this conversation. The stored conversation id is then set
            // to "-1" so it does not show again.
            MaskActivity.showActivity(this);
            RCSApp.getInstance().getPreferences().edit().putString("SHOW_MASK_AT_CONVERSATION", "-1").commit();
        }
    }

    private void hideMailTip() {//邮件聊天界面提示回复邮件 隐藏提示
        // Hides the mail reply tip only in mail chats and only while the extra panel is folded.
        if (!emojiUnfold && (chatType == -2 || chatType == -1)) {
            if (tv_mail_pop_tip.getVisibility() == View.VISIBLE) {
                tv_mail_pop_tip.setVisibility(View.GONE);
            }
        }

    }

    private void showMailTip() { //邮件聊天界面底部tip点击快速回复邮件
        // In mail chats the tip is made visible with the reply text, or hidden again when no
        // messages are loaded.
        if (chatType == -2 || chatType == -1) {

            if (tv_mail_pop_tip.getVisibility() == View.GONE) {
                tv_mail_pop_tip.setVisibility(View.VISIBLE);
            }
            if (msgList.isEmpty()) {
                tv_mail_pop_tip.setVisibility(View.GONE);
            } else {
                tv_mail_pop_tip.setText("回复最近一封邮件");
            }

        }
    }

    /**
     * Compresses, stores and sends each chosen image. The conversation is created in onPreExecute
     * on the main thread, and the files are handled one by one in doInBackground.
     */
    private class FileUploadAsync extends AsyncTask<Void, Void, String> {
        /**
         * A copy of the chosen paths. A null list leaves it empty, so the task sends nothing.
         */
        private ArrayList<String> resultArray = new ArrayList<>();

        public FileUploadAsync(ArrayList<String> array) {
            if (array != null) {
                resultArray.addAll(array);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkConversation();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a worker thread but writes needback without synchronization; the
            // conversation is already created in onPreExecute on the main thread.
            needback = false;
            for (String pic_file : resultArray) {
                File file = new File(pic_file);
                // Paths that no longer exist are skipped. When compression returns a path, that
                // smaller file is sent instead of the original.
                if (file.exists()) {
                    String newFile = BitmapUtil.getCompressFile(file.getAbsolutePath());//压缩
                    if (newFile != null) {
                        file = new File(newFile);
                    }
                    // checkConversation does nothing once conversation is set, and onPreExecute
                    // has already called it.
                    checkConversation();
                    // The image message is created, then added to the database before any upload
                    // or send starts.
                    Message message = MessageSender.getInstance().saveImageMessageAndReadyToSend(
                            conversation, file.getAbsolutePath());
                    MessageDaoHelper.getInstance().addData(message);
                    // 团队群先自行上传图片再发送，其他会话交给sdk发送
                    if (chatType == 2){
                        UploadFileAsync.ResponseHandler response = UploadFileAsync.post("rest/uploadservices/upload", file, null);//上传文件
                        // Only an HTTP 200 answer is parsed for "real_link" and "measure" before
                        // sending. A non-200 answer, or an exception while parsing or sending,
                        // stores status 3 on the message.
                        if (response.statusCode == 200) {
                            try {
                                JSONObject jsonObject = JSON.parseObject(response.responseString);
                                message.setOrigin_url(jsonObject.getString("real_link"));
                                message.setScale(jsonObject.getString("measure"));
                                sendGroupTeamMessage(message);
                            } catch (Exception e) {
                                message.setStatus(3);
                                MessageDaoHelper.getInstance().updateData(message);
                            }
                        } else {
                            message.setStatus(3);
                            MessageDaoHelper.getInstance().updateData(message);
                        }
                    }else {
                        // Chats other than the group team hand the stored image message to
                        // sendPicMessage.
                        MessageSender.getInstance().sendPicMessage(message, chatType, mCurrentRecipient);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    private void sendGroupTeamMessage(final Message message) {
        // Replaces the contact field with the signed-in account's contact, whose uid and phone
        // identify the sender.
        contact = AccountManager.getInstance().getAccount().getContact();
        // Status 1 (sending) is stored before the send call, so a callback that completes
        // synchronously is not overwritten back to 1.
        message.setStatus(1);
        MessageDaoHelper.getInstance().updateData(message);
        MessageSender.getInstance().sendGroupTeamMessage(message, contact.getUid(), contact.getPhone(), new CMChatListener.CMCallBack() {
            @Override
            public void onSuccess(CMMessage cmMessage) {

                // On success, the server packet id, status 2, the time restored from the guid and
                // the guid itself are saved.
                message.setPacket_id(cmMessage.getPacketId());
                message.setStatus(2);
                message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(cmMessage.getGuid()))));
                message.setGuid(cmMessage.getGuid());
                MessageDaoHelper.getInstance().updateData(message);
            }

            @Override
            public void onError(CMMessage cmMessage, String s) {
                // On error, a non-empty packet id is kept, status 3 is saved, and the error text
                // goes to checkErrorNotInGroupAndToast.
                if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                    message.setPacket_id(cmMessage.getPacketId());
                }
                message.setStatus(3);
                MessageDaoHelper.getInstance().updateData(message);
                MessageSender.getInstance().checkErrorNotInGroupAndToast(s);
            }

            @Override
            public void onProgress(CMMessage cmMessage, int i) {

            }
        });
    }

}
