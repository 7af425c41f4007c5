/*
 * Runs the mass-texting conversation screen. It shows a header grid of recipients above a paged
 * message list, composes text messages that can carry a chosen time, sends each one to every
 * contact in contactList through MessageSender, and records the send status. The three static
 * starters put a "from" mode in the intent. onCreate reads that mode, initView resolves the
 * recipients, conversation and first page of messages for it, and initData fills the header grid
 * and restores any draft. In the two no-conversation modes, conversation stays null until
 * checkConversation creates it on the first send or when a draft is saved in onDestroy.
 * mTempTimeOfDead is shared by the timing dialog, the send listener and draft load and save, and
 * EventBus database events reload the list.
 */
package com.evrerel.ercs.discover.masstexting.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.MassConvChangeEvent;
import com.evrerel.ercs.app.event.message.MessageDbOperateEvent;
import com.evrerel.ercs.auth.activity.ResConsumActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.contact.activity.ContactChoiceActivity;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.discover.masstexting.adapter.HeaderAndFooterWrapper;
import com.evrerel.ercs.discover.masstexting.adapter.MassTextingDetailGridViewAdapter;
import com.evrerel.ercs.discover.masstexting.view.OnDynamicTextSendListener;
import com.evrerel.ercs.discover.masstexting.view.ResizeLayout;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.adapter.MessageAdapter2;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.message.widget.EmojiEditText;
import com.evrerel.ercs.message.widget.ExpandableHeightGridView;
import com.evrerel.ercs.task.widget.DateTimePicker;
import com.evrerel.ercs.task.widget.DynamicSendView;
import com.selrilin.sdk.entity.CMMember;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class MassTextingMessageActivity extends BaseEventActivity implements View.OnClickListener, View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Recipient address: "uid_corpId" for one contact, a group id for a group conversation, or a
     * millisecond timestamp string that checkConversation later uses as the new group's id.
     */
    public String mCurrentRecipient;
    /**
     * Recalculated whenever scrolling stops; UPDATE events scroll to the newest message only while
     * this is true.
     */
    private boolean isBottom = true;
    private ImageButton mLeftBtn;
    private SwipeRefreshLayout mSwipeLayout = null;
    /**
     * Holds at most MAX contacts for the header grid, while contactList keeps every recipient used
     * for sending.
     */
    public ArrayList<Contact> contactShowList = new ArrayList<>();//显示用的集合
    public ArrayList<Contact> contactList = new ArrayList<>();//联系人的集合
    private RecyclerView msgListView;
    private MessageAdapter2 messageAdapter;
    private Conversation conversation;
    private RelativeLayout rl_mass_title_bar_back;
    private ExpandableHeightGridView mContactGridView;
    private RelativeLayout rl_msg_detail;//聊天详情
    private TextView tv_member_size;//聊天人数
    private RelativeLayout rl_msg_showall_group;
    private Contact contact;
    private GroupEQ group;
    /**
     * Launch mode read from the "from" extra; it decides how initView, checkConversation and
     * onRefresh find the conversation.
     */
    private int from_type = 0;
    /**
     * Set once in initView from contactList.size(); used for the count label, the show-all
     * decision and the preview title.
     */
    private int members = 0;
    private static final int FROM_CONVERSATION = 1;
    private static final int FROM_CONTACT_WITH_NO_CONV = 2;
    private static final int FROM_GROUP_WITH_NO_CONV = 3;

    /**
     * Message codes handled by mHandler, which shows or hides the header view.
     */
    private static final int LAYOUT_SIZE_SMALLER = 100;
    private static final int LAYOUT_SIZE_BIGGER = 101;
    private List<com.evrerel.ercs.app.db.bean.Message> msgList;
    private MassTextingDetailGridViewAdapter mChatDetailGridViewAdapter;
    private DynamicSendView mDynamicSendDsv;
    private EmojiEditText mSendEt;

    /**
     * Most contacts the header grid shows before the show-all row appears.
     */
    private static final int MAX = 18;
    /**
     * Page size for each database load of messages.
     */
    private static final int MAX_SIZE = 20;
    /**
     * 0 for single or new-contact chats and for conversation type 0, otherwise 5; the new-group
     * mode leaves it at its default 0.
     */
    private int chatType;
    /**
     * Wraps messageAdapter so the detail header sits at position 0 and each message sits one
     * position later.
     */
    private HeaderAndFooterWrapper mHeaderAndFooterWrapper;

    /**
     * The conversation with this id must exist, because initView reads its recipient address
     * without a null check.
     */
    public static void startMessageActivityFromConversation(Context context, Long conv_id) {
        Intent intent = new Intent(context, MassTextingMessageActivity.class);
        intent.putExtra("from", FROM_CONVERSATION);
        intent.putExtra("conv_id", conv_id);
        context.startActivity(intent);
    }

    /**
     * The contact travels as a Serializable extra and is read back with getSerializableExtra.
     */
    public static void startMessageActivityFromContactDetail(Context context, Contact contact) {
        Intent intent = new Intent(context, MassTextingMessageActivity.class);
        intent.putExtra("from", FROM_CONTACT_WITH_NO_CONV);
        intent.putExtra("contact", contact);
        context.startActivity(intent);
    }

    /**
     * Passes contact uids; initView looks each one up and skips uids with no stored contact.
     */
    public static void startMessageActivityFromNewGroup(Context context, ArrayList<String> selectedContactList) {
        Intent intent = new Intent(context, MassTextingMessageActivity.class);
        intent.putExtra("from", FROM_GROUP_WITH_NO_CONV);
        intent.putStringArrayListExtra("selectedList", selectedContactList);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_masstexting_message);
        // A missing extra falls back to the existing-conversation mode.
        from_type = getIntent().getIntExtra("from", FROM_CONVERSATION);
        // initView must run before initData, which reads contactList, members and conversation set
        // here.
        initView();

        initData();
    }

    private void initView() {
        //对应不同的View,把不同的View绑定进去
        rl_mass_title_bar_back = (RelativeLayout) findViewById(R.id.rl_mass_title_bar_back);
        // Inflated without a parent so it can be handed to the wrapper as a header instead of
        // being attached to the activity layout.
        rl_msg_detail = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.masstexting_listview_header, null,false);
        tv_member_size = (TextView) rl_msg_detail.findViewById(R.id.tv_member_size);
        mContactGridView = (ExpandableHeightGridView) rl_msg_detail.findViewById(R.id.gv_msg_detail);
        rl_msg_showall_group = (RelativeLayout) rl_msg_detail.findViewById(R.id.rl_msg_showall_group);
        mDynamicSendDsv = (DynamicSendView) findViewById(R.id.dynamic_send_dsv);
        msgListView = (RecyclerView) findViewById(R.id.lv_message);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mLeftBtn = (ImageButton) mDynamicSendDsv.findViewById(R.id.voice_btn);
        mSendEt = (EmojiEditText) mDynamicSendDsv.findViewById(R.id.send_et);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        msgListView.setLayoutManager(linearLayoutManager);
        msgListView.setHasFixedSize(true);
        switch (from_type) {
            case FROM_CONVERSATION:
                // The id is looked up as a string; a missing extra becomes "0".
                conversation = ConversationDaoHelper.getInstance().getDataById("" + getIntent().getLongExtra("conv_id", 0));
                mCurrentRecipient = conversation.getRecipient_address();
                // An address with an underscore is one contact: for "42_7" the uid is "42".
                // Otherwise the address is a group id whose members become the recipients.
                if (mCurrentRecipient.contains("_")) {//个

                    contact = ContactDaoHelper.getInstance().getContactByUid(mCurrentRecipient.split("_")[0]);
                    if (contact != null) {
                        contactList.add(contact);
                    }
                } else {//群
                    group = GroupDaoHelper.getInstance().getGroupByGroupId(mCurrentRecipient);
                    contactList = MsgUtils.getContacListFromGroup(group, null);
                }
                chatType = conversation.getType() == 0 ? 0 : 5;
                // Loads the newest MAX_SIZE messages; onRefresh calls the same helper with a start
                // time and false to fetch older pages.
                msgList = MessageDaoHelper.getInstance().getMessageNewSizeOfTime(conversation.getId(), null, MAX_SIZE, true);
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                break;
            case FROM_CONTACT_WITH_NO_CONV:
                chatType = 0;
                contact = (Contact) getIntent().getSerializableExtra("contact");
                contactList.add(contact);
                // Builds the address in the same "uid_corpId" form that the existing-conversation
                // branch splits on.
                mCurrentRecipient = contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                msgList = new ArrayList<>();
                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                break;
            case FROM_GROUP_WITH_NO_CONV:
                ArrayList<String> mList = getIntent().getStringArrayListExtra("selectedList");
                for (String uid : mList) {
                    Contact c = ContactDaoHelper.getInstance().getContactByUid(uid);
                    if (c != null) {
                        contactList.add(ContactDaoHelper.getInstance().getContactByUid(uid));
                    }
                }
                // A timestamp string serves as a fresh id for the group that checkConversation
                // creates on the first send.
                mCurrentRecipient = "" + System.currentTimeMillis();
                msgList = new ArrayList<>();

                messageAdapter = new MessageAdapter2(this, msgList, chatType, mCurrentRecipient);
                break;
        }

        // Every notify goes through the wrapper as well as messageAdapter so that header offsets
        // stay consistent.
        mHeaderAndFooterWrapper = new HeaderAndFooterWrapper<MessageAdapter2>(messageAdapter);
        mHeaderAndFooterWrapper.addHeaderView(rl_msg_detail);
        msgListView.setAdapter(mHeaderAndFooterWrapper);

        // Counted only after the switch, because the group branch replaces contactList with a new
        // list.
        members = contactList.size();
        setListeners();
    }

    private void setListeners() {
        rl_mass_title_bar_back.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mSwipeLayout.setOnRefreshListener(this);
        msgListView.setOnTouchListener(this);
        rl_msg_showall_group.setOnClickListener(this);
        // Pauses image loading in the recipient grid while it scrolls or is flung.
        mContactGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Only text messages can be resent; the voice, picture and other resend callbacks do
        // nothing.
        messageAdapter.setOnMessageItemClickListener(new MessageAdapter2.OnMessageItemClickListener() {
            @Override
            public void onTextItemResend(View v, final com.evrerel.ercs.app.db.bean.Message message) {
                //重发（先重置状态，然后发送消息）
                Dialog dialog = DialogFactory.getConfirmDialog(MassTextingMessageActivity.this, "重发该消息?",
                        "取消", "确认", null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {//status 0   1.发送中。2.已送达。 3.发送失败
                                // Marks the message as sending and saves it before the request;
                                // sendMessage's callbacks then overwrite the status with success
                                // or failure.
                                message.setStatus(1);
                                MessageDaoHelper.getInstance().updateResendData(message);
                                sendMessage(message);
                            }
                        }
                );
                dialog.show();
            }

            @Override
            public void onVoiceItemResend(View v, com.evrerel.ercs.app.db.bean.Message message) {

            }

            @Override
            public void onPicItemResend(View v, com.evrerel.ercs.app.db.bean.Message message) {

            }

            @Override
            public void onJiMaoItemResend(View v, com.evrerel.ercs.app.db.bean.Message message) {

            }

        });

        msgListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager lm = (LinearLayoutManager) msgListView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The wrapper's count includes the header, so the last adapter position is the
                    // last message.
                    if (lm.findLastVisibleItemPosition() == msgListView.getAdapter().getItemCount() - 1) {
                        isBottom = true;
                    } else {
                        isBottom = false;
                    }
                }

            }
        });

        msgListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                MyLogger.getLogger().d("oldBottom:" + oldBottom + ",bottom:" + bottom);
                // A shrinking bottom edge, for example when the soft keyboard opens, scrolls to
                // the newest message after 100 ms so the new layout has settled.
                if (oldBottom > bottom) {
                    msgListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                        }
                    }, 100);
                }
            }
        });
        ResizeLayout layout = (ResizeLayout) findViewById(R.id.rl_message_main);
        // The resize callback only logs the old and new heights.
        layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {

                MyLogger.getLogger().w("OnResize h:" + h + ".oldh:" + oldh);

            }

        });

    }

    private void scrollToBottom() {
        if (msgListView != null && msgList != null) {
            LinearLayoutManager ms = (LinearLayoutManager) msgListView.getLayoutManager();
            // Because the header holds position 0, msgList.size() is the last message's position:
            // with 5 messages the items are 0 to 5 and position 5 is the newest.
            ms.scrollToPositionWithOffset(msgList.size() > 0 ? msgList.size() : 0, 0);
        }
    }


    private void initData() {
        // contactShowList is empty on the first call, so len is 18.
        int len = MAX - contactShowList.size();
        tv_member_size.setText(String.valueOf(members));
        // With 25 members, len 18 is smaller, so only contacts 0 to 17 are shown and the show-all
        // row becomes visible; with 10 members all are shown.
        if (len >= members) {
            rl_msg_showall_group.setVisibility(View.GONE);
            contactShowList.addAll(0, contactList);
        } else {
            rl_msg_showall_group.setVisibility(View.VISIBLE);
            contactShowList.addAll(0, contactList.subList(0, len));
        }
        String draftText = null;
        mDynamicSendDsv.hideMediaViewWithTiming();
        // Limits the composed text to 150 characters.
        mDynamicSendDsv.setMaxLen(150);
        if (conversation != null) {
            com.evrerel.ercs.app.db.bean.Message draftMessage = MessageDaoHelper.getInstance()
                    .getDraftMessageByConversation(conversation.getId());
            if (draftMessage != null) {
                draftText = draftMessage.getContent();
                // A positive guid on the draft is a saved send time; it is restored into
                // mTempTimeOfDead and the timing button shows its active icon.
                if (draftMessage.getGuid() != null && draftMessage.getGuid() > 0) {
                    mTempTimeOfDead = draftMessage.getGuid();
                    mLeftBtn.setImageResource(R.drawable.icon_timing_act);
                }
            }
        }
        // Passes 0 as the view id while no conversation exists yet; onDestroy sets the real id
        // before saving a draft.
        mDynamicSendDsv.setData(conversation != null ? conversation.getId() : 0, mDynamicSendListener, draftText, null, null, (RelativeLayout) findViewById(R.id.rl_message_main));
        mChatDetailGridViewAdapter = new MassTextingDetailGridViewAdapter(this, contactShowList, R.layout.msg_detail_grid_item);

        // Expanded so the grid shows all its rows inside the list header instead of scrolling on
        // its own.
        mContactGridView.setExpanded(true);
        mContactGridView.setAdapter(mChatDetailGridViewAdapter);
    }

    /**
     * Built once and reused; its callbacks read and write mTempTimeOfDead at the time they run,
     * not at build time.
     */
    private DialogFragment dateTimeFragment;
    /**
     * Formats the year, month, day, weekday and 24-hour time with Chinese unit characters, and is
     * used for the dialog titles.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 E HH:mm");

    private void showDatePickDialog() {
        if (dateTimeFragment == null) {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                protected void onBuildDone(final com.evrerel.ercs.common.view.dialog.Dialog dialog) {
                    Calendar calendar = Calendar.getInstance();
                    DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.select_dt);
                    Long time = mTempTimeOfDead;
                    // With no time set, the title shows "not set" in grey and the picker starts at
                    // the current time.
                    if (time == null || time <= 0) {
                        dialog.setTitle("未设定");
                        dialog.titleColor(Color.GRAY);
                        dateTimePicker.setDate(calendar.getTimeInMillis(), "time");
                    } else {
                        dateTimePicker.setDate(time, "time");
                        dialog.titleColor(getResources().getColor(R.color.cor7));
                        dialog.setTitle(dateTimeFormat.format(new Date(time)));
                    }
                    dateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DateTimePicker view, long dateTime) {

                            // Each picker change is written to mTempTimeOfDead at once, before the
                            // positive button is pressed.
                            mTempTimeOfDead = dateTime;
                            dialog.titleColor(getResources().getColor(R.color.cor7));
                            dialog.setTitle(dateTimeFormat.format(new Date(dateTime)));
                        }
                    });

                }

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    MobclickAgent.onEvent(MassTextingMessageActivity.this, "TaskEditDeadline");
                    Calendar calendar = Calendar.getInstance();
                    // A time earlier than now is refused with a toast; super is not called, so the
                    // dialog stays open and the refused value stays in mTempTimeOfDead.
                    if (mTempTimeOfDead < calendar.getTimeInMillis()) {
                        Toast.makeText(MassTextingMessageActivity.this, "截止时间不得早于当前时间", Toast.LENGTH_SHORT).show();
                    } else {
                        super.onPositiveActionClicked(fragment);
                        mLeftBtn.setImageResource(R.drawable.icon_timing_act);
                    }
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                    // Clearing resets the time to 0, the "no timing" value, and restores the
                    // inactive icon.
                    mTempTimeOfDead = 0;
                    mLeftBtn.setImageResource(R.drawable.msg_btn_timing_slt);
                }

            };
            // Sets the initial title to the saved time or to now; onBuildDone then sets the title
            // again from the same value.
            Long time = mTempTimeOfDead;
            Date date = new Date();
            if (time != null && time > 0)
                date = new Date(time);
            // cancel(false, false) is set, so the choices offered are the confirm and clear
            // buttons.
            builder.title(dateTimeFormat.format(date)).line(true, true).cancel(false, false)
                    .positiveAction(getResources().getString(R.string.task_make_ok))
                    .positiveColor(R.color.bgcor3)
                    .negativeAction("清除")
                    .contentView(R.layout.dialog_select_datetime);
            dateTimeFragment = DialogFragment.newInstance(builder);

        }
        // Checking isAdded keeps a second tap from showing the same fragment twice.
        if (!dateTimeFragment.isAdded()) {

            dateTimeFragment.show(getSupportFragmentManager(), "DATETIME_FRAGMENT");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_mass_title_bar_back:
                onBackPressed();
                break;

            case R.id.rl_msg_showall_group:
                //预览群成员
                if (ViewUtil.canClick()) {
                    // Opens the full recipient list, titled with the member count, since the
                    // header grid shows at most MAX contacts.
                    ContactChoiceActivity.showActivity(MassTextingMessageActivity.this, 1, "群发联系人（" + members + "）", contactList, null, null);
                }
                break;
            // mLeftBtn is found by the voice_btn id, so this case opens the timing picker.
            case R.id.voice_btn:
                MyLogger.getLogger().d("timing dialog");
                showDatePickDialog();
                break;

            default:
                break;
        }

    }


    /**
     * On confirm it posts MassConvChangeEvent(3), empties the input and closes the screen.
     */
    private void showDiscardDialog() {
        MyLogger.getLogger().d("showDiscardDialog");
        Dialog dialog = DialogFactory.getConfirmDialog(this, "您确定要放弃编辑吗?",
                "取消", "确定", null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new MassConvChangeEvent(3));
                        mSendEt.setText("");
                        finish();
                    }
                }
        );
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The send view gets the back key first, for example to close its own panels; the
            // activity handles the key only when the view does not consume it.
            if (mDynamicSendDsv.onKeyBack()) {
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        Conversation tempConv;
        if (iEventType instanceof MessageDbOperateEvent) {
            MessageDbOperateEvent messageDbOperateEvent = (MessageDbOperateEvent) iEventType;
            // In the no-conversation modes the conversation may have been created elsewhere, so it
            // is looked up by address and adopted only when the event concerns that conversation.
            if (conversation == null) {
                tempConv = null;
                if (contact != null) {
                    tempConv = ConversationDaoHelper.getInstance().getMassTextingConversationByAddress(contact.getUid() + "_"
                            + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                } else if (group != null) {
                    tempConv = ConversationDaoHelper.getInstance().getConversationByAddress(group.getGroup_id());
                }
                // Conversation ids arrive as strings in the event, so the local id is converted
                // with String.valueOf before comparing.
                if (tempConv != null && messageDbOperateEvent.getConv_id().equals(String.valueOf(tempConv.getId())))
                    conversation = tempConv;
            }
            if (conversation != null && messageDbOperateEvent.getConv_id().equals(String.valueOf(conversation.getId()))) {
                // Insert events trigger no reload here, because onTextSend already adds the new
                // message to msgList.
                if (messageDbOperateEvent.getType() != MessageDbOperateEvent.TYPE_INSERT) {
                    if (messageDbOperateEvent.getType() == MessageDbOperateEvent.TYPE_UPDATE) {
                        // Reloads as many newest messages as are currently shown, so pages added
                        // by onRefresh stay loaded after the update.
                        int oldSize = msgList.size();
                        msgList = MessageDaoHelper.getInstance().
                                getMessageNewSizeOfTime(conversation.getId(), null, oldSize, true);
                        messageAdapter.refreshAdapterWithNewDatas(msgList);
                        mHeaderAndFooterWrapper.notifyDataSetChanged();
                        MyLogger.getLogger().i("isBottom：" + isBottom);
                        if (isBottom) {
                            scrollToBottom();
                        }
                    } else if (messageDbOperateEvent.getType() == MessageDbOperateEvent.TYPE_RESEND) {
                    } else if (messageDbOperateEvent.getType() == MessageDbOperateEvent.TYPE_DELETE) {
                        // A delete reloads the same count without scrolling, so the reading
                        // position is kept.
                        int oldSize = msgList.size();
                        msgList = MessageDaoHelper.getInstance().
                                getMessageNewSizeOfTime(conversation.getId(), null, oldSize, true);
                        messageAdapter.refreshAdapterWithNewDatas(msgList);
                        mHeaderAndFooterWrapper.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private Dialog ctNotEnoughDialog;

    /**
     * A new dialog is built only when none is showing, so repeated failures do not stack dialogs.
     */
    private void showCTNotEnoughDialog(String des) {
        if (ctNotEnoughDialog == null || !ctNotEnoughDialog.isShowing()) {
            // Administrators get a link to the resource consumption screen; other users get a
            // button that opens an administrator's contact page.
            if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
                ctNotEnoughDialog = DialogFactory.getConfirmDialog(MassTextingMessageActivity.this, des, "取消", "查看详情", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResConsumActivity.showActivity(MassTextingMessageActivity.this);
                    }
                });

            } else {
                ctNotEnoughDialog = DialogFactory.getConfirmDialog(MassTextingMessageActivity.this, des, "取消", "联系管理员", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String admins = AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins();
                        if (!TextUtils.isEmpty(admins)) {
                            // admins holds a JSON array of uids; for ["12","34"] the first entry,
                            // "12", is looked up and shown if that contact is stored locally.
                            JSONArray jsonArray = JSONArray.parseArray(admins);
                            Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                            if (contact != null) {
                                ContactDetailActivity.showDetailActivity(MassTextingMessageActivity.this, contact);
                            }
                        }
                    }
                });
            }
            ctNotEnoughDialog.show();
        }
    }


    //发消息
    private void sendMessage(final com.evrerel.ercs.app.db.bean.Message message) {
        // Sends the content and the guid, which carries the chosen time, to every contact in
        // contactList. Both callbacks do nothing if the database is gone, for example after
        // logout.
        MessageSender. getInstance().sendMassTexting(contactList, message.getContent(), message.getGuid(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (DbManager.isDbExist()) {
                    message.setStatus(3);//发送失败
                    MessageDaoHelper.getInstance().updateData(message);
                    MyLogger.getLogger().w("send failure ，notifyDataSetChanged");
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                        mHeaderAndFooterWrapper.notifyDataSetChanged();
                    }
                    if (!TextUtils.isEmpty(responseString)) {
                        String desc = null;
                        try {
                            JSONObject obj = JSON.parseObject(responseString);
                            String error = obj.getString("error");
                            // Only an error containing "limit_exceed" produces a description and
                            // the quota dialog; other errors and unparsable bodies only mark the
                            // message as failed.
                            if (error != null && error.contains("limit_exceed")) {
                                desc = obj.getString("error_description");
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger().e("parseObject failure ," + e);
                        }
                        if (desc != null) {
                            showCTNotEnoughDialog(desc);
                        }

                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (DbManager.isDbExist()) {
                    Long timestamp = null;
                    // Reads the server time from the x-timestamp response header, if present.
                    for (int i = 0; i < headers.length; i++) {
                        Header header = headers[i];
                        if (header.getName().equals("x-timestamp")) {
                            timestamp = Long.parseLong(header.getValue());
                            break;
                        }
                    }
                    // A set time that is not later than the server time has already passed, so
                    // guid is replaced with the message's own time; for example guid 1000 with
                    // timestamp 2000 becomes getTime().
                    if (timestamp != null && message.getGuid() != null && message.getGuid() > 0 && message.getGuid() <= timestamp) {
                        message.setGuid(message.getTime().getTime());
                    }
                    message.setStatus(2);//发送成功
                    MessageDaoHelper.getInstance().updateData(message);
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                        mHeaderAndFooterWrapper.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    private DynamicSendView.OnDynamicSendListener mDynamicSendListener = new OnDynamicTextSendListener() {
        @Override
        public void isFold() {

        }

        @Override
        public void isUnfold() {

        }

        // checkConversation must come first, because saving the message needs a conversation row
        // in the no-conversation modes.
        @Override
        public void onTextSend(String text, String atContactId_JSON) {
            checkConversation();
            // The message is saved with the current timing value before it is shown and sent.
            com.evrerel.ercs.app.db.bean.Message message = MessageSender.getInstance().saveTimingTextMessageAndReadyToSend(conversation, text, mTempTimeOfDead);
            msgList.add(message);
            mLeftBtn.setImageResource(R.drawable.msg_btn_timing_slt);
            messageAdapter.refreshAdapterWithNewDatas(msgList);
            mHeaderAndFooterWrapper.notifyDataSetChanged();
            scrollToBottom();
            sendMessage(message);
            // Resets the timing value after sending, so the next message has no time unless one is
            // chosen again.
            mTempTimeOfDead = 0l;
            mDynamicSendDsv.clearEdit();
        }
    };


    @Override
    protected void onPause() {
        // Stops any recording before the activity pauses.
        mDynamicSendDsv.stopRecording();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDynamicSendDsv != null) {
            // Typed text needs a conversation to store the draft against, so one is created here
            // in the no-conversation modes.
            boolean editHasWord = mDynamicSendDsv.editTextHasWord();
            if (editHasWord) {
                checkConversation();
                mDynamicSendDsv.setViewId(conversation.getId());
            }
            // finish returns the remaining text; a non-empty draft is saved with the timing value,
            // and an empty one deletes any stored draft.
            String draft = mDynamicSendDsv.finish();
            if (!draft.equals("")) {
                MsgUtils.saveMassTimingDraftMessage(draft, conversation.getId(), mTempTimeOfDead);
            } else if (conversation != null) {
                MessageDaoHelper.getInstance().deleteDraftMessageByConversation(conversation.getId());
            }

        }
    }

    @Override
    public void onRefresh() {
        if (mSwipeLayout != null) {
            // The spinner is stopped at once, because the load below runs synchronously.
            mSwipeLayout.setRefreshing(false);
        }
        // Without a conversation there is no history to page, so the method returns unless one
        // already exists for the recipient address.
        if ((from_type == FROM_CONTACT_WITH_NO_CONV || from_type == FROM_GROUP_WITH_NO_CONV) && conversation == null) {
            conversation = ConversationDaoHelper.getInstance().getMassTextingConversationByAddress(mCurrentRecipient);
            if (conversation == null) {
                return;
            }
        }
        MyLogger.getLogger().d("onRefresh");
        int oldSize = msgList.size();
        Date firstMsgTime = null;
        // An empty list leaves the start time null.
        if (msgList.size() > 0) {
            firstMsgTime = msgList.get(0).getTime();
        }
        List<com.evrerel.ercs.app.db.bean.Message> tempList = MessageDaoHelper.getInstance().
                getMessageNewSizeOfTime(conversation.getId(), firstMsgTime, MAX_SIZE, false);
        if (tempList != null && tempList.size() > 0) {
            // Prepends the older page, then scrolls up 200 pixels so the newly loaded messages
            // come into view.
            msgList = messageAdapter.addAll(tempList, oldSize, tempList.size(), false);
            mHeaderAndFooterWrapper.notifyDataSetChanged();
            msgListView.smoothScrollBy(0, -200);
        } else {
            Toast.makeText(MassTextingMessageActivity.this, "没有更多的消息了！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Creates the conversation on first need; in the existing-conversation mode it is already
     * loaded by initView.
     */
    private void checkConversation() {
        if (conversation == null) {
            switch (from_type) {
                case FROM_CONVERSATION:
                    break;
                case FROM_CONTACT_WITH_NO_CONV:
                    conversation = MsgUtils.createMassConvertionIfNoExits(mCurrentRecipient);
                    EventBus.getDefault().post(new MassConvChangeEvent(1));//刷新主页
                    break;
                case FROM_GROUP_WITH_NO_CONV:
                    GroupEQ group = new GroupEQ();
                    // The current user is the group's chairman, in the same "uid_corpId" form that
                    // members use.
                    group.setChairman(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                    group.setGroup_id(mCurrentRecipient);
                    List<CMMember> list = new ArrayList<>();
                    String corp_id = "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                    for (Contact contact : contactList) {
                        // Each recipient becomes a member keyed "uid_corpId" with its display
                        // name, for example "42_7".
                        list.add(new CMMember(contact.getUid() + "_" + corp_id, contact.getName()));
                    }
                    group.setMembers(MsgUtils.getGroupMembersUid(list, null));
                    group.setSubject(MsgUtils.getMassGroupName(contactList));
                    group.setPortrait("");
                    group.setSave(0);
                    // Saved with type 2 and save flag 0, using the timestamp recipient as its
                    // group id, before the conversation that points to it is created.
                    group.setType(2);
                    GroupDaoHelper.getInstance().addData(group);
                    conversation = MsgUtils.createMassConvertionIfNoExits(mCurrentRecipient);
                    EventBus.getDefault().post(new MassConvChangeEvent(1));//刷新主页
                    break;
            }
        }

    }

    /**
     * downY is the anchor of the current drag, where 0 means unset; mTouchSlop is computed lazily
     * as twice the system touch slop.
     */
    private float downY = 0;
    private int mTouchSlop = 0;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.lv_message:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getRawY();
                    if (mTouchSlop == 0) {
                        mTouchSlop = 2 * ViewConfiguration.get(this).getScaledTouchSlop();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (downY == 0) {//防止down到up之间出现滑动事件，导致down没有触发
                        downY = event.getRawY();
                    }
                    float offset = Math.abs(downY - event.getRawY());
                    // With a system slop of 8 px, a drag of more than 16 px collapses the send
                    // view; downY then resets, so the next move sets a new anchor.
                    if (offset > mTouchSlop) {
                        downY = 0;
                        mDynamicSendDsv.pickUpView();
                    }
                }
                break;

        }
        // Returns false so the list still receives the touch and scrolls normally.
        return false;
    }

    /**
     * LAYOUT_SIZE_SMALLER shows the detail header and LAYOUT_SIZE_BIGGER hides it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LAYOUT_SIZE_SMALLER:
                    rl_msg_detail.setVisibility(View.VISIBLE);
                    break;
                case LAYOUT_SIZE_BIGGER:
                    rl_msg_detail.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * The chosen send time in milliseconds, where 0 means no timing; it is set by the picker or a
     * restored draft and cleared after each send or by the clear button.
     */
    private long mTempTimeOfDead = 0;
}
