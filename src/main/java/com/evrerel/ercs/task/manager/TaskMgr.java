/*
 * Keeps tasks and their dynamics in step between the server, the local database behind
 * TaskDaoHelper and the screens, which hear about every change through EventBus events. Server
 * pushes reach receivePullInfo, which arms one of two Timers; each refresh re-arms itself while
 * pushes were counted during a load or while task ids wait in needChangeDynamicList. Lists are
 * fetched with a timestamp kept in a SharedPreferences file, parsed from JSON into Task and
 * Dynamic beans, written to the database on a fixed thread pool and then announced. Outgoing
 * dynamics get a local id from a stored counter, media is uploaded first, and the server reply
 * replaces the local id with the server's. A task's category int is handled as bit flags 1, 2 and
 * 4.
 */
package com.evrerel.ercs.task.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.task.DynamicDataEvent;
import com.evrerel.ercs.app.event.task.DynamicSendEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDataEvent;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.NotificationManager;
import com.evrerel.ercs.task.fragment.TaskTabFragment;
import com.evrerel.ercs.task.utils.TaskComparable;
import com.selrilin.sdk.utils.MD5;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;

/**
 * 任务管理器
 *
 */
public class TaskMgr {

    /**
     * Single shared instance, created on first use by the synchronized getInstance.
     */
    private static TaskMgr INSTANCE = null;

    /**
     * One pool per process, sized to the processor count. Database writes, loads from the database
     * and blocking file uploads run here so the main thread is not held up; jobs from different
     * calls may run in any order.
     */
    private static final ExecutorService EXECUTOR_POOL = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * Group 1 captures the whole img tag and group 2 the src value. For <img class="x" src='a.jpg'
     * /> group 2 is a.jpg and group 3 is the text from the closing quote up to the final '>'.
     */
    public Pattern pattern = Pattern.compile("(<img[^>]+src\\s*=\\s*['\"]([^'\"]+)(['\"][^>]*)>)"); // 动态内容中图片的正则表达式

    /**
     * Holds the per-account task timestamp, one dynamic timestamp per task id, the DYNAMIC_ID
     * counter, and entries mapping a server content URL to the local file it was sent from.
     */
    private SharedPreferences taskPreferences = null; // 任务和动态的配置文件

    private HttpUtils httpUtils = null; // http处理类

    /**
     * Non-null from the moment a task refresh is scheduled until getTaskListFormWeb cancels it;
     * the Timer is not released after firing, so receivePullInfo schedules nothing new in between.
     */
    private Timer mCheckTaskTimer; // 推送收到后作为检查任务列表定时器

    /**
     * Non-null while a dynamic refresh is scheduled; getDynamicListFormWeb cancels and clears it,
     * and checkDynamicListFormWeb only arms a new one when it is null.
     */
    private Timer mCheckDynamicTimer; // 推送收到后作为检查动态列表定时器

    private TaskComparable taskComparable = null; // 任务的比较器(置顶以后，正常排序)

    /**
     * Set by the detail screen; 0 when none is open. It decides whether read=true is sent, whether
     * a notification is suppressed and whether update events are posted for a task.
     */
    private long currentDetailTaskId = 0; // 当前正在看任务详情的id

    /**
     * Set when a task list request starts and cleared by checkTaskListFormWeb.
     */
    private boolean isLoadingTask = false; // 是否更新任务列表中

    /**
     * Counts pushes flagged while a task load is running; a positive value makes
     * checkTaskListFormWeb schedule one more refresh, and CheckTaskTimerTask resets it to 0.
     */
    private int wantLoadingTask = 0; // 是否需要继续更新任务列表

    /**
     * FIFO queue of task ids whose dynamics must be fetched, kept free of duplicates by
     * putDynamicListPool. Only the head is ever scheduled, and only CheckDynamicTimerTask removes
     * it, on the main thread.
     */
    ArrayList<Long> needChangeDynamicList = new ArrayList<Long>();// 需要改变的动态列表

    private TaskMgr() {
        // The preference file is private to the app and lives as long as the singleton.
        taskPreferences = RCSApp.getInstance().getSharedPreferences("task_pref", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls cannot build two managers with separate timers and
     * queues.
     */
    public synchronized static TaskMgr getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TaskMgr();
        }
        return INSTANCE;
    }

    public void setCurrentDetail(long taskId) {
        this.currentDetailTaskId = taskId;
    }

    /**
     * Returns whatever TaskDaoHelper finds for the id; getDynamicListFormWeb copes with a null
     * result by treating the task as missing.
     */
    public Task getTaskById(long TaskId) {
        return TaskDaoHelper.getInstance().getDataById(TaskId);
    }

    public TaskComparable getComparable() {
        if (taskComparable == null) {
            taskComparable = new TaskComparable();
        }
        return taskComparable;
    }

    /**
     * Plain lookup of a stored dynamic by id through TaskDaoHelper.
     */
    public Dynamic getDynamicById(long DynamicId) {
        return TaskDaoHelper.getInstance().getDynamicDataById(DynamicId);
    }

    /**
     * 收到通知后刷新列表
     *
     * @param parserPullJSON
     */
    public void receivePullInfo(final JSONObject parserPullJSON) {
        // Pushes arrive on a worker thread; the timers, flags and queue below are used on the main
        // thread only, so the push is handled there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    receivePullInfo(parserPullJSON);
                }
            });
            return;
        }
        MyLogger.getLogger().d("TaskMgr::receivePullInfo=" + parserPullJSON.toString() + " || currentDetailTaskId=" + currentDetailTaskId);
        // Pushes whose "from" equals the logged-in user id are dropped. If "from" is missing,
        // getString yields null, equals is false, and the push is handled as coming from someone
        // else.
        if (!AccountManager.getInstance().getAccount().getUserId().equals(parserPullJSON.getString("from"))) { // 过滤自己通过其他方发using 发送的任务
            if ("task".equals(parserPullJSON.getString("module"))) { // 收到通知后刷新列表
                // A push only schedules a refresh when none is pending, so a burst of pushes
                // within the delay collapses into the one scheduled request. The forced call also
                // clears isLoadingTask before the check below runs.
                if (mCheckTaskTimer == null) {
                    MyLogger.getLogger().d("TaskMgr::receivePullInfo, current timer is null");
                    checkTaskListFormWeb(null, 1000, true);
                }
                if (isLoadingTask) {
                    MyLogger.getLogger().d("TaskMgr::receivePullInfo, current timer is work");
                    wantLoadingTask++;
                }
            } else {
                // A task_status push names, in res_id, the task whose dynamics changed; res_id
                // must be present, since getLong's result is unboxed into a long.
                if ("task_status".equals(parserPullJSON.getString("module"))) {
                    long taskId = parserPullJSON.getLong("res_id");
                    putDynamicListPool(taskId);
                }
            }
        }
    }

    /**
     * Appends taskId only if it is not already queued, then always asks checkDynamicListFormWeb to
     * arm the timer; that call does nothing while a timer is pending. The loop keeps scanning
     * after a match, which does not change the result.
     */
    private void putDynamicListPool(long taskId) {
        boolean isInLink = false;
        for (long temp : needChangeDynamicList) {
            if (temp == taskId) {
                isInLink = true;
            }
        }
        MyLogger.getLogger().d("TaskMgr::putDynamicListPool, taskId " + taskId + " isInLink " + isInLink);
        if (!isInLink) {
            needChangeDynamicList.add(taskId);
        }
        checkDynamicListFormWeb();
    }

    /**
     * 检查有没有需要更新的动态
     */
    private void checkDynamicListFormWeb() {
        MyLogger.getLogger().d("TaskMgr::checkDynamicListFormWeb, pool size is " + needChangeDynamicList.size());
        // An empty queue schedules nothing. The head is only read here, not removed, so it stays
        // queued while the 2000 ms timer waits and a repeated push for the same task is not added
        // twice.
        if (needChangeDynamicList.size() != 0) {
            long taskId = needChangeDynamicList.get(0);
            if (mCheckDynamicTimer == null) {
                MyLogger.getLogger().d("TaskMgr::checkDynamicListFormWeb, current timer is not work");
                mCheckDynamicTimer = new Timer();
                mCheckDynamicTimer.schedule(new CheckDynamicTimerTask(taskId), 2000);
            }
        }
    }

    /**
     * 检查任务列表(调整延时时间)
     *
     * @param tab
     * @param delay
     * @param forcedWork
     */
    private void checkTaskListFormWeb(TaskTabFragment.Tab tab, long delay, boolean forcedWork) {
        // Both completion paths of getTaskListFormWeb pass through here, so this is where a
        // finished load stops counting as running.
        isLoadingTask = false;
        MyLogger.getLogger().d("TaskMgr::checkTaskListFormWeb, wantLoadingTask=" + wantLoadingTask + " || forcedWork=" + forcedWork);
        // Completion calls pass forcedWork false, so a follow-up request runs only if pushes were
        // counted during the load; the forced call from receivePullInfo always schedules.
        if (forcedWork || wantLoadingTask > 0) { // 更新的时候检测这个，如果有的话，再次更新一遍，检测是否更新到了推送，还是只检测 forcedWork
            mCheckTaskTimer = new Timer();
            mCheckTaskTimer.schedule(new CheckTaskTimerTask(tab), delay > 0 ? 2000 : delay);
        }
    }

    /**
     * 跳转显示图片
     * @param context
     * @param taskId
     * @param dynamicId
     */
    public void showDynamicImage(Context context,long taskId,long dynamicId){
        // The viewer gets this query's results in order, and p becomes the index of dynamicId
        // among them, staying 0 when the id is absent.
        List<Dynamic> dynamicList = TaskDaoHelper.getInstance().queryTask_Dynamics(taskId,-1,2,0);
        if(dynamicList!=null){
            ArrayList<String> imagePath = new ArrayList<>();
            int p = 0;
            for (int i=0,len=dynamicList.size();i<len;i++) {
                Dynamic dynamic = dynamicList.get(i);
                // Media content is stored as "path-or-url?params"; a content without "?" is used
                // whole.
                String realUrl = dynamic.getContent().indexOf("?") >= 0 ? dynamic.getContent().substring(0,dynamic.getContent().indexOf("?")) : dynamic.getContent();
                if(realUrl.startsWith("http")){
                    String saveUrl = TaskMgr.getInstance().getTaskPreferences().getString(dynamic.getContent(), "");
                    File localfile = new File(saveUrl);
                    if (localfile.exists()) {
                        realUrl = "file://" + saveUrl;
                    }
                    imagePath.add(realUrl);
                }else{
                    imagePath.add("file://" + realUrl);
                }
                if (dynamic.getDynamicId() == dynamicId) {
                    p = i;
                }
            }
            ImageShowActivity.showActivity(context, imagePath, null, p);
        }
    }

    /**
     * 从数据库加载任务列表
     */
    public void getTaskListFormDb(final boolean firstLoad) {
        MyLogger.getLogger().d("TaskMgr::GetTaskListFormDb");
        EXECUTOR_POOL.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first load after start runs this reset, before the tasks are read, so
                // the list that is loaded already reflects it.
                if (firstLoad) { // 强制停掉发送出去的动态
                    TaskDaoHelper.getInstance().updateDynamicAction();
                }
                List<Task> tempList = TaskDaoHelper.getInstance().getAllData();
                if (tempList != null) {
                    for (Task task : tempList) {
                        // Attaches dynamics from the database to each task before the event, so
                        // the list screen gets tasks with their dynamics already filled in.
                        TaskMgr.getInstance().taskGetDynamic(task);
                    }
                }
                EventBus.getDefault().post(new TaskDataEvent(TaskDataEvent.RESULT_SUCCESS, firstLoad, tempList));
            }
        });
    }

    /**
     * 从网页刷取最新任务列表
     *
     * @param tab
     * @param pullTaskId 拉到的消息， 需要显示通知栏
     */
    public void getTaskListFormWeb(final TaskTabFragment.Tab tab, final long pullTaskId) {
        MyLogger.getLogger().d("TaskMgr::GetTaskListFormWeb");
        RequestParams params = new RequestParams();
        if (tab != null) {
            switch (tab) {
                case IMPORTANT:
                    params.add("category", "stared");
                    break;
                case CLOSED:
                    params.add("category", "archived");
                    break;
                default:
                    params.add("category", "active");
                    break;
            }
        }
        // Marks a load as running and cancels any pending scheduled refresh so the same list is
        // not fetched twice; clearing the field lets receivePullInfo schedule again.
        isLoadingTask = true;
        if (mCheckTaskTimer != null) {
            mCheckTaskTimer.cancel();
            mCheckTaskTimer.purge();
            mCheckTaskTimer = null;
        }
        HttpEqClient.get(HttpEqClient.Task.getUserTask(), params, getTaskHttpTimeStamp(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // 304 counts as success with a null list, which tells listeners to keep what the
                // database already shows.
                if (statusCode == 304) { // 304 返回则直接显示数据库的
                    EventBus.getDefault().post(new TaskDataEvent(TaskDataEvent.RESULT_SUCCESS, false, null));
                } else {
                    EventBus.getDefault().post(new TaskDataEvent(TaskDataEvent.RESULT_ERROR, false, null));
                }
                // The same tab is passed on so a follow-up refresh asks for the same category.
                checkTaskListFormWeb(tab, 0, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty body or non-JSON reply posts an error and returns here without calling
                // checkTaskListFormWeb, so isLoadingTask stays set and no follow-up refresh is
                // scheduled.
                if (TextUtils.isEmpty(responseString)) { // 不正确的返回
                    EventBus.getDefault().post(new TaskDataEvent(TaskDataEvent.RESULT_ERROR, false, null));
                } else {
                    JSONArray taskArray;
                    try { // 正确的返回做解析，否则显示不正确
                        taskArray = JSON.parseArray(responseString);
                    } catch (Exception e) {
                        MyLogger.getLogger().d("TaskMgr::getTaskListFormWeb, success back [" + responseString + "]is not JSON");
                        EventBus.getDefault().post(new TaskDataEvent(TaskDataEvent.RESULT_ERROR, false, null));
                        return;
                    }
                    final List<Task> tempUpdateList = new ArrayList<Task>();
                    final List<Long> tempDeleteList = new ArrayList<Long>();
                    tempUpdateList.clear();
                    tempDeleteList.clear();
                    for (int i = 0, len = taskArray.size(); i < len; i++) {
                        JSONObject tempTask = taskArray.getJSONObject(i);
                        // action_type 2 marks a task removed on the server; it is only collected
                        // for deletion, and each such entry clears the task notifications.
                        if (tempTask.containsKey("action_type") && tempTask.getInteger("action_type") == 2) {
                            tempDeleteList.add(tempTask.getLong("task_id"));
                            NotificationManager.getInstance().clearTaskNotification();
                        } else {
                            tempUpdateList.add(parseTaskJSON(tempTask));
                        }
                    }
                    // Database changes run off the main thread. Delete events go out before update
                    // events, and an update event is posted only for the task open in detail. The
                    // follow-up check is posted back to the main thread, where the timer fields
                    // are otherwise handled.
                    EXECUTOR_POOL.execute(new Runnable() {
                        @Override
                        public void run() {
                            TaskDaoHelper.getInstance().changeList(tempUpdateList, tempDeleteList);
                            for (long taskId : tempDeleteList) {
                                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.RESULT_DELETE, taskId));
                            }
                            for (Task task : tempUpdateList) { // 处理任务正在详情中的情况
                                if (task.getTaskId() == currentDetailTaskId) {
                                    EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.RESULT_UPDATE, task));
                                }
                            }
                            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    checkTaskListFormWeb(tab, 0, false);
                                }
                            });
                        }
                    });
                    // The notification uses the dynamics parsed from latest_status and runs on
                    // this thread right away, before the queued database write has necessarily
                    // finished.
                    if (pullTaskId > 0) { // 显示推送消息
                        for (Task task : tempUpdateList) {
                            if (task.getTaskId() == pullTaskId) {
                                showTaskNotification(task, task.getDynamicList());
                                break;
                            }
                        }
                    }
                    // Only the first Last-Modified header is used. Its value is parsed as a long,
                    // so "12345" is stored as 12345; a non-numeric value stores the current time
                    // instead, so the next request still sends a timestamp.
                    if (headers != null) {
                        for (Header header : headers) {
                            if (header.getName().equals("Last-Modified")) {
                                MyLogger.getLogger().d("TaskMgr::GetTaskListFormWeb, save Last-Modified is " + header.getValue());
                                try {
                                    setTaskHttpTimeStamp(Long.parseLong(header.getValue()));
                                } catch (NumberFormatException e) {
                                    setTaskHttpTimeStamp(System.currentTimeMillis());
                                    MyLogger.getLogger().e("TaskMgr::GetTaskListFormWeb, Last-Modified is not long", e);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The query runs inside a post to the main thread handler, even when called from it. Dynamics
     * are marked read before the event is posted; position is the index of dynamicId, or -1 when
     * dynamicId is 0 or below or not found.
     */
    public void getDynamicListFormDb(final long taskId,final long dynamicId, final boolean needRefresh) {
        MyLogger.getLogger().d("TaskMgr::getDynamicListFormDb, taskId=" + taskId + " || needRefresh=" + needRefresh + " || dynamicId=" + dynamicId);
        RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Dynamic> dynamicList = TaskDaoHelper.getInstance().queryTask_Dynamics(taskId, -1, -1, 0);
                if (dynamicList != null) {
                    TaskDaoHelper.getInstance().updateDynamicRead(taskId);
                    int position = -1;
                    if(dynamicId>0){
                        for(int i=0,len=dynamicList.size();i<len;i++){
                            if(dynamicList.get(i).getDynamicId()==dynamicId){
                                position = i;
                                break;
                            }
                        }
                    }

                    EventBus.getDefault().post(new DynamicDataEvent(dynamicList, taskId,position));
                }
                if (needRefresh) {
                    // Shows stored data first and then asks the server, with isPull false so no
                    // notification is raised.
                    getDynamicListFormWeb(taskId, false, "getDynamicListFormDb");
                }
            }
        });
    }

    /**
     * fromWhere 调试用
     *
     * @param taskId
     * @param isPull
     */
    public void getDynamicListFormWeb(final long taskId, final boolean isPull, String fromWhere) {
        // Cancelling the pending dynamic timer stops a scheduled fetch from running alongside this
        // one. Queued ids stay in needChangeDynamicList, and each completion path below calls
        // checkDynamicListFormWeb to schedule the next.
        MyLogger.getLogger().d("TaskMgr::getDynamicListFormWeb, taskId=" + taskId + " || isPull=" + isPull + " || fromWhere="+fromWhere);
        if (mCheckDynamicTimer != null) {
            mCheckDynamicTimer.cancel();
            mCheckDynamicTimer.purge();
            mCheckDynamicTimer = null;
        }
        RequestParams params = new RequestParams();
        // read=true is sent only while the user views this task's detail.
        if (currentDetailTaskId == taskId) {
            params.add("read", "true");
        }
        HttpEqClient.get(HttpEqClient.Task.getDynamicUrl(taskId), params, getDynamicTimeStamp(taskId), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                checkDynamicListFormWeb();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (!TextUtils.isEmpty(responseString)) {
                    JSONArray dynamicArray;
                    try { // 正确的返回做解析，否则显示不正确
                        dynamicArray = JSON.parseArray(responseString);
                    } catch (Exception e) {
                        MyLogger.getLogger().d("TaskMgr::getDynamicListFormWeb, success back [" + responseString + "]is not JSON");
                        checkDynamicListFormWeb();
                        return;
                    }
                    // If the task is not stored, a read time of 0 is used, so every dynamic with
                    // an id above 0 that another user created is parsed as unread.
                    final Task task = getTaskById(taskId);
                    final List<Dynamic> dynamicList = new ArrayList<Dynamic>();
                    for (int i = 0, len = dynamicArray.size(); i < len; i++) {
                        JSONObject tempDynamic = dynamicArray.getJSONObject(i);
                        dynamicList.add(parseDynamicJSON(tempDynamic, task == null ? 0 : task.getStatusReadTime()));
                    }
                    // Headers update the stored task. X-Status-Cnt, X-Unread-Num and X-Notice-Num
                    // must be decimal integers, because only the Last-Modified parse is guarded.
                    if (headers != null) {
                        for (Header header : headers) {
                            if (header.getName().equals("Last-Modified")) {
                                MyLogger.getLogger().d("TaskMgr::getDynamicListFormWeb, save Last-Modified is " + header.getValue());
                                try {
                                    saveDynamicTimeStamp(taskId, Long.parseLong(header.getValue()));
                                } catch (NumberFormatException e) {
                                    MyLogger.getLogger().e("TaskMgr::getDynamicListFormWeb, Last-Modified is not long", e);
                                }
                            } else if (header.getName().equals("X-Status-Cnt") && task != null) {
                                int cnt = Integer.parseInt(header.getValue());
                                if (cnt != task.getStatusCnt()) {
                                    task.setStatusCnt(cnt);
                                }
                            } else if (header.getName().equals("X-Unread-Num") && task != null) {
                                task.setUnReadNum(Integer.parseInt(header.getValue()));
                            } else if (header.getName().equals("X-Notice-Num") && task != null) {
                                task.setNoticeNum(Integer.parseInt(header.getValue()));
                            }
                        }
                        // The task is saved only when headers were present, with its update time
                        // set from the local clock.
                        if (task != null) {
                            task.setTimeOfUpdate(System.currentTimeMillis());
                            TaskDaoHelper.getInstance().replaceTask(task);
                        }
                    }
                    // isPull is true only for fetches started by CheckDynamicTimerTask. One
                    // dynamic of type 1 is enough to reload the task list once. If the task is not
                    // stored, the task list is fetched with this id so that getTaskListFormWeb
                    // raises the notification.
                    if (isPull) { // 拉取调动提示
                        if (task != null) {
                            for (Dynamic dynamic : dynamicList) {
                                if (dynamic.getType() == 1) { // 状态信息请求一次任务，更新之
                                    getTaskListFormWeb(null, 0);
                                    break;
                                }
                            }
                            showTaskNotification(task, dynamicList);
                        } else {
                            MyLogger.getLogger().d("TaskMgr::getDynamicListFormWeb, receivePull but db task is null");
                            getTaskListFormWeb(null, taskId);
                        }
                    }
                    // Writes the dynamics on the pool and announces a task update with forDynamic
                    // set; task may be null here. The next queued id is then handled on the main
                    // thread.
                    EXECUTOR_POOL.execute(new Runnable() {
                        @Override
                        public void run() {
                            TaskDaoHelper.getInstance().changeDynamicList(taskId, dynamicList);
                            TaskChangeEvent taskChangeEvent = new TaskChangeEvent(TaskChangeEvent.RESULT_UPDATE, task);
                            taskChangeEvent.setForDynamic(true);
                            EventBus.getDefault().post(taskChangeEvent);
                            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    checkDynamicListFormWeb();
                                }
                            });
                        }
                    });
                } else {
                    checkDynamicListFormWeb();
                }
            }
        });
    }


    /**
     * Nothing is shown for the task open in detail or for a muted task, which has category bit 2
     * set.
     */
    private void showTaskNotification(Task task, List<Dynamic> dynamicList) {
        if (currentDetailTaskId == task.getTaskId() ||
                TaskMgr.getInstance().isMute(task.getCategory())) { // 任务被静音或者在任务详情内
            return;
        }
        Dynamic notifyDynamic = null;
        // Picks the first dynamic in list order that is not of type 1, or of type 1 with content
        // "3", "5", "6" or "7". For a list holding a type 1 dynamic with content "1" and then a
        // text dynamic, the text one is chosen. The list size goes along as the count.
        for (Dynamic dynamic : dynamicList) {
            if (dynamic.getType() == 1) {
                if (dynamic.getContent().equals("3") ||
                        dynamic.getContent().equals("6") ||
                        dynamic.getContent().equals("5") ||
                        dynamic.getContent().equals("7")) {
                    notifyDynamic = dynamic;
                    break;
                }
            } else {
                notifyDynamic = dynamic;
                break;
            }
        }
        if (notifyDynamic != null) { // 显示通知
            NotificationManager.getInstance().showTaskNotification(task, dynamicList.size(), notifyDynamic);
        }
    }

    /**
     * Empty content does nothing. Otherwise the add form is told to close and loading to start
     * before the request; the failure event carries the content so the text can be offered again.
     */
    public void saveTask(final String content, String quote) {
        if (!TextUtils.isEmpty(content)) {
            EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_CLOSE_ADD, null));
            EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_LOAD_ADD, null));
            final RequestParams params = new RequestParams();
            if (!TextUtils.isEmpty(content)) {
                params.add("name", content);
            }
            if (!TextUtils.isEmpty(quote)) {
                params.add("quote", quote);
            }
            HttpEqClient.post(HttpEqClient.Task.getSaveTask(), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_ERROR_ADD, content));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    JSONObject taskJSON;
                    try {
                        taskJSON = JSON.parseObject(responseString);
                    } catch (Exception e) {
                        MyLogger.getLogger().d("TaskMgr::saveTask, success back [" + responseString + "]is not JSON");
                        EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_ERROR_ADD, content));
                        return;
                    }
                    // The server's copy of the new task is stored before the finish and add events
                    // go out, so a listener that reads the database sees it.
                    final Task task = parseTaskJSON(taskJSON);
                    TaskDaoHelper.getInstance().replaceTask(task);
                    EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_OVER_ADD, null));
                    EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.RESULT_ADD, task));
                }
            });
        }
    }

    /**
     * @param taskId
     * @param content
     * @param description
     * @param timeOfDead
     * @param JsonMember
     * @param category    NotChange(-1)、Star(1)、Mute(2)、Complete(4)
     */
    public void updateTask(final long taskId, final String content, final String description, final long timeOfDead, final String JsonMember, final int category) {
        // A null name or comment is left out, but an empty string is sent. Members go only when
        // non-empty, deadline only above 0, and category only above -1.
        final RequestParams params = new RequestParams();
        if (content != null) {
            params.add("name", content);
        }
        if (description != null) {
            params.add("comment", description);
        }
        if (!TextUtils.isEmpty(JsonMember)) {
            params.add("members", JsonMember);
        }
        if (timeOfDead > 0) {
            params.add("deadline", String.valueOf(timeOfDead));
        }
        if (category > -1) {
            params.add("category", String.valueOf(category));
        }
        EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_LOAD_UPDATE, null));
        HttpEqClient.put(HttpEqClient.Task.getTaskUpdateUrl(taskId), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The failure event passes the raw response body to listeners.
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_ERROR_UPDATE, responseString));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject taskJSON;
                try {
                    taskJSON = JSON.parseObject(responseString);
                } catch (Exception e) {
                    MyLogger.getLogger().d("TaskMgr::updateTask, success back [" + responseString + "]is not JSON");
                    EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_ERROR_UPDATE, null));
                    return;
                }
                Task task = parseTaskJSON(taskJSON);
                task.setDynamicList(null); // 切勿替换动态列表，在任务修改时
                TaskDaoHelper.getInstance().replaceTask(task);
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_OVER_UPDATE, null));
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.RESULT_UPDATE, task));

                // After the task is saved, its dynamics are fetched again from the server.
                getDynamicListFormWeb(task.getTaskId(), false,"updateTask");
            }
        });
    }

    /**
     * The local delete runs only after the server confirms. The finish and delete events are
     * posted right away, before the queued database delete has necessarily run.
     */
    public void deleteTask(final long taskId) {
        EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_LOAD_DELETE, null));
        HttpEqClient.delete(HttpEqClient.Task.getTaskUpdateUrl(taskId), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_ERROR_DELETE, null));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                EXECUTOR_POOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        TaskDaoHelper.getInstance().deleteTask(taskId);
                        // Resetting the stored dynamic timestamp to 0 makes a later fetch for this
                        // id start without a timestamp.
                        saveDynamicTimeStamp(taskId, 0);
                    }
                });
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_OVER_DELETE, taskId));
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.RESULT_DELETE_ME, taskId));
            }
        });
    }

    /**
     * The flag is set on the passed object inside the pool job, so the caller's object changes on
     * that thread just before the write.
     */
    public void updateReadDynamic(final Dynamic dynamic) { // 更新动态为已读（语音）
        EXECUTOR_POOL.execute(new Runnable() {
            @Override
            public void run() {
                dynamic.setVoiceRead(1);
                TaskDaoHelper.getInstance().replaceDynamic(dynamic);
            }
        });
    }

    /**
     * Removes only the local row; no server request is sent.
     */
    public void deleteDynamic(final long dynamicId, final long taskId) { // 删除动态
        EXECUTOR_POOL.execute(new Runnable() {
            @Override
            public void run() {
                TaskDaoHelper.getInstance().deleteDynamic(dynamicId);
            }
        });
    }

    /**
     * 发送动态：语音
     *
     * @param taskId
     * @param dynamicId
     */
    public void sendDynamicVoice(long taskId, long dynamicId, String filePath, int time) {
        // A new voice dynamic (id 0) needs a file path and gets "l=" plus the time, so time 5
        // gives "l=5". A non-zero id resends a stored dynamic and passes no content.
        if (!TextUtils.isEmpty(filePath) || dynamicId != 0) {
            if (dynamicId == 0) {
                String orther = "l=" + time;
                sendDynamic(taskId, dynamicId, filePath, 1, orther);
            } else {
                sendDynamic(taskId, dynamicId, null, 1, null);
            }
        }
    }

    /**
     * 发送动态：图片
     *
     * @param taskId
     * @param dynamicId
     * @param filePath  图片路径，宽和高（单位像素）以 w=&h= 参数附加
     */
    public void sendDynamicImage(long taskId, long dynamicId, String filePath) {
        if (!TextUtils.isEmpty(filePath) || dynamicId != 0) {
            if (dynamicId == 0) {
                // rect[0] is the width and rect[1] the height, so an 800 by 600 image gives
                // "w=800&h=600".
                int[] rect = BitmapUtil.getImgRectHandle(filePath);
                String orther = "w=" + rect[0] + "&h=" + rect[1];
                sendDynamic(taskId, dynamicId, filePath, 2, orther);
            } else {
                sendDynamic(taskId, dynamicId, null, 2, null);
            }
        }
    }

    /**
     * 发送动态：文本
     *
     * @param taskId
     * @param dynamicId
     * @param content
     */
    public void sendDynamicText(long taskId, long dynamicId, String content) {
        // Text has content type 0 and no extra parameters; sendDynamic ignores an empty text
        // unless an id is given.
        sendDynamic(taskId, dynamicId, content, 0, null);
    }

    /**
     * Synchronized so concurrent sends do not interleave their setup. In the shown code, action 0
     * marks a new local send, 3 a resend, -1 a failure and 2 a dynamic the server knows.
     */
    private synchronized void sendDynamic(long taskId, long dynamicId, String content, int contentType, String orther) {
        if (!TextUtils.isEmpty(content) || dynamicId != 0) {
            MyLogger.getLogger().d("TaskMgr::sendDynamic, begin");
            final Dynamic dynamic;
            if (dynamicId == 0) {
                // The counter value serves as both dynamicId and packetId until the server reply
                // replaces the dynamicId.
                long currentId = getLocalDynamicId();
                dynamic = new Dynamic();
                dynamic.setVoiceRead(1);
                MyLogger.getLogger().d("TaskMgr::sendDynamic, get local id=" + currentId);
                dynamic.setDynamicId(currentId);
                dynamic.setContentType(contentType);
                if (contentType == 0) {
                    dynamic.setContent(content);
                } else {
                    // Media content is the local path plus "?" and the parameters, unless the path
                    // already has "?" after its first character: "/s/a.jpg" with "w=8&h=6" becomes
                    // "/s/a.jpg?w=8&h=6".
                    dynamic.setContent(content.indexOf("?") > 0 ? content : content + "?" + orther);
                }
                dynamic.setTaskId(taskId);
                dynamic.setType(0);
                dynamic.setCreator(AccountManager.getInstance().getAccount().getUserId());
                dynamic.setTimeOfCreate(System.currentTimeMillis());
                dynamic.setRead(1);
                dynamic.setPacketId(currentId);
                dynamic.setAction(0); // 本地管理使用的标识
            } else {
                dynamic = TaskDaoHelper.getInstance().getDynamicDataById(dynamicId);
                dynamic.setAction(3); // 本地管理使用的标识
            }

            // Posted before any network work so the screen can show the dynamic as sending at
            // once.
            EventBus.getDefault().post(new DynamicSendEvent(dynamic, taskId));
            MyLogger.getLogger().d("TaskMgr::sendDynamic, set DynamicId=" + dynamic.getDynamicId() + " || packetId=" + dynamic.getPacketId() + " || params=" + orther);
            EXECUTOR_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    TaskDaoHelper.getInstance().replaceDynamic(dynamic);
                }
            });
            if (contentType == 0) {
                postDynamic(dynamic, content);
            } else {
                EXECUTOR_POOL.execute(new Runnable() {
                    @Override
                    public void run() { // 多媒体先传资源页面消息
                        // The local file is the content up to "?", so media content must contain
                        // "?", which new dynamics always do.
                        File file = new File(dynamic.getContent().substring(0, dynamic.getContent().indexOf("?")));
                        // When compression gives no file, the original file is kept; either way
                        // the content is rewritten with the dimensions measured from the file that
                        // will be uploaded.
                        if (dynamic.getContentType() == 2) { // 图片做压处理，重新设置宽高
                            String newFile = BitmapUtil.getCompressFile(file.getAbsolutePath());
                            if (newFile != null) {
                                file = new File(newFile);
                            }
                            int[] wh = BitmapUtil.imageCompressBack(file.getAbsolutePath());
                            dynamic.setContent(file.getAbsolutePath() + "?w=" + wh[0] + "&h=" + wh[1]);
                        }
                        UploadFileAsync.ProgressListener progressListener = new UploadFileAsync.ProgressListener() {
                            @Override
                            public void transferred(long transfererBytes, long totalBytes) {
                            }
                        };
                        // The upload blocks this pool thread; the progress listener ignores
                        // updates.
                        UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync.post("rest/uploadservices/upload", file, progressListener);
                        MyLogger.getLogger().d("TaskMgr::sendDynamic::UploadFileAsync->imageCompress, statusCode=" + responseHandler.statusCode + " || responseString=" + responseHandler.responseString);
                        if (responseHandler.statusCode == 200) { //网络发送成功
                            try {
                                JSONObject jsonObject = JSON.parseObject(responseHandler.responseString);
                                final String url = dynamic.getContentType() == 2 ? (jsonObject.getString("real_link") + "?" + dynamic.getContent().substring(dynamic.getContent().indexOf("?") + 1))
                                        : jsonObject.getString("original_link") + "?" + dynamic.getContent().substring(dynamic.getContent().indexOf("?") + 1);
                                // postDynamic starts its request from the main thread.
                                RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        postDynamic(dynamic, url); // 返回动态消息
                                    }
                                });
                            } catch (Exception e) {
                                // A reply that is not JSON, or that lacks the expected link, marks
                                // the dynamic failed exactly as a non-200 upload does.
                                MyLogger.getLogger().d("TaskMgr::UploadFileAsync, success back [" + responseHandler.responseString + "]is not JSON");
                                dynamic.setAction(-1);
                                TaskDaoHelper.getInstance().replaceDynamic(dynamic);
                                EventBus.getDefault().post(new DynamicSendEvent(dynamic, dynamic.getTaskId()));
                            }
                        } else { //网络发送失败
                            dynamic.setAction(-1);
                            TaskDaoHelper.getInstance().replaceDynamic(dynamic);
                            EventBus.getDefault().post(new DynamicSendEvent(dynamic, dynamic.getTaskId()));
                        }
                    }
                });
            }
        }
    }

    private void postDynamic(final Dynamic dynamic, final String url) {
        RequestParams httpParams = new RequestParams();
        // packet_id carries the local id, since dynamicId is still the counter value at this
        // point.
        httpParams.add("content", url);
        httpParams.add("packet_id", String.valueOf(dynamic.getDynamicId()));
        if (dynamic.getContentType() == 1) {
            httpParams.add("content_type", "audio");
        } else if (dynamic.getContentType() == 3) {
            httpParams.add("content_type", "file");
        } else if (dynamic.getContentType() == 2) {
            httpParams.add("content_type", "picture");
        } else {
            httpParams.add("content_type", "text");
        }
        HttpEqClient.post(HttpEqClient.Task.getDynamicUrl(dynamic.getTaskId()), httpParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure is recorded on the object at once, saved on the pool, and announced so
                // the screen can offer a resend.
                dynamic.setAction(-1); // 向服务器发送失败，标记将该消息置否
                EXECUTOR_POOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        TaskDaoHelper.getInstance().replaceDynamic(dynamic);
                    }
                });
                EventBus.getDefault().post(new DynamicSendEvent(dynamic, dynamic.getTaskId()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject dynamicJSON;
                try {
                    dynamicJSON = JSON.parseObject(responseString);
                } catch (Exception e) {
                    MyLogger.getLogger().d("TaskMgr::postDynamic, success back [" + responseString + "]is not JSON");
                    dynamic.setAction(-1); // 向服务器发送失败，标记将该消息置否
                    EXECUTOR_POOL.execute(new Runnable() {
                        @Override
                        public void run() {
                            TaskDaoHelper.getInstance().replaceDynamic(dynamic);
                        }
                    });
                    EventBus.getDefault().post(new DynamicSendEvent(dynamic, dynamic.getTaskId()));
                    return;
                }
                // The local content is kept before the server's content overwrites it, because the
                // copy and the URL-to-path entry below need the local path.
                String fileContent = dynamic.getContent();
                dynamic.setAction(2);
                dynamic.setDynamicId(dynamicJSON.getLong("status_id"));
                dynamic.setTimeOfCreate(dynamicJSON.getLong("create_time"));
                dynamic.setContent(dynamicJSON.getString("content"));
                if (dynamic.getContentType() == 1) { // MD5 重命名
                    // The sent voice file is copied under the MD5.Md5 name of the server content,
                    // the name parseDynamicJSON checks, so the app's own voice is not downloaded
                    // again. A failed copy is ignored.
                    File file = new File(fileContent.substring(0, fileContent.indexOf("?")));
                    File newFile = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(dynamicJSON.getString("content")) + ".amr");
                    try {
                        FileUtils.copyFile(file, newFile);
                    } catch (IOException e) {
                    }
                }
                // Maps the server content, with its query, to the local path without it;
                // showDynamicImage reads this to show the local copy.
                if (dynamic.getContentType() == 3 || dynamic.getContentType() == 2) { // 记录服务器保存的文件内容
                    taskPreferences.edit().putString(dynamic.getContent(), fileContent.substring(0, fileContent.indexOf("?"))).commit();
                }
                MyLogger.getLogger().d("TaskMgr::postDynamic, changeDynamicKey DynamicId=" + dynamic.getDynamicId() + " || packetId=" + dynamic.getPacketId());
                // The dynamic now holds the server id while packetId still holds the local id;
                // both go to changeDynamicKey.
                TaskDaoHelper.getInstance().changeDynamicKey(dynamic);
                // The task must be stored here, because its status count is incremented without a
                // null check.
                Task task = getTaskById(dynamic.getTaskId());
                task.setStatusCnt(task.getStatusCnt() + 1);
                task.setTimeOfUpdate(System.currentTimeMillis());
                TaskChangeEvent taskChangeEvent = new TaskChangeEvent(TaskChangeEvent.RESULT_UPDATE, task);
                taskChangeEvent.setForDynamic(true);
                EventBus.getDefault().post(taskChangeEvent);
                // The event goes out before the task is saved, and the send event last, after the
                // dynamic key has been changed.
                TaskDaoHelper.getInstance().replaceTask(task);
                EventBus.getDefault().post(new DynamicSendEvent(dynamic, dynamic.getTaskId()));
            }
        });
    }

    /**
     * 下载文件
     *
     * @param url
     * @param savePath
     */
    public void downLoadFile(final String url, String savePath, final RequestCallBack<File> requestCallBack) {
        // One HttpUtils is created lazily and reused for all downloads.
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        httpUtils.download(url, savePath, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                // The callback may be null; the download still runs and only the log records its
                // outcome.
                if (requestCallBack != null) {
                    requestCallBack.onStart();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> respons) {
                MyLogger.getLogger().d(url + " down Success, localFile=" + respons.result.getAbsolutePath());
                if (requestCallBack != null) {
                    requestCallBack.onSuccess(respons);
                }
            }

            @Override
            public void onFailure(HttpException e, String err) {
                MyLogger.getLogger().d(url + " down Failure, exception=" + e.getMessage());
                if (requestCallBack != null) {
                    requestCallBack.onFailure(e, err);
                }
            }
        });
    }

    /**
     * 任务json变成Task
     *
     * @param taskJson
     * @return
     */
    private Task parseTaskJSON(JSONObject taskJson) {
        // A null object gives a null task; callers then store or post null.
        if (taskJson == null) {
            return null;
        }
        Task task = new Task();
        task.setTaskId(taskJson.getLong("task_id"));
        task.setContent(taskJson.getString("name"));
        task.setCreator(taskJson.getString("creator_id"));
        task.setDescription(taskJson.getString("comment"));
        // A non-empty comment must be a JSON array, because a parse failure here is not caught.
        // The brief joins the non-empty text segments without separators: text "ab", a picture,
        // then text "c" gives "abc".
        if (!TextUtils.isEmpty(task.getDescription())) { // 描述预览
            JSONArray jsonArray = JSON.parseArray(task.getDescription()); // 多媒体描述JSON解析
            int len = jsonArray.size();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < len; i++) { //循环处理每段描述
                JSONObject object = jsonArray.getJSONObject(i);
                if ("text".equals(object.getString("type"))&&!TextUtils.isEmpty(object.getString("content"))) {
                    buffer.append(object.getString("content"));
                }
            }
            task.setDescriptionBrief(buffer.toString());
        } else {
            task.setDescriptionBrief("");
        }
        // getLongValue and getIntValue give 0 for a missing key, so absent times and counts are
        // stored as 0.
        task.setTimeOfCreate(taskJson.getLongValue("create_time"));
        task.setTimeOfDead(taskJson.getLongValue("deadline"));
        task.setTimeOfUpdate(taskJson.getLongValue("update_time"));
        task.setCategory(taskJson.getIntValue("category"));
        task.setStatusCnt(taskJson.getIntValue("status_cnt"));
        task.setStatusReadTime(taskJson.getLongValue("last_read"));
        task.setMembers(taskJson.getString("members"));
        task.setQuote(taskJson.getString("quote"));
        task.setAttachNum(taskJson.getIntValue("attachnum"));
        task.setUnReadNum(taskJson.getIntValue("unread_num"));
        task.setNoticeNum(taskJson.getIntValue("notice_num"));
        // For a quote of type message, each audio item whose MD5.Md5-named file is missing is
        // downloaded in the background. Any error in the quote is only logged and the task is
        // still returned.
        if (!TextUtils.isEmpty(task.getQuote())) { // 提前下载附件文件
            try {
                JSONObject jsonObject = JSONObject.parseObject(task.getQuote());
                if ("message".equals(jsonObject.getString("type"))) { // 消息类型
                    JSONArray jsonArray = jsonObject.getJSONArray("list"); // 消息对应多媒体
                    int len = jsonArray.size();
                    for (int i = 0; i < len; i++) { // 循环处理每个动态
                        JSONObject object = jsonArray.getJSONObject(i);
                        if ("audio".equals(object.getString("content_type"))) { // 动态对应多媒体文件规则，已发布的不管文件格式都MD5命名
                            String fileName = MD5.Md5(object.getString("content")) + ".amr";
                            File audioFile = new File(FileUtil.ACCOUNT_VOICE, fileName);
                            if (!audioFile.exists()) { // 不存在则头检测是否有下载
                                downLoadFile(object.getString("content"), audioFile.getAbsolutePath(), null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MyLogger.getLogger().e("TaskMgr task quote is not a jsonObject !");
            }
        }
        // Each dynamic whose id is at or below last_read is marked read and voice-read. If
        // latest_status cannot be parsed, the error is logged and the task's dynamic list is not
        // set.
        if (taskJson.containsKey("latest_status")) {
            List<Dynamic> dynamicList = new ArrayList<Dynamic>();
            try {
                JSONArray dynamicArray = taskJson.getJSONArray("latest_status");
                for (int i = 0, len = dynamicArray.size(); i < len; i++) { //循环处理每个动态
                    Dynamic updateDynamic = parseDynamicJSON(dynamicArray.getJSONObject(i), task.getStatusReadTime());
                    if (updateDynamic.getDynamicId() <= task.getStatusReadTime()) {
                        updateDynamic.setRead(1);
                        updateDynamic.setVoiceRead(1);
                    }
                    dynamicList.add(updateDynamic);
                }
                task.setDynamicList(dynamicList);
            } catch (Exception e) {
                MyLogger.getLogger().e("TaskMgr latest_status is not a json object !");
            }
        }
        return task;
    }

    /**
     * 动态json变成Dynamic
     *
     * @param dynamicJson
     * @return
     */
    private Dynamic parseDynamicJSON(JSONObject dynamicJson, long lastReadTime) {
        Dynamic dynamic = new Dynamic();
        dynamic.setAction(2);
        dynamic.setDynamicId(dynamicJson.getLong("status_id"));
        dynamic.setTaskId(dynamicJson.getLong("task_id"));
        dynamic.setTimeOfCreate(dynamicJson.getLong("create_time"));
        dynamic.setTimeOfUpdate(0L);
        String content = dynamicJson.getString("content");
        // A missing content becomes "", so later string calls on it do not meet null.
        if (TextUtils.isEmpty(content)) {
            dynamic.setContent("");
        } else {
            dynamic.setContent(content);
        }
        String category = dynamicJson.getString("content_type");
        if ("audio".equals(category)) {
            dynamic.setContentType(1);
            // An audio dynamic starts a background download to its MD5.Md5-named file if that file
            // is missing; the dynamic is returned without waiting.
            String fileName = MD5.Md5(dynamicJson.getString("content")) + ".amr";
            File audioFile = new File(FileUtil.ACCOUNT_VOICE, fileName);
            if (!audioFile.exists()) { // 不存在则头检测是否有下载
                downLoadFile(dynamic.getContent(), audioFile.getAbsolutePath(), null);
            }
        } else if ("picture".equals(category)) {
            dynamic.setContentType(2);
        } else if ("file".equals(category)) {
            dynamic.setContentType(3);
        } else {
            dynamic.setContentType(0);
        }
        dynamic.setCreator(dynamicJson.getString("creator_id"));
        dynamic.setVoiceRead(1);
        // With a read time of 100, id 90 is read; id 120 by the current user is read and
        // voice-read; id 120 by someone else is unread, and if it is audio, also not voice-read.
        if (dynamic.getDynamicId() <= lastReadTime) {
            dynamic.setRead(1);
        } else {
            if (dynamic.getCreator().equals(AccountManager.getInstance().getAccount().getUserId())) { // 自己的不算未读
                dynamic.setRead(1);
            } else {
                dynamic.setRead(0);
            }
            if (!(dynamic.getCreator().equals(AccountManager.getInstance().getAccount().getUserId()))) {
                if ("audio".equals(category)) {
                    dynamic.setVoiceRead(0);
                }
            }
        }
        dynamic.setType(dynamicJson.getInteger("status_type"));
        dynamic.setPacketId(0L);
        return dynamic;
    }

    /**
     * Bit 1 marks a starred task; a null category counts as not starred, so 5 is starred and 4 is
     * not.
     */
    public boolean isStar(Integer category) {
        return category == null ? false : ((category & 1) > 0);
    }

    /**
     * A null category counts as 0, so null gives 1 and 2 gives 3.
     */
    public int setStar(Integer category) {
        category = category == null ? 0 : category;
        return category | 1;
    }

    public int cancelStar(Integer category) {
        category = category == null ? 0 : category;
        return category ^ 1;
    }

    /**
     * Bit 2 marks a muted task; showTaskNotification uses it to stay quiet.
     */
    public boolean isMute(Integer category) {
        return category == null ? false : ((category & 2) > 0);
    }

    /**
     * Sets bit 2; null counts as 0, so 1 gives 3.
     */
    public int setMute(Integer category) {
        category = category == null ? 0 : category;
        return category | 2;
    }

    public int cancelMute(Integer category) {
        category = category == null ? 0 : category;
        return category ^ 2;
    }

    /**
     * Bit 4 marks a completed task; 6 is complete and 3 is not.
     */
    public boolean isComplete(Integer category) {
        return category == null ? false : ((category & 4) > 0);
    }

    /**
     * Sets bit 4; null counts as 0, so 1 gives 5.
     */
    public int setComplete(Integer category) {
        category = category == null ? 0 : category;
        return category | 4;
    }

    public int cancelComplete(Integer category) {
        category = category == null ? 0 : category;
        return category ^ 4;
    }

    /**
     * When the count returned for argument 0, held in noReadSize, is positive, the helper is
     * called with 0 and 3; otherwise with 1 and 1.
     */
    public void taskGetDynamic(Task task) {
        long noReadSize = TaskDaoHelper.getInstance().getTotalCount(task.getTaskId(), 0);
        MyLogger.getLogger().d("TaskMgr::taskGetDynamic, TaskId is " + task.getTaskId() + " noReadSize=" + noReadSize);
        if (noReadSize > 0) {
            TaskDaoHelper.getInstance().taskGetDynamic(task, 0, 3);
        } else {
            TaskDaoHelper.getInstance().taskGetDynamic(task, 1, 1);
        }
    }

    /**
     * Lets other code run work on the same pool, sharing its threads with the jobs here.
     */
    public void executeSer(Runnable runnable) {
        EXECUTOR_POOL.execute(runnable);
    }

    /**
     * Builds a path in the image loader's disk cache named by the current millisecond, so two
     * calls in the same millisecond give the same path.
     */
    public String getSaveImgPath() {
        return ImageLoader.getInstance().getDiskCache().getDirectory().getAbsolutePath() + File.separator + "img_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * The key combines user id and corporation id, so each account and corporation keeps its own
     * task timestamp and a new one starts at 0.
     */
    public void setTaskHttpTimeStamp(long timeStamp) {
        taskPreferences.edit().putLong(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_TaskHttpTimeStamp", timeStamp).commit();
    }

    public long getTaskHttpTimeStamp() {
        return taskPreferences.getLong(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_TaskHttpTimeStamp", 0);
    }

    /**
     * The key holds only the task id, so clear() is what removes it between accounts.
     */
    public void saveDynamicTimeStamp(long taskId, long timeStamp) {
        taskPreferences.edit().putLong(taskId + "_DynamicTimeStamp", timeStamp).commit();
    }

    public long getDynamicTimeStamp(long taskId) {
        return taskPreferences.getLong(taskId + "_DynamicTimeStamp", 0);
    }

    public SharedPreferences getTaskPreferences() {
        return taskPreferences;
    }

    /**
     * Synchronized so two sends cannot get the same id. The value is committed before it is
     * returned, so ids keep rising across restarts; the first is 1, and after clear() they start
     * again at 1.
     */
    public synchronized long getLocalDynamicId() {
        long newId = taskPreferences.getLong("DYNAMIC_ID", 0) + 1;
        taskPreferences.edit().putLong("DYNAMIC_ID", newId).commit();
        return newId;
    }

    /**
     * Removes every key in the file: timestamps, the id counter and the URL-to-path entries.
     */
    public void clear() { // 清除数据：退出时，切换登录名时
        taskPreferences.edit().clear().commit();
    }

    /**
     * Runs on the Timer's own thread, where it resets the push count, then hands the fetch to the
     * main thread.
     */
    private class CheckTaskTimerTask extends TimerTask {

        private TaskTabFragment.Tab tab = null;

        CheckTaskTimerTask(TaskTabFragment.Tab tab) {
            this.tab = tab;
        }

        @Override
        public void run() {
            MyLogger.getLogger().d("TaskMgr::CheckTaskTimerTask, run");
            wantLoadingTask = 0;
            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    getTaskListFormWeb(tab, 0);
                }
            });
        }
    }

    /**
     * The id captured when scheduled is always the queue head, because only the head is scheduled
     * and only this task removes entries; removal happens on the main thread right before the
     * fetch, with isPull true so a notification can be shown.
     */
    private class CheckDynamicTimerTask extends TimerTask {
        private long taskId = 0;

        CheckDynamicTimerTask(long taskId) {
            this.taskId = taskId;
        }

        @Override
        public void run() {
            MyLogger.getLogger().d("TaskMgr::CheckTaskTimerTask, run");
            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    needChangeDynamicList.remove(0);
                    getDynamicListFormWeb(taskId, true,"CheckDynamicTimerTask");
                }
            });
        }
    }
}
