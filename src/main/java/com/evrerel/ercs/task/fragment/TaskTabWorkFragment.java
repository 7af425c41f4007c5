/*
 * Shows one filtered page of the task list for the tab passed in its arguments, keeping a local
 * list that an adapter renders. All pages listen to the same event bus. Each loaded or changed
 * task is checked against the page's own filter: not complete for ONGOING, starred and not
 * complete for IMPORTANT, complete for CLOSED. Only the ONGOING page starts a load and shows the
 * add-task card. The card is opened and closed by TaskChangeEvent codes, and its cancel button
 * posts such a code itself. Every list change goes through a helper that then recomputes the list
 * background, and the handler then notifies the adapter.
 */
package com.evrerel.ercs.task.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDataEvent;
import com.evrerel.ercs.app.event.task.TaskDynamicChangeEvent;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.task.activity.TaskDetailActivity;
import com.evrerel.ercs.task.adapter.TaskTabAdapter;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主页项目列表
 */
public class TaskTabWorkFragment extends Fragment implements Handler.Callback, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener{
    /**
     * Also read by TaskTabFragment's pager adapter to match restored page fragments to their tab
     * slot.
     */
    public static final String INTENT_ARGUMENT_TYPE = "TAB_TYPE";
    /**
     * Handed to the adapter once; the code always changes it in place (clear, addAll, add, remove)
     * and never reassigns it, then notifies the adapter.
     */
    private List<Task> mTaskDataList = new ArrayList<>();
    private RecyclerView mTaskListview = null;
    private TaskTabAdapter taskTabAdapter = null;
    private SwipeRefreshLayout mSwipeLayout = null;

    private LinearLayout mCardView;

    private EditText mAddTaskEt;
    private Button mAddTaskCancelBt;
    private Button mAddTaskAddBt;

    /**
     * Defaults to ONGOING when the fragment has no arguments.
     */
    private TaskTabFragment.Tab tab = TaskTabFragment.Tab.ONGOING;

    public static TaskTabWorkFragment newInstance(TaskTabFragment.Tab tab) {
        TaskTabWorkFragment fragment = new TaskTabWorkFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_ARGUMENT_TYPE, tab);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            tab = (TaskTabFragment.Tab) bundle.get(INTENT_ARGUMENT_TYPE);
        }
        // Registration spans onCreate to onDestroy, so events can arrive after onDestroyView; the
        // view fields keep their last references then.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_work, container, false);

        // Twice the platform touch slop; for example, a scaled slop of 8 px gives a 16 px drag
        // threshold for closing the keyboard in onTouch.
        mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 2;
        mSwipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe);
        mSwipeLayout.setOnRefreshListener(this);
        mTaskListview = (RecyclerView) v.findViewById(R.id.task_rv);
        mTaskListview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        mTaskListview.setHasFixedSize(true);
        mTaskListview.setItemAnimator(new DefaultItemAnimator());
        mTaskListview.setLayoutManager(new LinearLayoutManager(getActivity()));
        taskTabAdapter = new TaskTabAdapter(mTaskDataList, getActivity());
        mTaskListview.setAdapter(taskTabAdapter);
        // This replaces the listener set just above, so onTouch below is the one that takes
        // effect.
        mTaskListview.setOnTouchListener(this);

        taskTabAdapter.setOnItemClickListener(new TaskTabAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Task task) {
                if(task != null) {
                    MobclickAgent.onEvent(getActivity(), "TaskDetail");
                    // The false argument is passed straight through to the detail screen.
                    TaskDetailActivity.showActivity(getActivity(), task.getTaskId(), false);
                }
            }
        });

        mCardView = (LinearLayout)v.findViewById(R.id.add_task_cv);
        mAddTaskEt = (EditText) mCardView.findViewById(R.id.add_task_et);
        mAddTaskCancelBt = (Button) mCardView.findViewById(R.id.add_task_cancel_bt);
        mAddTaskAddBt = (Button) mCardView.findViewById(R.id.add_task_add_bt);

        mAddTaskEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString().trim();
                if(input.length() > 0) {
                    mAddTaskAddBt.setEnabled(true);
                }else {
                    mAddTaskAddBt.setEnabled(false);
                }
            }
        });

        mAddTaskCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Broadcast rather than handled locally: every page hides its card and closes the
                // keyboard, and TaskTabFragment unlocks paging.
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_OVER_ADD,null));
            }
        });

        mAddTaskAddBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the untrimmed text; the result comes back later as a TaskChangeEvent (for
                // example action 3 to insert, or -2/-4 to lock or unlock the input).
                TaskMgr.getInstance().saveTask(mAddTaskEt.getText().toString(),null);
            }
        });

        goToLoadTaskData();

        return v;
    }


    /**
     * Only the ONGOING page starts a load; the other pages fill from the same TaskDataEvent
     * broadcast, each applying its own filter. Posting to the list view defers the spinner and the
     * load until the view is in the message queue.
     */
    private void goToLoadTaskData() {
        if(tab == TaskTabFragment.Tab.ONGOING) {
            mTaskListview.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getLogger().d("TaskTabWorkFragment::onCreateView, tab ONGOING show Swipe");
                    if(!mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(true);
                    }
                    MyLogger.getLogger().d("TaskTabFragment::onCreateView, want to GetTaskListFormDb");
                    TaskMgr.getInstance().getTaskListFormDb(true);
                }
            });
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard only while the add card is visible, so it does not stay up over
        // another screen.
        if (mCardView.isShown()) {
            KeyBoardUtil.closeKeybord(mAddTaskEt, getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event bus calls this on the main thread for posted IEventType events; the instanceof
     * chain dispatches by concrete type, and unmatched types are ignored.
     */
    public void onEventMainThread(IEventType eventType) {
        if(eventType instanceof  TaskDataEvent) {
            TaskDataEvent taskDataEvent = (TaskDataEvent)eventType;
            MyLogger.getLogger().d("TaskTabWorkFragment::onEventMainThread, Result=" + taskDataEvent.getResult());

            // On a first load, the ONGOING page keeps the spinner on and asks the web for fresh
            // tasks a second later. Any later data event turns the spinner off, which is also how
            // a pull-to-refresh spinner ends.
            if(taskDataEvent.isFirstLoad()) {
                if(tab == TaskTabFragment.Tab.ONGOING) {
                    MyLogger.getLogger().d("TaskTabWorkFragment::onEventMainThread, tab is ongoing & firstload");
                    if(!mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(true);
                    }
                    mSwipeLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TaskMgr.getInstance().getTaskListFormWeb(null, 0L);
                        }
                    }, 1000);
                }
            }else {
                if(mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }

            // Result 1 replaces the list; any other result leaves the current list and shows a
            // network error toast.
            if (taskDataEvent.getResult() == TaskDataEvent.RESULT_SUCCESS) {
                changeTaskList(taskDataEvent.getTaskList());
                taskTabAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }else if(eventType instanceof QuitContactSearchEvent) {
            taskTabAdapter.notifyDataSetChanged();
        }else if(eventType instanceof TaskDynamicChangeEvent) {
            TaskDynamicChangeEvent dynamicChangeEvent = (TaskDynamicChangeEvent)eventType;
            // Clears that task's cached dynamics and redraws only its row; -1 means the task is
            // not on this page, so nothing is redrawn.
            int position = updateDynamicList(dynamicChangeEvent.taskId);
            MyLogger.getLogger().d("TaskTabWorkFragment::onEventMainThread, DynamicChange, taskId=" + dynamicChangeEvent.taskId + " || position=" + position);
            if(position >= 0) {
                taskTabAdapter.notifyItemChanged(position);
            }
        }else if(eventType instanceof TaskChangeEvent) {
            TaskChangeEvent taskChageEvent = (TaskChangeEvent)eventType;
            if(taskChageEvent.getAction() == TaskChangeEvent.RESULT_ADD) { //添加
                MyLogger.getLogger().d("TaskTabWorkFragment::onEventMainThread, add");
                // New tasks appear only on the ONGOING page, at the top. The range change
                // refreshes rows that shifted down by one, and the scroll keeps the new task
                // visible.
                if(taskChageEvent.getObject() != null && tab == TaskTabFragment.Tab.ONGOING) {
                    addTaskList(0, (Task) taskChageEvent.getObject());
                    taskTabAdapter.notifyItemInserted(0);
                    taskTabAdapter.notifyItemRangeChanged(0,taskTabAdapter.getItemCount());
                    mTaskListview.scrollToPosition(0);
                }
            }else if(taskChageEvent.getAction() == TaskChangeEvent.RESULT_UPDATE) { //更新
                MyLogger.getLogger().d("TaskTabWorkFragment::onEventMainThread, update");
                // The updated task is removed here and re-added only if it still passes this
                // page's filter. For example, a task marked complete leaves ONGOING and IMPORTANT
                // and joins CLOSED.
                updateTaskList((Task) taskChageEvent.getObject());
                taskTabAdapter.notifyDataSetChanged();
            }else if(taskChageEvent.getAction() == TaskChangeEvent.RESULT_DELETE
                  || taskChageEvent.getAction() == TaskChangeEvent.RESULT_DELETE_ME) { //delete
                MyLogger.getLogger().d("TaskTabWorkFragment::onEventMainThread, delete");
                // For delete actions the event object is the task id, unboxed from a Long.
                deleteTaskList((Long) taskChageEvent.getObject());
                taskTabAdapter.notifyDataSetChanged();
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_WANT_ADD) { //显示添加控件
                if(tab == TaskTabFragment.Tab.ONGOING) {
                   lockView(true);
                }
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_OVER_ADD) { //取消添加控件
                KeyBoardUtil.closeKeybord(mAddTaskEt, getActivity());
                if(mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
                if(tab == TaskTabFragment.Tab.ONGOING) {
                    lockView(false);
                }
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_CLOSE_ADD) { //关闭键盘
                KeyBoardUtil.closeKeybord(mAddTaskEt, getActivity());
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_LOAD_ADD) { //锁住输入框
                // Disables the whole input while a save is in progress; action -4 re-enables it
                // and reports a network error.
                mAddTaskEt.setEnabled(false);
                mAddTaskCancelBt.setEnabled(false);
                mAddTaskAddBt.setEnabled(false);
            }else if(taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_ADD) { //打开输入框
                mAddTaskEt.setEnabled(true);
                mAddTaskCancelBt.setEnabled(true);
                mAddTaskAddBt.setEnabled(true);
                Toast.makeText(getActivity(), "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }else if(eventType instanceof ChangeCropEvent) {
            // The list is cleared and redrawn before reloading, so no task from the previous set
            // stays on screen during the load.
            mTaskDataList.clear();
            setRecyclerViewBg();
            taskTabAdapter.notifyDataSetChanged();
            goToLoadTaskData();
        }
    }

    /**
     * Raw Y of the current drag anchor; 0 means no anchor, so the next move event sets one.
     */
    float downY = 0;
    private int mTouchSlop = 0;
    /**
     * While the add card is shown, a vertical drag longer than mTouchSlop closes the keyboard. For
     * example, with a down at 500 and a slop of 16, a move to 480 (20 > 16) closes it and clears
     * the anchor. Returning false leaves scrolling to the RecyclerView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.task_rv && mCardView.isShown()) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                downY =  event.getRawY();
            }else if(event.getAction() == MotionEvent.ACTION_UP) {
            }else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                if(downY == 0) {
                    downY =  event.getRawY();
                }
                if(Math.abs(downY -  event.getRawY()) > mTouchSlop) {
                    downY = 0;
                    KeyBoardUtil.closeKeybord(mAddTaskEt, getActivity());
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Showing the card disables pull-to-refresh, clears and focuses the input, and opens the
     * keyboard. The add button starts disabled until text is typed. Hiding the card only
     * re-enables refresh and removes the card from layout.
     */
    public void lockView(boolean isShow) {
        MyLogger.getLogger().d("TaskTabWorkFragment::lockView, want to show addView is " + isShow);
        if(isShow) {
            mSwipeLayout.setEnabled(false);
            mAddTaskEt.setText("");
            mAddTaskEt.setEnabled(true);
            mAddTaskCancelBt.setEnabled(true);
            mAddTaskAddBt.setEnabled(false);
            mAddTaskEt.requestFocus();
            KeyBoardUtil.openKeybord(mAddTaskEt, getActivity());
            mCardView.setVisibility(View.VISIBLE);
        }else {
            mSwipeLayout.setEnabled(true);
            mCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by task id; it stops at the first match and returns its index, or -1.
     */
    private int updateDynamicList(long taskId) {
        int len = mTaskDataList.size();
        int index = -1;
        for(int i = 0; i < len; i++) {
            Task tempTask = mTaskDataList.get(i);
            if(tempTask.getTaskId() == taskId) {
                tempTask.setDynamicList(null);
                index = i;
                break;
            }
        }

        return index;
    }

    private void addTaskList(int index, Task task) {
        mTaskDataList.add(index, task);

        setRecyclerViewBg();
    }

    /**
     * Removes at most the first task with a matching id, then re-adds the given task by the same
     * per-tab rules as changeTaskList, and re-sorts. Only this path sorts; full loads keep the
     * incoming order.
     */
    private void updateTaskList(Task task) {
        int len = mTaskDataList.size();
        for(int i = 0; i < len; i++) {
            Task temptask = mTaskDataList.get(i);
            if(temptask.getTaskId() == task.getTaskId()) {
                mTaskDataList.remove(temptask);
                break;
            }
        }

        // The ONGOING, IMPORTANT and CLOSED checks must stay in sync with changeTaskList, or an
        // updated task could land on a different page than a reloaded one.
        if(tab == TaskTabFragment.Tab.ONGOING && !TaskMgr.getInstance().isComplete(task.getCategory()) ) { //未完成
            mTaskDataList.add(task);
        }

        if(tab == TaskTabFragment.Tab.IMPORTANT && TaskMgr.getInstance().isStar(task.getCategory())&& !TaskMgr.getInstance().isComplete(task.getCategory())) { //重要，并且未完成
            mTaskDataList.add(task);
        }

        if(tab == TaskTabFragment.Tab.CLOSED && TaskMgr.getInstance().isComplete(task.getCategory())) { //完成
            mTaskDataList.add(task);
        }

        Collections.sort(mTaskDataList, TaskMgr.getInstance().getComparable());

        setRecyclerViewBg();
    }

    private void deleteTaskList(long taskId) {
        // Removing while iterating is allowed only because the loop breaks right after; continuing
        // the loop would throw ConcurrentModificationException.
        for(Task temptask : mTaskDataList) {
            if(temptask.getTaskId() == taskId) {
                mTaskDataList.remove(temptask);
                break;
            }
        }

        setRecyclerViewBg();
    }

    /**
     * A null list leaves the current contents untouched. Filtering into a temporary list first
     * keeps the shared list unchanged until it is replaced in one step.
     */
    private void changeTaskList(List<Task> dbtaskList) {
        if(dbtaskList != null) {
            List<Task> tempTask = new ArrayList<>();
            for (Task task : dbtaskList) {
                if(tab == TaskTabFragment.Tab.ONGOING && !TaskMgr.getInstance().isComplete(task.getCategory()) ) { //未完成
                    tempTask.add(task);
                    continue;
                }

                // A task that is starred and not complete also passes the ONGOING check in the
                // IMPORTANT page's own filter pass, so it appears on both pages.
                if(tab == TaskTabFragment.Tab.IMPORTANT && TaskMgr.getInstance().isStar(task.getCategory()) && !TaskMgr.getInstance().isComplete(task.getCategory())) { //重要，并且未完成
                    tempTask.add(task);
                    continue;
                }

                if(tab == TaskTabFragment.Tab.CLOSED && TaskMgr.getInstance().isComplete(task.getCategory())) { //完成
                    tempTask.add(task);
                }
            }

            mTaskDataList.clear();
            mTaskDataList.addAll(tempTask);
            setRecyclerViewBg();
        }
    }

    /**
     * The background color is applied only when the list holds real entries. A single task whose
     * id is 0 gets no background, the same as an empty list.
     */
    private void setRecyclerViewBg() {
        if (mTaskDataList.size() > 0) {
            if (mTaskDataList.size() == 1 && mTaskDataList.get(0).getTaskId() == 0) {
                mTaskListview.setBackgroundResource(0);
            } else {
                mTaskListview.setBackgroundColor(getResources().getColor(R.color.bgcor2));
            }
        } else {
            mTaskListview.setBackgroundResource(0);
        }
    }

    /**
     * Pull-to-refresh always fetches from the web; the spinner is cleared when the resulting
     * TaskDataEvent arrives (not first load).
     */
    @Override
    public void onRefresh() {
        MyLogger.getLogger().d("TaskTabWorkFragment::onRefresh");
        TaskMgr.getInstance().getTaskListFormWeb(null, 0L);
    }
}
