/*
 * Lists the people in one attendance state on a given day. showActivity passes the day, a state
 * code and a count. initData sets the title and the summary line from the code and asks
 * AttendanceMgr for the list. The result arrives later as a StateDetailsListEvent on the main
 * thread; the handler refills the adapter's backing list in place and refreshes the view.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.attendance.StateDetailsListEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.discover.attendance.adapter.StateListAdapter;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;

import java.util.ArrayList;

public class StatisticsDetailActivity extends BaseEventActivity {

    private RecyclerView rvList;
    /**
     * The adapter is built on this same list object, so updates clear and refill it instead of
     * replacing it.
     */
    private ArrayList<String> stateDetailList = new ArrayList<>();
    private StateListAdapter mAdapter = null;
    private String day,state;
    private TextView tvSum;
    public static void showActivity(Context context,String day,String state,int num) {
        Intent intent = new Intent(context, StatisticsDetailActivity.class);
        intent.putExtra("day",day);
        intent.putExtra("state",state);
        intent.putExtra("num",num);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_detail);
        initView();
        initData();
    }


    private void initView() {
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
        rvList = (RecyclerView) findViewById(R.id.rv_list);
        tvSum = (TextView) findViewById(R.id.tv_sum);
        rvList.setHasFixedSize(true);
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new StateListAdapter(stateDetailList, this,true);
        rvList.setAdapter(mAdapter);
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof StateDetailsListEvent) {
            StateDetailsListEvent mEvent = (StateDetailsListEvent) iEventType;
            // A failed result leaves the previous rows on screen.
            if (mEvent.getResult() == StateDetailsListEvent.RESULT_SUCCESS)  {
                stateDetailList.clear();
                stateDetailList.addAll(mEvent.getStateDetailList());
                mAdapter.notifyDataSetChanged();
            }
        } else if (iEventType instanceof QuitContactSearchEvent) {
                mAdapter.notifyDataSetChanged();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        day = intent.getStringExtra("day");
        state  = intent.getStringExtra("state");
        int num  = intent.getIntExtra("num",0);

        if(!TextUtils.isEmpty(state)){
            tvSum.setVisibility(View.VISIBLE);
        }

        // The request is sent before the title is set, and its answer comes back through
        // onEventMainThread, not as a return value.
        AttendanceMgr.getInstance().getStateDetailList(day, state);
        // Maps state codes to a title and a summary: for example, "3" with num 4 gives 迟到4人. Code
        // "6" and any unlisted code hide the summary and leave the title unset.
        if (state.equals("1")) {
            setTitle("按时打卡人员");
            tvSum.setText("按时打卡"+num+"人");
        } else if (state.equals("2")) {
            setTitle("外勤人员");
            tvSum.setText("外勤"+num+"人");
        } else if (state.equals("3")) {
            setTitle("迟到人员");
            tvSum.setText("迟到"+num+"人");
        } else if (state.equals("4")) {
            setTitle("早退人员");
            tvSum.setText("早退"+num+"人");
        } else if (state.equals("5")) {
            setTitle("缺勤人员");
            tvSum.setText("缺勤"+num+"人");
        } else if (state.equals("7")) {
            setTitle("请假人员");
            tvSum.setText("请假"+num+"人");
        } else if (state.equals("8")) {
            setTitle("出差人员");
            tvSum.setText("出差"+num+"人");
        }else  {
            tvSum.setVisibility(View.GONE);
        }
    }
}
