/*
 * Lets the user pick several people from the phone's contacts, either to return them to the
 * caller, to add them to a running conference, or to start a new audio conference. Contacts load
 * on a worker thread and reach the list through the handler. The selection lives in three
 * structures kept in step: resultMap from phone to contact, imageViewMap from phone to avatar
 * view, and phoneList holding the phones in the order they were picked. The adapter changes the
 * selection only through mSelectPhoneCallBack, which also enforces the size limits that depend on
 * mRequestFrom.
 */
package com.evrerel.ercs.talk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.adapter.SelectPhoneListAdapter;
import com.evrerel.ercs.talk.util.CommonUtil;
import com.evrerel.ercs.talk.util.DialogFactoryUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.callback.VoIP;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择手机通讯录成员页面，可选多人
 */
public class SelectPhoneActivity extends BaseEventActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent key for the phones already in the call or group; these count toward the size limit
     * and cannot be ticked again.
     */
    private static final String EXTRA_MEMBER = "extra_member";
    public static final String CONFERENCE_MEMBER = "conference_member";
    public static final int REQUEST_ADD_PHONEBOOK = 10001;
    public static final int MAX_CONFERENCE_NUM = 16;
    /**
     * Static, so the mode set by the latest initData stays readable from other code after this
     * screen finishes; onSelected, refreshView and onActionDone all branch on it.
     */
    public static int mRequestFrom = -1;
    private Context mContext;
    private TextView mDialogText;
    private ArrayList<Contact> mContactList = new ArrayList<>();
    private LinearLayout picLayout;
    private HashMap<String, RoundImageView> imageViewMap;
    private FrameLayout picView;
    private ListView mainListView;
    private RelativeLayout searchLayout;
    private View overLayout;
    private EditText mcontact_list_select_search_input;
    private ImageButton mcontact_list_select_clear;
    private ListView searchListView;
    /**
     * Holds the members passed in by the caller; onActionDone replaces it with the current
     * selection before a conference is created or invited.
     */
    private ArrayList<Contact> mHselectContacts = new ArrayList<>();
    private LinearLayout mainLayout;
    private String mSearchKey;
    private TextView tv_title_bar_title;
    private RelativeLayout rl_title_bar_back;
    private SelectPhoneListAdapter mainAdapter;
    private Dialog input_dialog;
    private TextView tv_title_bar_next;
    private ArrayList<String> mSelectedPhoneList = new ArrayList<>();
    private Account account = AccountManager.getInstance().getAccount();

    private String conferenceNumber;

    /**
     * Re-armed by delPicItem when the avatar strip narrows again, so the width cap can be applied
     * once more.
     */
    private boolean isFirstGetWidth = true;
    /**
     * Stays 0 until the avatar strip first grows past 240dp, then holds that width in pixels as
     * the cap for the scroll view.
     */
    private int scrollViewMinWidth = 0;
    /**
     * True once the search box has held a non-blank character; it stops the delete key that
     * empties the box from also marking an avatar.
     */
    private boolean isLastEditChar = false;
    private HashMap<String, Contact> resultMap;
    /**
     * Gives the order of the selected phones, which the maps lack; the delete key reads its last
     * entry and finishResult returns contacts in this order.
     */
    private ArrayList<String> phoneList;


    private SideBar mSideBar;
    /**
     * Created on the UI thread, so its messages are handled on the main thread, where views and
     * mContactList may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Appends rather than replaces, so each message adds its contacts to those
                    // already in the list.
                    mContactList.addAll((List<Contact>) msg.obj);
                    if (mContactList != null && mContactList.size() > 0) {
                        showMainLayout();
                        mSideBar.setVisibility(View.VISIBLE);
                        mainAdapter.setData(mContactList);
                        // With no contacts the adapter is never attached, and the list stays empty
                        // while only the sidebar is hidden.
                        mainListView.setAdapter(mainAdapter);
                    } else {
                        mSideBar.setVisibility(View.INVISIBLE);
                    }
                    break;

            }

        }


    };


    /**
     * Starts the picker for a result under REQUEST_ADD_PHONEBOOK. The extra keys used here must
     * match the ones read in initData, and both lists should be non-null because initData reads
     * their contents without checks.
     */
    public static void startSelectPhoneActivityResult(Activity activity, ArrayList<Contact> conf_members, ArrayList<String> extra_members,
                                                      int key_request_from, String conference_number) {
        Intent intent = new Intent(activity, SelectPhoneActivity.class);
        intent.putExtra(CONFERENCE_MEMBER, conf_members);
        intent.putExtra(EXTRA_MEMBER, extra_members);
        intent.putExtra("key_request_from", key_request_from);
        intent.putExtra("conference_num", conference_number);
        activity.startActivityForResult(intent, REQUEST_ADD_PHONEBOOK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: initData builds mainAdapter and the avatars from
        // views found in initView, the search watcher in setListener uses that adapter, and the
        // load result is bound to it last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_phone);
        mContext = this;
        initView();
        initToolBar();
        initData();
        setListener();
        loadContact();


    }


    private void initView() {
        mainListView = (ListView) findViewById(R.id.main_list);
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search_bar);
        // The search bar is always shown here, whatever the layout file sets as its default.
        searchLayout.setVisibility(View.VISIBLE);
        mcontact_list_select_search_input = (EditText) findViewById(R.id.contact_list_select_search_input);
        mcontact_list_select_clear = (ImageButton) findViewById(R.id.contact_list_select_clear);
        overLayout = findViewById(R.id.over_lay);
        mainLayout = (LinearLayout) findViewById(R.id.main_select_layout);
        searchListView = (ListView) findViewById(R.id.search_tree_list);
        picLayout = (LinearLayout) findViewById(R.id.pic_layout);
        picView = (FrameLayout) findViewById(R.id.pic_view);
        mSideBar = (SideBar) findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) findViewById(R.id.listview_dialog_text);
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        // Letter touches on the sidebar scroll the main list; the popup text view shows the
        // current letter.
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);

        tv_title_bar_next.setVisibility(View.VISIBLE);
    }


    private void initToolBar() {
        tv_title_bar_title.setText("选择手机通讯录");
        // The confirm button starts dimmed and disabled; refreshView later enables it to match the
        // selection and the mode.
        tv_title_bar_next.setEnabled(false);
        tv_title_bar_next.setAlpha(0.4f);
        tv_title_bar_next.setText("确定");
    }

    private void setListener() {


        mainListView.setOnItemClickListener(this);
        searchListView.setOnItemClickListener(this);
        mcontact_list_select_clear.setOnClickListener(this);
        rl_title_bar_back.setOnClickListener(this);
        tv_title_bar_next.setOnClickListener(this);
        // Each edit filters the main list at once, with no delay between keystrokes.
        mcontact_list_select_search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only sets the flag and never clears it; onKeyUp clears it once the box is blank.
                if (mcontact_list_select_search_input.getText().toString().trim().length() >= 1) {
                    isLastEditChar = true;
                }
                mSearchKey = s.toString();
                wantToSearch(mSearchKey);
            }
        });

    }

    private void initData() {
        // 获取传入的已选成员
        Intent intent = getIntent();
        if (intent != null) {
            // The loop below calls size() on this list, so the caller must pass the
            // CONFERENCE_MEMBER extra.
            mHselectContacts = (ArrayList<Contact>) intent.getSerializableExtra(CONFERENCE_MEMBER);
            mRequestFrom = intent.getIntExtra("key_request_from", -1);
            // Read later with size() and contains(), so the EXTRA_MEMBER extra must also be
            // present.
            mSelectedPhoneList = intent.getStringArrayListExtra(EXTRA_MEMBER);
            conferenceNumber = intent.getStringExtra("conference_num");
        }

        resultMap = new HashMap<>();
        imageViewMap = new HashMap<>();
        phoneList = new ArrayList<>();
        Contact contact = null;
        // Preselected members get an avatar each and are keyed by phone, so two members with the
        // same phone collapse into one entry.
        for (int i = 0; i < mHselectContacts.size(); i++) {
            contact = mHselectContacts.get(i);
            resultMap.put(contact.getPhone(), contact);
            addPicItem(contact);
        }
        // Runs before the adapter exists; refreshView touches only the title bar button, so this
        // order works.
        mSelectPhoneCallBack.refreshView();
        mainAdapter = new SelectPhoneListAdapter(this, R.layout.select_voip_phone_list_item, resultMap, mSelectPhoneCallBack);
    }

    public void loadContact() {
        // Contacts are read off the main thread. Message 0 hands the loaded list to the handler,
        // which adds it to mContactList on the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ContactDaoHelper  helper = ContactDaoHelper.getInstance();
                // A null result is sent as an empty list, which hides the sidebar when the handler
                // receives it.
                List<Contact> phoneCs = helper.getVoipAllPhoneContacts(SelectPhoneActivity.this,true);
                ArrayList<Contact> loaded = new ArrayList<>();
                if (phoneCs != null) {
                    for (Contact con : phoneCs) {
                        // The worker thread fills a local list only. mContactList is touched on
                        // the UI thread when message 0 arrives.
                        loaded.add(con);
                    }
                }
                handler.obtainMessage(0, loaded).sendToTarget();
            }
        }).start();


    }

    /**
     * 返回
     */
    public void onBack() {
        // The first back press only leaves search mode, when the overlay is showing or the box has
        // text; a later press returns the selection.
        if (overLayout.getVisibility() == View.VISIBLE || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
            if (mcontact_list_select_search_input.hasFocus()) {
                mcontact_list_select_search_input.clearFocus();
            }
            mcontact_list_select_search_input.setText("");
            showMainLayout();
            hideInputMethod(mcontact_list_select_search_input);
            // Puts back a title from the string resource, which can differ from the literal title
            // set in initToolBar.
            tv_title_bar_title.setText(getResources().getString(R.string.select_contacts_list));
            return;
        } else {
            finishResult();
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Whichever list was tapped, its adapter must implement IContactBaseAdapter; the adapter
        // then toggles the row through mSelectPhoneCallBack.
        IContactBaseAdapter adapter = (IContactBaseAdapter) parent.getAdapter();
        adapter.onItemClick(parent, view, position);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_next:
                onActionDone();
                break;
            // The two dialog buttons below arrive here because the activity is handed to the
            // dialog factory; input_dialog must have been built by showCreateConfDialog before
            // they can fire.
            case R.id.contact_dialog_tv_cancel:
                input_dialog.dismiss();
                break;
            case R.id.contact_dialog_tv_ok:
                if (input_dialog.isShowing() && !isFinishing()) {
                    input_dialog.dismiss();
                }
                // A blank theme falls back to the hint, which showCreateConfDialog sets to the
                // account name plus a suffix.
                String conf_theme = ((EditText) input_dialog.findViewById(R.id.contact_dialog_et_conf)).getText().toString();
                if (TextUtils.isEmpty(conf_theme)) {
                    conf_theme = ((EditText) input_dialog.findViewById(R.id.contact_dialog_et_conf)).getHint().toString();
                }
                // Uses mHselectContacts as rebuilt by onActionDone, so the members are the current
                // selection, not the ones passed in.
                VoIPUtil.makeConference(conf_theme, mHselectContacts, false, VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_CONFERENCE_AUDIO));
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
        if (mcontact_list_select_search_input.hasFocus()) {
            mcontact_list_select_search_input.clearFocus();
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    /**
     * Any Integer posted on the event bus reaches this handler, but only the value 4660 closes the
     * screen.
     */
    public void onEventMainThread(Integer finish_code) {
        if (finish_code == 4660) {
            finish();
        }
    }

    /**
     * The one place where the selection changes. Each add or remove updates resultMap, the avatar
     * strip and the adapter together.
     */
    private SelectPhoneCallBack mSelectPhoneCallBack = new SelectPhoneCallBack() {
        @Override
        public SelectResultType onSelected(String phone, Contact contact) {
            SelectResultType select;
            // A phone that is already selected is reported as CONTAIN and nothing changes, so
            // selections never duplicate.
            if (resultMap.containsKey(phone)) {
                select = SelectResultType.CONTAIN;
            } else if (mRequestFrom == SelectContactActivity.REQ_FROM_CONFERENCE) {
                // In conference mode, existing members and new picks together must stay under 16.
                // With 10 existing and 5 picked the sum is 15, so one more is added; at 16 the
                // pick is refused with MAX_NUM.
                if (resultMap.size() + mSelectedPhoneList.size() >= MAX_CONFERENCE_NUM) {
                    Toast.makeText(SelectPhoneActivity.this, String.format(getString(R.string.conference_exceed_max_num), MAX_CONFERENCE_NUM), Toast.LENGTH_SHORT).show();
                    select = SelectResultType.MAX_NUM;
                } else {
                    resultMap.put(phone, contact);
                    addPicItem(contact);
                    mainAdapter.notifyDataSetChanged();
                    select = SelectResultType.SUCCESS;
                }
            } else if (mRequestFrom == SelectContactActivity.REQ_FROM_MESSAGE_GROUP_CALL
                    || mRequestFrom == SelectContactActivity.REQ_FROM_FIXED_MEMBER) {
                // For group call and fixed member modes the combined count must be under 15 before
                // an add, so at most 15 people in total can be reached here.
                if (resultMap.size() + mSelectedPhoneList.size() < 15) {
                    resultMap.put(phone, contact);
                    addPicItem(contact);
                    mainAdapter.notifyDataSetChanged();
                    select = SelectResultType.SUCCESS;
                } else {
                    Toast.makeText(SelectPhoneActivity.this, String.format(getString(R.string.conference_exceed_max_num), MAX_CONFERENCE_NUM), Toast.LENGTH_SHORT).show();
                    select = SelectResultType.MAX_NUM;
                }
            } else {
                resultMap.put(phone, contact);
                addPicItem(contact);
                mainAdapter.notifyDataSetChanged();
                select = SelectResultType.SUCCESS;
            }
            return select;
        }

        @Override
        public SelectResultType onUndoSelected(String phone) {
            SelectResultType select;
            // Removing a phone that is not selected returns NOT_CONTAIN and leaves the views as
            // they are.
            if (resultMap.containsKey(phone)) {
                resultMap.remove(phone);
                delPicItem(phone);
                mainAdapter.notifyDataSetChanged();
                select = SelectResultType.SUCCESS;
            } else {
                select = SelectResultType.NOT_CONTAIN;
            }
            return select;
        }

        @Override
        public void refreshView() {
            // In group call and fixed member modes, an empty selection can still be confirmed; in
            // other modes the button stays disabled until someone is picked.
            if (resultMap.size() <= 0) {
                if (mRequestFrom == SelectContactActivity.REQ_FROM_MESSAGE_GROUP_CALL
                        || mRequestFrom == SelectContactActivity.REQ_FROM_FIXED_MEMBER) {
                    tv_title_bar_next.setText("确定");
                    tv_title_bar_next.setEnabled(true);
                    tv_title_bar_next.setAlpha(1.0f);
                } else {
                    tv_title_bar_next.setText("确定");
                    tv_title_bar_next.setEnabled(false);
                    tv_title_bar_next.setAlpha(0.4f);
                }
            } else {
                // Shows the count of new picks only. For example, three picks give the label with
                // (3); members passed in through EXTRA_MEMBER are not counted.
                tv_title_bar_next.setText("确定" + "(" + resultMap.size() + ")");
                tv_title_bar_next.setEnabled(true);
                tv_title_bar_next.setAlpha(1.0f);
            }
        }

        @Override
        public boolean isCheckBoxEnable(String phone) {
            boolean isEnable = true;
            // The user's own number and numbers already in the call show a disabled checkbox, so
            // they cannot be picked.
            if (TextUtils.equals(phone, account.getPhone())) {
                isEnable = false;
            } else if (mSelectedPhoneList.contains(phone)) {
                isEnable = false;
            }
            return isEnable;
        }

        @Override
        public void hideSearchLayout() {
        }
    };

    public interface SelectPhoneCallBack {

        /**
         * @see SelectResultType
         */
        SelectResultType onSelected(String phone, Contact contact);

        SelectResultType onUndoSelected(String phone);

        void refreshView();

        boolean isCheckBoxEnable(String phone);

        void hideSearchLayout();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with the search box focused or non-empty clears the search and consumes the
            // key; otherwise the selection is returned, and false lets the key event go on.
            if (mcontact_list_select_search_input.hasFocus() || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
                mcontact_list_select_search_input.setText("");
                showMainLayout();
                mcontact_list_select_search_input.clearFocus();
                return true;
            } else {
                finishResult();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Delete in an empty search box works in two steps on the newest avatar. The first
            // press dims it to 0.8 alpha, the second removes it. For example, after typing "a" and
            // deleting it the flag is still true, so that keystroke skips this block and only
            // clears the flag below.
            if (TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim()) && !isLastEditChar) {
                int i = imageViewMap.size();
                if (i > 0) {
                    // The newest avatar is found through the last entry of phoneList, which
                    // addPicItem appends in step with imageViewMap.
                    ImageView icon = imageViewMap.get(phoneList.get(i - 1));
                    if (icon.getAlpha() == 0.8f) {
                        if (mSelectPhoneCallBack.onUndoSelected(phoneList.get(i - 1)) == SelectResultType.SUCCESS) {
                            mSelectPhoneCallBack.refreshView();
                        }
                    } else {
                        icon.setAlpha(0.8f);
                    }
                    setScrollerPosition(picLayout);
                }
            }
            if (TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim())) {
                isLastEditChar = false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return false;
    }

    /**
     * Adds a 35dp round avatar for the contact to the end of the strip, tags it with the phone,
     * and registers it in imageViewMap and phoneList; tapping it removes that contact from the
     * selection.
     */
    private void addPicItem(Contact contact) {

        RoundImageView imageView = new RoundImageView(mContext);
        int oneDp2Px = ThemeUtil.dpToPx(mContext, 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35 * oneDp2Px, 35 * oneDp2Px);
        int size = imageViewMap.size();
        // The first avatar makes room in the bar: it adds left padding and removes the search icon
        // from the input, which delPicItem puts back when the strip is empty.
        if (size == 0) {
            lp.leftMargin = 8 * oneDp2Px;
            picView.setPadding(12 * oneDp2Px, 0, 0, 0);
            mcontact_list_select_search_input.setPadding(15 * oneDp2Px, 0, 0, 0 * oneDp2Px);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            lp.leftMargin = 8 * oneDp2Px;
        }
        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = (String) v.getTag();
                if (mSelectPhoneCallBack.onUndoSelected(phone) == SelectResultType.SUCCESS) {
                    mSelectPhoneCallBack.refreshView();
                }
            }
        });

        imageViewMap.put(contact.getPhone(), imageView);
        phoneList.add(contact.getPhone());

        picLayout.addView(imageView);
        HeadImgCreate.getAvatarBitmap(imageView, contact.getUid(), 0, contact.getName());
        imageView.setTag(contact.getPhone());
        // getWidth returns the width from the last layout pass. Once it goes past 240dp, for
        // example 720px when 1dp is 3px, the scroll view's width is fixed to it, so later avatars
        // scroll instead of pushing the input aside.
        if (isFirstGetWidth) {
            int i = picLayout.getWidth();
            if (i > 240 * oneDp2Px) {
                scrollViewMinWidth = i;
                ViewGroup.LayoutParams lp2 = ((HorizontalScrollView) picLayout.getParent()).getLayoutParams();
                lp2.width = i;
                isFirstGetWidth = false;
            }
        }
        setScrollerPosition(picLayout);
    }


    /**
     * Removes the avatar and its phoneList entry. Callers must have already dropped or be dropping
     * the phone from resultMap to keep the three structures in step.
     */
    private void delPicItem(String phone) {

        ImageView temp = imageViewMap.get(phone);
        picLayout.removeView(temp);
        imageViewMap.remove(phone);
        phoneList.remove(phone);
        // With no avatars left, the padding and search icon set by addPicItem for the first avatar
        // are put back.
        if (imageViewMap.size() == 0) {
            picView.setPadding(0, 0, 0, 0);
            int oneDp2Px = ThemeUtil.dpToPx(mContext, 1);
            mcontact_list_select_search_input.setPadding(29 * oneDp2Px, 0, 0, 0 * oneDp2Px);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.select_contact_search_icon), null, null, null);
        }
        int i = picLayout.getWidth();
        // Once the strip has shrunk back to the cap or below, the scroll view returns to wrap
        // content and the cap can be measured again on a later add.
        if (i <= scrollViewMinWidth) {
            ViewGroup.LayoutParams lp2 = ((HorizontalScrollView) picLayout.getParent()).getLayoutParams();
            isFirstGetWidth = true;
            lp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * 改变HorizontalScrollView的位置
     *
     * @param layout
     */
    private void setScrollerPosition(final LinearLayout layout) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Measuring with UNSPECIFIED gives the full width the avatars want, not the width the
        // scroll view allows.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(widthSpec, heightSpec);
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        final int hswidth = hsView.getChildAt(0).getMeasuredWidth();

        // The scroll is delayed by 100ms, which lets a layout pass run first; the Handler is made
        // on the calling UI thread, so the scroll runs there too.
        new Handler().postDelayed(new Runnable() {// 延时滚动到最右侧

            @Override
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100);
    }


    public void showMainLayout() {
        mainLayout.setVisibility(View.VISIBLE);
        overLayout.setVisibility(View.GONE);
    }

    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * One list reused by every search. The adapter is given this same list, so it is cleared and
     * refilled in place on each keystroke.
     */
    private ArrayList<Contact> filterData = new ArrayList<>();

    /**
     * 按关键字搜索
     *
     * @param searchContent
     */
    private void wantToSearch(String searchContent) {
        mainAdapter.setCurrentSearchStr(searchContent);

        // An empty key gives back the full list; anything else keeps the contacts that match by
        // isMatch.
        if (TextUtils.isEmpty(searchContent)) {
            mainAdapter.setData(mContactList);
            mainAdapter.notifyDataSetChanged();
        } else {
            filterData.clear();
            for (int i = 0; i < mContactList.size(); i++) {
                if (isMatch(mContactList.get(i), searchContent)) {
                    filterData.add(mContactList.get(i));
                }
            }
            mainAdapter.setData(filterData);
            mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据输入条件判断是否匹配
     *
     * @param contact         用户列表中的某人
     * @param searchCondition 输入框中的关键字
     * @return
     */
    private boolean isMatch(Contact contact, String searchCondition) {
        // Plain substring match on name or phone comes first, then the pinyin sort key or the
        // pinyin of the name. String.contains is case sensitive, and the contact's name and phone
        // must be non-null.
        boolean matched = false;
        String name = contact.getName();
        String phone = contact.getPhone();
        if (TextUtils.isEmpty(searchCondition)) {
            matched = false;
            return matched;
        } else if (name.contains(searchCondition) || phone.contains(searchCondition)) {
            matched = true;
            return matched;
        } else {
            String sortKey = PinYinUtility.getSorkKey(name);
            String pinYinHeader = PinYinUtility.converterToPinYin(contact.getName());
            // The pinyin string is only used when the sort key is non-null.
            if (sortKey != null && (sortKey.contains(searchCondition) || pinYinHeader.contains(searchCondition))) {
                matched = true;
                return matched;
            } else {
                return matched;
            }
        }
    }

    /**
     * Sends back the picked contacts under CONFERENCE_MEMBER in the order they were picked, with
     * RESULT_OK, even when nothing was picked.
     */
    private void finishResult() {
        ArrayList<Contact> mapLists = new ArrayList<>();
        for (int i = 0; i < phoneList.size(); i++) {
            mapLists.add(resultMap.get(phoneList.get(i)));
        }
        Intent intent = new Intent();
        intent.putExtra(CONFERENCE_MEMBER, mapLists);
        setResult(RESULT_OK, intent);
        finish();
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            int position;

            // The first special sidebar entry jumps to the top and the second is ignored. Any
            // other entry is looked up by its first character, and the adapter's -1 means no
            // section, so the list stays where it is.
            if (s.equals("\u2191")) {
                mainListView.setSelection(0);
            } else if (s.equals("\u2606")) {
                // 不处理

            } else {
                position = mainAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mainListView.setSelection(position);
                }

            }
        }

        @Override
        public void onThouchFinish() {
            // Hides the letter popup when the finger leaves the sidebar.
            if (mSideBar.getTextView() != null)
                if (mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                    mSideBar.getTextView().setVisibility(View.INVISIBLE);
                }
        }
    };

    private void onActionDone() {
        mHselectContacts = new ArrayList<>();
        // The values come from a HashMap, so this list does not follow phoneList's pick order.
        mHselectContacts.addAll(resultMap.values());
        switch (mRequestFrom) {
            case SelectContactActivity.REQ_FROM_MESSAGE_GROUP_CALL:
                // 显示输入会议主题界面
                showCreateConfDialog();
                break;
            case SelectContactActivity.REQ_FROM_FIXED_MEMBER:
                showCreateConfDialog();
                break;
            case SelectContactActivity.REQ_FROM_CONFERENCE:
                List<String> addList = new ArrayList<>();
                for (Contact temp : mHselectContacts) {
                    // Each invitee is sent as the phone joined with the login corporation id by an
                    // underscore.
                    addList.add(temp.getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                }
                // Long.parseLong throws if the conference number passed by the caller is null or
                // not numeric.
                VoIPManager.getInstance().inviteMembersToConference(Long.parseLong(conferenceNumber), addList, new VoIP.CallBack() {
                    @Override
                    public void onSuccess() {
                        // Posts the integer 17185 on the default bus for any subscriber, then
                        // returns the invited contacts under key_result_to_conference.
                        EventBus.getDefault().post(17185);
                        Intent tempIntent = new Intent();
                        tempIntent.putExtra("key_result_to_conference", mHselectContacts);
                        setResult(RESULT_OK, tempIntent);
                        finish();
                    }

                    @Override
                    public void onFailed(int code, String errorString) {
                        // On failure the screen closes without calling setResult, so the caller
                        // gets the default RESULT_CANCELED.
                        Toast.makeText(mContext, errorString, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds the theme dialog with a watcher that checks the text on each change. When
     * CommonUtil.checkThemeLegal rejects it, the error line shows and the OK button is greyed out
     * and made unclickable; onClick in this activity then handles the buttons.
     */
    private void showCreateConfDialog() {
        input_dialog = DialogFactoryUtils.inputConTheme(SelectPhoneActivity.this, new TextWatcher() {
            int count = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView conferenceThemeError = (TextView) input_dialog.findViewById(R.id.conference_theme_error);
                TextView conferenceAffirm = (TextView) input_dialog.findViewById(R.id.contact_dialog_tv_ok);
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
        // The account name must be non-null here, because concat is called on it to build the hint
        // that onClick uses when the theme is left blank.
        String hint = AccountManager.getInstance().getAccount().getName();
        ((EditText) input_dialog.findViewById(R.id.contact_dialog_et_conf)).setHint(hint.concat("的会议"));
    }

}
