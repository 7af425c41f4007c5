/*
 * Displays the roaming message history of one chat, fetched page by page from the messaging SDK
 * instead of the local store. onCreate reads the conversation from the intent and the database,
 * builds the adapter, then posts the first load. Each load asks for up to MAX_SIZE messages before
 * the guid at one end of msgList. The results are converted on a worker thread, kept only if newer
 * than 30 days, and sorted oldest first. They are then handed to the adapter on the main thread.
 * The Handler drives the swipe spinner and the "no more messages" toast; pulling to refresh loads
 * the next page.
 */
package com.evrerel.ercs.message.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.activity.AuthoExplainActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.adapter.MessageAdapter2;
import com.evrerel.ercs.message.manager.MessageManager;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.HistoryMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CloudMessageActivity extends BaseEventActivity implements View.OnClickListener,View.OnTouchListener ,SwipeRefreshLayout.OnRefreshListener{
    public static final String CONV_ID = "conv_id";
    private Contact contact;
    private RecyclerView msgListView;

    private RelativeLayout rl_msg_title_bar_back;
    private TextView tv_title_bar_title;
    private RelativeLayout rl_msg_list_title_bar_detail;
    private MessageAdapter2 messageAdapter;
    private GroupEQ group;
    /**
     * Public static, so other classes can read the image width bounds computed in initViews.
     */
    public static int IMAGE_MIN_WIDTH;
    public static int IMAGE_MAX_WIDTH;


    public String mCurrentRecipient;
    private Conversation conversation;
    private long conversationId;
    private int chatType;
    private RelativeLayout grant_info_rl;


    /**
     * The only value startActivity puts under "from", and also the default when it is absent.
     */
    private static final int FROM_CONVERSATION = 1;
    private int from_type = 0;
    private boolean needback = false;
    /**
     * Page size passed to every history request.
     */
    private static final int MAX_SIZE = 20;

    /**
     * Holds the messages shown so far. After each successful page it is replaced by the list the
     * adapter returns, and the first and last entries give the next page's start guid.
     */
    private List<Message> msgList = new ArrayList<Message>();


    /**
     * Every extra read in initDatas is set here. The conversation id must match a stored
     * Conversation, since initDatas and the loader dereference it.
     */
    public static void startActivity(Context context, long conversation_id,
                                     int chatType, String mCurrentRecipient) {
        Intent intent = new Intent(context, CloudMessageActivity.class);
        intent.putExtra("conversation_id", conversation_id);
        intent.putExtra("chat_type", chatType);
        intent.putExtra("current_recipient", mCurrentRecipient);
        intent.putExtra("from", FROM_CONVERSATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_message);
        findViews();
        initDatas();
        initViews();
        setListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any voice clip that is still playing when the screen leaves the foreground.
        VoicePlayer.getInstance().stopPlayVoice(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The free-trial banner shows only when account purchase is enabled, the user has not yet
        // tapped it, and the login corporation's status is not ACTIVE. In every other case it is
        // hidden.
        if (!AccountManager.getInstance().isShowAccountBuy()) {
            grant_info_rl.setVisibility(View.GONE);
            return;
        }
        // Set to true by the banner's click handler, so the banner stays hidden once tapped.
        boolean grant = RCSApp.getInstance().getPreferences().getBoolean("grant_30days_read", false);
        if (!grant) {
            if ("ACTIVE".equals(AccountManager.getInstance().getAccount().getLoginCorporation().getStatus())) {
                grant_info_rl.setVisibility(View.GONE);
            } else {
                grant_info_rl.setVisibility(View.VISIBLE);
                grant_info_rl.setOnClickListener(this);
            }
        } else {
            grant_info_rl.setVisibility(View.GONE);
        }
    }

    private void findViews() {
        msgListView = (RecyclerView) findViewById(R.id.lv_message);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_msg_list_title_bar_title);
        rl_msg_list_title_bar_detail = (RelativeLayout) findViewById(R.id.rl_msg_list_title_bar_detail);
        rl_msg_title_bar_back = (RelativeLayout) findViewById(R.id.rl_msg_list_title_bar_back);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        grant_info_rl = (RelativeLayout) findViewById(R.id.grant_info_rl);
    }

    private void initDatas() {
        // Put by startActivity; not used anywhere else here.
        from_type = getIntent().getIntExtra("from", FROM_CONVERSATION);
        conversationId = getIntent().getLongExtra("conversation_id",0);
        chatType = getIntent().getIntExtra("chat_type", 0);
        mCurrentRecipient = getIntent().getStringExtra("current_recipient");
        // Looked up by the id passed in startActivity. A missing row gives null, and the chatType
        // 0 branch below dereferences it.
        conversation = ConversationDaoHelper.getInstance().getDataById(conversationId + "");
        if (chatType == 0) {
            group = GroupDaoHelper.getInstance().getGroupByGroupId(conversation.getRecipient_address());
        }


        goToLoadData();
    }

    private void goToLoadData() {
        // Posting to the RecyclerView defers the first load until the view is attached. By then
        // the swipe layout exists, so the spinner can be started.
        msgListView.post(new Runnable() {
            @Override
            public void run() {
                if (!mSwipeLayout.isRefreshing()) {
                    handler.sendEmptyMessage(START_REFRESH);
                }
                downloadMessageFromNetwork(true, MAX_SIZE, conversation.getId() + "");
            }
        });
    }

    private void initViews() {
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        msgListView.setLayoutManager(mLinearLayoutManager);
        msgListView.setItemAnimator(new DefaultItemAnimator());
        msgListView.setHasFixedSize(true);


        // A 1080-pixel-wide screen gives a minimum of 360 and a maximum of 540.
        IMAGE_MIN_WIDTH = ScreenUtil.getScreenWidth(this) / 3;
        IMAGE_MAX_WIDTH = (int) (IMAGE_MIN_WIDTH * 1.5);

        // Chat types 0 and 1 get only the adapter. Type 2 also takes its title from the group team
        // contact and hides the detail button. Any other type sets no adapter.
        if (chatType == 0 || chatType == 1) {
            messageAdapter = new MessageAdapter2(this, msgList, chatType,
                    mCurrentRecipient, true);
            msgListView.setAdapter(messageAdapter);
            msgListView.smoothScrollToPosition(msgList.size());
        } else if (chatType == 2) {

            Contact group_team = ContactDaoHelper.getInstance().getGroupTeam();
            // Fallback title used when no group team contact is stored.
            String title = this.getString(R.string.yiqi_group);
            if (group_team != null) {
                title = group_team.getName();
            }
            tv_title_bar_title.setText(title);
            rl_msg_list_title_bar_detail.setVisibility(View.GONE);


            messageAdapter = new MessageAdapter2(this, msgList, chatType,
                    mCurrentRecipient, true);
           msgListView.setAdapter(messageAdapter);
            msgListView.smoothScrollToPosition(msgList.size());
        }
    }

    private void setListeners() {
        rl_msg_title_bar_back.setOnClickListener(this);
        msgListView.setOnTouchListener(this);
        mSwipeLayout.setOnRefreshListener(this);

    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.grant_info_rl:
                if(ViewUtil.canClick()){
                    // Saved before opening the explanation screen, so onResume hides the banner on
                    // return.
                    RCSApp.getInstance().getPreferences().edit().putBoolean("grant_30days_read", true).commit();
                    AuthoExplainActivity.showActivity(this);
                }
                break;
            case R.id.rl_msg_list_title_bar_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture has already shown the spinner, so this loads the next page directly.
        // The next page starts from the guid of the first message in msgList.
        downloadMessageFromNetwork(true, MAX_SIZE, conversation.getId() + "");
    }

    private SwipeRefreshLayout mSwipeLayout = null;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves scrolling and other touch handling to the RecyclerView.
        return false;
    }

    private boolean isNoMoreMsg = false;
    private long startGuid=0;
    /**
     * Message codes for the handler below. START_REFRESH and STOP_REFRESH toggle the spinner;
     * NO_MORE_MESSAGE shows a toast.
     */
    public final int START_REFRESH = 0;
    public final int NO_MORE_MESSAGE = 1;
    public final int STOP_REFRESH = 2;

    /**
     * Created on the main thread with the activity, so its messages and posted runnables run on
     * the UI thread in the order they were queued.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_REFRESH:
                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(true);
                    }
                    break;
                case NO_MORE_MESSAGE:
                    Toast.makeText(CloudMessageActivity.this, "没有更多的消息了！", Toast.LENGTH_SHORT).show();
                    break;
                case STOP_REFRESH:
                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void downloadMessageFromNetwork(boolean inverse, int num, final String conversationId) {
        // An empty list starts from guid 0. Otherwise an inverse request starts from the first
        // message and a forward one from the last.
        if (msgList.size() == 0) {

            startGuid = 0;
        } else {
            try {
                startGuid = inverse ? msgList.get(0).getGuid() : msgList.get(msgList.size() - 1).getGuid();
            } catch (Exception e) {
                e.printStackTrace();
                startGuid = 0;
            }
        }
        // The recipient id identifies the chat on the server side; startGuid and num give the page
        // start and size.
        MessageHistory messagehistory = new MessageHistory(mCurrentRecipient, startGuid, num);
        messagehistory.setInverse(inverse);
        HistoryMessageManager.HistoryMessageCallback mCallback = new HistoryMessageManager.HistoryMessageCallback() {
            @Override
            public void Success(final List<CMMessage> roamMessageMessages) {
                // Conversion runs off the UI thread. Only the adapter update and the handler
                // messages reach the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Message> tempMsgList = new ArrayList<Message>();
                        for (CMMessage cmMessage : roamMessageMessages) {
                            // only messages from the last 30 days are shown
                            Date date = new Date();
                            // 30 days is 2,592,000,000 ms, so the cutoff is that much before the
                            // current time of each iteration.
                            Long timeMillis = date.getTime() - (1000L * 60L * 60L * 24L * 30L);
                            Date filterTime = new Date(timeMillis);
                            Date createTime = new Date(cmMessage.getTime());
                            // The first message older than the cutoff ends the loop, so any
                            // messages after it in the returned list are not converted.
                            if (createTime.before(filterTime)) break;
                            MyLogger.getLogger().e("dd-" + startGuid+"conversationType:"+conversation.getType()+",conversation id:"+conversation.getId());
                            //加载单聊的消息
                            if (conversation != null && conversation.getType() == 0) {
                                // Single chats and group chats go through different receiver
                                // methods. A null result is skipped, so fewer messages than were
                                // received may be added.
                                Message tempMessage = MessageManager.getInstance().getMessageReceiver().onPullChatHistoryMessage(cmMessage, "" + conversationId);
                                if (tempMessage != null)
                                    tempMsgList.add(tempMessage);
                            }else if (conversation != null && conversation.getType() == 1) {
                                Message tempMessage = MessageManager.getInstance().getMessageReceiver().onPullGroupHistoryMessage(cmMessage, "" + conversationId);
                                if (tempMessage != null)
                                    tempMsgList.add(tempMessage);
                            }
                        }
                        // Sorts oldest first. One at 10:00 compared with another at 9:00 returns
                        // 1, so the 9:00 message comes first.
                        Collections.sort(tempMsgList, new Comparator<Message>() {
                            @Override
                            public int compare(Message one, Message other) {
                                if (other.getTime().before(one.getTime())) {
                                    return 1;
                                } else if (other.getTime().after(one.getTime())) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                        if (tempMsgList.size() > 0) {
                            // The adapter returns the list it now holds, and that replaces
                            // msgList, which is what the next page's start guid is taken from.
                            // This runs on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    msgList = messageAdapter.addAll(tempMsgList, msgList.size(), tempMsgList.size(), false);
                                    msgListView.smoothScrollBy(0, -200);
                                }
                            });
                        } else {
                            // An empty page, from a list that was empty or fully filtered out by
                            // the 30-day cutoff, shows the "no more messages" toast instead of
                            // touching the adapter.
                            handler.sendEmptyMessage(NO_MORE_MESSAGE);
                        }
                        // Queued after the adapter update on the same handler, so the spinner
                        // stops only after the new messages are in the list.
                        handler.sendEmptyMessage(STOP_REFRESH);
                    }
                }).start();
            }

            @Override
            public void Error(int code, int i1) {
                // A failed request only stops the spinner and shows nothing to the user.
                handler.sendEmptyMessage(STOP_REFRESH);
            }

            @Override
            public void RequestedAll() {
                // The SDK reports that no history is left, so the spinner stops and the user sees
                // the "no more messages" toast.
                handler.sendEmptyMessage(STOP_REFRESH);
                handler.sendEmptyMessage(NO_MORE_MESSAGE);
            }
        };
        // Type 0 means single chat and type 1 means group chat. Any other type, or a null
        // conversation, makes no request and stops the spinner started by goToLoadData.
        if (conversation != null && conversation.getType() == 0) {
            CMIMHelper.getHistoryMessageManager().getChatMessages(messagehistory, mCallback);
        } else if (conversation != null && conversation.getType() == 1) {
            CMIMHelper.getHistoryMessageManager().getGroupChatMessages(messagehistory, mCallback);
        } else {
            handler.sendEmptyMessage(STOP_REFRESH);
        }
    }


}
