/*
 * Shows the stored conversations in a RecyclerView and reloads them from ConversationDaoHelper
 * whenever EventBus delivers conversation, group, search or mail-read events. XMPP connection
 * events show or hide a connection-failure bar. A meeting banner is filled by syncConferences,
 * which runs on resume, after call-state code 8011 and on EventState codes 90004 to 90006. Tapping
 * the banner either posts a join request for the single pending conference or opens the conference
 * list. A nested receiver reacts to connectivity changes by starting mail polling and then either
 * resetting CMIMHelper attempts or starting MessageService.
 */
package com.evrerel.ercs.message.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.app.event.main.XmppConnectionEvent;
import com.evrerel.ercs.app.event.message.GroupOperateEvent;
import com.evrerel.ercs.app.event.message.MailReadStateEvent;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.app.event.talk.EventState;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.xutils.ServiceUtil;
import com.evrerel.ercs.mail.service.MailPollIntentService;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.adapter.ConversationAdapter;
import com.evrerel.ercs.message.service.MessageService;
import com.evrerel.ercs.phone.RCSPhoneManager;
import com.evrerel.ercs.talk.activity.ConferenceListActivity;
import com.evrerel.ercs.talk.asyncTask.GetMySelfMeetingsTask;
import com.evrerel.ercs.talk.callback.OnConferencesCallBack;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.selrilin.sdk.manager.CMIMHelper;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话界面
 */

public class ConversationFragment extends Fragment {

    /**
     * This same list object is handed to ConversationAdapter. Reloads refill it in place with
     * clear and addAll, so the adapter keeps seeing it and only needs notifyDataSetChanged.
     */
    private List<Conversation> conversationList = new ArrayList<>();
    private RecyclerView list_conversation;
    private LinearLayout ll_connect_fial;
    private FrameLayout fl_content_blank;
    private ConversationAdapter conversationAdapter;
    private NetBroadcastReceiver netBroadcastReceiver;
    private View view;
    private LinearLayout hasMeetingLayout;
    /**
     * syncConferences sets this true when exactly one conference with a non-empty number comes
     * back, and false when several come back. Other results hide the banner but leave it
     * unchanged.
     */
    private boolean isEnter = false;//接入会议
    /**
     * Number, name and call type of that single conference, copied into the join event by
     * enterConference.
     */
    private String confNumber;
    private String confName;
    private int callType;
    private Dialog tipDialog = null;
    /**
     * Read from the arguments in onCreate and passed to both the DAO query and the adapter.
     */
    boolean needMail = false;

    /**
     * The flag goes into the arguments bundle under "needMail" so that it survives recreation of
     * the fragment; onCreate reads it back with a default of false.
     */
    public static ConversationFragment newInstance(boolean needMail) {
        ConversationFragment view = new ConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("needMail", needMail);
        view.setArguments(bundle);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a second onCreate on the same instance from registering the
        // receiver twice; onDestroy unregisters it.
        if(netBroadcastReceiver == null){
            netBroadcastReceiver = new NetBroadcastReceiver();
            getActivity().registerReceiver(netBroadcastReceiver, new IntentFilter(NetBroadcastReceiver.NET_CHANGE_ACTION),"Permission", null);
        }
        needMail = getArguments().getBoolean("needMail", false);
        // Subscribes both onEventMainThread overloads; EventBus picks the handler by the type of
        // the posted event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the register call in onCreate so that EventBus no longer delivers events to the
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        if(netBroadcastReceiver != null){
           getActivity().unregisterReceiver(netBroadcastReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ConversationFragment");
        // Refreshes the meeting banner each time the page comes back to the foreground.
        syncConferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ConversationFragment");
    }


    /**
     * 获取会话
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initDatas fills conversationList before initViews hands it to the adapter
        // and checks its size to choose the empty view. The event handlers also rely on the views
        // and adapter assigned here.
        view = inflater.inflate(R.layout.fragment_conversation, container, false);
        initDatas();
        initViews();
        return view;
    }

    public void initDatas() {
        // A null result keeps the previous contents; a non-null one replaces them fully. For
        // example, if the DAO returns 3 rows, the list holds exactly those 3.
        List<Conversation> list = ConversationDaoHelper.getInstance().getAllOrderData(needMail);
        if (list != null) {
            conversationList.clear();
            conversationList.addAll(list);
        }
    }

    public void initViews() {
        list_conversation = (RecyclerView) view.findViewById(R.id.list_converstaion);
        list_conversation.setHasFixedSize(true);
        list_conversation.setItemAnimator(new DefaultItemAnimator());
        list_conversation.setLayoutManager(new LinearLayoutManager(getActivity()));
        hasMeetingLayout = (LinearLayout) view.findViewById(R.id.has_meeting_layout);
        ll_connect_fial = (LinearLayout) view.findViewById(R.id.ll_conv_connect_fail);
        fl_content_blank = (FrameLayout) view.findViewById(R.id.fl_content_blank);
        conversationAdapter = new ConversationAdapter(getActivity(), conversationList, needMail);
        list_conversation.setAdapter(conversationAdapter);
        // The blank placeholder shows only when nothing was loaded; the ConvChangeEvent handler
        // repeats this check after each reload.
        if (conversationList.size() == 0) {
            fl_content_blank.setVisibility(View.VISIBLE);
        } else {
            fl_content_blank.setVisibility(View.GONE);
        }

        ll_connect_fial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent;
                    // Above API 10 the public wireless-settings action is used; older devices
                    // target the settings component by class name. Any failure to launch is
                    // swallowed, so the tap does nothing.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent();
                        try {
                            intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                        } catch (Exception e) {
                            return;
                        }
                    }
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });


        hasMeetingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //如果没有网络，会议列表无法刷新，所以不能点击
                if (!NetUtil.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.conference_connect_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isEnter) {//直接接入会议
                    // Off Wi-Fi the user must confirm first: the dialog's continue button runs
                    // enterConference, and cancel has no action of its own.
                    if (!NetUtil.isWifi(getActivity()) && view.getId() == R.id.has_meeting_layout) {
                        tipDialog = DialogFactory.getConfirmDialog(getActivity(), "非Wi-Fi网络环境可能会消耗一定流量 ", "取消", "继续",
                                cancelCallback, enterCallback);
                        tipDialog.show();
                    } else {
                        enterConference();
                    }
                } else {
                    // When isEnter is false, the tap opens the conference list screen instead of
                    // joining directly.
                    ConferenceListActivity.showActivity(getActivity());
                }

            }
        });
        // With no network, or with MessageService not running, a disconnect event is posted so the
        // handler below shows the connection-failure bar right away.
        if (!NetUtil.getNetworkState(RCSApp.getInstance()) || !ServiceUtil.isServiceRun(getActivity(), "com.evrerel.ercs.message.service.MessageService")) {
            EventBus.getDefault().post(new XmppConnectionEvent(XmppConnectionEvent.TYPE_DISCONNECT));
        }
    }

    /**
     * One subscriber for every IEventType event, dispatched by instanceof. EventBus calls it on
     * the main thread, so views are updated directly.
     */
    public void onEventMainThread(IEventType event) {
        if (event instanceof ConvChangeEvent) {
            initDatas();
            conversationAdapter.notifyDataSetChanged();
            if (conversationList.size() == 0) {
                fl_content_blank.setVisibility(View.VISIBLE);
            } else {
                fl_content_blank.setVisibility(View.GONE);
            }

        } else if (event instanceof XmppConnectionEvent) {
            XmppConnectionEvent xmppEvent = (XmppConnectionEvent) event;
            // Disconnected and connecting both show the failure bar, connected and reconnected
            // hide it, and other types leave it as it is.
            switch (xmppEvent.getType()) {
                case XmppConnectionEvent.TYPE_DISCONNECT:
                    ll_connect_fial.setVisibility(View.VISIBLE);
                    break;
                case XmppConnectionEvent.TYPE_CONNECTING:
                    ll_connect_fial.setVisibility(View.VISIBLE);
                    break;
                case XmppConnectionEvent.TYPE_CONNECTED:
                    ll_connect_fial.setVisibility(View.GONE);
                    break;
                case XmppConnectionEvent.TYPE_RECONNECTED:
                    ll_connect_fial.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else if (event instanceof QuitContactSearchEvent) {
            conversationAdapter.notifyDataSetChanged();
        } else if (event instanceof GroupOperateEvent) {
            GroupOperateEvent groupEvent = (GroupOperateEvent) event;
            if (groupEvent.getType() == GroupOperateEvent.GROUP_TYPE_CHANGE) {
                conversationAdapter.notifyDataSetChanged();
            }
        } else if (event instanceof BackGroundCallState) {
            BackGroundCallState helperState = (BackGroundCallState) event;
            //通话结束时刷新会议信息
            if (helperState.code == 8011) {
                // Only code 8011 triggers a resync; other call-state codes are ignored here.
                syncConferences();
            }
        } else if (event instanceof MailReadStateEvent) {
            // 带参数的情况下刷新单个会话的所有消息都为已读，刷新手机总的未读数量显示
            MailReadStateEvent mEvent = (MailReadStateEvent) event;
            // A null list skips the database update and reload, but the adapter is still redrawn
            // and the change is rebroadcast.
            List<String> list = mEvent.getConvList();
            if (list != null) {
                ConversationDaoHelper.getInstance().updateConversatinUnreadNum(list);
                List<Conversation> tempList = ConversationDaoHelper.getInstance().getAllOrderData(needMail);
                conversationList.clear();
                conversationList.addAll(tempList);
            }
            conversationAdapter.notifyDataSetChanged();
            // This ConvChangeEvent comes back into this same method, which reloads the list again
            // and updates the blank view.
            EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
        }
    }

    /**
     * Queries meetings under the key phone + "_" + corp id; for example, phone 123 and corp 7 give
     * "123_7". The account is dereferenced without a null check, so a logged-in account is
     * assumed.
     */
    public void syncConferences() {
        //会议小助手
        GetMySelfMeetingsTask getMeetingTask = new GetMySelfMeetingsTask(AccountManager.getInstance().getAccount().getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), new OnConferencesCallBack() {
            @Override
            public void onSuccess(ArrayList<ConfernceData> mList) {
                // Zero results hide the banner. One result arms a direct join if its number is
                // non-empty and otherwise hides the banner. Two or more show the banner with
                // isEnter false, so a tap opens the list.
                if (mList.size() == 0) {
                    hasMeetingLayout.setVisibility(View.GONE);
                } else {
                    if (mList.size() == 1) {
                        confNumber = mList.get(0).getConfNumber();
                        confName = mList.get(0).getConfName();
                        callType = mList.get(0).getCallType();
                        if (!TextUtils.isEmpty(confNumber)) {
                            isEnter = true;
                        } else {
                            hasMeetingLayout.setVisibility(View.GONE);
                            return;
                        }
                    } else {
                        isEnter = false;
                    }
                    hasMeetingLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, String error) {
                // An error hides the banner but leaves isEnter and the stored conference fields as
                // they were.
                hasMeetingLayout.setVisibility(View.GONE);
            }
        });
        getMeetingTask.execute("");
    }

    public void onEventMainThread(EventState msg) {
        // Codes 90004, 90005 and 90006 each trigger the same resync; any other code is ignored.
        switch (msg.code) {
            case 90004:
                syncConferences();
                break;
            case 90005:
                syncConferences();
                break;
            case 90006:
                syncConferences();
                break;
        }

    }

    private void enterConference() {
        // Joining is done by posting a BackGroundCallState with code 8003 that carries the stored
        // number, name and call type, with auto set to false. Subscribers to that event act on it.
        BackGroundCallState event = new BackGroundCallState(8003);
        MyLogger.getLogger().i("主页面加入会议: confNumber " + confNumber + " confName " + confName);
        event.call_number = confNumber;
        event.call_show_name = confName;
        event.callType = callType;
        event.auto = false;
        EventBus.getDefault().post(event);
    }

    /**
     * The cancel button has no action of its own.
     */
    private final View.OnClickListener cancelCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Continue runs the same join that a tap on Wi-Fi would run.
     */
    private final View.OnClickListener enterCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enterConference();
        }
    };

    /**
     * 网络状态变化通知
     */
    class NetBroadcastReceiver extends BroadcastReceiver {
        /**
         * The platform's connectivity-change broadcast action, used by onCreate as the receiver's
         * filter.
         */
        public static final String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Mail polling starts on every broadcast received, before the action is even checked.
            MailPollIntentService.startService(context);
            if (intent.getAction().equals(NetBroadcastReceiver.NET_CHANGE_ACTION)) {
                MyLogger.getLogger().d("NetBroadcastReceiver Net change action,and CMIMHelper.resetAttempts();");

                RCSPhoneManager.getInstance().onNetChanged();

                // If MessageService is already running, only CMIMHelper.resetAttempts is called.
                // Otherwise the service is started, but only when the network is up and the
                // account and its login corporation are non-null.
                if (ServiceUtil.isServiceRun(getActivity(), "com.evrerel.ercs.message.service.MessageService")) {
                    CMIMHelper.resetAttempts();
                } else {
                    if (NetUtil.getNetworkState(getActivity())
                            && AccountManager.getInstance().getAccount() != null &&
                            AccountManager.getInstance().getAccount().getLoginCorporation() != null && !ServiceUtil.isServiceRun(RCSApp.getInstance(), "com.evrerel.ercs.message.service.MessageService")) {
                        // The start key is user id + "_" + corp id; for example, user 5 and corp 7
                        // give "5_7". A failure to start is only printed, so onReceive does not
                        // throw from here.
                        try {
                            MyLogger.getLogger().d("conversationFragment :startMessageService when net on");
                            MessageService.startMessageService(RCSApp.getInstance(), AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), AccountManager.getInstance().getRefresh_token());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }
}
