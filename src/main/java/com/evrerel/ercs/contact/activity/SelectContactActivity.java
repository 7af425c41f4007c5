/*
 * Lets the user pick colleagues from a sorted, searchable contact list, then acts on the picks
 * according to the mode code passed in the launching Intent. Depending on the mode it creates or
 * extends group chats, removes group or task members, forwards a message, starts or extends audio
 * and video conferences, or returns the picks to the caller. onCreate reads the extras, builds
 * both adapters around one shared resultMap, loads contacts on a background thread and hands them
 * to the main-thread handler. Both adapters report ticks through mSelectCallBack, which applies
 * per-mode limits and keeps resultMap, the avatar strip and the confirm button in step.
 * onActionConfirm then dispatches on mRequestFrom, often through delayed handler messages whose
 * outcomes arrive as bus events that close the screen.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.MassConvChangeEvent;
import com.evrerel.ercs.app.event.message.GroupEditEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.auth.activity.ResConsumActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.RcsCountDownTimer;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.conference.activity.TeleConferenceSdActivity;
import com.evrerel.ercs.conference.bean.CreateConfInfo;
import com.evrerel.ercs.conference.manager.TeleConferenceManager;
import com.evrerel.ercs.contact.adapter.SelectContactListAdapter;
import com.evrerel.ercs.contact.adapter.SelectContactSearchAdapter;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.discover.masstexting.activity.MassTextingMessageActivity;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.talk.activity.SelectPhoneActivity;
import com.evrerel.ercs.talk.util.CommonUtil;
import com.evrerel.ercs.talk.util.DialogFactoryUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.selrilin.sdk.entity.CMMember;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.callback.VoIP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * Handles main-list taps in onItemClick and button taps in onClick. onClick also covers the ok and
 * cancel ids of the conference-theme dialog, because createConference passes this activity to
 * DialogFactoryUtils.inputConTheme.
 */
public class SelectContactActivity extends BaseEventActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent extra holding one of the REQ_FROM_* codes. getDataFromActivity reads it with -1 as
     * the default, and on -1 it reads no other extra, so the title and preselections keep their
     * defaults.
     */
    public static final String INTENT_REQUEST_FROM_KEY = "key_request_from";
    /**
     * Free-form string extra whose meaning depends on the mode: the id of the message to forward
     * in reply mode, the group id for group invite and kick, the task id in the taskflow modes,
     * and an opaque value echoed back under the same key in the web-plugin and mail results.
     */
    public static final String INTENT_TEMP = "back_temp";
    /**
     * Optional uid list. In the member modes (fixed members, @ mention, group and task member
     * removal) only these contacts are loaded and searched, and uids with no stored contact are
     * dropped.
     */
    public static final String ALL_UID_LIST = "key_all_uid_list";
    /**
     * Mode for adding members to a running video conference. Unlike the other video modes, it
     * allows MAX_VIDEO_CONFERENCE_NUM picks plus locked keys, not one fewer.
     */
    public static final int REQ_FROM_CONFERENCE_VIDEO = 111;
    public static final String RESULT_TO_TASKFLOW = "key_result_to_taskflow";
    /**
     * Result extra that carries selectedContactList back from meetingInviteMembers.
     */
    public static final String RESULT_TO_CONFERENCE = "key_result_to_conference";
    /**
     * Keys in this extra become either locked preselections or editable ticks; INTENT_CAN_EDIT
     * chooses which.
     */
    public static final String SELECTED_UID_LIST = "key_selected_uid_list";
    public static final String SELECTED_CONTACT_LIST = "key_selected_contact_list";
    public static final int SINLE_NUM = 1;
    /**
     * The group add and one-to-one modes refuse a pick once picks plus locked keys reach 199, one
     * below this value.
     */
    public static final int MAX_GROUP_MEMBER = 200;
    public static final String CONFERENCE_NUM = "conference_num";
    public static final String TITLE_NAME = "title_name";
    public static final String INTENT_CAN_EDIT = "can_edit";
    /**
     * Caps are compared against resultMap size plus mSelectedPhoneList size; onSelected shows
     * which modes stop one below the cap.
     */
    public static final int MAX_VIDEO_CONFERENCE_NUM = 6;
    public static final int MAX_CONFERENCE_NUM = 16;
    public static final int MAX_TASKFLOW_NUM = 20;
    public static final int MAX_MAIL_SEND_MEMBER = 300;

    public static final int REQ_FROM_MESSAGE_DEL_MEMBER= 98;//群聊设置 --> 删除群成员
    public static final int REQ_FROM_MESSAGE_MULTI = 99;//新建群聊
    public static final int REQ_FROM_MESSAGE_1V1 = 100;//新建单聊
    public static final int REQ_FROM_MESSAGE_GROUP = 101;//群聊设置 --> 添加群成员
    public static final int REQ_FROM_MESSAGE_REPLY = 102;//回复（转发）
    public static final int REQ_FROM_MESSAGE_GROUP_CALL = 103;//群电话
    public static final int REQ_FROM_MESSAGE_GROUP_VIDEO = 110;//群视频

    public static final int REQ_FROM_CONFERENCE = 105;//电话会议 新增成员
    public static final int REQ_FROM_FIXED_MEMBER = 188;//电话会议固定成员
    public static final int REQ_FROM_FIXED_MEMBER_VIDEO = 112;//视频会议固定成员

    public static final int REQ_FROM_TASKFLOW = 104;//事儿的群成员操作
    public static final int REQ_FROM_TASKFLOW_DEL_MEMBER = 108;//事儿的群成员操作

    public static final int REQ_FROM_WEBPLUG_SINGLE = 106;//选取单个联系人--》webview调用
    public static final int REQ_FROM_WEBPLUG_MULTI = 107;//选取多个联系人--》webview调用

    public static final int REQ_FROM_MAIL_MEMBER = 109;//邮件联系人

    public static final int REQ_FROM_MASS_MESSAGE = 189;//群发助手聊天详情 --> 新建群发

    public static final int REQ_FROM_MESSAGE_AT = 190;//群聊天窗 --> @联系人
    /**
     * Request code that startSelectContactActivity uses when it launches this screen for a result.
     */
    public static final int RESULT_CONTACT_CHOCIE = 21018;


    /**
     * Static, so it holds the mode of the most recently created instance and can be read without
     * one. Every mode check in this class reads it.
     */
    public static int mRequestFrom = -1;
    /**
     * Static and reset to false at each launch. When true, contacts are keyed by phone rather than
     * uid in resultMap, the avatar strip and isCheckBoxEnable, and getContactId follows it.
     */
    protected static boolean isNeedContactPhone = false;
    /**
     * Created with the activity on the main thread, so a doSearch posted through it runs where
     * views can be touched.
     */
    private Handler mHandler = new Handler();
    private RecyclerView searchListView;
    private ListView mainListView;
    /**
     * groupPhoneList only changes visibility here. authPhoneList opens SelectPhoneActivity through
     * onClick.
     */
    private TextView groupPhoneList, authPhoneList, tv_title_bar_title, tv_title_bar_next;
    private RelativeLayout rl_title_bar_back, searchLayout;
    private ImageButton mcontact_list_select_clear;
    private EditText mcontact_list_select_search_input;
    private LinearLayout mainLayout;//总布局
    private String mSearchKey;//搜索的关键字
    /**
     * Filled on the loader thread and read by the UI only after message 0 arrives. In member modes
     * it is also the search source for doSearch.
     */
    private List<Contact> dataList;//自己同事的数据列表
    private SelectContactListAdapter mainAdapter;
    private SelectContactSearchAdapter searchAdapter;
    /**
     * Shown and hidden by showOverLayout, showMainLayout and the search handlers. Touching it ends
     * the search, see touchEvent.
     */
    private View overLayout;//点击搜索框的时候显示的灰色遮罩层
    private Context mContext;
    /**
     * mAllMemberList limits what is loaded. mSelectedPhoneList holds locked keys that count toward
     * limits and cannot be ticked. onSelectPhoneList holds preselections the user may untick.
     */
    private ArrayList<String> mAllMemberList, mSelectedPhoneList, onSelectPhoneList;//群成员列表
    private final int DIALOG_ID_GROUP_SUBJECT = 1000;//群聊主题的对话框
    private final int DIALOG_ID_GROUP_PROGRESS = 1001;//正在创建群聊
    private final int DIALOG_ID_ADD_PROGRESS = 1002;//正在添加群成员
    /**
     * Shared by every flow that waits for a result: group creation, invite, kick, task updates and
     * the conference waiting dialog.
     */
    private Dialog loading_dialog;//等待进度框
    /**
     * Built in initData as a new outgoing copy of the message to forward. It is stored only after
     * a recipient is confirmed.
     */
    private Message replyMessage;//回复的消息

    private HashMap<String,Contact> resultMap;//选中的联系人集合（电话号码或uid为key）

    private LinearLayout picLayout;
    private FrameLayout picView;
    /**
     * Holds the avatar for each selected key. uidList keeps the same keys in the order they were
     * added, so its last entry is the newest avatar, which the delete key and hideLastIconShadow
     * act on.
     */
    private HashMap<String,RoundImageView> imageViewMap;
    /**
     * Captured once when the activity is constructed. isCheckBoxEnable and createTeleConf read its
     * user id and phone.
     */
    private Account account = AccountManager.getInstance().getAccount();
    /**
     * Rebuilt from the selection before each action. The delayed handler messages read it later,
     * when they run.
     */
    private ArrayList<Contact> selectedContactList = new ArrayList<>();
    private boolean canEditSelect = false;
    private SideBar mSideBar;
    private TextView mDialogText;
    /**
     * Conference number from CONFERENCE_NUM. meetingInviteMembers treats null as "return the picks
     * to the caller" and otherwise parses it as a long.
     */
    private String conferenceNumber;

    private ArrayList<String> uidList;   //缓存头像列表id和 uid

    public Message getReplyMessage() {
        return replyMessage;
    }

    /**
     * Created on the first text change and reused, so all edits feed one debounce timer built with
     * the argument 200.
     */
    private RcsCountDownTimer rcsCountDownTimer = null;

    // 是否第一次获取layout中图片的宽度（图片的实际宽度不是0到无穷大，放在onCreate方法中获取不到，因此用此变量标示是否第一次获取）
    private boolean isFirstGetWidth = true;
    /**
     * Width at which addPicItem pinned the avatar strip's scroll view. delPicItem compares against
     * it to decide when to release the pin.
     */
    private int scrollViewMinWidth = 0;
    // 最后一次编辑框的内容是否有当前字符
    private boolean isLastEditChar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because initViews looks up every view by id.
        setContentView(R.layout.activity_select_contact);
        mContext = this;
        init();
    }

    private void init() {
        // Order matters here. initViews comes first because getDataFromActivity writes to the
        // title and phone-list views. initToolBar sets the default title before initData so a
        // TITLE_NAME extra can override it. loadData runs last so the adapters it feeds already
        // exist.
        initViews();
        initToolBar();
        initData();
        bindListener();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void bindListener() {
        // The search-empty view is routed to onClick too, which has no case for its id, so a tap
        // there does nothing.
        mainListView.setOnItemClickListener(this);
        mcontact_list_select_clear.setOnClickListener(this);
        rl_title_bar_back.setOnClickListener(this);
        tv_title_bar_next.setOnClickListener(this);
        authPhoneList.setOnClickListener(this);
        findViewById(R.id.search_list_null).setOnClickListener(this);
    }

    /**
     *初始化控件
     */
    public void initViews() {
        mainListView = (ListView) findViewById(R.id.main_list);
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search_bar);
        searchLayout.setVisibility(View.VISIBLE);
        mcontact_list_select_search_input = (EditText) findViewById(R.id.contact_list_select_search_input);
        mcontact_list_select_clear = (ImageButton) findViewById(R.id.contact_list_select_clear);
        overLayout = findViewById(R.id.over_lay);
        mainLayout = (LinearLayout) findViewById(R.id.main_select_layout);
        searchListView = (RecyclerView) findViewById(R.id.search_tree_list);
        // The search list uses a vertical LinearLayoutManager. setHasFixedSize tells it that
        // changes to its content do not resize the view.
        searchListView.setHasFixedSize(true);
        searchListView.setItemAnimator(new DefaultItemAnimator());
        searchListView.setLayoutManager(new LinearLayoutManager(this));
        picLayout = (LinearLayout) findViewById(R.id.pic_layout);
        picView = (FrameLayout) findViewById(R.id.pic_view);
        mSideBar = (SideBar) findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) findViewById(R.id.listview_dialog_text);


        // Touching a letter in the sidebar jumps the main list through onTouchLetterListener. The
        // letter text view shows the current letter and is hidden again in onThouchFinish.
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);

        tv_title_bar_next.setVisibility(View.VISIBLE);
        authPhoneList = (TextView) findViewById(R.id.auth_phone_list);
        groupPhoneList = (TextView) findViewById(R.id.group_phone_list);
        // These install the focus and text listeners and the overlay touch handler, so they need
        // the search input and overlay looked up above.
        setSearchMode();
        touchEvent();

    }


    /**
     * 初始化toolbar
     */
    private void initToolBar() {
        // This default title may be replaced by a TITLE_NAME extra in getDataFromActivity, which
        // runs after this method.
        tv_title_bar_title.setText(getResources().getString(R.string.select_contacts_list));
        // Confirm starts disabled at 40% opacity. refreshView, called from initData, enables it at
        // once in the group-call and fixed-member modes.
        tv_title_bar_next.setEnabled(false);
        tv_title_bar_next.setAlpha((float) 0.4);
        tv_title_bar_next.setText("确定");
    }

    /**
     * 数据的初始化，保存传过来的参数信息
     */
    private void initData() {
        getDataFromActivity();
        // A single resultMap is handed to both adapters, so ticks in either list and the avatar
        // strip share one selection.
        resultMap = new HashMap<>();
        imageViewMap = new HashMap<>();
        uidList = new ArrayList<>();

        // The locked list is optional in the Intent. An empty list lets the size sums in
        // onSelected and the contains check in isCheckBoxEnable run without a null list.
        if (mSelectedPhoneList == null) {
            mSelectedPhoneList = new ArrayList<>();
        }

        mainAdapter = new SelectContactListAdapter(this, R.layout.select_contact_list_item, resultMap, mSelectCallBack);
        // The search adapter's last argument is true only in mail mode, which matches the
        // mail-contact query in doSearch.
        searchAdapter = new SelectContactSearchAdapter(this, resultMap, mSelectCallBack, mRequestFrom == REQ_FROM_MAIL_MEMBER);
        mSelectCallBack.refreshView();
        if (mRequestFrom == REQ_FROM_MESSAGE_REPLY) {
            // In reply mode INTENT_TEMP is the id of the message to forward. A new Message is
            // filled field by field, so the stored original is left as it is and the copy is saved
            // separately in onActionConfirm.
            Message msg = MessageDaoHelper.getInstance().getDataById(getIntent().getStringExtra(INTENT_TEMP));
            if (msg != null) {
                replyMessage = new Message();
                replyMessage.setTime(new Date());
                replyMessage.setSend_recv(0);
                replyMessage.setRead(msg.getRead());
                replyMessage.setStatus(0);
                // Content types 16 and 17 are written as type 0 on the copy. Every other type is
                // kept as it is.
                if (msg.getContent_type() == 16 || msg.getContent_type() == 17) {
                    replyMessage.setContent_type(0);
                } else {
                    replyMessage.setContent_type(msg.getContent_type());
                }
                // The address is the own user id and corporation id joined by an underscore, the
                // same uid_corpId form this class uses for conversation addresses.
                replyMessage.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                replyMessage.setContent(msg.getContent());
                replyMessage.setPacket_id(msg.getPacket_id());
                replyMessage.setTask(0);

                //音频相关字段冗余
                replyMessage.setDuration(msg.getDuration());
                replyMessage.setPlay(msg.getPlay());
                //图片相关字段冗余
                replyMessage.setTitle(msg.getTitle());
                replyMessage.setThumb_url(msg.getThumb_url());
                replyMessage.setOrigin_url(msg.getOrigin_url());
                replyMessage.setMiddle_url(msg.getMiddle_url());
                replyMessage.setScale(msg.getScale());
            }
        }
        // Editable preselections are ticked one key at a time through the adapter's
        // onSelectContact, and the list is redrawn once at the end.
        if (onSelectPhoneList != null && !onSelectPhoneList.isEmpty()) {
            for (String uid: onSelectPhoneList) {
				mainAdapter.onSelectContact(uid);
            }
            mainAdapter.notifyDataSetChanged();
        }

    }


    private void notifyAdapterChange() {

        // Both adapters read the shared resultMap, so any change to it must redraw both lists to
        // keep their ticks in step.
        mainAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Measures the avatar row with unbounded specs to get its full content width, then scrolls the
     * parent scroll view to that x, which HorizontalScrollView clamps to the rightmost position,
     * so the newest avatar is visible. The layout's parent must be a HorizontalScrollView. The
     * scroll is posted 100 ms later so it runs after the pending layout pass.
     */
    private void setScrollerPosition(final LinearLayout layout){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(w, h);
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        final int hswidth = hsView.getChildAt(0).getMeasuredWidth();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100);

    }

    /**
     * Adds a 35 dp round avatar for a newly selected contact, keyed by getContactId, and records
     * the key in uidList so the strip order matches selection order. The view's tag holds the same
     * key, so tapping the avatar unticks that contact through onUndoSelected and refreshes the
     * confirm button.
     */
    private void addPicItem(Contact contact) {
        RoundImageView imageView = new RoundImageView(mContext);
        int oneDp2Px = ThemeUtil.dpToPx(mContext, 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(oneDp2Px * 35, oneDp2Px * 35);
        int j = imageViewMap.size();
        // The first avatar shifts the search box and removes its search icon; delPicItem restores
        // both when the last avatar goes. Both branches give the avatar an 8 dp left margin.
        if(j == 0) {
            lp.leftMargin = oneDp2Px * 8;
            picView.setPadding(oneDp2Px * 12, 0, 0, 0);
            mcontact_list_select_search_input.setPadding(oneDp2Px * 15, 0, 0, oneDp2Px * 0);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, null, null);
        }else {
            lp.leftMargin = oneDp2Px * 8;
        }
        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uid = (String) view.getTag();
                SelectResultType selectResultType = mSelectCallBack.onUndoSelected(uid);
                if (selectResultType == SelectResultType.SUCCESS) {
                    mSelectCallBack.refreshView();
                }
            }
        });

        // The key is added to the map and the order list together; delPicItem and clearPicLayout
        // remove it from both, keeping the two the same size.
        imageViewMap.put(getContactId(contact), imageView);
        uidList.add(getContactId(contact));
        picLayout.addView(imageView);
        // Contacts with no uid get an avatar time of 0 instead of getAvatarTime.
        if(TextUtils.isEmpty(contact.getUid())){
            HeadImgCreate.getAvatarBitmap(imageView, contact.getUid(), 0, contact.getName());
        }else{
            HeadImgCreate.getAvatarBitmap(imageView, contact.getUid(), contact.getAvatarTime(), contact.getName());
        }
        imageView.setTag(getContactId(contact));

        // getMeasuredWidth reports the last measure pass, which may not yet include the avatar
        // just added. Once the row is wider than 240 dp, the scroll view's width is pinned to that
        // value and isFirstGetWidth stops further pinning. For example, at 3 px per dp the pin
        // happens once the row passes 720 px.
        if( isFirstGetWidth ) {
            int i2 = picLayout.getMeasuredWidth();
            if(i2 > oneDp2Px * 240) {
                scrollViewMinWidth = i2;
                ((HorizontalScrollView)picLayout.getParent()).getLayoutParams().width = i2;
                isFirstGetWidth = false;
            }
        }
        setScrollerPosition(picLayout);
    }


    /**
     * Removes a key's avatar from the row, the map and the order list.
     */
    private void delPicItem(String uid) {
        ImageView temp = imageViewMap.get(uid);
        picLayout.removeView(temp);
        imageViewMap.remove(uid);
        uidList.remove(uid);
        if (imageViewMap.size() == 0) {
            picView.setPadding(0, 0, 0, 0);
            int oneDp2Px = ThemeUtil.dpToPx(mContext, 1);
            // The search box goes back to 29 dp padding with its search icon, undoing the
            // first-avatar layout from addPicItem.
            mcontact_list_select_search_input.setPadding(oneDp2Px * 29, 0, 0, oneDp2Px * 0);
            Drawable icon = mContext.getResources().getDrawable(R.drawable.select_contact_search_icon);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(icon,
                    null, null, null);
        }

        // When the row is at or below the pinned width, the scroll view returns to WRAP_CONTENT
        // and pinning is re-armed for the next addPicItem.
        int i = picLayout.getWidth();
        if(i <= scrollViewMinWidth){
            isFirstGetWidth = true;
            ((HorizontalScrollView)picLayout.getParent()).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Empties the avatar row and its bookkeeping without touching resultMap. onActivityResult
     * clears resultMap itself before rebuilding both.
     */
    private void clearPicLayout() {
        picLayout.removeAllViews();
        imageViewMap.clear();
        uidList.clear();
    }

    private void touchEvent() {
        overLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the grey overlay ends a search: the keyboard closes, the input loses
                // focus and is emptied. Returning true consumes the touch so it does not reach the
                // list below.
                hideInputMethod(mcontact_list_select_search_input);
                mcontact_list_select_search_input.clearFocus();
                mcontact_list_select_search_input.setText("");
                overLayout.setVisibility(View.GONE);
                return true;
            }
        });
    }

    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // 隐藏最后一个图标的阴影背景
    private void hideLastIconShadow() {
        // Undoes the dimming that the first delete press puts on the newest avatar. The two-step
        // removal in onKeyUp therefore restarts whenever the user types or the input loses focus.
        int i = imageViewMap.size();
        if(i > 0) {
            ImageView icon = (ImageView) imageViewMap.get(uidList.get(i - 1));
            icon.setAlpha(1.0f);
        }
    }

    /**
     * 设置搜索模式
     */
    private void setSearchMode() {
        mcontact_list_select_search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                                       @Override
                                                                       public void onFocusChange(View v, boolean hasFocus) {
                                                                           String key = mcontact_list_select_search_input.getText().toString().trim();
                                                                           // Gaining focus on an empty input only hides the
                                                                           // clear button. Any other change (losing focus, or
                                                                           // gaining it with text present) hides the overlay,
                                                                           // shows the clear button and undims the last avatar.
                                                                           if (hasFocus && TextUtils.isEmpty(key)) {
                                                                               //editText从无焦点变成有焦点，并且之前无字符内容，隐藏清除按钮
                                                                               mcontact_list_select_clear.setVisibility(View.GONE);
                                                                           } else {
                                                                               overLayout.setVisibility(View.GONE);
                                                                               mcontact_list_select_clear.setVisibility(View.VISIBLE);
                                                                               hideLastIconShadow();
                                                                           }

                                                                       }
                                                                   }
        );
        mcontact_list_select_search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Records that the input held text, so the delete press that empties it is not
                // also counted as a press on the empty box in onKeyUp.
                if(mcontact_list_select_search_input.getText().toString().trim().length() >= 1){
                    isLastEditChar = true;
                }
                hideLastIconShadow();

                // The raw text is kept, spaces included; only the length check above trims.
                mSearchKey = s.toString();
                // Non-empty text shows the result list and the search-empty view. Clearing the
                // text hides both and the clear button.
                if (!TextUtils.isEmpty(mSearchKey)) {
                    overLayout.setVisibility(View.GONE);
                    findViewById(R.id.search_list_null).setVisibility(View.VISIBLE);
                    searchListView.setVisibility(View.VISIBLE);
                    mcontact_list_select_clear.setVisibility(View.VISIBLE);
                } else {
                    mcontact_list_select_clear.setVisibility(View.GONE);
                    searchListView.setVisibility(View.GONE);
                    findViewById(R.id.search_list_null).setVisibility(View.GONE);
                }
                // Old results are cleared on every edit, so stale rows do not stay on screen while
                // the debounced search is pending.
                if (searchAdapter != null && !searchAdapter.isShowListEmpty()) {
                    searchAdapter.clearShowList();
                    if (searchListView.getAdapter() == null) {
                        searchListView.setAdapter(searchAdapter);
                    }
                    searchAdapter.notifyDataSetChanged();
                }

                // The timer is built once and countDown is called on every edit. Its task posts
                // doSearch to mHandler, so the search runs on the main thread and reads the latest
                // mSearchKey.
                if (rcsCountDownTimer == null) {
                    rcsCountDownTimer = new RcsCountDownTimer(200, new RcsCountDownTimer.TodoTask() {
                        @Override
                        public boolean doTask() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    doSearch();
                                }
                            });
                            return false;
                        }
                    });

                }

                rcsCountDownTimer.countDown();
            }
        });
    }


    private void doSearch() {
        // An empty key does nothing. This also covers input that was cleared before the timer
        // fired.
        if (!TextUtils.isEmpty(mSearchKey)) {
            List<Contact> searchResult;
            // Member modes search only the in-memory dataList, so results stay within the given
            // members. A contact is added at most once, on the first of name, phone, pinyin or
            // pinyin initials that contains the key.
            if (mRequestFrom == REQ_FROM_FIXED_MEMBER_VIDEO ||mRequestFrom == REQ_FROM_FIXED_MEMBER||mRequestFrom == REQ_FROM_MESSAGE_AT||mRequestFrom == REQ_FROM_MESSAGE_DEL_MEMBER||mRequestFrom == REQ_FROM_TASKFLOW_DEL_MEMBER) {
                searchResult = new ArrayList<>();
                for (Contact contact : dataList) {
                    if (checkSearch(contact.getName(), mSearchKey)) {
                        searchResult.add(contact);
                    } else if (checkSearch(contact.getPhone(), mSearchKey)) {
                        searchResult.add(contact);
                    } else if (checkSearch(contact.getPinyin(), mSearchKey)) {
                        searchResult.add(contact);
                    } else if (checkSearch(contact.getPinyin_head(), mSearchKey)) {
                        searchResult.add(contact);
                    }
                }
            } else if (REQ_FROM_MAIL_MEMBER == mRequestFrom) {
                // Other modes query the database, using the mail variant in mail mode; both pass
                // 1000 as the last argument.
                searchResult = ContactDaoHelper.getInstance().queryMailContactForSearchWithOutTeam(mSearchKey, 1000);
            } else {
                searchResult = ContactDaoHelper.getInstance().queryContactForSearchWithOutTeam(mSearchKey, 1000);
            }
            queryFinished(searchResult);
        }
    }

    /**
     * Case-insensitive substring test. A null field or a null key never matches. For example, key
     * "zs" matches pinyin initials "ZS", and key "138" matches any phone that contains those
     * digits.
     */
    private boolean checkSearch(String checkStr, String key) {
        if (checkStr == null || key == null) {
            return false;
        }
        if (checkStr.toUpperCase().contains(key.toUpperCase())) {
            return true;
        }
        return false;
    }


    /**
     * The first search attaches the adapter to the RecyclerView; later searches clear and rebind
     * the existing adapter. A null or empty result hides the list, while the search-empty view
     * shown by the text watcher stays visible.
     */
    public void queryFinished(List<Contact> contactList) {
        if (searchListView.getAdapter() == null) {
            searchAdapter.bindSearchData(contactList, mSearchKey);
            searchListView.setAdapter(searchAdapter);
        } else {
            searchAdapter.clearShowList();
            searchAdapter.bindSearchData(contactList, mSearchKey);
        }
        if (contactList == null || contactList.size() == 0) {
            searchListView.setVisibility(View.GONE);
        }

        searchAdapter.notifyDataSetChanged();
    }

    private void getDataFromActivity() {
        // Reset on every launch, because the static flag would otherwise keep the keying mode of
        // an earlier instance.
        isNeedContactPhone = false;
        Intent intent = getIntent();
        if (intent != null) {
            mRequestFrom = intent.getIntExtra(INTENT_REQUEST_FROM_KEY, -1);

            if (mRequestFrom != -1) {
                // The video modes key contacts by phone and show the group phone list entry.
                if (mRequestFrom == REQ_FROM_MESSAGE_GROUP_VIDEO || mRequestFrom == REQ_FROM_FIXED_MEMBER_VIDEO || mRequestFrom == REQ_FROM_CONFERENCE_VIDEO) {
                    isNeedContactPhone = true;
                    groupPhoneList.setVisibility(View.VISIBLE);
                }
                // The audio group-call, conference and fixed-member modes also key by phone. The
                // authorised phone list entry appears only when the login corporation's authed
                // flag is 1.
                if (mRequestFrom == REQ_FROM_MESSAGE_GROUP_CALL||mRequestFrom == REQ_FROM_CONFERENCE||mRequestFrom == REQ_FROM_FIXED_MEMBER) {
                    isNeedContactPhone = true;
                    groupPhoneList.setVisibility(View.VISIBLE);
                    Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
                    if (corporation.getAuthed() == 1) {       //判断是否加入专网通话标识：0为未加入，1为加入
                        authPhoneList.setVisibility(View.VISIBLE);
                    }

                }
                if (intent.hasExtra(ALL_UID_LIST)) {
                    mAllMemberList = intent.getStringArrayListExtra(ALL_UID_LIST);
                }
                // With INTENT_CAN_EDIT false, the keys become locked preselections. With true,
                // they become ordinary ticks the user can remove, and mSelectedPhoneList stays
                // null until initData sets it to an empty list.
                canEditSelect = intent.getBooleanExtra(INTENT_CAN_EDIT, false);
                if (canEditSelect) {
                    onSelectPhoneList = intent.getStringArrayListExtra(SELECTED_UID_LIST);
                } else {
                    mSelectedPhoneList = intent.getStringArrayListExtra(SELECTED_UID_LIST);
                }
                // Absent unless the caller supplied it. It matters only for the conference invite
                // path.
                conferenceNumber = intent.getStringExtra(CONFERENCE_NUM);
                String titleName = intent.getStringExtra(TITLE_NAME);
                if(!TextUtils.isEmpty(titleName)){
                    tv_title_bar_title.setText(titleName);
                } else {
                    tv_title_bar_title.setText(getResources().getString(R.string.select_contacts_list));
                }

            }
        }

    }

    /**
     * Reads the database on a plain thread so the UI is not blocked, sorts by pinyin through
     * PinYinUtility.compare, and sends message 0 so the list is shown on the main thread.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mRequestFrom == REQ_FROM_FIXED_MEMBER_VIDEO||mRequestFrom == REQ_FROM_FIXED_MEMBER||mRequestFrom == REQ_FROM_MESSAGE_AT||mRequestFrom == REQ_FROM_MESSAGE_DEL_MEMBER||mRequestFrom == REQ_FROM_TASKFLOW_DEL_MEMBER) {
                    // Member modes build the list from the given uids and skip any with no stored
                    // contact. Without the extra they get an empty list, which handler case 0
                    // never displays.
                    if (mAllMemberList != null) {
                        dataList = new ArrayList<Contact>();
                        for (String uid : mAllMemberList) {
                            Contact contact = ContactDaoHelper.getInstance().getContactByUid(uid);
                            if (contact != null) {
                                dataList.add(contact);
                            }
                        }
                    } else {
                        dataList = new ArrayList<Contact>();
                    }
                } else {
                    // All other modes load every contact from getDataWithOutTeam.
                    dataList = ContactDaoHelper.getInstance().getDataWithOutTeam();
                }
                Collections.sort(dataList, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        return PinYinUtility.compare(lhs.getPinyin(), rhs.getPinyin());
                    }
                });
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's adapter must implement IContactBaseAdapter for this cast. List and search
        // adapters handle their own taps; the department type does nothing here.
        IContactBaseAdapter adapter = (IContactBaseAdapter) parent.getAdapter();
        if (adapter.getType() == AdapterType.SELECT_CONTACT) {
            adapter.onItemClick(parent, view, position);
        } else if (adapter.getType() == AdapterType.SEARCH_CONTACT) {
            adapter.onItemClick(parent, view, position);
        } else if (adapter.getType() == AdapterType.MY_DEPARTMENT) {
        }
    }

    public void onBack() {
        // Title-bar back first leaves search mode (overlay shown or text present) and restores the
        // default title, even if TITLE_NAME had set another. Only when no search is active does it
        // finish, without calling setResult.
        if (overLayout.getVisibility() == View.VISIBLE || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
            if (mcontact_list_select_search_input.hasFocus()) {
                mcontact_list_select_search_input.clearFocus();
            }
            mcontact_list_select_search_input.setText("");
            showMainLayout();
            hideInputMethod(mcontact_list_select_search_input);
            tv_title_bar_title.setText(getResources().getString(R.string.select_contacts_list));
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_bar_next:
                onActionConfirm();
                break;
            case R.id.contact_list_select_clear:
                // Emptying the text runs afterTextChanged, which hides the result list and the
                // clear button.
                mcontact_list_select_search_input.setText("");
                break;
            case R.id.auth_phone_list:
                // Builds the list in selection order from uidList, so SelectPhoneActivity receives
                // contacts in avatar order. It also gets the locked keys, the mode and the
                // conference number.
                if (ViewUtil.canClick()) {
                    selectedContactList = new ArrayList<>();
                    selectedContactList.clear();
                    for (int i = 0; i< uidList.size(); i++) {
                        selectedContactList.add(resultMap.get(uidList.get(i)));
                    }
                    SelectPhoneActivity.startSelectPhoneActivityResult(SelectContactActivity.this,selectedContactList,mSelectedPhoneList, mRequestFrom,conferenceNumber);
                }
                break;
            case R.id.contact_dialog_tv_cancel:
                input_dialog.dismiss();
                break;
            case R.id.contact_dialog_tv_ok:
                // Ok button of input_dialog. An empty theme falls back to the hint, which
                // createConference set to the account name plus a suffix. getConferenceType picks
                // audio or video for the conference.
                if (input_dialog.isShowing() && !isFinishing()) {
                    input_dialog.dismiss();
                }
                conf_theme = ((EditText) input_dialog.findViewById(R.id.contact_dialog_et_conf)).getText().toString();
                if (TextUtils.isEmpty(conf_theme)) {
                    conf_theme = ((EditText) input_dialog.findViewById(R.id.contact_dialog_et_conf)).getHint().toString();
                }
                VoIPUtil.makeConference(conf_theme,selectedContactList,false,getConferenceType());
                break;

            case R.id.rl_title_bar_back:
                onBack();
                break;

            default:
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing focus here runs the focus listener, which hides the overlay and undims the last
        // avatar.
        if (mcontact_list_select_search_input.hasFocus()) {
            mcontact_list_select_search_input.clearFocus();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hardware back first leaves search mode and returns true. Otherwise it sets
            // RESULT_CANCELED and finishes.
            if( mcontact_list_select_search_input.hasFocus() ||!TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString()) ) {
                mcontact_list_select_search_input.setText("");
                showMainLayout();
                mcontact_list_select_search_input.clearFocus();
                return true;
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            //按删除键,判断是否编辑框的内容为空
            if( TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim()) && !isLastEditChar) {
                // Delete on an empty input removes the newest avatar in two steps: the first press
                // dims it to 0.8 alpha, and the next press, seeing 0.8, unticks it. Example: with
                // text "a", the delete that empties it finds isLastEditChar true, so nothing is
                // dimmed and the flag is cleared. The next press dims the avatar, and the one
                // after removes it.
                int i = imageViewMap.size();
                if(i > 0) {
                    ImageView icon = (ImageView) imageViewMap.get(uidList.get(i - 1));
                    float alpha = icon.getAlpha();
                    if(alpha == 0.8f) {
                        SelectResultType selectResultType = mSelectCallBack.onUndoSelected(uidList.get(i - 1));
                        if (selectResultType == SelectResultType.SUCCESS) {
                            mSelectCallBack.refreshView();
                        }
                    } else {
                        icon.setAlpha(0.8f);
                    }
                    // Keeps the strip scrolled to its end after the dim or the removal.
                    setScrollerPosition(picLayout);
                }
            }

            if( TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim())) {
                isLastEditChar = false;
            }
            // Returns false, so the delete key is not marked as handled here.
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu key presses are consumed with no action.
            return true;
        }
        return false;
    }

    public void onActionConfirm() {
        // Picks are collected from resultMap values, so their order follows HashMap iteration, not
        // selection order.
        KeyBoardUtil.closeKeybord(mcontact_list_select_search_input, this);
        selectedContactList = new ArrayList<>();
        selectedContactList.clear();
        selectedContactList.addAll(resultMap.values());
        // The three audio and conference modes branch out first and proceed even with nothing
        // picked. All other modes need at least one pick and otherwise show a toast.
        switch (mRequestFrom){
            case REQ_FROM_MESSAGE_GROUP_CALL:
                createConference();
                break;
            case REQ_FROM_CONFERENCE:
                meetingInviteMembers();
                break;
            case REQ_FROM_FIXED_MEMBER:
                createConference();
                break;
            default:
                int contactCount = selectedContactList.size();
                if (contactCount > 0) {
                    switch (mRequestFrom){
                        case REQ_FROM_MESSAGE_DEL_MEMBER:
                            // The removal confirmation names at most three picks and adds the
                            // total when there are more. For example, five picks give three names
                            // joined by a separator, then the count 5.
                            int len = 0;
                            if (selectedContactList.size() > 3){
                                len = 3;
                            }else {
                                len = selectedContactList.size();
                            }

                            StringBuffer buffer = new StringBuffer();
                            buffer.append("确定移出成员");
                            for (int i = 0; i < len; i++){
                                buffer.append(selectedContactList.get(i).getName());
                                if (i != len - 1){
                                    buffer.append("、");
                                }
                            }
                            if (selectedContactList.size() > 3){
                                buffer.append("等"+selectedContactList.size()+"位成员");
                            }
                            Dialog dialog = DialogFactory.getConfirmDialog(this,buffer.toString(), "取消", "确定", null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirming shows a loading dialog and sends message 5 a
                                    // second later. The GROUP_KICK event dismisses the dialog and
                                    // finishes.
                                    loading_dialog = DialogFactory.getLoadingDialog(SelectContactActivity.this, "正在移出成员…");
                                    loading_dialog.show();
                                    android.os.Message msg = handler.obtainMessage();
                                    msg.what = 5;
                                    handler.sendMessageDelayed(msg,1000);
                                }
                            });
                            dialog.show();
                            break;
                        case REQ_FROM_MESSAGE_MULTI:
                            // A new group chat needs two members, counting locked ones. Locked
                            // uids are appended as contacts (unknown uids skipped) before the
                            // group name is derived from the whole list.
                            if (selectedContactList.size() == 1 && mSelectedPhoneList.size() == 0){
                                Toast.makeText(this, "创建群聊需要至少选择2名成员", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            for (String uid : mSelectedPhoneList){
                                Contact contact = ContactDaoHelper.getInstance().getContactByUid(uid);
                                if (contact != null){
                                    selectedContactList.add(contact);
                                }
                            }

                            // Message 2 a second later creates the group. The GROUP_CREATE event
                            // opens the chat or reports failure.
                            loading_dialog = DialogFactory.getLoadingDialog(this, "正在创建群聊…");
                            loading_dialog.show();
                            android.os.Message msg4 = handler.obtainMessage();
                            msg4.what = 2;
                            Bundle data4 = new Bundle();
                            data4.putString("subject", MsgUtils.getGroupName(selectedContactList));
                            msg4.setData(data4);
                            handler.sendMessageDelayed(msg4,1000);
                            break;
                        case REQ_FROM_MESSAGE_1V1:
                            // One pick and no locked members opens a single chat, reusing the
                            // conversation stored for uid_corpId when there is one. Otherwise this
                            // mode becomes group creation, as in the multi case.
                            if (selectedContactList.size() == 1 && mSelectedPhoneList.size() == 0){
                                //点击单聊主界面查看消息，进入message详情
                                Conversation conversation_single = ConversationDaoHelper.getInstance().getConversationByAddress(selectedContactList.get(0).getUid()+"_"+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                                if (conversation_single != null){
                                    MessageActivity2.startMessageActivityFromConversation(this,conversation_single.getId());
                                }else {
                                    MessageActivity2.startMessageActivityFromContactDetail(this,selectedContactList.get(0));
                                }
                                finish();
                                break;
                            }
                            for (String uid : mSelectedPhoneList){
                                Contact contact = ContactDaoHelper.getInstance().getContactByUid(uid);
                                if (contact != null){
                                    selectedContactList.add(contact);
                                }
                            }
                            loading_dialog = DialogFactory.getLoadingDialog(this, "正在创建群聊…");
                            loading_dialog.show();
                            android.os.Message msg5 = handler.obtainMessage();
                            msg5.what = 2;
                            Bundle data5 = new Bundle();
                            data5.putString("subject", MsgUtils.getGroupName(selectedContactList));
                            msg5.setData(data5);
                            handler.sendMessageDelayed(msg5,1000);
                            break;
                        case REQ_FROM_MESSAGE_GROUP:
                            // Message 3 invites the picks into the group whose id is in
                            // INTENT_TEMP. The GROUP_INVITE event finishes the screen.
                            loading_dialog = DialogFactory.getLoadingDialog(this, "正在邀请新成员加入群聊…");
                            loading_dialog.show();
                            android.os.Message msg2 = handler.obtainMessage();
                            msg2.what = 3;
                            handler.sendMessageDelayed(msg2,1000);
                            break;
                        case REQ_FROM_TASKFLOW:
                            // Message 4 adds the picks to the task in INTENT_TEMP. A matching
                            // TaskChangeEvent finishes the screen.
                            loading_dialog = DialogFactory.getLoadingDialog(this, "正在邀请新成员加入事儿…");
                            loading_dialog.show();
                            android.os.Message msg3 = handler.obtainMessage();
                            msg3.what = 4;
                            handler.sendMessageDelayed(msg3,1000);
                            break;
                        case REQ_FROM_MESSAGE_REPLY:
                            // Only the first pick is used; onSelected allows just one in this
                            // mode. The copy is linked to the conversation for uid_corpId, created
                            // if absent, stored, then forwarded by its stored id.
                            Contact select_contact = selectedContactList.get(0);
                            if (select_contact != null) {
                                Conversation conversation = MsgUtils.createConvertionIfNoExits(select_contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), 0);
                                replyMessage.setConversation_id("" + conversation.getId());
                                MessageDaoHelper.getInstance().addData(replyMessage);
                                MessageSender.getInstance().forwardMessage("" + replyMessage.getId(), "" + conversation.getId());
                                finish();
                            }
                            break;
                        case REQ_FROM_WEBPLUG_SINGLE:
                            // Web-plugin and mail results use literal keys equal to
                            // INTENT_REQUEST_FROM_KEY and INTENT_TEMP, and echo the caller's
                            // INTENT_TEMP value. Single mode returns one contact; multi and mail
                            // return the whole list.
                            Intent intent = new Intent();
                            intent.putExtra("key_request_from", REQ_FROM_WEBPLUG_SINGLE);
                            intent.putExtra("list_contact", selectedContactList.get(0));
                            intent.putExtra("back_temp", getIntent().getStringExtra(INTENT_TEMP));
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case REQ_FROM_WEBPLUG_MULTI:
                            Intent intent2 = new Intent();
                            intent2.putExtra("key_request_from", REQ_FROM_WEBPLUG_MULTI);
                            intent2.putExtra("list_contact", selectedContactList);
                            intent2.putExtra("back_temp", getIntent().getStringExtra(INTENT_TEMP));
                            setResult(RESULT_OK, intent2);
                            finish();
                            break;
                        case REQ_FROM_TASKFLOW_DEL_MEMBER: {
                            // Uses the same confirmation text as group removal, but message 6
                            // updates the task instead of the group.
                            int delLen = 0;
                            if (selectedContactList.size() > 3){
                                delLen = 3;
                            }else {
                                delLen = selectedContactList.size();
                            }

                            StringBuffer delBuffer = new StringBuffer();
                            delBuffer.append("确定移出成员");
                            for (int i = 0; i < delLen; i++){
                                delBuffer.append(selectedContactList.get(i).getName());
                                if (i != delLen - 1){
                                    delBuffer.append("、");
                                }
                            }
                            if (selectedContactList.size() > 3){
                                delBuffer.append("等"+selectedContactList.size()+"位成员");
                            }
                            Dialog delDialog = DialogFactory.getConfirmDialog(this,delBuffer.toString(), "取消", "确定", null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loading_dialog = DialogFactory.getLoadingDialog(SelectContactActivity.this, "正在移出成员…");
                                    loading_dialog.show();
                                    android.os.Message msg = handler.obtainMessage();
                                    msg.what = 6;
                                    handler.sendMessageDelayed(msg,1000);
                                }
                            });
                            delDialog.show();
                            break;
                        }
                        case REQ_FROM_MAIL_MEMBER:
                            Intent intent3 = new Intent();
                            intent3.putExtra("key_request_from", REQ_FROM_MAIL_MEMBER);
                            intent3.putExtra("list_contact", selectedContactList);
                            intent3.putExtra("back_temp", getIntent().getStringExtra(INTENT_TEMP));
                            setResult(RESULT_OK, intent3);
                            finish();
                            break;
                        case REQ_FROM_MESSAGE_GROUP_VIDEO:
                            createConference();
                            break;
                        case REQ_FROM_CONFERENCE_VIDEO:
                            meetingInviteMembers();
                            break;
                        case REQ_FROM_FIXED_MEMBER_VIDEO:
                            createConference();
                            break;
                        case REQ_FROM_MASS_MESSAGE:
                            // One pick and no locked members opens a mass-texting chat. Only the
                            // path with an existing conversation finishes here; on the
                            // new-conversation path, any later MassConvChangeEvent finishes the
                            // screen.
                            if (selectedContactList.size() == 1 && mSelectedPhoneList.size() == 0){
                                //点击单聊主界面查看消息，进入message详情
                                Conversation conversation_single = ConversationDaoHelper.getInstance().getMassTextingConversationByAddress(selectedContactList.get(0).getUid()+"_"+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());

                                if (conversation_single != null){
                                    MassTextingMessageActivity.startMessageActivityFromConversation(this, conversation_single.getId());
                                    finish();
                                }else {
                                    MassTextingMessageActivity.startMessageActivityFromContactDetail(this,selectedContactList.get(0));
                                }

                                break;
                            }
                            // Locked uids are appended as contacts before message 7 runs.
                            for (String uid : mSelectedPhoneList){
                                Contact contact = ContactDaoHelper.getInstance().getContactByUid(uid);
                                if (contact != null){
                                    selectedContactList.add(contact);
                                }
                            }
                            // Message 7 is sent at once, with no delay and no loading dialog. It
                            // opens a new mass-texting chat for the picked uids.
                            android.os.Message msg6 = handler.obtainMessage();
                            msg6.what = 7;
                            Bundle data6 = new Bundle();
                            data6.putString("subject", MsgUtils.getGroupName(selectedContactList));
                            msg6.setData(data6);
                            handler.sendMessage(msg6);
                            break;
                        case REQ_FROM_MESSAGE_AT:
                            // @ mention mode returns the picks under list_contact.
                            Intent contactIntent = new Intent();
                            contactIntent.putExtra("list_contact", selectedContactList);
                            setResult(RESULT_OK, contactIntent);
                            finish();
                            break;
                        default:
                            break;
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_no_contact_is_selected), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    public void onEventMainThread(Integer finish_code) {
        // Finishes on either of the two integer codes posted on the event bus; other integers are
        // ignored.
        if (finish_code == 4660 || finish_code == 17185) {
            finish();
        }
    }
    @Override
    public void onEventMainThread(IEventType eventType) {
        // Group events close the screen once the action started in onActionConfirm completes,
        // after dismissing any loading dialog. Invite and kick finish whatever the response; only
        // a failed creation keeps the screen open with a toast.
        if (eventType instanceof GroupEditEvent){
            GroupEditEvent groupEditEvent = (GroupEditEvent) eventType;
            switch (groupEditEvent.getType()){
                case GroupEditEvent.GROUP_INVITE:
                    if (loading_dialog != null && loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }
                    finish();
                    break;
                case GroupEditEvent.GROUP_KICK:
                    if (loading_dialog != null && loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }
                    finish();

                    break;
                case GroupEditEvent.GROUP_CREATE:
                    if (loading_dialog != null && loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }
                    if (groupEditEvent.getResponse() == GroupEditEvent.EDIT_SUCCESS){
                        // On success the group's conversation is created if absent and opened,
                        // identified by the group id from the event.
                        Conversation conversation_group = MsgUtils.createConvertionIfNoExits(groupEditEvent.getGroup_id(), 1);
                        MessageActivity2.startMessageActivityFromConversation(this,conversation_group.getId());
                        finish();
                    }else {
                        Toast.makeText(this, "群聊创建失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else if (eventType instanceof TaskChangeEvent && (mRequestFrom == REQ_FROM_TASKFLOW || mRequestFrom == REQ_FROM_TASKFLOW_DEL_MEMBER)) {
            // Task events are handled only in the two taskflow modes.
            TaskChangeEvent changeEvent = (TaskChangeEvent) eventType;
            // In taskflow modes, INTENT_TEMP holds the task id as a decimal string. Events for
            // other tasks, and task events in other modes, are ignored.
            long taskId = Long.parseLong(getIntent().getStringExtra(INTENT_TEMP));
            if (changeEvent.getAction() == TaskChangeEvent.RESULT_UPDATE) {
                Task object = null;
                // Update events carry the changed Task, and delete events carry the task id as a
                // Long. The screen closes only when that id matches INTENT_TEMP.
                if (changeEvent.getObject() != null && changeEvent.getObject() instanceof Task) {
                    object = (Task) changeEvent.getObject();
                }
                if (object != null && object.getTaskId() == taskId) {
                    if (loading_dialog != null && loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }
                    finish();
                }

            } else if (changeEvent.getAction() == TaskChangeEvent.RESULT_DELETE) {
                long tempId = (Long) changeEvent.getObject();
                if (tempId == taskId) {
                    if (loading_dialog != null && loading_dialog.isShowing()) {
                        loading_dialog.dismiss();
                    }
                    finish();
                }

            }
        }else if (eventType instanceof MassConvChangeEvent){
            // Any mass-conversation change closes the screen, including the one that follows a new
            // mass chat started from here.
            finish();
        }
    }

    public void showMainLayout() {
        // Swaps the contact list in and the overlay out; showOverLayout does the reverse.
        mainLayout.setVisibility(View.VISIBLE);
        overLayout.setVisibility(View.GONE);
    }

    public void showOverLayout() {
        mainLayout.setVisibility(View.GONE);
        overLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9827 finishes this screen when it returns RESULT_OK.
        if (requestCode == 9827) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 10001) {
            if (resultCode == RESULT_OK && data != null) {
                // Request 10001 replaces the whole selection with the returned conference_member
                // list, keyed by phone. Avatars are rebuilt in list order, the map is handed to
                // both adapters, and the confirm label is refreshed.
                List<Contact> contacts = (List<Contact>) data.getSerializableExtra("conference_member");
                resultMap.clear();
                clearPicLayout();
                for (Contact contact : contacts) {
                    resultMap.put(contact.getPhone(), contact);
                    addPicItem(contact);
                }
                mainAdapter.updateResultMap(resultMap);
                searchAdapter.updateResultMap(resultMap);
                notifyAdapterChange();
                mSelectCallBack.refreshView();
            }
        }
        else if(requestCode==9828) {
            if (resultCode == RESULT_OK && data != null) {
                String groupMembers=data.getStringExtra("groupmembers");
                // Request 9828 returns the members as one string, with entries separated by ";"
                // and the phone before the first "_" in each. Every phone is ticked in the main
                // list; for example, "p1_x;p2_y" ticks p1 and p2.
                String[] array=groupMembers.split(";");
                for (String phoneStr:array) {
                    String phone=phoneStr.split("_")[0];
                    if (mainAdapter!=null)
                        mainAdapter.onSelectContact(phone);
                }
            }
        }
    }

    public static String getContactId(Contact contact) {
        // The one place that chooses the selection key. isNeedContactPhone, set per mode at
        // launch, picks phone or uid.
        return isNeedContactPhone ? contact.getPhone() : contact.getUid();
    }


    /**
     * Main-thread handler used by the loader and by onActionConfirm. Code 0 shows loaded contacts;
     * codes 2 to 7 each carry out one confirmed action, reading selectedContactList as it is when
     * the message runs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // An empty list leaves the main layout hidden and attaches no adapter.
                    if (dataList != null && dataList.size() > 0) {
                        showMainLayout();
                        // The arguments are the data, the header label from getCustomCopy, the
                        // mail flag, false, and a last flag. That last flag is true only for modes
                        // outside the listed set: one-to-one chat, message reply, mass messaging
                        // and an unset mode.
                        mainAdapter.setData(dataList, getCustomCopy(), mRequestFrom == REQ_FROM_MAIL_MEMBER, false, mRequestFrom == REQ_FROM_TASKFLOW ||mRequestFrom == REQ_FROM_MESSAGE_DEL_MEMBER ||mRequestFrom == REQ_FROM_TASKFLOW_DEL_MEMBER ||mRequestFrom == REQ_FROM_MESSAGE_GROUP_CALL ||mRequestFrom == REQ_FROM_FIXED_MEMBER ||mRequestFrom == REQ_FROM_CONFERENCE ||mRequestFrom == REQ_FROM_MESSAGE_GROUP ||mRequestFrom == REQ_FROM_MESSAGE_MULTI ||mRequestFrom == REQ_FROM_WEBPLUG_MULTI ||mRequestFrom == REQ_FROM_MESSAGE_AT ||mRequestFrom == REQ_FROM_WEBPLUG_SINGLE ||mRequestFrom == REQ_FROM_MAIL_MEMBER ||mRequestFrom == REQ_FROM_MESSAGE_GROUP_VIDEO ||mRequestFrom == REQ_FROM_FIXED_MEMBER_VIDEO ||mRequestFrom == REQ_FROM_CONFERENCE_VIDEO ?false:true);
                        mainListView.setAdapter(mainAdapter);
                        // The audio group-call and fixed-member modes show the first-use
                        // conference tip once loading finishes.
                        if(mRequestFrom == REQ_FROM_FIXED_MEMBER || mRequestFrom==REQ_FROM_MESSAGE_GROUP_CALL){
                            showCreateConferenceTip();
                        }

                    }
                    break;
                case 2://创建群聊
                    ArrayList<CMMember> memberlist = new ArrayList<>();
                    String corp_id = "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                    for (Contact contact : selectedContactList) {
                        // Each member is sent as uid_corpId with its display name. Creation runs
                        // on the app executor, off the main thread, and its outcome arrives as a
                        // GROUP_CREATE event.
                        memberlist.add(new CMMember(contact.getUid() + "_" + corp_id, contact.getName()));
                    }
                    final String subject = msg.getData().getString("subject");
                    RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
                        @Override
                        public void run() {
                            GroupManager.getInstance().creatGroupChat(subject, "", AccountManager.getInstance().getAccount().getName(), AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), memberlist);
                        }
                    });
                    break;
                case 3://邀请新成员加入群聊
                    ArrayList<CMMember> addMemberList = new ArrayList<>();
                    String corp_id2 = "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                    for (Contact contact : selectedContactList) {
                        addMemberList.add(new CMMember(contact.getUid() + "_" + corp_id2, contact.getName()));
                    }
                    // The group id comes from INTENT_TEMP, the same extra used for kicking in case
                    // 5.
                    GroupManager.getInstance().inviteMembersToGroup(getIntent().getStringExtra(INTENT_TEMP), addMemberList);
                    break;
                case 4://邀请新成员加入事儿
                    ArrayList<String> taskIds = new ArrayList<>();
                    for (Contact contact : selectedContactList) {
                        // Picked uids are sent as a JSON array for the task whose id INTENT_TEMP
                        // holds as a decimal string. A non-numeric value would make parseLong
                        // throw.
                        taskIds.add(contact.getUid());
                    }
                    long taskId = Long.parseLong(getIntent().getStringExtra(INTENT_TEMP));
                    TaskMgr.getInstance().updateTask(taskId, null, null, 0, JSON.toJSONString(taskIds), -1);
                    break;
                case 5://移出群成员
                    GroupManager.getInstance().kickGroupMember(getIntent().getStringExtra(INTENT_TEMP), selectedContactList);

                    break;
                case 6://移出事儿成员
                    ArrayList<String> newParticipators = new ArrayList<>();
                    for (Contact contact: selectedContactList) {
                        newParticipators.add(contact.getUid());
                    }
                    long tasksId = Long.parseLong(getIntent().getStringExtra(INTENT_TEMP));
                    // Has the same call shape as case 4, with the picked uids of the removal
                    // confirmation.
                    TaskMgr.getInstance().updateTask(tasksId, null, null, 0, JSON.toJSONString(newParticipators), -1);
                    break;
                case 7:
                    ArrayList<String> list = new ArrayList<>();
                    for (Contact contact: selectedContactList){
                        // Only uids are passed on; the new mass-texting chat is started from them.
                        list.add(contact.getUid());
                    }
                    MassTextingMessageActivity.startMessageActivityFromNewGroup(SelectContactActivity.this,list);
                    break;
            }
        }
    };
    private Dialog input_dialog;

    public void showWaitingDialog() {
        if (loading_dialog == null) {
            // The dialog is created lazily with the conference hint. A loading dialog left by
            // another flow is reused with its own text.
            loading_dialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_create_groupcall));
        }
        if (!loading_dialog.isShowing()) {
            loading_dialog.show();
            // Confirm is disabled while waiting, so the action cannot be started twice.
            tv_title_bar_next.setEnabled(false);
            tv_title_bar_next.setAlpha((float) 0.4);
        }
    }

    public void dismissWaitingDialog() {
        if (loading_dialog != null && loading_dialog.isShowing()) {
            loading_dialog.dismiss();
            tv_title_bar_next.setEnabled(true);
            tv_title_bar_next.setAlpha((float)1.0);
        }
        // Dropping the reference makes the next showWaitingDialog build a fresh dialog with the
        // conference hint.
        loading_dialog = null;
    }

    private void showLessDialog() {
        // Administrators are sent to the resource consumption screen. Other users are offered the
        // detail page of an administrator.
        if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
            Dialog dialog = DialogFactory.getConfirmDialog(this, "电话会议资源已为零，请及时购买", "取消", "查看详情", null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResConsumActivity.showActivity(SelectContactActivity.this);
                }
            });
            dialog.show();
        } else {
            Dialog dialog = DialogFactory.getConfirmDialog(this, "电话会议资源已为零，请联系管理员及时购买", "取消", "联系管理员", null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String admins = AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins();
                    if (!TextUtils.isEmpty(admins)) {
                        // The admins field is a JSON array string; only its first entry is opened,
                        // and an empty string skips the lookup.
                        JSONArray jsonArray = JSONArray.parseArray(admins);
                        Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                        if (contact != null) {
                            //进入详情页面
                            ContactDetailActivity.showDetailActivity(SelectContactActivity.this, contact);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    private String conf_theme;
    private void createConference() {
        // Shows the theme dialog. Its ok and cancel buttons come back to onClick, and its text
        // watcher checks each edit.
        input_dialog = DialogFactoryUtils.inputConTheme(this, new TextWatcher() {
            int count = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView conferenceThemeError = (TextView) input_dialog.findViewById(R.id.conference_theme_error);
                TextView conferenceAffirm = (TextView) input_dialog.findViewById(R.id.contact_dialog_tv_ok);
                // An illegal theme shows the error line, greys the ok button and makes it
                // unclickable until the text passes CommonUtil.checkThemeLegal again.
                if (!CommonUtil.checkThemeLegal(s.toString())) {
                    conferenceThemeError.setVisibility(View.VISIBLE);
                    conferenceAffirm.setTextColor(getResources().getColor(R.color.cor2));
                    conferenceAffirm.setClickable(false);
                } else {
                    conferenceThemeError.setVisibility(View.INVISIBLE);
                    conferenceAffirm.setTextColor(getResources().getColor(R.color.bgcor3));
                    conferenceAffirm.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }, this);
        input_dialog.show();
        // The hint is the account name with a suffix. onClick uses it as the theme when the input
        // is left empty.
        String hint = AccountManager.getInstance().getAccount().getName();
        ((EditText) input_dialog.findViewById(R.id.contact_dialog_et_conf)).setHint(hint.concat("的会议"));
    }
    /**
     * 创建电话会议
     */
    private void createTeleConf() {

        // Starts only when no conference is running. Otherwise it toasts and asks the manager for
        // the current conference info.
        if (!TeleConferenceManager.getInstance().isInConference()) {
            showWaitingDialog();
            RequestParams params = new RequestParams();
            // Members are formatted by TeleConferenceManager.getCallee and posted through
            // HttpEqClient.
            params.put("members", TeleConferenceManager.getInstance().getCallee(selectedContactList));
            HttpEqClient.post("/neas/v1/teleconfs", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    dismissWaitingDialog();
                    try {
                        // A failure body is parsed as JSON. The limit error opens showLessDialog,
                        // other errors show their error_description, and an unparsable body shows
                        // a generic toast.
                        JSONObject jResponse = JSONObject.parseObject(s);
                        if ("teleconf_limit_exceed".equals(jResponse.getString("error"))) {
                            showLessDialog();
                        } else {
                            Toast.makeText(SelectContactActivity.this, jResponse.getString("error_description"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(SelectContactActivity.this, "创建电话会议失败", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    // On success the conference is handed to TeleConferenceManager with the own
                    // phone and the picks, the conference screen opens, and this screen closes.
                    CreateConfInfo confInfo = new CreateConfInfo(s);
                    if (confInfo != null) {
                        TeleConferenceManager.getInstance().createConference(confInfo, account.getPhone(), selectedContactList);
                        TeleConferenceSdActivity.showActivity(SelectContactActivity.this);
                    } else {
                        MyLogger.getLogger().w("Conference 创建CreateConfInfo 失败" + s);
                        Toast.makeText(SelectContactActivity.this, "初始化电话会议信息失败", Toast.LENGTH_SHORT).show();
                    }

                    dismissWaitingDialog();

                    finish();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "当前有电话会议正在进行，请结束后重试", Toast.LENGTH_SHORT).show();
            TeleConferenceManager.getInstance().getConferenceInfo();
        }
    }

    private SelectCallBack mSelectCallBack = new SelectCallBack() {
        @Override
        public SelectResultType onSelected(String key, Contact contact) {
            SelectResultType result;
            // A key already in resultMap returns CONTAIN with nothing changed. Caps count picks
            // plus locked keys, checked before adding. Example: group video with 2 locked keys
            // accepts 3 picks, and the fourth attempt sees 2 + 3 = 5 = 6 - 1 and is refused with a
            // toast.
            if (resultMap.containsKey(key)) {
                result = SelectResultType.CONTAIN;
            } else if ((mRequestFrom == REQ_FROM_FIXED_MEMBER_VIDEO || mRequestFrom == REQ_FROM_MESSAGE_GROUP_VIDEO) && (resultMap.size() + mSelectedPhoneList.size()) >= MAX_VIDEO_CONFERENCE_NUM - 1) {
                String message = String.format(getString(R.string.video_conference_exceed_max_num), MAX_VIDEO_CONFERENCE_NUM);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_CONFERENCE_VIDEO&& (resultMap.size() + mSelectedPhoneList.size()) >= MAX_VIDEO_CONFERENCE_NUM) {
                String message = String.format(getString(R.string.video_conference_exceed_max_num), MAX_VIDEO_CONFERENCE_NUM);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_CONFERENCE && (resultMap.size() + mSelectedPhoneList.size()) >= MAX_CONFERENCE_NUM) {
                String message = String.format(getString(R.string.conference_exceed_max_num), MAX_CONFERENCE_NUM);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if ((mRequestFrom == REQ_FROM_MESSAGE_GROUP_CALL||mRequestFrom == REQ_FROM_FIXED_MEMBER) && (resultMap.size() + mSelectedPhoneList.size()) >= MAX_CONFERENCE_NUM - 1) {
                String message = String.format(getString(R.string.conference_exceed_max_num), MAX_CONFERENCE_NUM);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_TASKFLOW && (resultMap.size() + mSelectedPhoneList.size()) >= MAX_TASKFLOW_NUM) {
                String message = String.format(getString(R.string.task_exceed_max_num), MAX_TASKFLOW_NUM);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_MESSAGE_GROUP && (resultMap.size()+mSelectedPhoneList.size()) >= MAX_GROUP_MEMBER - 1) {
                String message = String.format(getString(R.string.group_select_max_num), MAX_GROUP_MEMBER);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_MESSAGE_1V1 && (resultMap.size()+mSelectedPhoneList.size()) >= MAX_GROUP_MEMBER - 1) {
                String message = String.format(getString(R.string.group_select_max_num), MAX_GROUP_MEMBER);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_MESSAGE_REPLY && resultMap.size() >= 1) {
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_WEBPLUG_SINGLE) {
                if (resultMap.size() >= 1) {
                    Toast.makeText(mContext, "最多选择1人", Toast.LENGTH_SHORT).show();
                    result = SelectResultType.MAX_NUM;
                } else {
                    resultMap.put(key, contact);
                    addPicItem(contact);
                    notifyAdapterChange();
                    result = SelectResultType.SUCCESS;
                }
            } else {
                // A successful pick is stored, gets an avatar and redraws both lists. refreshView
                // is not called here; callers in this class call it after SUCCESS.
                resultMap.put(key, contact);
                addPicItem(contact);
                notifyAdapterChange();
                result = SelectResultType.SUCCESS;
            }
            return result;
        }

        @Override
        public SelectResultType onUndoSelected(String key) {
            SelectResultType result;
            // A key that is not picked returns NOT_CONTAIN and changes nothing. Otherwise map,
            // avatar and lists are updated together.
            if (resultMap.containsKey(key)) {
                resultMap.remove(key);
                delPicItem(key);
                notifyAdapterChange();
                result = SelectResultType.SUCCESS;
            } else {

                result = SelectResultType.NOT_CONTAIN;
            }
            return result;
        }

        @Override
        public void refreshView() {
            if (resultMap.size() <= 0) {
                // With nothing picked, the audio group-call and fixed-member modes keep confirm
                // enabled so a conference can start with no picks. Other modes disable it.
                if( mRequestFrom == REQ_FROM_MESSAGE_GROUP_CALL ||mRequestFrom == REQ_FROM_FIXED_MEMBER ){
                    tv_title_bar_next.setText( "确定");
                    tv_title_bar_next.setEnabled(true );
                    tv_title_bar_next.setAlpha((float)1.0);
                } else {
                    tv_title_bar_next.setText("确定");
                    tv_title_bar_next.setEnabled(false);
                    tv_title_bar_next.setAlpha((float) 0.4);
                }

            } else {
                    // The label shows the pick count; for example, three picks show the confirm
                    // text followed by (3).
                    tv_title_bar_next.setText("确定" + "(" + resultMap.size() + ")");
                    tv_title_bar_next.setEnabled(true);
                    tv_title_bar_next.setAlpha((float) 1.0);

            }
        }

        @Override
        public boolean isCheckBoxEnable(String key) {
            // A row cannot be ticked when it is the own uid (except in the web-plugin, mail, mass
            // and @ modes), when it is the own phone in phone-keyed modes, or when it is a locked
            // preselection.
            return !(TextUtils.equals(key, account.getUserId()) &&  mRequestFrom != REQ_FROM_WEBPLUG_SINGLE && mRequestFrom != REQ_FROM_WEBPLUG_MULTI && mRequestFrom != REQ_FROM_MAIL_MEMBER && mRequestFrom != REQ_FROM_MASS_MESSAGE && mRequestFrom != REQ_FROM_MESSAGE_AT)
                    && !(isNeedContactPhone && TextUtils.equals(key, account.getPhone())) && !mSelectedPhoneList.contains(key);
        }

        @Override
        public void hideSearchLayout() {
            // Waits 500 ms, then closes the search: it hides the overlay, empties and unfocuses
            // the input, and hides the keyboard.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overLayout.setVisibility(View.GONE);
                    mcontact_list_select_search_input.setText("");
                    mcontact_list_select_search_input.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    //隐藏输入法框
                    imm.hideSoftInputFromWindow(mcontact_list_select_search_input.getWindowToken(), 0);
                }
            }, 500);
        }

        @Override
        public void onCustomCopyClick() {
            // Only @ mention mode acts on this. It returns a single pseudo-contact whose uid is a
            // fixed flag string, in place of real picks.
            if (mRequestFrom == REQ_FROM_MESSAGE_AT){
                ArrayList<Contact> data = new ArrayList<>();
                Contact contact = new Contact();
                contact.setName("所有人");
                contact.setUid("at_all_flag_in_group");
                data.add(0,contact);
                Intent contactIntent = new Intent();
                contactIntent.putExtra("list_contact",data);
                setResult(RESULT_OK, contactIntent);
                finish();
            }
        }
    };


    private String getCustomCopy() {
        // The label is used only in @ mention mode and counts dataList, so it must run after
        // loading; other modes get an empty string.
        return mRequestFrom == REQ_FROM_MESSAGE_AT ? "所有人（" + dataList.size() + "）" : "";
    }
    /**
     * 根据页面跳转类型加载不同的标题
     *
     * @param context          当前activity
     * @param request_from     跳转类型
     * @param allMemberList    成员列表
     * @param selectedUidList  选择成员列表
     * @param title            标题名称
     * @param canEditSelect    是否可选择
     */
    public static void startSelectContactActivityByList(Context context, int request_from, ArrayList<String> allMemberList, ArrayList<String> selectedUidList, String title, String backstr, boolean canEditSelect) {
        // Uses startActivity, so no result reaches the caller. The outcome shows only through the
        // actions this screen performs.
        Intent intent = new Intent(context, SelectContactActivity.class);
        intent.putExtra(INTENT_REQUEST_FROM_KEY, request_from);
        intent.putExtra(ALL_UID_LIST, allMemberList);
        intent.putExtra(INTENT_TEMP, backstr);
        intent.putExtra(SELECTED_UID_LIST,selectedUidList);
        intent.putExtra(TITLE_NAME,title);
        intent.putExtra(INTENT_CAN_EDIT, canEditSelect);
        context.startActivity(intent);
    }

    public static void startSelectContactActivity(Activity context, int request_from, ArrayList<String> allMemberList, ArrayList<String> selectedUidList, String title, String backstr, boolean canEditSelect) {
        // Puts the same extras as the list variant but starts for a result under
        // RESULT_CONTACT_CHOCIE.
        Intent intent = new Intent(context, SelectContactActivity.class);
        intent.putExtra(INTENT_REQUEST_FROM_KEY, request_from);
        intent.putExtra(INTENT_TEMP, backstr);
        intent.putExtra(ALL_UID_LIST, allMemberList);
        intent.putExtra(SELECTED_UID_LIST,selectedUidList);
        intent.putExtra(TITLE_NAME,title);
        intent.putExtra(INTENT_CAN_EDIT, canEditSelect);
        context.startActivityForResult(intent, RESULT_CONTACT_CHOCIE);
    }

    /**
     * Contract that the list and search adapters use to report ticks and query state. Keys follow
     * getContactId.
     */
    public interface SelectCallBack {
        /**
         * 勾选某个联系人回调
         *
         * @param key 根据当前是电话号码还是uid决定返回哪个
         * @return 结果
         */
        SelectResultType onSelected(String key, Contact contact);

        /**
         * 取消勾选某个联系人的回调
         *
         * @param key
         * @return
         */
        SelectResultType onUndoSelected(String key);

        /**
         * 告诉公共部分刷新页面展示效果
         */
        void refreshView();

        /**
         * 是否匹配CheckBox的显示效果
         *
         * @param key 根据当前是电话号码还是uid决定返回哪个
         * @return 布尔值，true表示可勾选， false表示不可勾选
         */
        boolean isCheckBoxEnable(String key);

        /**
         * 隐藏搜索结果页面
         */
        void hideSearchLayout();

        /**
         * Called for the extra header row labelled by getCustomCopy.
         */
        void onCustomCopyClick();
    }
    private int getConferenceType() {
        // The audio group-call and fixed-member modes make audio conferences; every other mode
        // reaching this makes video conferences.
        return mRequestFrom==REQ_FROM_FIXED_MEMBER||mRequestFrom==REQ_FROM_MESSAGE_GROUP_CALL?VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO):VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_VIDEO);
    }
    private void showCreateConferenceTip() {
        // The tip is tracked by one flag in a private preferences file, so it appears once, shared
        // by both modes that call this. apply writes it in the background.
        SharedPreferences preferences = getSharedPreferences("first_enter", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean isFirstEnter = preferences.getBoolean("isFirstEnter", true);
        if (isFirstEnter) {
            Dialog firstCreateDialog = DialogFactoryUtils.firstConferenceHint(this);
            firstCreateDialog.show();
            editor.putBoolean("isFirstEnter", false);
            editor.apply();
        }
    }

    private void meetingInviteMembers() {
        // The tele-conference screen uses the same request code 105 without a conference number; it adds the members itself.
        if (conferenceNumber == null) {
            setResult(RESULT_OK, new Intent().putExtra(SelectContactActivity.RESULT_TO_CONFERENCE, selectedContactList));
            finish();
            return;
        }
        // Otherwise each pick is invited as phone_corpId to the numbered conference. Success
        // returns the picks; failure toasts the callback's message and finishes without setting a
        // result.
        List<String> addList = new ArrayList<>();
        for (Contact temp : selectedContactList) {
            addList.add(temp.getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        }
        VoIPManager.getInstance().inviteMembersToConference(Long.parseLong(conferenceNumber), addList, new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                Intent tempIntent = new Intent();
                tempIntent.putExtra(SelectContactActivity.RESULT_TO_CONFERENCE, selectedContactList);
                setResult(RESULT_OK, tempIntent);
                finish();
            }

            @Override
            public void onFailed(int code, String data) {
                Toast.makeText(mContext, data, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {

        public void onTouchingLetterChanged(String s) {
            // The arrow jumps to the top and the star does nothing. Any other entry jumps to the
            // adapter's position for its first character, and -1 means no contact starts with it.
            if (s.equals("↑")) {
                mainListView.setSelection(0);

            } else if (s.equals("☆")) {

            } else {
                int i = mainAdapter.getPositionForSection(s.charAt(0));
                if (i != -1) {
                    mainListView.setSelection(i);
                }
            }

        }
        @Override
        public void onThouchFinish() {
            // When the finger lifts, the letter text view is hidden if it is showing.
            if (mSideBar.getTextView() != null) {
                if (mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                    mSideBar.getTextView().setVisibility(View.INVISIBLE);
                }
            }
        }
    };
}
