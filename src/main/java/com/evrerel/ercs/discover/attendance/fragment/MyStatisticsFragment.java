/*
 * Shows a month calendar of the user's attendance statuses. The fragment registers with EventBus
 * in onCreate and unregisters in onDestroy, and it builds its root view once and reuses it. The
 * arrow buttons move mCalendar by one month, update the title and ask AttendanceMgr for that
 * month's data as "yyyy-MM". The reply comes back as a MyStatisticsEvent, and its status list is
 * drawn on the calendar. The next arrow stays disabled while the month of opening is shown, so
 * navigation never goes past it.
 */
package com.evrerel.ercs.discover.attendance.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.attendance.MyStatisticsEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.view.widget.MyCalendar.ExtendedCalendarView;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyStatisticsFragment extends Fragment {

    /**
     * Cached root view: layout lookup, listeners and the first data request run only once per
     * fragment instance, even if onCreateView is called again.
     */
    private View view;
    /**
     * The month being viewed, shared by the arrow handlers, the title, the data request and the
     * event handler.
     */
    private Calendar mCalendar;
    private ImageView ivBtnNext;
    private ImageView ivBtnPre;
    private TextView tvDate;
    private ExtendedCalendarView myCalendar;

    /**
     * Year and month at the time the fragment opened; together they form the upper limit for the
     * next arrow.
     */
    private int currentYear;
    private int currentMonth;


    private ArrayList<Integer> statusList;

    public static MyStatisticsFragment newInstance() {
        return new MyStatisticsFragment();
    }

    public MyStatisticsFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts from onCreate to onDestroy, so replies that arrive while the view is
        // rebuilt are still delivered.
        EventBus.getDefault().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_statistics, container, false);

            initViews();

            setLinsteners();

            // The request is asynchronous; the calendar is filled only when onEventMainThread
            // receives a successful MyStatisticsEvent.
            getStatisticsData();
        }
        return view;
    }

    private void getStatisticsData() {
        // The month is zero-padded, so Calendar.MONTH 2 is sent as "03" after the four-digit year.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM");
        String selectTime = fmt.format(mCalendar.getTime());
        AttendanceMgr.getInstance().getMyStatistics(selectTime);
    }


    private void setLinsteners() {
        ivBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the last month, for example Calendar.MONTH 11, this moves to MONTH 0 and day
                // 1 of the next year. Otherwise it adds one month.
                if (mCalendar.get(Calendar.MONTH) == mCalendar.getActualMaximum(Calendar.MONTH)) {
                    mCalendar.set((mCalendar.get(Calendar.YEAR) + 1), mCalendar.getActualMinimum(Calendar.MONTH), mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                } else {
                    mCalendar.add(Calendar.MONTH, 1);
                }

                setTime(mCalendar);
                //请求统计数据
                getStatisticsData();


                // Both year and month are compared, so the same month in an earlier year does not
                // disable the arrow.
                if (currentMonth == mCalendar.get(Calendar.MONTH) && currentYear == mCalendar.get(Calendar.YEAR)) {
                    ivBtnNext.setEnabled(false);
                }


            }
        });
        ivBtnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCalendar.get(Calendar.MONTH) == mCalendar.getActualMinimum(Calendar.MONTH)) {
                    // The maximum day is read before set runs, so it is the day count of the first
                    // month, 31 in January, which is also December's count.
                    mCalendar.set((mCalendar.get(Calendar.YEAR) - 1), mCalendar.getActualMaximum(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    mCalendar.add(Calendar.MONTH, -1);
                }

                setTime(mCalendar);
                getStatisticsData();


                // Any step back leaves a later month to return to, so the next arrow is always
                // re-enabled.
                ivBtnNext.setEnabled(true);
            }
        });
    }

    private void initViews() {
        myCalendar = (ExtendedCalendarView) view.findViewById(R.id.myCalendar);
        tvDate = (TextView) view.findViewById(R.id.tv_time);
        ivBtnNext = (ImageView) view.findViewById(R.id.btn_arrow_right);
        ivBtnPre = (ImageView) view.findViewById(R.id.btn_arrow_left);

        mCalendar = Calendar.getInstance();
        mCalendar.setTime(new Date());

        currentYear = mCalendar.get(Calendar.YEAR);
        currentMonth = mCalendar.get(Calendar.MONTH);
        setTime(mCalendar);

        // The screen opens on the current month, so moving forward is blocked from the start.
        ivBtnNext.setEnabled(false);
    }


    /**
     * EventBus delivers this on the main thread because of the method name. Results other than
     * RESULT_SUCCESS leave the calendar as it was.
     */
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof MyStatisticsEvent) {
            MyStatisticsEvent mEvent = (MyStatisticsEvent) iEventType;
            if (mEvent.getResult() == MyStatisticsEvent.RESULT_SUCCESS) {
                statusList = mEvent.getStatusList();
                myCalendar.refreshView(mCalendar, statusList);
            }
        }
    }

    public void setTime(Calendar c) {
        // Formats the title label with the year, the zero-padded month and the Chinese year and
        // month characters between and after them.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月");
        String selectTime = fmt.format(c.getTime());
        tvDate.setText(selectTime);
    }

}
