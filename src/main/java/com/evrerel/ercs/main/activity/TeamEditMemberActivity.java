/*
 * Shows the contacts loaded from the local database so team members can be edited, with a letter
 * side bar for jumping through the list and an optional row for adding a member from phone
 * contacts. Each onResume builds a fresh adapter and calls loadContact, which reads the contacts
 * on a background thread and posts them to the handler, where the signed-in account's own contact
 * is taken out of the list and the adapter is bound. A ContactDaoEvent from the event bus runs the
 * same load again, so the rows follow later database changes. All loads share one static lock and
 * run one at a time.
 */
package com.evrerel.ercs.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactDaoEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.contact.activity.AddPhoneContactActivity;
import com.evrerel.ercs.contact.adapter.ContactEditAdapter;
import com.evrerel.ercs.main.manager.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：TeamEditMemberActivity 群成员编辑界面
 */
public class TeamEditMemberActivity extends BaseEventActivity {

    private TextView mDialogText;

    private ContactEditAdapter mAdapter;
    private ListView mListView;
    private SideBar mSideBar;
    private LinearLayout ll_team_add_member;
    private List<Contact> contactList;
    /**
     * Static, so one lock is shared by every instance of this activity: loads started from two
     * instances also wait for each other.
     */
    private static Object lock = new Object();

    public static void showTeamEditMemberActivity(Context context) {
        Intent intent = new Intent(context, TeamEditMemberActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs on the main thread; message 0 carries the list loaded by loadContact, which replaces
     * contactList here before the list view is rebuilt.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    contactList = (List<Contact>) msg.obj;
                    // A missing result leaves the list and adapter as they were, so the
                    // previous rows stay on screen.
                    if (contactList != null) {
                        mListView.setVisibility(View.VISIBLE);
                        Contact contact = AccountManager.getInstance().getAccount().getContact();
                        // The own contact is handled only when it is non-null and remove()
                        // actually found an equal entry; then it goes to the two-argument setData
                        // apart from the list. Otherwise the unchanged list is shown with the
                        // one-argument form.
                        if ((null != contact) && (contactList.remove(contact))) {
                            mAdapter.setData(contactList, contact);
                        }else{
                            mAdapter.setData(contactList);
                        }
                        MyLogger.getLogger("TeamEditMember").e("after deal with contactlist size:"+contactList.size());
                        // The adapter is set again on each delivery because initData creates a new
                        // adapter on every resume.
                        mListView.setAdapter(mAdapter);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_edit_member);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.contact_index_List);
        ll_team_add_member = (LinearLayout) findViewById(R.id.ll_team_add_memeber);
        mSideBar = (SideBar) findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) findViewById(R.id.listview_dialog_text);
        // The side bar writes the touched letter into mDialogText; onTouchLetterListener scrolls
        // the list and hides that text again when the finger lifts.
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click is forwarded to whatever adapter the list holds at that moment, which
                // the adapter itself handles, rather than to the mAdapter field.
                ContactEditAdapter adapter = (ContactEditAdapter) parent.getAdapter();
                adapter.onItemClick(parent, view, position);
            }
        });

        setTitle("团队成员");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When adding is not allowed, the add row is hidden entirely and never gets a click
        // listener.
        if(AccountManager.getInstance().isAddTeamMember()) {
            ll_team_add_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A launch happens only when ViewUtil.canClick() returns true.
                    if(ViewUtil.canClick()) {
                        AddPhoneContactActivity.showAddPhoneContactActivity(TeamEditMemberActivity.this);
                    }
                }
            });
        } else {
            ll_team_add_member.setVisibility(View.GONE);
        }



    }

    /**
     * Runs on every resume, so coming back from AddPhoneContactActivity reloads the contacts; the
     * new adapter starts empty until the handler fills it.
     */
    private void initData() {
        contactList = new ArrayList<>();
        mAdapter = new ContactEditAdapter(TeamEditMemberActivity.this, R.layout.contact_edit_item);
        loadContact();
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
        if (eventType instanceof ContactDaoEvent) {
            MyLogger.getLogger("TeamEditMember").e("onEventMainThread contactdaoevent");
            loadContact();
        }
    }

    public void loadContact() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The loaded list is handed to the handler in the message, and contactList is
                    // replaced only on the main thread; the lock only orders loads against each other.
                    List<Contact> list = ContactDaoHelper.getInstance().getDataWithOutTeam();
                    MyLogger.getLogger("TeamEditMember").e("contactlist size:"+list.size());
                    handler.obtainMessage(0, list).sendToTarget();
                    try {
                        // The lock stays held for 200 ms after the post, so the next queued load
                        // cannot start until at least 200 ms after the previous result was sent.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {// 触摸滑动事件
            // "↑" jumps to the first row and "☆" is ignored. Any other letter is looked up by its
            // first character. A result of -1 means no section starts with that letter, so the
            // list does not move.
            if (s.equals("↑")) {
                mListView.setSelection(0);
            } else if (s.equals("☆")) {

            } else {
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        }

        @Override
        public void onThouchFinish() {// 手指離開事件
            // Hides the letter popup when the finger lifts, if it is still showing.
            if (mSideBar.getTextView() != null) {
                if (mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                    mSideBar.getTextView().setVisibility(View.INVISIBLE);
                }
            }
        }
    };


}
