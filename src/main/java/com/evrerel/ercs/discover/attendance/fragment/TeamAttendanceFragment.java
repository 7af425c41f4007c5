/*
 * Shows a team's attendance counts and the per-status list of people for one selected day. The
 * view starts at the day before the device date and can step back or forward one day at a time,
 * but never forward past that start day. Requests go out through AttendanceMgr and the answers
 * come back as EventBus events to onEventMainThread, which is why the fragment registers in
 * onCreate and unregisters in onDestroy. A statistics event fills statisticsList in a fixed order,
 * and each tab reads its count from that list by index, so that order, the tab codes 0 to 5 and
 * arrSort must stay in step. Choosing a tab asks for that status's detail list only when its count
 * is non-zero, and otherwise shows the empty message at once.
 */
package com.evrerel.ercs.discover.attendance.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.attendance.StateDetailsListEvent;
import com.evrerel.ercs.app.event.attendance.TeamStatisticsEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.discover.attendance.adapter.StateListAdapter;
import com.evrerel.ercs.discover.attendance.bean.TeamStatisticsBean;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.main.manager.AccountManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TeamAttendanceFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag is the prefix "CC_" plus the simple class name.
     */
    private MyLogger logger = MyLogger.getLogger("CC_" + TeamAttendanceFragment.class.getSimpleName());
    private View view;
    private TextView tvTime;
    private TextView tvTeamName;
    private TextView tvTeamNum;
    private ImageView ivBtnNext;
    private ImageView ivBtnPre;

    private Button btnAbsence;
    private Button btnLeave;
    private Button btnLate;
    private Button btnEarly;
    private Button btnOutside;
    private Button btnOnBusiness;
    private TextView tvEmpty;
    private TextView tvMoreCount;
    private RecyclerView rvList;
    private int totalNum;
    /**
     * Filled only by a TeamStatisticsEvent, in this index order: 0 normal, 1 outside, 2 late, 3
     * early, 4 absent, 5 leave, 6 business. It stays empty until the first successful event, which
     * is why every reader checks its size before calling get.
     */
    private ArrayList<Integer> statisticsList = new ArrayList<Integer>();
    private StateListAdapter mAdapter = null;
    /**
     * The same list instance is handed to StateListAdapter, and it is refilled in place (clear
     * then addAll) so that notifyDataSetChanged can redraw it.
     */
    private ArrayList<String> stateDetailList = new ArrayList<String>();
    /**
     * The day being shown. The navigation code changes this object in place, and both request
     * methods format it as yyyy-MM-dd.
     */
    private Calendar mCalendar;
    /**
     * currentDay, currentMonth and currentYear hold the starting day (the day before the device
     * date) and are written once in initViews; isToday compares the shown day against them.
     */
    private int currentYear;
    private int currentMonth;
    private int currentWeek;
    private int currentDay;
    /**
     * Last tab passed to onCheckedChanged; a statistics event reapplies this tab once fresh counts
     * are in.
     */
    private int mainCheckedCode;

    /**
     * Tab code 0 to 5 read by setData, changeEmptyVisible and changeListVisible; it also indexes
     * arrSort.
     */
    private int currentTab = 0;
    /**
     * Last date string sent to AttendanceMgr, in yyyy-MM-dd form; setTime uses its own local of
     * the same name and leaves this field alone.
     */
    private String selectTime;
    private OnFragmentInteractionListener mListener;
    /**
     * Labels in tab-code order (0 absence through 5 business trip), used to build the empty-list
     * message.
     */
    private String[] arrSort = {"缺勤", "请假", "迟到", "早退", "外勤", "出差"};

    /**
     * Returns a fragment built with no arguments Bundle.
     */
    public static TeamAttendanceFragment newInstance() {
        return new TeamAttendanceFragment();
    }

    public TeamAttendanceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any request is sent, because every reply reaches this fragment only as
        // an EventBus event; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * 获取请假外勤等详细信息 添加到列表中
     */
    private void getStateDetailListData(String state) {
        // The detail request takes the shown day plus a status code string; the answer arrives
        // later as a StateDetailsListEvent.
        logger.i("getStatisticsData state:" + state);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        selectTime = fmt.format(mCalendar.getTime());
        AttendanceMgr.getInstance().getStateDetailList(selectTime, state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so onButtonPressed makes no call after the fragment leaves its host.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and built only once, so a later onCreateView
        // returns the same view with its current day, tab and list, and does not send new
        // requests.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_team_attendance, container, false);
            initViews();
            initData();
            setLinsteners();
        }
        return view;
    }

    private void initViews() {
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        tvTeamName = (TextView) view.findViewById(R.id.tv_team_name);
        tvTeamNum = (TextView) view.findViewById(R.id.tv_team_num);

        ivBtnNext = (ImageView) view.findViewById(R.id.btn_arrow_right);
        ivBtnPre = (ImageView) view.findViewById(R.id.btn_arrow_left);
        btnAbsence = (Button) view.findViewById(R.id.btn_absence);
        btnLeave = (Button) view.findViewById(R.id.btn_leave);
        btnLate = (Button) view.findViewById(R.id.btn_late);
        btnEarly = (Button) view.findViewById(R.id.btn_early);
        btnOutside = (Button) view.findViewById(R.id.btn_outside);
        btnOnBusiness = (Button) view.findViewById(R.id.btn_onbusiness);
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
        tvMoreCount = (TextView) view.findViewById(R.id.tv_more_count);
        rvList = (RecyclerView) view.findViewById(R.id.rv_list);

        // The RecyclerView gets a vertical linear layout and an adapter bound to stateDetailList;
        // the final true argument is passed to StateListAdapter as given.
        rvList.setHasFixedSize(true);
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new StateListAdapter(stateDetailList, getContext(), true);
        rvList.setAdapter(mAdapter);
        // Team name comes from the corporation of the logged-in account; this assumes getAccount
        // and getLoginCorporation return non-null objects here.
        tvTeamName.setText("团队："+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());

        mCalendar = java.util.Calendar.getInstance();
        // The starting day is the day before the device date, and the four current* fields below
        // record that day.
        mCalendar = getPreDay(mCalendar);

        currentDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        currentYear = mCalendar.get(Calendar.YEAR);
        currentMonth = mCalendar.get(Calendar.MONTH);
        currentWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

        setTime(mCalendar);

        // The start day is the latest day allowed, so "next" begins disabled and is enabled again
        // only by the "previous" button.
        ivBtnNext.setEnabled(false);

        btnAbsence.setOnClickListener(this);
        btnLeave.setOnClickListener(this);
        btnLate.setOnClickListener(this);
        btnEarly.setOnClickListener(this);
        btnOutside.setOnClickListener(this);
        btnOnBusiness.setOnClickListener(this);

        // Hidden at first; the initData call that follows almost at once shows it again, because
        // the empty statisticsList sends onCheckedChanged to the empty branch.
        tvEmpty.setVisibility(View.GONE);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        //获取统计数
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        selectTime = fmt.format(mCalendar.getTime());
        // Fetches the counts for the shown day; the result comes back as a TeamStatisticsEvent,
        // whose handler reapplies mainCheckedCode.
        AttendanceMgr.getInstance().getTeamStatistics(selectTime);
        // Resets the tab to 0 each time the day changes. Until the new counts arrive, this reads
        // whatever statisticsList still holds, which is empty on the first load.
        changeSwitchState(0);//默认显示缺勤人员
    }

    /**
     * 初始化监听器
     */
    private void setLinsteners() {
        //下一天
        ivBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves mCalendar forward one day by hand. From the last day of a month it goes to
                // day 1 of the next month, and from the last day of the final month it goes to day
                // 1 of the first month of year+1; any other day just gets day+1.
                if (mCalendar.get(Calendar.DAY_OF_MONTH) == mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    if (mCalendar.get(Calendar.MONTH) == mCalendar.getActualMaximum(Calendar.MONTH)) {
                        mCalendar.set(mCalendar.get(Calendar.YEAR) + 1, mCalendar.getActualMinimum(Calendar.MONTH),
                                mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    } else {
                        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1,
                                mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    }
                } else {
                    mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                            mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
                }
                // Label first, then a fresh statistics request for the new day.
                setTime(mCalendar);
                initData();//加载数据

                // Once the shown day equals the start day, "next" is disabled again, so the user
                // cannot move past yesterday.
                if (isToday())
                    ivBtnNext.setEnabled(false);
            }
        });

        //左边按钮，上一天
        ivBtnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getPreDay changes mCalendar in place and returns it, so the assignment keeps the
                // same object.
                mCalendar = getPreDay(mCalendar);
                setTime(mCalendar);
                initData();//加载数据
                // Any step back leaves at least one later day to move forward to.
                ivBtnNext.setEnabled(true);
            }
        });

    }

    /**
     * 是否是初始显示的日期（前一天）
     */
    private boolean isToday() {
        // Despite its name, this checks whether the shown day is the starting day (the day before
        // the device date), not the device date itself.
        return (currentDay == mCalendar.get(Calendar.DAY_OF_MONTH) && currentMonth == mCalendar.get(Calendar.MONTH) && currentYear == mCalendar.get(Calendar.YEAR)) ? true : false;
    }

    /**
     * 获取上一天
     */
    private Calendar getPreDay(Calendar preCalendar) {
        // Moves the calendar back one day in place and returns the same instance. On day 1 of the
        // first month it sets year-1, the last month and that month's last day. On day 1 of any
        // other month it goes back one month while day is still 1, so the month cannot roll over,
        // and only then reads that month's actual maximum.
        if (preCalendar.get(Calendar.DAY_OF_MONTH) == preCalendar.getActualMinimum(Calendar.DAY_OF_MONTH)) {
            if (preCalendar.get(Calendar.MONTH) == preCalendar.getActualMinimum(Calendar.MONTH)) {
                preCalendar.set(Calendar.YEAR, preCalendar.get(Calendar.YEAR) - 1);
                preCalendar.set(Calendar.MONTH, preCalendar.getActualMaximum(Calendar.MONTH));
                preCalendar.set(Calendar.DAY_OF_MONTH, preCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else {
                // 先切换月份，再取该月的最大天数
                preCalendar.set(Calendar.YEAR, preCalendar.get(Calendar.YEAR));
                // Example: on day 1 of month index 2, the month becomes 1 first, so
                // getActualMaximum then gives that month's length (28 or 29) instead of the old
                // month's length.
                preCalendar.set(Calendar.MONTH, preCalendar.get(Calendar.MONTH) - 1);
                preCalendar.set(Calendar.DAY_OF_MONTH, preCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        } else {
            // Ordinary case: day-1 within the same month and year.
            preCalendar.set(preCalendar.get(Calendar.YEAR), preCalendar.get(Calendar.MONTH),
                    preCalendar.get(Calendar.DAY_OF_MONTH) - 1);
        }
        return preCalendar;
    }

    /**
     * 显示时间
     */
    private void setTime(Calendar calendar) {
        // The pattern letter E prints the weekday name in the device's default locale, followed by
        // the year, month and day.
        SimpleDateFormat fmt = new SimpleDateFormat("E yyyy年MM月dd日");
        String selectTime = fmt.format(calendar.getTime());
        tvTime.setText(selectTime);
    }

    /**
     * 绑定数据
     */
    private void setData() {
        // The total always shows. The per-tab line needs statisticsList filled, so before the
        // first statistics event tvMoreCount keeps its layout text.
        tvTeamNum.setText("团队总人数:  " + totalNum);
        if (statisticsList.size() != 0) {
            String more_count_tv = null;
            // Tab code maps to a list index: 0→4 absent, 1→5 leave, 2→2 late, 3→3 early, 4→1
            // outside, 5→6 business; the same mapping appears in changeEmptyVisible and
            // onCheckedChanged.
            switch (currentTab) {
                case 0:
                    more_count_tv = "缺勤人员: " + String.valueOf(statisticsList.get(4));
                    break;
                case 1:
                    more_count_tv = "请假人员: " + String.valueOf(statisticsList.get(5));
                    break;
                case 2:
                    more_count_tv = "迟到人员: " + String.valueOf(statisticsList.get(2));
                    break;
                case 3:
                    more_count_tv = "早退人员: " + String.valueOf(statisticsList.get(3));
                    break;
                case 4:
                    more_count_tv = "外勤人员: " + String.valueOf(statisticsList.get(1));
                    break;
                case 5:
                    more_count_tv = "出差人员: " + String.valueOf(statisticsList.get(6));
                    break;
            }
            tvMoreCount.setText(more_count_tv);
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each status button to its tab code 0 to 5, in the same order as arrSort.
        switch (view.getId()) {
            case R.id.btn_absence:
                changeSwitchState(0);
                break;
            case R.id.btn_leave:
                changeSwitchState(1);
                break;
            case R.id.btn_late:
                changeSwitchState(2);
                break;
            case R.id.btn_early:
                changeSwitchState(3);
                break;
            case R.id.btn_outside:
                changeSwitchState(4);
                break;
            case R.id.btn_onbusiness:
                changeSwitchState(5);
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each IEventType posted while the fragment is
     * registered, so views may be touched directly; events whose result is not success change
     * nothing.
     */
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof TeamStatisticsEvent) {
            logger.i("onEventMainThread TeamStatisticsEvent");
            TeamStatisticsEvent mEvent = (TeamStatisticsEvent) iEventType;
            if (mEvent.getResult() == TeamStatisticsEvent.RESULT_SUCCESS) {
                TeamStatisticsBean tsb = mEvent.getTeamStatisticsBean();
                // Rebuilt in full in the fixed index order the other methods depend on; adding or
                // reordering entries would shift every tab's count.
                statisticsList.clear();
                statisticsList.add(tsb.getNormal());
                statisticsList.add(tsb.getOutside());
                statisticsList.add(tsb.getLate());
                statisticsList.add(tsb.getEarly());
                statisticsList.add(tsb.getAbsent());
                statisticsList.add(tsb.getLeave());
                statisticsList.add(tsb.getBusiness());
                totalNum = tsb.getTotal_num();
                setData();
                // Reapplies the last chosen tab now that counts are known, so its detail list is
                // requested if its count is non-zero.
                changeSwitchState(mainCheckedCode);
            }
        } else if (iEventType instanceof StateDetailsListEvent) {
            logger.i("onEventMainThread StateDetailsListEvent");
            StateDetailsListEvent mEvent = (StateDetailsListEvent) iEventType;
            if (mEvent.getResult() == StateDetailsListEvent.RESULT_SUCCESS) {
                // Replaces the rows in place. Visibility is then decided from the tab's count in
                // statisticsList, not from how many rows arrived.
                stateDetailList.clear();
                stateDetailList.addAll(mEvent.getStateDetailList());
                mAdapter.notifyDataSetChanged();
                changeEmptyVisible(false);
            }
        } else if (iEventType instanceof QuitContactSearchEvent) {
            logger.i("onEventMainThread QuitContactSearchEvent");
            // Only redraws the existing rows; no data is reloaded.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With true, the empty message is forced. With false, the list shows only when statisticsList
     * is long enough and the current tab's count is non-zero; before the first statistics event
     * this falls back to the empty message.
     */
    private void changeEmptyVisible(boolean isNativeTrue) {
        if (isNativeTrue) {
            changeListVisible(false);
        } else {
            switch (currentTab) {
                case 0:
                    if (statisticsList.size() > 4 && statisticsList.get(4) != 0) {
                        changeListVisible(true);
                    } else {
                        changeListVisible(false);
                    }
                    break;
                case 1:
                    if (statisticsList.size() > 5 && statisticsList.get(5) != 0) {
                        changeListVisible(true);
                    } else {
                        changeListVisible(false);
                    }
                    break;
                case 2:
                    if (statisticsList.size() > 2 && statisticsList.get(2) != 0) {
                        changeListVisible(true);
                    } else {
                        changeListVisible(false);
                    }
                    break;
                case 3:
                    if (statisticsList.size() > 3 && statisticsList.get(3) != 0) {
                        changeListVisible(true);
                    } else {
                        changeListVisible(false);
                    }
                    break;
                case 4:
                    if (statisticsList.size() > 1 && statisticsList.get(1) != 0) {
                        changeListVisible(true);
                    } else {
                        changeListVisible(false);
                    }
                    break;
                case 5:
                    if (statisticsList.size() > 6 && statisticsList.get(6) != 0) {
                        changeListVisible(true);
                    } else {
                        changeListVisible(false);
                    }
                    break;
            }
        }
    }

    /**
     * 改变列表ui展示状态
     *
     * @param isVisible 是否有数据
     */
    private void changeListVisible(boolean isVisible) {
        // The empty text is built from arrSort[currentTab], so currentTab must already be set
        // before this runs.
        if (isVisible) {
            tvEmpty.setVisibility(View.GONE);
            rvList.setVisibility(View.VISIBLE);
        } else {
            String s = arrSort[currentTab];
            tvEmpty.setText("今日无" + s + "人员");
            tvEmpty.setVisibility(View.VISIBLE);
            rvList.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights exactly one of the six buttons (selected state plus white text, the others blue
     * text). currentTab is set before onCheckedChanged because the empty-message path reads it,
     * and setData runs last so the count line matches the new tab.
     */
    private void changeSwitchState(int switchCode) {
        switch (switchCode) {
            case 0:
                btnAbsence.setSelected(true);
                btnLeave.setSelected(false);
                btnLate.setSelected(false);
                btnEarly.setSelected(false);
                btnOutside.setSelected(false);
                btnOnBusiness.setSelected(false);
                btnAbsence.setTextColor(Color.parseColor("#ffffff"));
                btnLeave.setTextColor(Color.parseColor("#5c9afe"));
                btnLate.setTextColor(Color.parseColor("#5c9afe"));
                btnEarly.setTextColor(Color.parseColor("#5c9afe"));
                btnOutside.setTextColor(Color.parseColor("#5c9afe"));
                btnOnBusiness.setTextColor(Color.parseColor("#5c9afe"));
                break;
            case 1:
                btnAbsence.setSelected(false);
                btnLeave.setSelected(true);
                btnLate.setSelected(false);
                btnEarly.setSelected(false);
                btnOutside.setSelected(false);
                btnOnBusiness.setSelected(false);
                btnAbsence.setTextColor(Color.parseColor("#5c9afe"));
                btnLeave.setTextColor(Color.parseColor("#ffffff"));
                btnLate.setTextColor(Color.parseColor("#5c9afe"));
                btnEarly.setTextColor(Color.parseColor("#5c9afe"));
                btnOutside.setTextColor(Color.parseColor("#5c9afe"));
                btnOnBusiness.setTextColor(Color.parseColor("#5c9afe"));
                break;
            case 2:
                btnAbsence.setSelected(false);
                btnLeave.setSelected(false);
                btnLate.setSelected(true);
                btnEarly.setSelected(false);
                btnOutside.setSelected(false);
                btnOnBusiness.setSelected(false);
                btnAbsence.setTextColor(Color.parseColor("#5c9afe"));
                btnLeave.setTextColor(Color.parseColor("#5c9afe"));
                btnLate.setTextColor(Color.parseColor("#ffffff"));
                btnEarly.setTextColor(Color.parseColor("#5c9afe"));
                btnOutside.setTextColor(Color.parseColor("#5c9afe"));
                btnOnBusiness.setTextColor(Color.parseColor("#5c9afe"));
                break;
            case 3:
                btnAbsence.setSelected(false);
                btnLeave.setSelected(false);
                btnLate.setSelected(false);
                btnEarly.setSelected(true);
                btnOutside.setSelected(false);
                btnOnBusiness.setSelected(false);
                btnAbsence.setTextColor(Color.parseColor("#5c9afe"));
                btnLeave.setTextColor(Color.parseColor("#5c9afe"));
                btnLate.setTextColor(Color.parseColor("#5c9afe"));
                btnEarly.setTextColor(Color.parseColor("#ffffff"));
                btnOutside.setTextColor(Color.parseColor("#5c9afe"));
                btnOnBusiness.setTextColor(Color.parseColor("#5c9afe"));
                break;
            case 4:
                btnAbsence.setSelected(false);
                btnLeave.setSelected(false);
                btnLate.setSelected(false);
                btnEarly.setSelected(false);
                btnOutside.setSelected(true);
                btnOnBusiness.setSelected(false);
                btnAbsence.setTextColor(Color.parseColor("#5c9afe"));
                btnLeave.setTextColor(Color.parseColor("#5c9afe"));
                btnLate.setTextColor(Color.parseColor("#5c9afe"));
                btnEarly.setTextColor(Color.parseColor("#5c9afe"));
                btnOutside.setTextColor(Color.parseColor("#ffffff"));
                btnOnBusiness.setTextColor(Color.parseColor("#5c9afe"));
                break;
            case 5:
                btnAbsence.setSelected(false);
                btnLeave.setSelected(false);
                btnLate.setSelected(false);
                btnEarly.setSelected(false);
                btnOutside.setSelected(false);
                btnOnBusiness.setSelected(true);
                btnAbsence.setTextColor(Color.parseColor("#5c9afe"));
                btnLeave.setTextColor(Color.parseColor("#5c9afe"));
                btnLate.setTextColor(Color.parseColor("#5c9afe"));
                btnEarly.setTextColor(Color.parseColor("#5c9afe"));
                btnOutside.setTextColor(Color.parseColor("#5c9afe"));
                btnOnBusiness.setTextColor(Color.parseColor("#ffffff"));
                break;
        }
        currentTab = switchCode;
        onCheckedChanged(switchCode);
        setData();
    }

    /**
     * tab状态改变的动作
     */
    private void onCheckedChanged(int switchCode) {
        logger.i("onCheckedChanged");
        // Stored so the next statistics event can reapply this tab.
        mainCheckedCode = switchCode;
        // A detail request goes out only when the tab's count is known and non-zero; otherwise the
        // empty message shows with no request. The status codes sent per tab are 0→"5", 1→"7",
        // 2→"3", 3→"4", 4→"2", 5→"8".
        switch (switchCode) {
            case 0:
                if (statisticsList.size() > 4 && statisticsList.get(4) != 0) {
                    getStateDetailListData("5");
                } else {
                    changeEmptyVisible(true);
                }
                break;
            case 1:
                if (statisticsList.size() > 5 && statisticsList.get(5) != 0) {
                    getStateDetailListData("7");
                } else {
                    changeEmptyVisible(true);
                }
                break;
            case 2:
                if (statisticsList.size() > 2 && statisticsList.get(2) != 0) {
                    getStateDetailListData("3");
                } else {
                    changeEmptyVisible(true);
                }
                break;
            case 3:
                if (statisticsList.size() > 3 && statisticsList.get(3) != 0) {
                    getStateDetailListData("4");
                } else {
                    changeEmptyVisible(true);
                }
                break;
            case 4:
                if (statisticsList.size() > 1 && statisticsList.get(1) != 0) {
                    getStateDetailListData("2");
                } else {
                    changeEmptyVisible(true);
                }
                break;
            case 5:
                if (statisticsList.size() > 6 && statisticsList.get(6) != 0) {
                    getStateDetailListData("8");
                } else {
                    changeEmptyVisible(true);
                }
                break;
        }
    }

    /**
     * Forwards the Uri to the host listener when one is set; mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    /**
     * Callback a host can implement to receive the Uri passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

}
