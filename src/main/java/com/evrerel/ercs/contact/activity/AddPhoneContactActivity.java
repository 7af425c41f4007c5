/*
 * Lists the phone's address-book contacts, lets the user search them, and sends a server invite
 * for one contact at a time. loadContact reads the contacts and the already-known phone numbers on
 * a background thread and sorts them by pinyin. It then posts message 0 to the handler, which
 * hands the list to the adapter on the UI thread. The options menu attaches a search view to the
 * toolbar, and every text change runs wantToSearch, which filters mContactList into filterData and
 * switches the hint, empty view and sidebar. The adapter calls back through mSelcetedCallback to
 * check whether a row is selectable and to start invitePerson, whose success path records the
 * invited numbers, stores the returned contacts and posts a ContactDaoEvent.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.event.contact.ContactDaoEvent;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.contact.adapter.AddPhoneMemberAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择手机联系人的activity
 */
public class AddPhoneContactActivity extends BaseActivity implements View.OnClickListener {

    private View searchview;//搜索控件
    private EditText mSearchEt;//搜索输入框
    private ImageButton mClearBtn;//清空按钮

    private ListView mListView;
    private SideBar mSideBar;//右侧字母索引
    private TextView mDialogText;//敏捷滑动时的指示文本
    private TextView mHintText;//联系人为空时的提示文本
    private Dialog dialog;//正在处理的提示弹窗

    private View emptyView;//搜索命中为空的提示
    private AddPhoneMemberAdapter mAdapter;


    /**
     * Filled by loadContact's background thread and extended after each successful invite;
     * isCheckBoxEnable tests membership here, so any value listed makes its row unselectable.
     */
    private ArrayList<String> mSelectedContactList;//已是好友列表
    private int mRequestFrom = -1;
    /**
     * The full sorted list; loadContact only appends to it, and wantToSearch shows it whole for an
     * empty query or filters it for a non-empty one.
     */
    private ArrayList<Contact> mContactList = new ArrayList<Contact>();//手机联系人列表
    /**
     * True while the search view is attached to the toolbar; the navigation button and the back
     * key check it so they close the search before leaving the activity.
     */
    private boolean isShowSearchView = false;

    /**
     * Starts the screen with no extras; the list always comes from the local contact source read
     * in loadContact.
     */
    public static void showAddPhoneContactActivity(Context context) {
        Intent intent = new Intent(context, AddPhoneContactActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);

        init();
    }

    /**
     * Order matters: initData creates mAdapter before findAndInitView sets it on the ListView,
     * setUpListener needs the views already found, and loadContact runs last so the handler can
     * reach the hint text, sidebar and adapter when loading ends.
     */
    private void init() {
        initData();
        findAndInitView();
        setUpListener();
        loadContact();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findAndInitView() {
        // Inflated without a parent; it is attached to the toolbar only in showSearchView and
        // removed again in dismissSearchView.
        searchview = View.inflate(this, R.layout.toolbar_search_view, null);
        mSearchEt = (EditText) searchview.findViewById(R.id.search_et);
        mClearBtn = (ImageButton) searchview.findViewById(R.id.clear_btn);

        mSideBar = (SideBar) findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) findViewById(R.id.listview_dialog_text);
        mHintText = (TextView) findViewById(R.id.tv_contact_is_empty);
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);
        mListView = (ListView) findViewById(R.id.lv_contacts);
        mListView.setAdapter(mAdapter);
        mListView.setSelection(0);

        emptyView = findViewById(R.id.search_tree_list_null);
        setTitle("查看手机通讯录");
    }


    private void initData() {
        // The adapter receives the callback so its rows can ask about selectability and start an
        // invite.
        mAdapter = new AddPhoneMemberAdapter(this, R.layout.contact_add_member_item, mSelcetedCallback);
    }

    private void setUpListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mAdapter.onItemClick(parent, view, position);
            }
        });
        // When a search view is open, the navigation button only closes it; the activity finishes
        // only when no search is shown.
        initNavigation(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowSearchView) {
                    dismissSearchView();
                } else {
                    finish();
                }
            }
        });
        mSearchEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // The clear button appears only for non-empty text, and the filter reruns on every
            // change, including the clears done by the clear button and dismissSearchView, which
            // bring back the full list.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mClearBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearBtn.setVisibility(View.GONE);
                }

                wantToSearch(s.toString());
            }
        });
        mClearBtn.setOnClickListener(this);
    }


    /**
     * 加载手机联系人
     */
    public void loadContact() {
        // Database reads run off the UI thread; results reach the views only through handler
        // message 0, never directly from this thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ContactDaoHelper dao = ContactDaoHelper.getInstance();
                mSelectedContactList = dao.getAllPhone();
                List<Contact> contactList = dao.getAllPhoneContacts(AddPhoneContactActivity.this, false);
                ArrayList<Contact> loaded = new ArrayList<Contact>();
                if (contactList != null) {
                    // A null result from the DAO leaves mContactList empty, and the handler then
                    // shows the empty hint instead of the list.
                    loaded.addAll(contactList);
                    Collections.sort(loaded, new Comparator<Contact>() {
                        @Override
                        public int compare(Contact lhs, Contact rhs) {
                            // Orders contacts by name with PinYinUtility.compare before the list
                            // reaches the adapter and the sidebar lookups.
                            return PinYinUtility.compare(lhs.getName(), rhs.getName());
                        }
                    });
                }
                // Sent whether or not any contacts were found; the handler chooses between the
                // list and the empty hint.
                handler.obtainMessage(0, loaded).sendToTarget();
            }
        }).start();
    }

    /**
     * Adapter callback: the two selection methods return null and hideSearchLayout and refreshView
     * have empty bodies, so only onInvite and isCheckBoxEnable have effects here.
     */
    private SelectCallBack2 mSelcetedCallback = new SelectCallBack2() {

        @Override
        public SelectResultType onUndoSelected(String identify) {
            return null;
        }

        @Override
        public SelectResultType onSelected(Contact contact) {
            return null;
        }

        @Override
        public void onInvite(Contact contact, View view) {
            invitePerson(contact, view);
        }

        @Override
        public void hideSearchLayout() {
        }

        @Override
        public boolean isCheckBoxEnable(String name) {
            // The logged-in user's own id is never selectable; the account null check keeps this
            // test from running when no account is set.
            if (AccountManager.getInstance().getAccount() != null && TextUtils.equals(name, AccountManager.getInstance().getAccount().getUserId())) {
                return false;
            }
            // For example, a number invited earlier in this session returns false, because
            // onSuccess added it to mSelectedContactList.
            if (mSelectedContactList.contains(name)) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void refreshView() {

        }

    };

    /**
     * Callback contract passed to AddPhoneMemberAdapter's constructor, through which the adapter
     * reports selections and invites and asks whether a row may be checked.
     */
    public interface SelectCallBack2 {
        public SelectResultType onSelected(Contact contact);

        public SelectResultType onUndoSelected(String identify);

        public void onInvite(Contact contact, View view);

        public void hideSearchLayout();

        public boolean isCheckBoxEnable(String name);

        public void refreshView();
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            // The first special sidebar symbol scrolls to the top and the second is ignored; any
            // other entry uses its first character to ask the adapter for that section's first
            // row, and -1 means no contact under that letter, so the list stays where it is.
            if (s.equals("\u2191")) {
                mListView.setSelection(0);
            } else if (s.equals("\u2606")) {
            } else {
                char letter = s.charAt(0);
                int position = mAdapter.getPositionForSection(letter);
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }

        }

        // On release, hides the indicator text given to the sidebar in findAndInitView, if it is
        // still visible.
        @Override
        public void onThouchFinish() {
            if (mSideBar.getTextView() != null) {
                if (mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                    mSideBar.getTextView().setVisibility(View.INVISIBLE);
                }
            }
        }

    };

    /**
     * Created on the main thread, so handleMessage runs on the UI thread; only what == 0, the
     * load-finished signal, is handled.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mContactList.addAll((ArrayList<Contact>) msg.obj);
                    // A non-empty list hides the hint, shows the sidebar and refreshes the
                    // adapter; an empty one shows the hint, hides the sidebar and gives the
                    // adapter no data.
                    if (mContactList.size() > 0) {
                        mHintText.setVisibility(View.GONE);
                        mSideBar.setVisibility(View.VISIBLE);
                        mAdapter.setData(mContactList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mHintText.setVisibility(View.VISIBLE);
                        mSideBar.setVisibility(View.INVISIBLE);
                    }

                    break;
            }
        }

    };

    /**
     * 邀请通讯录 操作
     */
    private void invitePerson(Contact contact, final View view) {

        // One loading dialog is created lazily and reused for every invite; it is shown only if
        // not already showing, so quick repeated invites don't stack dialogs.
        if (dialog == null) {
            dialog = DialogFactory.getLoadingDialog(this, "正在处理...");
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }

        // Each request carries exactly one contact, serialized as a one-element JSON array.
        String users = covertContacToJsonArray(contact);

        RequestParams params = new RequestParams();
        params.add("action", "invite");
        params.add("users", users);
        HttpEqClient.post(HttpEqClient.Corporation.getApplyAInviteJoinIn(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                ArrayList<ContactOrg> contactOrgs = new ArrayList<ContactOrg>();
                // parseJsonArray returns null when the body can't be parsed as the expected JSON
                // array, and that case is handled as a failed invite.
                ArrayList<Contact> contacts = parseJsonArray(responseString, contactOrgs);
                if (contacts != null) {
                    mAdapter.notifyInviteResult(true, view);

                    // Recording each returned phone makes isCheckBoxEnable disable those rows from
                    // now on.
                    for (Contact contact : contacts) {
                        mSelectedContactList.add(contact.getPhone());
                    }
                    // Group membership is updated with the first returned contact's uid, then the
                    // contacts are stored locally, and only after that is ContactDaoEvent posted
                    // to subscribers.
                    GroupDaoHelper.getInstance().updateAllMemberGroupAfterAddMember(contacts.get(0).getUid());
                    ContactDaoHelper.getInstance().addList(contacts);

                    EventBus.getDefault().post(new ContactDaoEvent());
                } else {
                    mAdapter.notifyInviteResult(false, view);
                    Toast.makeText(AddPhoneContactActivity.this, "邀请失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // An empty body or the literal text "null" counts as a network failure; any other
                // body is read with fastjson and its error_description is shown, with a generic
                // retry toast if that parse throws; every path tells the adapter the invite
                // failed.
                if (TextUtils.isEmpty(response) || response.equals("null")) {
                    mAdapter.notifyInviteResult(false, view);
                    Toast.makeText(AddPhoneContactActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response);
                        Toast.makeText(AddPhoneContactActivity.this, jsonObject.getString("error_description"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        MyLogger.getLogger().d("add phoneContact returns a error json!");
                        Toast.makeText(AddPhoneContactActivity.this, "邀请失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyInviteResult(false, view);

                }
            }
        });
    }

    /**
     * Builds an array like [{"name":N,"phone":P}]; for the placeholder row made by wantToSearch,
     * whose uid is "a_dd_Contact", the typed number is sent as the name because the placeholder's
     * name is only the marker text. If a put throws, the object is not added and "[]" is returned.
     */
    private String covertContacToJsonArray(Contact contact) {
        JSONArray array = new JSONArray();
        org.json.JSONObject object = new org.json.JSONObject();
        try {
            if ("a_dd_Contact".equals(contact.getUid())) {
                object.put("name", contact.getPhone());
            } else {
                object.put("name", contact.getName());
            }
            object.put("phone", contact.getPhone());
            array.put(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Each array element becomes a Contact with only the keys present copied over; a
     * user_dept_info entry is parsed as its own array, and each item becomes a ContactOrg carrying
     * the parent's user_id, appended to the caller's contactOrgs. Any JSONException returns null,
     * though contactOrgs may already hold entries added before the error.
     */
    private ArrayList<Contact> parseJsonArray(String json, ArrayList<ContactOrg> contactOrgs) {
        ArrayList<Contact> contacts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Contact contact = new Contact();
                org.json.JSONObject object = (org.json.JSONObject) array.get(i);
                if (object.has("name"))
                    contact.setName(object.getString("name"));
                if (object.has("email"))
                    contact.setMail(object.getString("email"));
                if (object.has("phone"))
                    contact.setPhone(object.getString("phone"));
                if (object.has("pinyin"))
                    contact.setPinyin(object.getString("pinyin"));
                if (object.has("short_num"))
                    contact.setShortphone(object.getString("short_num"));

                if (object.has("user_id"))
                    contact.setUid(object.getString("user_id"));
                if (object.has("user_state"))
                    contact.setUser_state(object.getString("user_state"));
                // Every contact parsed here gets avatar time 0.
                contact.setAvatarTime(0l);
                contacts.add(contact);

                if (object.has("user_dept_info")) {//说明有部门信息
                    String userDeptInfo = object.getString("user_dept_info");
                    JSONArray subArray = new JSONArray(userDeptInfo);
                    for (int j = 0; j < subArray.length(); j++) {
                        ContactOrg contactOrg = new ContactOrg();
                        org.json.JSONObject subObj = (org.json.JSONObject) subArray.get(j);
                        if (object.has("user_id"))
                            contactOrg.setUid(object.getString("user_id"));
                        if (subObj.has("belong_dept_id"))
                            contactOrg.setOrg_id(subObj.getString("belong_dept_id"));
                        // The cast narrows the int to short, so a corp_id above 32767 would wrap
                        // to a negative value.
                        if (subObj.has("corp_id"))
                            contactOrg.setCorp_id((short) subObj.getInt("corp_id"));
                        if (subObj.has("duty"))
                            contactOrg.setDuty(subObj.getString("duty"));
                        if (subObj.has("position"))
                            contactOrg.setPosition(subObj.getString("position"));
                        if (subObj.has("priority"))
                            contactOrg.setPriority(subObj.getLong("priority"));

                        contactOrgs.add(contactOrg);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            contacts = null;
        }
        return contacts;
    }

    /**
     * Emptying the text fires afterTextChanged, which hides this button and restores the full
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_btn) {
            mSearchEt.setText("");
        }
    }

    /**
     * Reused across searches and cleared only when a non-empty query runs.
     */
    private ArrayList<Contact> filterData = new ArrayList<>();

    private void wantToSearch(String searchcontent) {
        mAdapter.setCurrentSearchStr(searchcontent);
        emptyView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(searchcontent)) {
            mAdapter.setData(mContactList);
            mAdapter.notifyDataSetChanged();
        } else {
            filterData.clear();
            boolean isFindExistNumInLocalContact = false;
            // Each contact is tested with isMatch; separately, an exact phone match records that
            // the typed number is already in the address book.
            for (int i = 0; i < mContactList.size(); i++) {
                if (isMatch(mContactList.get(i), searchcontent)) {
                    filterData.add(mContactList.get(i));
                }
                if (mContactList.get(i).getPhone().equals(searchcontent)) {//判断搜索的联系人是否已经存在

                    isFindExistNumInLocalContact = true;
                }
            }
            // When the query passes StringUtils.isChinaMobileNum and no contact has exactly that
            // phone, the shared tempNumContact becomes a placeholder row at position 0 so that
            // number can be invited; each such query overwrites the same object.
            if (StringUtils.isChinaMobileNum(searchcontent, true) && !isFindExistNumInLocalContact) {
                tempNumContact.setUid("a_dd_Contact");
                tempNumContact.setName("a_dd_Contact");
                tempNumContact.setPhone(searchcontent);
                filterData.add(0, tempNumContact);
            }

            mAdapter.setData(filterData);
            mAdapter.notifyDataSetChanged();
        }
        // No contacts and no hits: show the hint for an empty query, otherwise the empty view.
        // Contacts but no hits: show the empty view only for a non-empty query. Any hits: hide
        // both and show the sidebar, which is hidden whenever the shown list is empty.
        int shownSize = TextUtils.isEmpty(searchcontent) ? mContactList.size() : filterData.size();
        if (mContactList.size() == 0 && shownSize == 0) {
            if (TextUtils.isEmpty(searchcontent)) {
                mHintText.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                mHintText.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            mSideBar.setVisibility(View.INVISIBLE);
        } else if (mContactList.size() > 0 && shownSize == 0) {
            mHintText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(searchcontent)) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            mSideBar.setVisibility(View.INVISIBLE);
        } else {
            mHintText.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            mSideBar.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Set in onCreateOptionsMenu; showSearchView and dismissSearchView toggle it so the search
     * icon is hidden while the search view fills the toolbar, and both expect the menu to exist
     * already.
     */
    MenuItem serchItem = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_phone_contact, menu);
        serchItem = menu.findItem(R.id.action_search);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            showSearchView();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exception while attaching is printed, and the steps after the failing one are skipped.
     */
    private void showSearchView() {
        try {
            if (serchItem.isVisible()) {
                serchItem.setVisible(false);
            }
            getToolbar().addView(searchview);
            isShowSearchView = true;
            mSearchEt.requestFocus();
            KeyBoardUtil.openKeybord(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clearing the text fires afterTextChanged, so the full list is restored before the search
     * view is detached.
     */
    private void dismissSearchView() {
        if (!serchItem.isVisible()) {
            serchItem.setVisible(true);
        }
        mSearchEt.setText("");
        mSearchEt.clearFocus();
        KeyBoardUtil.closeKeybord(mSearchEt, this);
        searchview.clearFocus();
        getToolbar().removeView(searchview);
        isShowSearchView = false;
    }

    private Contact tempNumContact = new Contact();

    /**
     * A substring match on name or phone wins first; otherwise the name's PinYinUtility.getSorkKey
     * form and its converterToPinYin form are checked. All checks use case-sensitive contains, and
     * an empty condition always returns false.
     */
    private boolean isMatch(Contact contact, String searchCondition) {
        boolean result = false;
        String name = contact.getName();
        String phone = contact.getPhone();
        if (!TextUtils.isEmpty(searchCondition)) {
            if (name.contains(searchCondition) || phone.contains(searchCondition)) {
                result = true;
            } else {
                String temp = PinYinUtility.getSorkKey(name);
                String pinyinStr = PinYinUtility.converterToPinYin(contact.getName());
                if (temp.contains(searchCondition) || pinyinStr.contains(searchCondition)) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * While the search is open and the keyboard is shown, this returns false and leaves the event
     * unhandled here; once the keyboard is hidden, back closes the search and consumes the event
     * without finishing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isShowSearchView) {
            if (KeyBoardUtil.isKeyboardShown(AddPhoneContactActivity.this, mSearchEt)) {
                return false;
            } else {
                dismissSearchView();
                return true;
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
