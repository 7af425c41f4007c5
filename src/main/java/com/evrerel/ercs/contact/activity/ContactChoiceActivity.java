/*
 * Shows a pinyin-sorted, searchable list of the contacts passed in by the launching intent, and in
 * group-member or task-member mode offers add and remove buttons. showActivity packs the title,
 * contacts, mode key (btnEvent), group or task id (tempThing) and start type into extras, and
 * initView reads them back. mAllDataList holds the full sorted set and mDataList the filtered view
 * the adapter draws. Typing in the search box rebuilds mDataList through onEditTextChange.
 * Matching group-edit and task-change events reload the members, a matching task deletion closes
 * the screen, and the add and remove buttons open SelectContactActivity with the other members'
 * uids.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.GroupEditEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.contact.adapter.ContactChoiceAdapter;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactChoiceActivity extends BaseEventActivity {
    public static final String INTENT_TITLE = "title_str";
    public static final String INTENT_CONTACT = "list_contact";
    public static final String INTENT_BTNEVENT = "btn_event";
    public static final String INTENT_TEMP = "back_temp";
    public static final String INTENT_START_TYPE = "start_type";

    public static final String EVENT_GROUP_SHOW_MEMBER = "show_group_member";
    public static final String EVENT_TASK_SHOW_MEMBER = "show_task_member";
    public static final String RESULT_INTENT_CONTACT = "list_contact";
    public static final String RESULT_INTENT_TEMP = "back_temp";

    public static final int RESULT_CONTACT_CHOCIE = 21008;

    /**
     * With SHOW_CONTACT_DEFAULT, tapping a row opens the contact's details; with
     * SHOW_CONTACT_ONLY, the item listener does nothing.
     */
    public static final int SHOW_CONTACT_DEFAULT = 0;
    public static final int SHOW_CONTACT_ONLY = 1;

    /**
     * The adapter keeps this exact list instance, so it is only ever changed in place with clear
     * and addAll, never reassigned.
     */
    private List<Contact> mDataList = new ArrayList<Contact>();
    /**
     * Full, pinyin-sorted member set that every search filters from; the title counts use its
     * size, not the filtered size.
     */
    private List<Contact> mAllDataList = new ArrayList<Contact>();
    private RecyclerView mListview = null;
    private ContactChoiceAdapter mAdapter = null;

    private LinearLayout delLl;
    private TextView tv_title_bar_next;

    private ImageView search_tree_list_null;
    private ImageButton select_clear;
    private EditText select_search_input;

    /**
     * Mode key from the intent; when empty, no add or remove button is shown and member events are
     * ignored.
     */
    private String btnEvent = null;
    /**
     * Group id in group mode; in task mode it is parsed as a long task id, so it must hold a
     * decimal number there.
     */
    private String tempThing = null;

    private int startType = SHOW_CONTACT_DEFAULT;


    /**
     * The contact list is an ArrayList so it can travel as a Serializable extra; the screen is
     * started with startActivity, so no result comes back through onActivityResult here.
     */
    public static void showActivity(Activity context, int type, String title, ArrayList<Contact> contact, String btn_event, String wantBackString) {
        Intent intent = new Intent(context, ContactChoiceActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_CONTACT, contact);
        intent.putExtra(INTENT_BTNEVENT, btn_event);
        intent.putExtra(INTENT_TEMP, wantBackString);
        intent.putExtra(INTENT_START_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_choice);
        initView();
    }

    /**
     * Reloads the members only when the event concerns the group or task this screen is showing,
     * so events for other groups or tasks leave the list alone.
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof GroupEditEvent) {
            GroupEditEvent evt = (GroupEditEvent) iEventType;
            if (EVENT_GROUP_SHOW_MEMBER.equals(btnEvent) && evt.getGroup_id().equals(tempThing)) {
                GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(evt.getGroup_id());
                mAllDataList.clear();
                // Reassigning mAllDataList is allowed because the adapter holds mDataList, which
                // is refilled from it below.
                mAllDataList = MsgUtils.getContacListFromGroup(group, null);
                Collections.sort(mAllDataList, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        return PinYinUtility.compare(lhs.getPinyin(), rhs.getPinyin());
                    }
                });
                mDataList.clear();
                mDataList.addAll(mAllDataList);
                mAdapter.notifyDataSetChanged();
                // Reapplies the current search text so an active filter still holds after the
                // reload; the filter runs later, in a posted Runnable.
                onEditTextChange(select_search_input.getText().toString().trim());
                setTitle("群成员（" + mAllDataList.size() + "）");
            }
        } else if (iEventType instanceof TaskChangeEvent && EVENT_TASK_SHOW_MEMBER.equals(btnEvent)) {
            TaskChangeEvent event = (TaskChangeEvent) iEventType;
            // Parsed on every task event that reaches this branch, so a non-numeric tempThing
            // throws here.
            long taskId = Long.parseLong(tempThing);
            if (event.getAction() == TaskChangeEvent.RESULT_UPDATE) {
                Task task = null;
                if (event.getObject() != null && event.getObject() instanceof Task) {
                    task = (Task) event.getObject();
                }
                // Updates flagged as dynamic, updates without a Task object and updates for other
                // tasks are ignored.
                if (!event.isForDynamic() && task != null && task.getTaskId() == taskId) {
                    // When the members string is empty the list shown is left unchanged.
                    if (!TextUtils.isEmpty(task.getMembers())) {
                        // Members are stored as a JSON array of uid strings; uids with no local
                        // contact are dropped, so the count can be lower than the array length.
                        List<String> memberList = JSON.parseArray(task.getMembers(), String.class);
                        ArrayList<Contact> list = new ArrayList<>();
                        for (String uid : memberList) {
                            Contact contact = ContactDaoHelper.getInstance().getContactByUid(uid);
                            if (contact != null) {
                                list.add(contact);
                            }
                        }
                        mAllDataList.clear();
                        mAllDataList.addAll(list);
                        Collections.sort(mAllDataList, new Comparator<Contact>() {
                            @Override
                            public int compare(Contact lhs, Contact rhs) {
                                return PinYinUtility.compare(lhs.getPinyin(), rhs.getPinyin());
                            }
                        });
                        mDataList.clear();
                        mDataList.addAll(mAllDataList);
                        mAdapter.notifyDataSetChanged();
                        onEditTextChange(select_search_input.getText().toString().trim());
                        setTitle("参与成员（" + mAllDataList.size() + "）");
                    }
                }
            } else if (event.getAction() == TaskChangeEvent.RESULT_DELETE) {
                // Delete events carry the deleted task's id as a Long in place of a Task object.
                long tempId = (Long) event.getObject();
                if (tempId == taskId) {
                    finish();
                }
            }
        }
    }

    /**
     * The extras must be read before initBtnEvent runs, because it branches on btnEvent and
     * tempThing.
     */
    private void initView() {
        String title = getIntent().getStringExtra(INTENT_TITLE);
        if (TextUtils.isEmpty(title)) {
            setTitle("选择");
        } else {
            setTitle(title);
        }
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        ArrayList<Contact> contacts = (ArrayList<Contact>) getIntent().getSerializableExtra(INTENT_CONTACT);
        if (contacts != null && contacts.size() > 0) {
            mAllDataList.addAll(contacts);
        }
        // Sorted once here by pinyin; every reload re-sorts the same way, so the list order stays
        // alphabetical by pinyin.
        Collections.sort(mAllDataList, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                return PinYinUtility.compare(lhs.getPinyin(), rhs.getPinyin());
            }
        });

        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        delLl = (LinearLayout) findViewById(R.id.del_ll);
        search_tree_list_null = (ImageView) findViewById(R.id.search_tree_list_null);
        select_clear = (ImageButton) findViewById(R.id.contact_list_select_clear);
        select_search_input = (EditText) findViewById(R.id.contact_list_select_search_input);
        btnEvent = getIntent().getStringExtra(INTENT_BTNEVENT);
        tempThing = getIntent().getStringExtra(INTENT_TEMP);
        startType = getIntent().getIntExtra(INTENT_START_TYPE, SHOW_CONTACT_DEFAULT);

        // The click only proceeds when ViewUtil.canClick() returns true, which gates repeated
        // taps.
        if (!TextUtils.isEmpty(btnEvent)) {
            tv_title_bar_next.setVisibility(View.VISIBLE);
            tv_title_bar_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick())
                        btnEventClick();
                }
            });
        }
        initBtnEvent();

        mListview = (RecyclerView) findViewById(R.id.contact_rv);
        mListview.setHasFixedSize(true);
        mListview.setItemAnimator(new DefaultItemAnimator());
        mListview.setLayoutManager(new LinearLayoutManager(this));

        // mDataList starts as a full copy of mAllDataList before the adapter is attached, so the
        // first draw shows every contact.
        mDataList.addAll(mAllDataList);
        mAdapter = new ContactChoiceAdapter(mDataList, this, true);
        mListview.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new ContactChoiceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Contact contact) {
                if (startType == SHOW_CONTACT_DEFAULT)  //默认情况下点击可以查看用户信息
                    ContactDetailActivity.showDetailActivity(ContactChoiceActivity.this, contact);
            }
        });

        // The empty key hides the clear button and the empty-state image on first display.
        onEditTextChange("");

        select_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which restores the full list through
                // onEditTextChange.
                select_search_input.setText("");
            }
        });

        select_search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onEditTextChange(s.toString().trim());
            }
        });
    }

    /**
     * The filter work is posted to the list view's queue, so it runs on the main thread after any
     * pending layout. Name and phone must contain the key exactly (case-sensitive), while pinyin
     * and pinyin head are compared in lower case. For example, the key "zs" matches a contact
     * whose pinyin head is "ZS", and the key "138" matches any phone number containing 138.
     */
    private void onEditTextChange(String searchKey) {
        mListview.post(new Runnable() {
            @Override
            public void run() {
                mDataList.clear();
                if (TextUtils.isEmpty(searchKey)) {
                    mDataList.addAll(mAllDataList);
                    select_clear.setVisibility(View.GONE);
                } else {
                    for (Contact contact : mAllDataList) {
                        if ((!TextUtils.isEmpty(contact.getName()) && contact.getName().contains(searchKey))
                                || (!TextUtils.isEmpty(contact.getPhone()) && contact.getPhone().contains(searchKey))
                                || (!TextUtils.isEmpty(contact.getPinyin()) && contact.getPinyin().toLowerCase().contains(searchKey.toLowerCase()))
                                || (!TextUtils.isEmpty(contact.getPinyin_head()) && contact.getPinyin_head().toLowerCase().contains(searchKey.toLowerCase()))) {
                            mDataList.add(contact);
                        }
                    }
                    select_clear.setVisibility(View.VISIBLE);
                }
                // The adapter gets the key as well, so it can mark the matched text in each row.
                mAdapter.setCurrentSearchStr(searchKey);
                mAdapter.notifyDataSetChanged();
                // The empty-state image appears only when a non-empty key matches nothing; an
                // empty member list with no key still shows the list view.
                if (mDataList.size() == 0 && !TextUtils.isEmpty(searchKey)) {
                    search_tree_list_null.setVisibility(View.VISIBLE);
                    mListview.setVisibility(View.GONE);
                } else {
                    search_tree_list_null.setVisibility(View.GONE);
                    mListview.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Both modes label the next button "添加"; the remove row appears only for the group chairman or
     * the task creator.
     */
    private void initBtnEvent() {
        if (EVENT_GROUP_SHOW_MEMBER.equals(btnEvent)) {
            tv_title_bar_next.setText("添加");
            GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(tempThing);
            // The chairman string is compared by its part before the first underscore, so a value
            // such as "u12_x" matches the user id "u12".
            if (group != null && group.getChairman().split("_")[0].equals(AccountManager.getInstance().getAccount().getUserId())) {
                delLl.setVisibility(View.VISIBLE);
                delLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewUtil.canClick())
                            delBtnEventClick();
                    }
                });
            }
        } else if (EVENT_TASK_SHOW_MEMBER.equals(btnEvent)) {
            tv_title_bar_next.setText("添加");
            // Parses tempThing as a task id, so task mode needs a numeric tempThing already when
            // the screen opens.
            Task task = TaskDaoHelper.getInstance().getDataById(Long.parseLong(tempThing));
            if (task != null && task.getCreator().equals(AccountManager.getInstance().getAccount().getUserId())) {
                delLl.setVisibility(View.VISIBLE);
                delLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewUtil.canClick())
                            delBtnEventClick();
                    }
                });
            }
        }
    }

    /*
    * 移出按钮的执行事件
    * */
    private void delBtnEventClick() {
        // Collects every member uid except the current user's, so the user cannot pick themselves
        // for removal. The uids go in the third argument, with request code 98 for groups and 108
        // for tasks.
        if (EVENT_GROUP_SHOW_MEMBER.equals(btnEvent)) {
            ArrayList<String> mAllMemberList = new ArrayList<>();
            for (Contact contact : mAllDataList) {
                if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    mAllMemberList.add(contact.getUid());
                }
            }
            SelectContactActivity.startSelectContactActivityByList(this, 98,
                    mAllMemberList, null, "移出群成员", tempThing, false);
        } else if (EVENT_TASK_SHOW_MEMBER.equals(btnEvent)) {
            ArrayList<String> mAllMemberList = new ArrayList<>();
            for (Contact contact : mAllDataList) {
                if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    mAllMemberList.add(contact.getUid());
                }
            }
            SelectContactActivity.startSelectContactActivityByList(this, 108,
                    mAllMemberList, null, "移出群成员", tempThing, false);
        }
    }

    /*
    * 添加按钮的执行事件
    * */
    private void btnEventClick() {
        // Passes the current members, minus the current user, in the fourth argument with the
        // third left null, under request code 101 for groups or 104 for tasks.
        if (EVENT_GROUP_SHOW_MEMBER.equals(btnEvent)) {
            ArrayList<String> mAllMemberList = new ArrayList<>();
            for (Contact contact : mAllDataList) {
                if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    mAllMemberList.add(contact.getUid());
                }
            }
            SelectContactActivity.startSelectContactActivityByList(this, 101,
                    null, mAllMemberList, null, tempThing, false);
        } else if (EVENT_TASK_SHOW_MEMBER.equals(btnEvent)) {
            ArrayList<String> mAllMemberList = new ArrayList<>();
            for (Contact contact : mAllDataList) {
                if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    mAllMemberList.add(contact.getUid());
                }
            }
            SelectContactActivity.startSelectContactActivityByList(this, 104,
                    null, mAllMemberList, null, tempThing, false);
        }
    }
}
