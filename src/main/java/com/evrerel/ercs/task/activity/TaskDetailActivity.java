/*
 * Shows one task's detail screen: a RecyclerView whose first row is the task header, followed by
 * the task's posted "dynamics", plus a bottom send panel and a title-edit bar. onCreate resolves
 * the task from a task id or a dynamic id, builds the views, then posts a request to TaskMgr for
 * the stored dynamics. Edits made through the adapter callbacks, the send panel and the title bar
 * are all sent through TaskMgr, and their results come back as bus events that onEventMainThread
 * applies to the task field, the shared list and the menu. isResume and wantShow let a deletion
 * notice that arrives while paused be shown on the next resume.
 */
package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.app.event.message.RecordEvent;
import com.evrerel.ercs.app.event.task.DynamicDataEvent;
import com.evrerel.ercs.app.event.task.DynamicDbEvent;
import com.evrerel.ercs.app.event.task.DynamicSendEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDynamicChangeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.view.dialog.Dialog;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.contact.activity.ContactChoiceActivity;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.evrerel.ercs.message.manager.NotificationManager;
import com.evrerel.ercs.task.adapter.TaskDetailAdapter;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.evrerel.ercs.task.widget.DateTimePicker;
import com.evrerel.ercs.task.widget.DynamicSendView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Needs a non-zero INTENT_TASK_ID or INTENT_DYNAMIC_ID extra; with neither, onCreate clears task
 * notifications and finishes at once.
 */
public class TaskDetailActivity extends BaseEventActivity implements View.OnClickListener, View.OnTouchListener {
    public static final String INTENT_DYNAMIC_ID = "dynamic_id";
    public static final String INTENT_TASK_ID = "task_id";
    public static final String INTENT_TASK_SEARCH = "isForSearch";
    public static final int RESULT_SELECT_CONTACT = 1001;
    private static int RESULT_SELECT_FILE = 1003;

    /**
     * When false, finishActivity also opens MainTabActivity on tab 2 before finishing; read from
     * the intent in onCreate and reset to false by any DynamicSendEvent.
     */
    private boolean isForSearch = false;

    /**
     * Current snapshot of the task; replaced in onResume and on a successful TaskChangeEvent, and
     * the adapter must be handed the new object through updateTask to stay in step.
     */
    private Task task = null;
    /**
     * Placeholder with dynamic id 0 that always sits at index 0 so adapter position 0 is the task
     * header; real dynamics start at index 1, which is why scrolls use 1 or position + 1.
     */
    private Dynamic tempDynamic = null;
    /**
     * Passed by reference to the adapter, so every change here is made in place and followed by a
     * notify call instead of building a new list.
     */
    private List<Dynamic> mDynamicDataList = new ArrayList<>();
    private TextView mNewMsgTv = null;
    private RecyclerView mTaskListview = null;
    private TaskDetailAdapter taskDetailAdapter = null;
    private DialogFragment dateTimeFragment;
    private DialogFragment exitTaskFragment;
    /**
     * Deadline in milliseconds picked in the date dialog; set to the task's positive deadline, or
     * else the next full hour, when the dialog content is built, replaced by each picker change,
     * and read by updateDeanTime.
     */
    private long mTempTimeOfDead = 0;
    /**
     * Pattern for the dialog title: year, month, day, weekday and hour only, in the default
     * locale.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 E HH时");
    private Button mTitleCancelBtn = null;
    private Button mTitleOkBtn = null;
    private EditText mTitleEt;
    private RelativeLayout mTitleEditRl;
    private DynamicSendView mDynamicSendDsv;
    private MenuItem mActionSetitem;
    private MenuItem mActionNotifyitem;
    /**
     * Send-panel callbacks: text and voice go straight to TaskMgr, an image opens the chooser, and
     * the other hooks do nothing on this screen.
     */
    private DynamicSendView.OnDynamicSendListener mDynamicSendListener = new DynamicSendView.OnDynamicSendListener() {
        @Override
        public void onTextSend(String text, String atContactId_JSON) {
            // The sent dynamic comes back as a DynamicSendEvent; action 0 inserts it below the
            // header and clears the text box.
            TaskMgr.getInstance().sendDynamicText(task.getTaskId(), 0L, text);
        }

        @Override
        public void onImageSelect() {
            // The chosen image is read back in onActivityResult, which sends only the first path
            // of the "select_imgs" list.
            ImageChooserActivity.startImageChooserActivitySingle(TaskDetailActivity.this, "选择", "");
        }

        @Override
        public void onFileSelect() {

        }

        @Override
        public void onLocationSelect() {

        }

        @Override
        public void isUnfold() {

        }

        @Override
        public void isFold() {

        }

        @Override
        public void onMailSelect() {

        }

        @Override
        public void onJimaoSelect() {

        }

        @Override
        public void onMeetSelect() {

        }

        @Override
        public void onVoipSelect() {

        }

        @Override
        public void onVoipVideoSelect() {

        }

        @Override
        public void onVideoMeetSelect() {

        }

        @Override
        public void onVoiceSend(String uri, int length) {
            TaskMgr.getInstance().sendDynamicVoice(task.getTaskId(), 0L, uri, length);
        }

        @Override
        public void onAtEvent() {

        }

        @Override
        public void onLoadClouldMessage() {

        }
    };
    /**
     * Callbacks raised from the task header row of TaskDetailAdapter; each records an analytics
     * event and either opens an editor or sends a change through TaskMgr.
     */
    private TaskDetailAdapter.OnTaskEditListener mListener = new TaskDetailAdapter.OnTaskEditListener() {
        @Override
        public void onDeadTimeEdit() {
            // The builder and fragment are made once per activity and the same fragment is shown
            // again on later taps, so the title text set on the builder reflects the deadline at
            // first build.
            if (dateTimeFragment == null) {
                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                    @Override
                    protected void onBuildDone(final Dialog dialog) {
                        // Default proposal is the next full hour: seconds and minutes are zeroed,
                        // then HOUR is raised by one and the lenient Calendar carries over, e.g.
                        // 14:37:22 becomes 15:00:00 and 11:37 AM becomes 12:00 PM.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + 1);
                        DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.select_dt);
                        // mTempTimeOfDead starts at the date the picker displays; only
                        // onDateChanged replaces it.
                        mTempTimeOfDead = task.getTimeOfDead() != null && task.getTimeOfDead() > 0 ? task.getTimeOfDead() : calendar.getTimeInMillis();
                        // An existing positive deadline is shown in the picker; a null or zero
                        // deadline falls back to the next full hour.
                        if (task.getTimeOfDead() != null && task.getTimeOfDead() > 0){
                            dateTimePicker.setDate(task.getTimeOfDead(), "task");
                        }else {
                            dateTimePicker.setDate(calendar.getTimeInMillis(), "task");
                        }
                        dateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DateTimePicker view, long time) {
                                mTempTimeOfDead = time;
                                // Keeps the dialog title in step with the picker so the user sees
                                // the chosen date and hour.
                                dialog.setTitle(dateTimeFormat.format(new Date(time)));
                            }
                        });
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        MobclickAgent.onEvent(TaskDetailActivity.this, "TaskEditDeadline");
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // The floor is the current time truncated to the hour, so a pick inside
                        // the current hour passes: at 14:37, 14:00 is accepted and 13:00 gets the
                        // toast while super is skipped and the dialog stays up.
                        if (mTempTimeOfDead < calendar.getTimeInMillis()){
                            Toast.makeText(TaskDetailActivity.this, "截止时间不得早于当前时间", Toast.LENGTH_SHORT).show();
                        }else {
                            super.onPositiveActionClicked(fragment);
                            // The new deadline is confirmed later through a TaskChangeEvent with
                            // action 1, which refreshes the header.
                            updateDeanTime();
                        }
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };
                builder.title(dateTimeFormat.format(task.getTimeOfDead() != null && task.getTimeOfDead() > 0 ? new Date(task.getTimeOfDead()) : new Date())).line(true, true)
                        .cancel(false, false)
                        .positiveAction(getResources().getString(R.string.task_make_ok)).positiveColor(R.color.bgcor3)
                        .negativeAction(getResources().getString(R.string.task_make_cancal))
                        .contentView(R.layout.dialog_select_datetime);
                dateTimeFragment = DialogFragment.newInstance(builder);
            }
            dateTimeFragment.show(getSupportFragmentManager(), "DATETIME_FRAGMENT");
        }

        @Override
        public void onMemberEdit() {
            MobclickAgent.onEvent(TaskDetailActivity.this, "TaskEditMember");
            // Members are stored as a JSON array of user ids; a null or empty string opens
            // nothing.
            if (!TextUtils.isEmpty(task.getMembers())) {
                List<String> memberList = JSON.parseArray(task.getMembers(), String.class);
                ArrayList<Contact> list = new ArrayList<Contact>();
                // Ids with no local contact are dropped, so the count in the title is of resolved
                // contacts only: 3 ids with one unknown gives 2.
                for (String uid : memberList) {
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(uid);

                    if (contact != null) {
                        list.add(contact);
                    }
                }
                ContactChoiceActivity.showActivity(TaskDetailActivity.this, 0, "参与成员（" + list.size() + "）", list, "show_task_member", String.valueOf(task.getTaskId()));
            }
        }

        @Override
        public void onDescripEdit() {
            MobclickAgent.onEvent(TaskDetailActivity.this, "TaskEditDescription");
            TaskEditDesActivity.showActivity(TaskDetailActivity.this, task.getDescription(), task.getTaskId());
        }

        @Override
        public void onContentEdit(boolean focus, EditText et) {
            MobclickAgent.onEvent(TaskDetailActivity.this, "TaskEditTitle");
            if (focus){
                makeEdit();
            }else {
                cancelEdit();
            }
            mTitleEt = et;
        }

        @Override
        public void onAttachmentEdit(boolean guidang) {
            MobclickAgent.onEvent(TaskDetailActivity.this, "TaskEditAttachment");
            // In the archived mode the list opens only when there is at least one attachment, so
            // the empty flag passed there is false.
            if (guidang){
                if (task.getAttachNum() != null && task.getAttachNum() > 0) {
                    TaskAttachmentActivity.showActivity(TaskDetailActivity.this, "附件", task.getTaskId(), (task.getAttachNum() == 0), true);
                }
            }else {
                // A null count is stored as 0 before the == 0 comparison, which would otherwise
                // unbox null and throw.
                if (task.getAttachNum() == null){
                    task.setAttachNum(0);
                }
                MobclickAgent.onEvent(TaskDetailActivity.this, "TaskViewAttachment");
                TaskAttachmentActivity.showActivity(TaskDetailActivity.this, "附件", task.getTaskId(), (task.getAttachNum() == 0));
            }
        }
    };

    /**
     * True only between onResume and onPause; used to decide whether a dialog may be shown right
     * now.
     */
    boolean isResume = false;
    /**
     * Set when a deletion notice arrives while paused; onResume shows the notice once and clears
     * it.
     */
    boolean wantShow = false;

    public static void showActivity(Context activity, long taskId, boolean isForSearch) {
        Intent intent = new Intent(activity, TaskDetailActivity.class);

        intent.putExtra(INTENT_TASK_ID, taskId);
        intent.putExtra(INTENT_TASK_SEARCH, isForSearch);
        //在非activity context中启动activity, 必须加上 Intent.FLAG_ACTIVITY_NEW_TASK flag
        if (!(activity instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);

    }

    /**
     * Unlike showActivity, no FLAG_ACTIVITY_NEW_TASK is added, so the context passed must be an
     * Activity for startActivity to succeed.
     */
    public static void showActivityByDynamicId(Context activity, long dynamicId, boolean isForSearch) {
        Intent intent = new Intent(activity, TaskDetailActivity.class);
        intent.putExtra(INTENT_DYNAMIC_ID, dynamicId);
        intent.putExtra(INTENT_TASK_SEARCH, isForSearch);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A task id wins when both extras are present; the dynamic id is still passed to the list
        // load so it can scroll to that dynamic.
        long id = getIntent().getLongExtra(INTENT_TASK_ID, 0);
        final long dynamicId = getIntent().getLongExtra(INTENT_DYNAMIC_ID, 0);
        if (id == 0 && dynamicId == 0) {
            NotificationManager.getInstance().clearTaskNotification();
            finishActivity();
        } else {
            if (id != 0) {
                task = TaskMgr.getInstance().getTaskById(id);
            } else {
                Dynamic dynamic = TaskMgr.getInstance().getDynamicById(dynamicId);
                // The return is needed: without it the next line would read the task id from a
                // null dynamic.
                if(dynamic ==null){
                    finishActivity();
                    return;
                }
                task = TaskMgr.getInstance().getTaskById(dynamic.getTaskId());
            }
            // A task that no longer exists finishes the screen without setting a layout, so the
            // view fields stay null.
            if(task == null){
                finishActivity();
            }else{
                isForSearch = getIntent().getBooleanExtra(INTENT_TASK_SEARCH, false);
                setContentView(R.layout.activity_task_detail);
                initView();

                // Posted so the work runs after the list view is attached; it marks the task read,
                // registers it as the open detail and asks for the stored dynamics, which arrive
                // as a DynamicDataEvent.
                mTaskListview.post(new Runnable() {
                    @Override
                    public void run() {
                        TaskDaoHelper.getInstance().updateTaskRead(task.getTaskId());

                        TaskMgr.getInstance().setCurrentDetail(task.getTaskId());
                        //加载消息
                        TaskMgr.getInstance().getDynamicListFormDb(task.getTaskId(), dynamicId, true);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the task on every resume so changes saved while paused, such as from the
        // settings or description screens, are picked up; the adapter is handed the new task and
        // redrawn afterwards.
        task = TaskMgr.getInstance().getTaskById(task.getTaskId());
        if(taskDetailAdapter != null){
            if (task != null) {
                taskDetailAdapter.updateTask(task);
            }
            taskDetailAdapter.notifyDataSetChanged();
        }

        isResume = true;
        if(task !=null) {
            // The open-detail id is set here and cleared to 0L in onPause, so it is non-zero only
            // while this screen is in the foreground.
            TaskMgr.getInstance().setCurrentDetail(task.getTaskId());
        }

        // 清除任务通知
        NotificationManager.getInstance().clearTaskNotification();

        // Posted so the deferred deletion notice is shown after resume completes, when the
        // FragmentManager accepts a new dialog.
        mTaskListview.post(new Runnable() {
            @Override
            public void run() {
                if (wantShow) {
                    exitTaskFragment.show(getSupportFragmentManager(), "EXIT_TASK_FRAGMENT");
                    wantShow = false;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // Leaving the screen stops voice playback and any recording in progress in the send panel.
        VoicePlayer.getInstance().stopPlayVoice(false);
        TaskMgr.getInstance().setCurrentDetail(0L);
        mDynamicSendDsv.stopRecording();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_task, menu);
        mActionSetitem = menu.findItem(R.id.action_set);
        mActionNotifyitem = menu.findItem(R.id.action_notify);

        // Same rules as the end of initView: settings visible only while the task is not complete,
        // notify item visible only while it is muted; repeated here because the menu may be
        // created after initView, when its null checks skipped these items.
        if (task != null) {
            if (!TaskMgr.getInstance().isComplete(task.getCategory())) {
                mActionSetitem.setVisible(true);
            } else {
                mActionSetitem.setVisible(false);
            }

            if (TaskMgr.getInstance().isMute(task.getCategory())) {
                mActionNotifyitem.setVisible(true);
            } else {
                mActionNotifyitem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled; every other item, including home, falls through to
        // the base class.
        if (item.getItemId() == R.id.action_set) {
            MobclickAgent.onEvent(this, "TaskSetting");
            TaskSetActivity.showActivity(this, task.getTaskId());
        }
        return super.onOptionsItemSelected(item);
    }

    protected void initView() {
        setTitle(task.getContent());
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        // The header placeholder must be added before the adapter is created so position 0 is the
        // header from the first layout.
        tempDynamic = new Dynamic();
        tempDynamic.setDynamicId(0L);

        mNewMsgTv = (TextView) findViewById(R.id.newmsg_tv);
        mNewMsgTv.setOnClickListener(this);
        mTaskListview = (RecyclerView) findViewById(R.id.task_rv);
        mTaskListview.setHasFixedSize(true);
        mTaskListview.setItemAnimator(new DefaultItemAnimator());
        mTaskListview.setLayoutManager(new LinearLayoutManager(this));
        mTaskListview.setOnTouchListener(this);
        mDynamicDataList.add(tempDynamic);
        taskDetailAdapter = new TaskDetailAdapter(task, mDynamicDataList, this, ScreenUtil.getScreenWidth(this));
        mTaskListview.setAdapter(taskDetailAdapter);
        taskDetailAdapter.setOnTaskEditListener(mListener);
        mTitleEditRl = (RelativeLayout) findViewById(R.id.title_edit_rl);
        mTitleCancelBtn = (Button) findViewById(R.id.title_cancel_btn);
        mTitleOkBtn = (Button) findViewById(R.id.title_ok_btn);
        mTitleCancelBtn.setOnClickListener(this);
        mTitleOkBtn.setOnClickListener(this);

        mDynamicSendDsv = (DynamicSendView) findViewById(R.id.dynamic_send_dsv);
        // Posting is allowed only for an unfinished task whose members JSON array lists the
        // current user id; otherwise the send panel is hidden.
        if (!TaskMgr.getInstance().isComplete(task.getCategory()) && !TextUtils.isEmpty(task.getMembers()) && JSON.parseArray(task.getMembers(), String.class).contains(AccountManager.getInstance().getAccount().getUserId())) {
            if (mActionSetitem != null) {
                mActionSetitem.setVisible(true);
            }
            mDynamicSendDsv.setData(task.getTaskId(), mDynamicSendListener, null, "发表动态", new DynamicSendView.PLUG[]{DynamicSendView.PLUG.PIC}, (RelativeLayout) findViewById(R.id.main_layout));
        } else {
            if (mActionSetitem != null) {
                mActionSetitem.setVisible(false);
            }
            mDynamicSendDsv.setVisibility(View.GONE);
            // With the send panel gone, the list gets 5dp side padding and no bottom padding.
            mTaskListview.setPadding(ThemeUtil.dpToPx(this, 5), 0, ThemeUtil.dpToPx(this, 5), 0);
        }

        // The notify item shows only for muted tasks; the null checks cover the menu not being
        // inflated yet.
        if (TaskMgr.getInstance().isMute(task.getCategory())) {
            if (mActionNotifyitem != null) {
                mActionNotifyitem.setVisible(true);
            }
        } else {
            if (mActionNotifyitem != null) {
                mActionNotifyitem.setVisible(false);
            }
        }
    }

    private void makeEdit() {
        // isShown also considers ancestor visibility, so the bar is toggled only when it is really
        // off or on screen.
        if (!mTitleEditRl.isShown()){
            mTitleEditRl.setVisibility(View.VISIBLE);
            mDynamicSendDsv.setVisibility(View.GONE);
        }
    }

    private void cancelEdit() {
        if (mTitleEditRl.isShown()){
            mTitleEditRl.setVisibility(View.GONE);
            mDynamicSendDsv.setVisibility(View.VISIBLE);
            // Clearing focus and closing the keyboard end the edit session that the title EditText
            // started.
            if (mTitleEt != null){

                mTitleEt.clearFocus();
                KeyBoardUtil.closeKeybord(mTitleEt, this);
            }
        }
    }

    private void updateDeanTime() {
        // Same updateTask call the title edit in onClick makes, with mTempTimeOfDead in the slot
        // where that call passes 0L and null in the title slot.
        TaskMgr.getInstance().updateTask(task.getTaskId(), null, null, mTempTimeOfDead, null, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDynamicSendDsv != null) {
            mDynamicSendDsv.finish();
        }
        VoicePlayer.getInstance().stopPlayVoice(false);
        // For unfinished tasks a TaskDynamicChangeEvent tells other listeners this task's dynamics
        // may have changed while it was open.
        if (task != null && !TaskMgr.getInstance().isComplete(task.getCategory())) {
            EventBus.getDefault().post(new TaskDynamicChangeEvent(task.getTaskId()));
        }
    }

    private void finishActivity(){
        // Opened from search, only this screen closes; otherwise the main tab screen on tab 2 is
        // started first.
        if (!isForSearch){
            MainTabActivity.startFromSecondActivity(this, 2);
        }
        finish();
    }

    @Override
    public void onEventMainThread(IEventType event) {
        // Events for other tasks are logged and ignored; action 1 is a successful update, -8 a
        // failed one, 4 and 2 carry a Long task id.
        if (event instanceof TaskChangeEvent) {
            TaskChangeEvent taskChageEvent = (TaskChangeEvent) event;
            if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_UPDATE) {
                Task tempTask = (Task) taskChageEvent.getObject();
                // Updates flagged isForDynamic are skipped here; only direct task edits refresh
                // the header and show a toast.
                if (tempTask.getTaskId() == task.getTaskId() && !taskChageEvent.isForDynamic()) {
                    String str = null;
                    // A completed task gets one of two completion messages depending on whether
                    // the current user created it; anything else gets the plain success message.
                    if (TaskMgr.getInstance().isComplete(tempTask.getCategory())) {
                        if (task.getCreator().equals(AccountManager.getInstance().getAccount().getUserId())) {
                            str = getResources().getString(R.string.update_task_complete_success);
                        } else {
                            str = getResources().getString(R.string.update_task_complete_success1);
                        }
                    } else {
                        str = getResources().getString(R.string.update_task_success);
                    }
                    if (str != null){
                        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
                    }

                    // The header is row 0, so only that item is redrawn after the adapter gets the
                    // new task.
                    task = tempTask;
                    MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, update taskId=" + task.getTaskId());
                    setTitle(task.getContent());
                    taskDetailAdapter.updateTask(task);
                    taskDetailAdapter.notifyItemChanged(0);
                    // Once complete, the send panel is folded and hidden and settings hidden; this
                    // branch never shows them again.
                    if (TaskMgr.getInstance().isComplete(task.getCategory())) {
                        mActionSetitem.setVisible(false);
                        mDynamicSendDsv.pickUpView();
                        mDynamicSendDsv.setVisibility(View.GONE);
                        mTaskListview.setPadding(ThemeUtil.dpToPx(this, 5), 0, ThemeUtil.dpToPx(this, 5), 0);
                    }
                    if (TaskMgr.getInstance().isMute(task.getCategory())) {
                        if (mActionNotifyitem != null) {
                            mActionNotifyitem.setVisible(true);
                        }
                    } else {
                        if (mActionNotifyitem != null) {
                            mActionNotifyitem.setVisible(false);
                        }
                    }
                } else {
                    MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, receive update taskId=" + tempTask.getTaskId() + ", but this is " + task.getTaskId() + "; or update isForDynamic");
                }
            } else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_UPDATE){
                // On failure the header is redrawn from the unchanged task, which puts back the
                // title or deadline the user had edited.
                Toast.makeText(this, getResources().getString(R.string.update_task_error), Toast.LENGTH_SHORT).show();
                setTitle(task.getContent());
                taskDetailAdapter.updateTask(task);
                taskDetailAdapter.notifyItemChanged(0);
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_OVER_DELETE){
                // nothing to do for this action
            }else if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_DELETE_ME) {
                // Action 4 closes this screen when it matches the open task, without the main tab
                // redirect of finishActivity.
                long taskId = (Long) taskChageEvent.getObject();
                if (taskId == task.getTaskId()) {
                    finish();
                }
            } else if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_DELETE) {
                long taskId = (Long) taskChageEvent.getObject();
                if (taskId == task.getTaskId()) {
                    // Action 2 shows a notice whose confirm button finishes the screen; while
                    // paused the notice is deferred through wantShow.
                    if (exitTaskFragment == null) {
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                super.onPositiveActionClicked(fragment);
                                finish();
                            }
                        };
                        builder.message(getResources().getString(R.string.task_bydelete_message)).line(false, true)
                                .positiveAction(getResources().getString(R.string.task_make_sure));
                        exitTaskFragment = DialogFragment.newInstance(builder);
                    }
                    if (isResume) {
                        exitTaskFragment.show(getSupportFragmentManager(), "EXIT_TASK_FRAGMENT");
                    } else {
                        wantShow = true;
                    }
                    MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, delete taskId=" + taskId);
                } else {
                    MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, receive delete taskId=" + taskId + ", but this is " + task.getTaskId());
                }
            }
        } else if (event instanceof DynamicDbEvent) {
            long taskId = ((DynamicDbEvent) event).getTaskId();
            if (taskId == task.getTaskId()) {
                MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, DynamicDbEvent change " + task.getTaskId());
                // The store changed for this task, so the whole list is reloaded with 0L and
                // false, which come back as a DynamicDataEvent.
                TaskMgr.getInstance().getDynamicListFormDb(task.getTaskId(), 0L, false);
            }
        } else if (event instanceof DynamicSendEvent) {
            // After a send, back navigation always goes through the main tab screen.
            isForSearch = false;
            DynamicSendEvent dynamicSendEvent = (DynamicSendEvent) event;
            Dynamic dynamic = dynamicSendEvent.getDynamic();

            if (dynamic == null) {
                return;
            }
            if (dynamicSendEvent.getTaskId() != task.getTaskId()){
                return;
            }
            if (dynamic.getAction() == null) {
                return;
            }
            // Action 0 is a freshly sent dynamic: it goes to index 1 just under the header, and
            // content type 0 also clears the text box.
            if (dynamic.getAction().intValue() == 0) {
                mDynamicDataList.add(1, dynamic);
                taskDetailAdapter.notifyDataSetChanged();
                mTaskListview.scrollToPosition(1);
                if (dynamic.getContentType().intValue() == 0){
                    mDynamicSendDsv.clearEdit();
                }
            }else if (dynamic.getAction().intValue() == 1) {

            } else {
                // Other actions update the pending row whose packet id matches, copying the server
                // id, action and time, and stop at the first match.
                int len = mDynamicDataList.size();
                for (int i = 0; i < len; i++) {
                    if (mDynamicDataList.get(i).getPacketId() == (dynamic.getPacketId())) {
                        mDynamicDataList.get(i).setDynamicId(dynamic.getDynamicId());
                        mDynamicDataList.get(i).setAction(dynamic.getAction());
                        mDynamicDataList.get(i).setTimeOfCreate(dynamic.getTimeOfCreate());
                        taskDetailAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        } else if (event instanceof DynamicDataEvent) {
            DynamicDataEvent dde = (DynamicDataEvent) event;
            if (dde.getTaskId() == task.getTaskId()) {
                MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, DynamicDataEvent change " + task.getTaskId());
                // The list is rebuilt with the placeholder kept at index 0, so a dynamic at data
                // position 3 is adapter position 4; a negative position means no scroll.
                mDynamicDataList.clear();
                mDynamicDataList.add(tempDynamic);
                mDynamicDataList.addAll(dde.getDynamicList());
                taskDetailAdapter.notifyDataSetChanged();
                if (dde.getPosition() >= 0) {
                    MyLogger.getLogger().d("TaskDetailActivity::onEventMainThread, DynamicDataEvent change want to position " + dde.getPosition());
                    mTaskListview.scrollToPosition(dde.getPosition() + 1);
                }
            }
        } else if (event instanceof QuitContactSearchEvent) {
            // Returning from contact search only needs a redraw of the rows.
            taskDetailAdapter.notifyDataSetChanged();
        }else if ((event instanceof RecordEvent)) {
            // Recording progress is forwarded to the send panel so it can update its timer.
            mDynamicSendDsv.changeVoiceRecordTimer((RecordEvent) event);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.newmsg_tv:
                // Position 1 is the first dynamic, just below the header.
                mTaskListview.scrollToPosition(1);
                break;
            case R.id.title_cancel_btn:
                cancelEdit();
                if (mTitleEt != null){
                    // Cancel puts back the stored title only when the text differs, so an
                    // unchanged field is left alone.
                    if (!mTitleEt.getText().toString().equals(task.getContent())){
                        mTitleEt.setText(task.getContent());
                    }
                }
                break;
            case R.id.title_ok_btn:
                // A blank or whitespace-only title is refused with a toast and the bar stays open.
                if (mTitleEt != null && mTitleEt.getText().toString().trim().length() == 0){
                    Toast.makeText(this, "事儿内容不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    cancelEdit();
                    // An update is sent only when the text changed; 0L goes in the deadline slot,
                    // and the new title arrives through a TaskChangeEvent.
                    if (mTitleEt != null && !mTitleEt.getText().toString().equals(task.getContent())){
                        TaskMgr.getInstance().updateTask(task.getTaskId(), mTitleEt.getText().toString(), null, 0L, null, -1);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The send panel gets the back key first, for example to fold itself; only when it does
        // not consume it does the screen close through finishActivity.
        if(keyCode == KeyEvent.KEYCODE_BACK && mDynamicSendDsv.onKeyBack()){
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK)) {
            // Request code 1 carries the image chooser result; only the first path is sent as an
            // image dynamic.
            if (requestCode == 1) {
                if (data != null) {
                    final ArrayList<String> list = data
                            .getStringArrayListExtra("select_imgs");
                    if (list!=null && list.size() > 0) {
                        TaskMgr.getInstance().sendDynamicImage(task.getTaskId(), 0L, list.get(0));
                    }
                }
            }else if(requestCode == RESULT_SELECT_FILE){
            }
        }
    }

    /**
     * Raw Y where the current drag started; 0 means no anchor, after a fold or when no DOWN was
     * seen.
     */
    private float downY = 0;
    /**
     * Fold threshold in pixels, computed once from the system touch slop.
     */
    private int mTouchSlop = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.task_rv){
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downY = event.getRawY();
                if(mTouchSlop ==0) {
                    // Twice the scaled touch slop: a 16px slop gives a 32px threshold.
                    mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop() * 2;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A MOVE with no anchor re-anchors here, so each fold needs a fresh drag beyond
                // the threshold.
                if(downY==0){
                    downY = event.getRawY();
                }
                // fold the send panel once the list is dragged beyond twice the touch slop
                if (Math.abs(downY - event.getRawY()) > mTouchSlop) {
                    downY =0;
                    mDynamicSendDsv.pickUpView();
                }
            }

        }
        // Returning false leaves the touch to the RecyclerView so scrolling still works.
        return false;
    }
}
