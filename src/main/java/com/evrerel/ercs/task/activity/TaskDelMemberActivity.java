/*
 * Shows the members of one task as a sorted, letter-indexed list from which members can be
 * removed. The task is looked up by the id passed in the starting intent. onCreate runs initData,
 * which loads the task and creates the adapter, then wires up the views and listeners and runs the
 * first loadContact. loadContact turns the task's member ids into contacts and hands them,
 * together with the creator, to TaskDelMemberAdapter. Removal requests go out from the adapter,
 * and onEventMainThread reloads the list when an update for this same task arrives, showing a
 * loading dialog while one is pending.
 */
package com.evrerel.ercs.task.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.view.widget.SideBar;
import com.evrerel.ercs.task.adapter.TaskDelMemberAdapter;
import com.evrerel.ercs.task.manager.TaskMgr;

import java.util.ArrayList;

public class TaskDelMemberActivity extends BaseEventActivity {
    public static final String INTENT_TASK_ID = "task_id";
    private Task task = null;
    private SideBar mSideBar;
    private TextView mDialogText;
    private ListView mListView;
    private TaskDelMemberAdapter mAdapter;
    private ArrayList<Contact> mContactList;
    private TextView mHintText;

    private Dialog mLoadingDialog;

    /**
     * Starts this screen for the given task; an id of 0 is treated as missing and makes initData
     * finish the screen at once.
     */
    public static void showAddPhoneContactActivity(Context context,long taskId) {
        Intent intent = new Intent(context, TaskDelMemberActivity.class);
        intent.putExtra(INTENT_TASK_ID, taskId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        init();
    }

    /**
     * initData must run first because it creates mAdapter, which findAndInitView attaches to the
     * list; loadContact runs last because it needs the list view.
     */
    private void init() {
        initData();
        // initData has already finished the activity when no task could be loaded
        if (task == null) {
            return;
        }
        findAndInitView();
        setUpListener();
        loadContact();
    }

    private void findAndInitView() {
        mSideBar = (SideBar) findViewById( R.id.listview_sidebar);
        mDialogText = (TextView) findViewById( R.id.listview_dialog_text);
        mHintText = (TextView) findViewById( R.id.tv_contact_is_empty);
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);
        mListView = (ListView) findViewById(R.id.lv_contacts);
        mListView.setAdapter(mAdapter);
        mListView.setSelection(0);
        setTitle(getResources().getString(R.string.remove_member));
    }

    private void initData() {
        // 0 is both the default for a missing extra and an id that is rejected.
        long taskId = getIntent().getLongExtra(INTENT_TASK_ID, 0);
        if(taskId == 0){
            // finish() only schedules the close, so task stays null and init returns early.
            finishActivity();
        }else {
            if (taskId != 0) {
                task = TaskMgr.getInstance().getTaskById(taskId);
            }
            if (task == null) {
                finishActivity();
            } else {
                mContactList = new ArrayList<Contact>();
                // The adapter starts with no rows; loadContact supplies them.
                mAdapter = new TaskDelMemberAdapter(this, R.layout.task_del_member_item,task);
            }
        }
    }

    private void setUpListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.onItemClick(parent, view, position);
            }
        });
        initNavigation(0,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }



    private void finishActivity(){
        this.finish();
    }

    /**
     * Maps side-bar touches to list scrolling: "↑" jumps to the top, "☆" does nothing, and any
     * other label passes its first character's code as the section index. For example, "B" becomes
     * 66 and the list jumps to the matching letter header, or stays put when getPositionForSection
     * returns -1.
     */
    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            if (s.equals("↑")) {
                mListView.setSelection(0);
            }else if(s.equals("☆")){
                // no section to jump to
            } else {
                int position = mAdapter.getPositionForSection((int)s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        }

        @Override
        public void onThouchFinish() {
            if(mSideBar.getTextView() != null){
                if(mSideBar.getTextView().getVisibility() == View.VISIBLE){
                    mSideBar.getTextView().setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    public void loadContact(){
        // Clearing first keeps repeated reloads from update events from duplicating rows.
        mContactList.clear();
        // The members string is parsed as a JSON array of contact ids; a null parse leaves only
        // the creator to show.
        JSONArray member = JSONArray.parseArray(task.getMembers());
        if(member != null){
            int len = member.size();
            for(int i = 0;i<len;i++){
                Contact c = ContactDaoHelper.getInstance().getDataById(member.getString(i));
                // Ids with no stored contact are dropped, and the creator is left out here because
                // the adapter shows the creator in a section of its own at the top.
                if(c != null && !c.getUid().equals(task.getCreator())){
                    mContactList.add(c);
                }
            }
        }
        mListView.setVisibility(View.VISIBLE);

        // setData sorts mContactList in place before building the rows.
        mAdapter.setData(mContactList, ContactDaoHelper.getInstance().getDataById(task.getCreator()));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
        if (eventType instanceof TaskChangeEvent) {
            // Every TaskChangeEvent first closes a showing loading dialog, so an error event only
            // ends the loading state.
            if (mLoadingDialog != null) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
            TaskChangeEvent taskChageEvent = (TaskChangeEvent) eventType;
            if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_UPDATE) {
                Task tempTask = (Task) taskChageEvent.getObject();
                // Events for other tasks, or those flagged as dynamic, are ignored; a match
                // replaces the held task so loadContact reads its new member list.
                if (tempTask.getTaskId() == task.getTaskId() && !taskChageEvent.isForDynamic()) {
                    task = tempTask;
                    loadContact();
                }
            } else if (taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_UPDATE) {
                // only the loading dialog is dismissed
            } else if (taskChageEvent.getAction() == TaskChangeEvent.ACTION_LOAD_UPDATE) {
                // The dialog is created once and reused for later load events.
                if(mLoadingDialog == null) {
                    mLoadingDialog = DialogFactory.getLoadingDialog(this, "更新中…");
                }
                mLoadingDialog.show();
            }
        }
    }

}
