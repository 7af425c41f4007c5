/*
 * Shows the settings screen for one task: a mute switch, plus buttons that depend on whether the
 * current user created the task (finish and delete for the creator, exit for everyone else). The
 * task is looked up through TaskMgr by the id in the launching intent, and the screen closes at
 * once if no task is found. Button presses open confirmation dialogs whose positive actions call
 * TaskMgr. Results come back asynchronously as TaskChangeEvent on the main thread, where they
 * refresh the view, show a loading dialog or toast, or close the screen. Switch toggles are
 * debounced through MyHandler before the update is sent.
 */
package com.evrerel.ercs.task.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.auth.activity.AuthoExplainActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * Receives task events through BaseEventActivity's onEventMainThread and button clicks through its
 * own onClick.
 */
public class TaskSetActivity extends BaseEventActivity implements View.OnClickListener {
    /**
     * Intent extra key; its value is a long task id, and 0 (the default when the extra is absent)
     * means no task.
     */
    public static final String INTENT_TASK_ID = "task_id";
    /**
     * The only message kind MyHandler handles: the debounced mute update.
     */
    public static final int MSG_WHAT_UPDATE_TASK = 0;
    /**
     * Loaded in onCreate and replaced by matching RESULT_UPDATE events; later methods assume it is
     * non-null because onCreate finishes before inflating the layout when it can't be loaded.
     */
    private Task task = null;
    /**
     * Holds this activity only weakly, so a pending delayed mute update does not keep a closed
     * screen alive.
     */
    private MyHandler myHandler = new MyHandler(this);

    private Switch mTroubleS = null;
    private Button mExitBtn = null;
    private Button mfinishBtn = null;

    /**
     * Each confirmation dialog is built on first use and reused on later clicks.
     */
    private DialogFragment exitTaskFragment;
    private DialogFragment deleteTaskFragment;
    private DialogFragment completeTaskFragment;
    private DialogFragment authoFragment;

    private Button mdeleteBtn = null;

    /**
     * Created on the first ACTION_LOAD_DELETE event and reused; dismissed on a delete error or
     * delete completion.
     */
    private Dialog mLoadingDialog;

    /**
     * Convenience starter; passing 0 as taskId makes the started screen finish immediately.
     */
    public static void showActivity(Context context, long taskId) {
        Intent intent = new Intent(context, TaskSetActivity.class);
        intent.putExtra(INTENT_TASK_ID, taskId);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, which is handled the same as an unknown task.
        long taskId = getIntent().getLongExtra(INTENT_TASK_ID, 0l);
        if (taskId == 0) {
            finishActivity();
            return;
        }
        // A null result means the id has no local task, so the screen closes without setting a
        // layout.
        task = TaskMgr.getInstance().getTaskById(taskId);
        if (task == null) {
            finishActivity();
            return;
        }
        // The layout is set only once the task is known, because initView reads task for the
        // title.
        setContentView(R.layout.activity_task_set);
        initView();
        initdata();
    }

    protected void initView() {
        setTitle(task.getContent());
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mTroubleS = (Switch) findViewById(R.id.trouble_s);
        mExitBtn = (Button) findViewById(R.id.exit_btn);
        mfinishBtn = (Button) findViewById(R.id.finish_btn);
        mdeleteBtn = (Button) findViewById(R.id.delete_btn);

        mExitBtn.setOnClickListener(this);
        mfinishBtn.setOnClickListener(this);
        mdeleteBtn.setOnClickListener(this);

    }

    private void initdata() {
        // The listener is detached before setChecked so that setting the state from code, which
        // happens on every call including refreshes after events, does not count as a user toggle
        // and send an update.
        mTroubleS.setOnCheckedChangeListener(null);
        // Whether the task is muted is derived from its category value.
        mTroubleS.setChecked(TaskMgr.getInstance().isMute(task.getCategory()));
        mTroubleS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    MobclickAgent.onEvent(TaskSetActivity.this, "TaskOnMute");
                }
                // The new category value is computed now, with setMute or cancelMute, and carried
                // in arg1. Any pending update is removed before a new one is scheduled 500 ms
                // later, so rapid toggles send only the last state. For example, switching on and
                // then off 200 ms apart sends just the off value, 500 ms after the second toggle.
                Message message = myHandler.obtainMessage();
                message.what = MSG_WHAT_UPDATE_TASK;
                message.arg1 = isChecked ? TaskMgr.getInstance().setMute(task.getCategory()) : TaskMgr.getInstance().cancelMute(task.getCategory());
                myHandler.removeMessages(MSG_WHAT_UPDATE_TASK);
                myHandler.sendMessageDelayed(message, 500);
            }
        });


        // Comparing the creator id with the logged-in user's id decides which buttons stay
        // visible.
        if (task.getCreator().equals(AccountManager.getInstance().getAccount().getUserId())) {
            mExitBtn.setVisibility(View.GONE);
        } else {
            mfinishBtn.setVisibility(View.GONE);
            mdeleteBtn.setVisibility(View.GONE);
        }
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof TaskChangeEvent) {
            TaskChangeEvent taskChageEvent = (TaskChangeEvent) iEventType;
            // A failed update first calls initdata to put the switch back to the stored task's
            // mute state, then reads the event payload as a JSON string.
            if (taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_UPDATE) {
                initdata();
                try {
                    JSONObject jsonObject = JSON.parseObject((String) taskChageEvent.getObject());
                    if (jsonObject.containsKey("error")) {
                        // The error code is lowercased before comparison, so any casing of
                        // task_exceed_limit opens the limit dialog.
                        String action = jsonObject.getString("error").toLowerCase();
                        if ("task_exceed_limit".equals(action)) {
                            if (authoFragment == null) {
                                authoFragment = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);

                                        // An administrator is sent to the explanation screen;
                                        // anyone else is shown the contact detail of the first
                                        // entry in the corporation's admins JSON array.
                                        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();

                                        if (corporation.isAdministrator()) {
                                            AuthoExplainActivity.showActivity(TaskSetActivity.this);
                                        } else {
                                            JSONArray jsonArray = JSONArray.parseArray(corporation.getAdmins());
                                            Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                                            ContactDetailActivity.showDetailActivity(TaskSetActivity.this, contact);
                                        }

                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                }.message(getResources().getString(R.string.task_autho_message))
                                        .line(false, true)
                                        .negativeAction(getResources().getString(R.string.task_autho_ok))
                                        .positiveAction(AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator() ?
                                                getResources().getString(R.string.task_autho_go) : getResources().getString(R.string.task_autho_notif)));
                            }
                            authoFragment.show(getSupportFragmentManager(), "AUTHO_TASK_FRAGMENT");
                        }
                    }

                } catch (Exception e) {
                    // Any failure while parsing or casting the payload is only logged; the switch
                    // has already been reset by then.
                    MyLogger.getLogger().d("TaskSetActivity::onEventMainThread, update error");
                }
            } else if (taskChageEvent.getAction() == TaskChangeEvent.ACTION_LOAD_UPDATE
                    || taskChageEvent.getAction() == TaskChangeEvent.ACTION_OVER_UPDATE) {
                // these actions need no handling on this screen
            } else if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_UPDATE) {
                // RESULT_UPDATE carries the updated Task, which is applied only when its id
                // matches this screen's task.
                Task tempTask = (Task) taskChageEvent.getObject();
                if (tempTask.getTaskId() == task.getTaskId()) {
                    MyLogger.getLogger().d("TaskSetActivity::onEventMainThread, update taskId=" + tempTask.getTaskId());

                    // When the new category marks the task complete the screen closes; otherwise
                    // the fresh task replaces the old one and the switch and buttons are
                    // refreshed.
                    if (TaskMgr.getInstance().isComplete(tempTask.getCategory())) {
                        finish();
                    } else {
                        task = tempTask;
                        initdata();
                    }
                } else {
                    MyLogger.getLogger().d("TaskSetActivity::onEventMainThread, receive update taskId=" + tempTask.getTaskId() + ", but this is " + task.getTaskId());
                }
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_DELETE){
                // On a failed delete or exit, the loading dialog is hidden and the toast wording
                // depends on whether the user created the task.
                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                }
                String info;
                if (task.getCreator().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    info = getResources().getString(R.string.task_delete_failure);
                }else{
                    info = getResources().getString(R.string.task_exit_failure);
                }
                Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_LOAD_DELETE){
                // ACTION_LOAD_DELETE shows the loading dialog while a delete or exit is in
                // progress.
                if(mLoadingDialog == null){
                    mLoadingDialog= DialogFactory.getLoadingDialog(this,"处理中…");
                }
                mLoadingDialog.show();
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_OVER_DELETE){
                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                }
            }else if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_DELETE) {
                // The payload is a boxed long task id; the cast unboxes it. A matching id closes
                // the screen without a toast.
                long taskId = (long) taskChageEvent.getObject();
                if (taskId == task.getTaskId()) {
                    finish();
                }
            } else if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_DELETE_ME) {
                // RESULT_DELETE_ME also closes the screen for a matching id, but first shows a
                // success toast worded for delete or exit, again chosen by creator.
                long taskId = (long) taskChageEvent.getObject();
                if (taskId == task.getTaskId()) {
                    String info;
                    if (task.getCreator().equals(AccountManager.getInstance().getAccount().getUserId())) {
                        info = getResources().getString(R.string.task_delete_success);
                    }else{
                        info = getResources().getString(R.string.task_exit_success);
                    }
                    Toast.makeText(this,info, Toast.LENGTH_SHORT).show();
                    MyLogger.getLogger().d("TaskSetActivity::onEventMainThread, delete taskId=" + taskId);
                    finish();
                } else {
                    MyLogger.getLogger().d("TaskSetActivity::onEventMainThread, receive delete taskId=" + taskId + ", but this is " + task.getTaskId());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Exit and delete both call deleteTask with this task's id; they differ only in dialog
            // text and analytics event name.
            case R.id.exit_btn:
                if(exitTaskFragment == null){
                    exitTaskFragment = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                        @Override
                        public void onPositiveActionClicked(DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                            MobclickAgent.onEvent(TaskSetActivity.this, "TaskExit");
                            // Progress and outcome arrive later as ACTION_LOAD_DELETE,
                            // ACTION_ERROR_DELETE and RESULT_DELETE_ME events.
                            TaskMgr.getInstance().deleteTask(task.getTaskId());
                        }
                        @Override
                        public void onNegativeActionClicked(DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    }.message(getResources().getString(R.string.task_exit_message)).line(false,true)
                            .positiveAction(getResources().getString(R.string.task_make_exit)).positiveColor(R.color.cor8)
                            .negativeAction(getResources().getString(R.string.task_make_cancal)));
                }
                exitTaskFragment.show(getSupportFragmentManager(), "EXIT_TASK_FRAGMENT");
                break;
            case R.id.delete_btn:
                if(deleteTaskFragment == null){
                    deleteTaskFragment = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                        @Override
                        public void onPositiveActionClicked(DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                            MobclickAgent.onEvent(TaskSetActivity.this, "TaskDelete");
                            // Shown only to the creator, since the delete button is hidden for
                            // others.
                            TaskMgr.getInstance().deleteTask(task.getTaskId());
                        }
                        @Override
                        public void onNegativeActionClicked(DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    }.message(getResources().getString(R.string.task_delete_message)).line(false,true)
                            .positiveAction(getResources().getString(R.string.task_make_delete)).positiveColor(R.color.cor8)
                            .negativeAction(getResources().getString(R.string.task_make_cancal)));
                }
                deleteTaskFragment.show(getSupportFragmentManager(), "DELETE_TASK_FRAGMENT");
                break;
            case R.id.finish_btn:
                if(completeTaskFragment == null){
                    completeTaskFragment = DialogFragment.newInstance(new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                        @Override
                        public void onPositiveActionClicked(DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                            MobclickAgent.onEvent(TaskSetActivity.this, "TaskArchiving");
                            // Sends only the task id and the category returned by setComplete; the
                            // other arguments are null or 0, as in the mute update, and the
                            // RESULT_UPDATE event that follows closes the screen once the category
                            // reads as complete.
                            TaskMgr.getInstance().updateTask(task.getTaskId(), null, null, 0l, null, TaskMgr.getInstance().setComplete(task.getCategory()));
                        }
                        @Override
                        public void onNegativeActionClicked(DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }

                    }.message(getResources().getString(R.string.task_complete_message)).line(false,true)
                            .positiveAction(getResources().getString(R.string.task_make_complete)).positiveColor(R.color.bgcor3)
                            .negativeAction(getResources().getString(R.string.task_make_cancal)));
                }
                completeTaskFragment.show(getSupportFragmentManager(), "COMPLETE_TASK_FRAGMENT");
                break;
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; the weak reference is its only
     * link.
     */
    static class MyHandler extends Handler {
        WeakReference<TaskSetActivity> mActivity;

        MyHandler(TaskSetActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the queued mute update is dropped.
            TaskSetActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_UPDATE_TASK:
                    // Uses the activity's current task id with the category value computed when
                    // the switch was toggled.
                    TaskMgr.getInstance().updateTask(theActivity.task.getTaskId(), null, null, 0l, null, msg.arg1);
                    break;
            }
        }
    }


}
