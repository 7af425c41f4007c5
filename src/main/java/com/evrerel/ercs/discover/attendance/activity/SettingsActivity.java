/*
 * Lets a user edit the team's attendance rules and submit them through AttendanceMgr. The rules
 * cover which weekdays count, the begin and end times, and a list of check-in locations, each with
 * a distance radius and an optional Wi-Fi network. onCreate looks up the views, then initData
 * copies the current rules into working fields (list, mBeginTime, mEndTime, mTime). The dialogs
 * edit those fields and LocationAdapter renders list. New locations come back from
 * GaoDeLocationActivity and Wi-Fi choices from AddWifiActivity through onActivityResult, and both
 * change list in place. Saving writes the working fields into attendanceRulesBean and calls
 * setRules, and onEventMainThread reports the outcome and closes the loading dialog.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.attendance.AttendanceSetEvent;
import com.evrerel.ercs.app.event.base.ErrorEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRulesBean;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.location.GaoDeLocationActivity;
import com.evrerel.ercs.task.widget.DateTimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * All clickable rows registered in setClickListeners share one handler, the onClick switch below.
 */
public class SettingsActivity extends BaseEventActivity implements OnClickListener{
    public static final String WORK_ON = "work_on";
    public static final String WORK_OFF = "work_off";
    private RelativeLayout AttendanceDays, BeginTime, EndTime, AddLocation;
    private TextView AttendanceDaysData, BeginTimeData, EndTimeData, Validity_distance, Validity_distance_1;
    private ListView listView_location;
    Button btnSave;
    AttendanceRulesBean attendanceRulesBean;
    /**
     * mBeginTime and mEndTime hold the committed times as "HH:mm" text. Each time dialog edits the
     * matching mTemp field and copies it here only after the one-hour check passes.
     */
    String mBeginTime;
    String mTempBeginTime;
    String mEndTime;
    String mTempEndTime;
    /**
     * Working list of locations. The adapter renders it directly, the add, delete and Wi-Fi flows
     * change it, and saveRule writes it back into the rules bean.
     */
    List<AttendanceRulesBean.LocationWifisBean> list;
    LocationAdapter mAdapter;
    Dialog mLoadingDialog;
    /**
     * TimeBean that the weekday dialog writes new details into. initData takes it from the loaded
     * rules, and saveRule sets it back with setTime.
     */
    AttendanceRulesBean.TimeBean mTime;

    /**
     * The warning, workday, distance and add-location show methods store their newest builder in
     * these fields, replacing the previous one.
     */
    com.evrerel.ercs.common.view.dialog.Dialog.Builder warming_builder = null;
    com.evrerel.ercs.common.view.dialog.Dialog.Builder workday_builder = null;
    com.evrerel.ercs.common.view.dialog.Dialog.Builder Distance_builder = null;
    com.evrerel.ercs.common.view.dialog.Dialog.Builder Distance_builder_1 = null;
    com.evrerel.ercs.common.view.dialog.Dialog.Builder AddLocation_builder = null;

    /**
     * Labels run Sunday through Saturday, so position i matches the week_day code i+1 used by
     * parseWeekDay and the stored details.
     */
    String[] weekDays = new String[]{"周日","周一", "周二", "周三", "周四", "周五", "周六" };
    /**
     * Plain launch with no extras, since every value the screen shows is loaded from
     * AttendanceMgr.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_settings);

        // findView must run before initData, because initData attaches click listeners to the
        // views found there and fills their text.
        initView();
        findView();
        initData();
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof AttendanceSetEvent) {
            // On success, the bean that was just submitted is serialized and stored through
            // saveRules, so the cached copy matches what was sent.
            AttendanceMgr.getInstance().saveRules(AttendanceMgr.getInstance().serialize(attendanceRulesBean));
            Toast.makeText(this,R.string.attendance_set_success,Toast.LENGTH_SHORT).show();
        } else if (event instanceof ErrorEvent) {
            Toast.makeText(this,R.string.attendance_set_failed,Toast.LENGTH_SHORT).show();
        }
        // Runs after either branch and also for any other event type, closing the loading dialog
        // if it is still showing.
        if (mLoadingDialog != null && mLoadingDialog.isShowing())mLoadingDialog.dismiss();
    }

    /**
     * Sets the title and a navigation handler that only finishes the activity.
     */
    protected void initView() {
        setTitle("考勤管理");
        initNavigation(0, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        listView_location = (ListView)findViewById(R.id.tv_location_name);
    }

    private void initData() {

        AttendanceMgr mgr = AttendanceMgr.getInstance();
        // A null location list means no locations were set up yet. The user is warned, and an
        // empty list is used instead so the adapter and a later save still work.
        list = mgr.getRules().getLocation_wifis();
        if (list == null) {
            showDialogWarming("你还未进行考勤规则设置，请及时为团队设置考勤地点。");
            list = new ArrayList<>();
        }
        setClickListeners();

        mAdapter = new LocationAdapter(this);
        listView_location.setAdapter(mAdapter);

        attendanceRulesBean = mgr.getRules();
        // Begin and end times are shown as loaded; an empty value stays empty and is not written
        // back by saveRule.
        mBeginTime = attendanceRulesBean.getTime().getBegin();
        mEndTime = attendanceRulesBean.getTime().getEnd();
        BeginTimeData.setText(mBeginTime);
        EndTimeData.setText(mEndTime);
        StringBuffer sb = new StringBuffer();



        // Rebuilds the weekday text from the stored week_day codes. For example, codes 2 and 4
        // give weekDays[1] and weekDays[3] joined by 、. Codes outside 1..7 are skipped.
        for (int i=0; i<attendanceRulesBean.getTime().getTime_details().size(); i++) {
            AttendanceRulesBean.TimeBean.TimeDetailsBean details =
                    attendanceRulesBean.getTime().getTime_details().get(i);
            int index = details.getWeek_day();
            if (index > 0 && index < weekDays.length+1) {
                String str = weekDays[index -1];
                sb.append(str).append("、");
            }
        }
        // Drops the trailing "、" separator. If no detail had a week_day in range, the buffer is
        // empty and nothing is removed.
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length()-1);
        AttendanceDaysData.setText(sb.toString());
        // Kept separately so the weekday dialog can replace its details and saveRule can set it
        // back on the bean.
        mTime = attendanceRulesBean.getTime();
    }


    /**
     * Binds the row containers, their value labels, the location list and the save button.
     */
    private void findView() {
        AttendanceDays = (RelativeLayout) findViewById(R.id.rl_signin_set_days);
        AttendanceDaysData = (TextView) findViewById(R.id.tv_signin_set_days);
        BeginTime = (RelativeLayout) findViewById(R.id.rl_signin_set_begintime);
        BeginTimeData = (TextView) findViewById(R.id.tv_signin_begintime);
        EndTime = (RelativeLayout) findViewById(R.id.rl_signin_set_endtime);
        EndTimeData = (TextView) findViewById(R.id.tv_signin_set_endtime);
        AddLocation = (RelativeLayout) findViewById(R.id.rl_add_location);
        listView_location = (ListView) findViewById(R.id.tv_location_name);
        // The save action is the title-bar view with id title_cancel_btn.
        btnSave = (Button)findViewById(R.id.title_cancel_btn);
    }

    protected void setClickListeners() {
        AttendanceDays.setOnClickListener(this);
        BeginTime.setOnClickListener(this);
        EndTime.setOnClickListener(this);
        AddLocation.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0) {
        // Every click returns early unless ViewUtil.canClick() allows it.
        if (!ViewUtil.canClick()) return;
        switch (arg0.getId()) {
            case R.id.rl_signin_set_days:
                showDialogDays();
                break;
            case R.id.rl_signin_set_begintime:
                showDialogBeginTime();
                break;
            case R.id.rl_signin_set_endtime:
                showDialogEndTime();
                break;
            case R.id.rl_add_location:
                // Opens the location picker; its result arrives in onActivityResult under
                // REQUEST_TO_SEND_LOCATION.
                GaoDeLocationActivity.showActivityForResult(this, "确定", null, false);
                break;
            case R.id.title_cancel_btn:
                // Falls through into default, which only breaks.
                saveRule();
            default:
                break;
        }
    }

    /**
     * Copies the working list and any non-empty times into attendanceRulesBean, shows a loading
     * dialog, then submits the bean through AttendanceMgr.setRules.
     */
    private void saveRule() {
        attendanceRulesBean.setLocation_wifis(list);
        if (!TextUtils.isEmpty(mBeginTime))
            mTime.setBegin(mBeginTime);
        if (!TextUtils.isEmpty(mEndTime))
            mTime.setEnd(mEndTime);
        // The loading dialog is created on the first save and reused on later ones.
        if (mLoadingDialog == null)
            mLoadingDialog = DialogFactory.getLoadingDialog(this, getString(R.string.submit_attendance_set));
        mLoadingDialog.show();
        attendanceRulesBean.setTime(mTime);
        // This call does not close the loading dialog; onEventMainThread closes it when an event
        // arrives.
        AttendanceMgr.getInstance().setRules(attendanceRulesBean);
    }


    /**
     * Picks a new begin time and commits it only if it still leaves at least one hour before the
     * committed end time.
     */
    private void showDialogBeginTime() {

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            protected void onBuildDone(com.evrerel.ercs.common.view.dialog.Dialog dialog) {
                DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.select_dt);
                // Cleared on every build so a pick made in an earlier dialog cannot be applied
                // when the user confirms without moving the picker.
                mTempBeginTime = null;
                dateTimePicker.setDate(DateUtils.parse(mBeginTime, "HH:mm"), "singletime");
                dateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DateTimePicker view, long dateTime) {
                        mTempBeginTime = DateUtils.getDateString(dateTime, "HH:mm");
                    }
                });
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // Confirming without touching the picker keeps the current begin time.
                if (TextUtils.isEmpty(mTempBeginTime))
                    mTempBeginTime = mBeginTime;
                // Accepts only when the end is at least 3,600,000 ms (one hour) after the new
                // begin, with both values parsed as HH:mm. For example, with an end of 18:00, a
                // begin of 17:00 passes exactly, while 17:30 gives 18:30 > 18:00 and is rejected.
                if (DateUtils.parse(mEndTime, "HH:mm") >=
                        DateUtils.parse(mTempBeginTime, "HH:mm") + 60*60*1000) {
                    BeginTimeData.setText(mTempBeginTime);
                    mBeginTime = mTempBeginTime;
                } else {
                    // On rejection, the pending value is reset and mBeginTime is left unchanged.
                    mTempBeginTime = mBeginTime;
                    showDialogWarming("上班时间应早于下班时间至少1小时，请重新设置上班时间");
                }
            }
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.title("设置上班时间")
                .line(true, true)
                .cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok))
                .positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal))
                .contentView(R.layout.dialog_select_datetime);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "DATETIME_FRAGMENT");
    }

    /**
     * Works like showDialogBeginTime, but for the end time; the same one-hour rule is checked
     * against the committed mBeginTime.
     */
    private void showDialogEndTime() {

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            protected void onBuildDone(com.evrerel.ercs.common.view.dialog.Dialog dialog) {
                DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.select_dt);
                mTempEndTime = null;
                dateTimePicker.setDate(DateUtils.parse(mEndTime, "HH:mm"), "singletime");
                dateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DateTimePicker view, long dateTime) {
                        mTempEndTime = DateUtils.getDateString(dateTime, "HH:mm");
                    }
                });
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                if (TextUtils.isEmpty(mTempEndTime))
                    mTempEndTime = mEndTime;
                // For example, with a begin of 09:00, an end of 09:45 is rejected and 10:00 is
                // accepted.
                if (DateUtils.parse(mTempEndTime, "HH:mm") >=
                        DateUtils.parse(mBeginTime, "HH:mm") + 60*60*1000) {
                    EndTimeData.setText(mTempEndTime);
                    mEndTime = mTempEndTime;
                } else {
                    mTempEndTime = mEndTime;
                    showDialogWarming("下班时间应晚于上班时间至少1小时，请重新设置下班时间");
                }
            }
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.title("设置下班时间")
                .line(true, true)
                .cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok))
                .positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal))
                .contentView(R.layout.dialog_select_datetime);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "DATETIME_FRAGMENT");
    }

    /**
     * Shows a one-button message dialog; each call builds a new builder and replaces
     * warming_builder.
     */
    protected void showDialogWarming(String tip) {
        warming_builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }
        };
        ((SimpleDialog.Builder) warming_builder)
                .message(tip)
                .line(true, true)
                .positiveAction("知道了");
        DialogFragment warming_fragment = DialogFragment.newInstance(warming_builder);
        warming_fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Multi-choice weekday dialog. Confirming replaces mTime's details and the displayed text with
     * the chosen days.
     */
    protected void showDialogDays() {
        workday_builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // With no selection, a toast appears and super.onPositiveActionClicked is not
                // called on that path.
                CharSequence[] values = super.getSelectedValues();
                if (values == null) {
                    Toast.makeText(SettingsActivity.this, "请选择考勤日", Toast.LENGTH_SHORT).show();
                } else {
                    // A fresh details list replaces the old one, so deselected days are dropped
                    // rather than merged.
                    List<AttendanceRulesBean.TimeBean.TimeDetailsBean> detailsBeanList = new ArrayList<>();
                    if (mTime == null)
                        mTime = new AttendanceRulesBean.TimeBean();
                    StringBuffer sb = new StringBuffer();
                    for (int i=0; i< values.length; i++) {
                        // No separator is added after the last value. For example, 周一 and 周三 give
                        // the text 周一、周三 and week_day codes 2 and 4.
                        sb.append(values[i]).append(i==values.length-1? "":"、");
                        AttendanceRulesBean.TimeBean.TimeDetailsBean details = new AttendanceRulesBean.TimeBean.TimeDetailsBean();
                        details.setWeek_day(parseWeekDay(values[i].toString()));
                        detailsBeanList.add(details);
                    }
                    mTime.setTime_details(detailsBeanList);


                    AttendanceDaysData.setText(sb.toString());
                    super.onPositiveActionClicked(fragment);
                }
            }
        };
        int[] mSelectedIndexes = null;
        // Preselection is read back from the displayed text, not from mTime. Each label maps
        // through parseWeekDay minus one to its position in weekDays, so 周一、周三 selects positions 1
        // and 3.
        String daysData = AttendanceDaysData.getText().toString();
        if (!TextUtils.isEmpty(daysData)) {
            String[] daysDataList = daysData.split("、");
            if (daysDataList != null) {
                mSelectedIndexes = new int[daysDataList.length];
                for (int i = 0, len = daysDataList.length; i < len; i++) {
                    mSelectedIndexes[i] = parseWeekDay(daysDataList[i])-1;
                }
            }
        } else {
            // When no days are shown, positions 1 to 5 (周一 to 周五) are preselected.
            mSelectedIndexes = new int[]{1,2,3,4,5};
        }

        ((SimpleDialog.Builder) workday_builder)
                .multiChoiceItems(weekDays, mSelectedIndexes)
                .title("考勤日")
                .positiveAction("确定");
        DialogFragment workday_fragment = DialogFragment.newInstance(workday_builder);
        workday_fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Reverses the weekDays lookup: after trimming, a matching label returns its position plus
     * one, and anything else returns 0.
     */
    public int parseWeekDay(String china_week) {
        //1代表周日，2代表周一，3代表周二，4代表周三，5代表周四，6代表周五，7代表周六
        int index = 0;
        String s = china_week.trim();
        if ("周日".equals(s)) {
            index = 1;
        } else if ("周一".equals(s)) {
            index = 2;
        } else if ("周二".equals(s)) {
            index = 3;
        } else if ("周三".equals(s)) {
            index = 4;
        } else if ("周四".equals(s)) {
            index = 5;
        } else if ("周五".equals(s)) {
            index = 6;
        } else if ("周六".equals(s)) {
            index = 7;
        }
        return index;
    }

    /**
     * Lets the user pick one of nine radii for a location and stores it on that location's bean.
     */
    protected void showDialogValidity_distance(final AttendanceRulesBean.LocationWifisBean locationWifisBean) {
        Distance_builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // Each item ends in a one-character unit, which is cut off before parsing, so 500米
                // becomes 500.
                String value = (String)super.getSelectedValue();
                int scope = Integer.parseInt(value.substring(0, value.length()-1));
                // The bean is edited in place inside list; the new radius reaches
                // attendanceRulesBean when saveRule copies list over.
                locationWifisBean.setScope(scope);
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

               ((SimpleDialog.Builder) Distance_builder)
                .items(new String[]{"200米", "300米", "400米", "500米", "600米", "700米", "800米", "900米", "1000米"}, locationWifisBean.getScope()/100 - 2)
                .title("打卡有效范围")
                .positiveAction("确定")
                .negativeAction("取消");
        DialogFragment distance_fragment = DialogFragment.newInstance(Distance_builder);
        distance_fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Asks for a display name for a location returned by the map picker, then adds that location
     * to the list.
     */
    private void showDialogAddLocation(final AttendanceRulesBean.LocationWifisBean locationWifisBean) {
        AddLocation_builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            protected void onBuildDone(com.evrerel.ercs.common.view.dialog.Dialog dialog) {
                EditText sign_address_title = (EditText)dialog.findViewById(R.id.sign_address_title);
                TextView sign_address_text = (TextView)dialog.findViewById(R.id.sign_address_text);
                // The picker's title is used only as a hint; if the field is left empty, the title
                // stays as the name.
                sign_address_title.setHint(locationWifisBean.getLocation_name());
                sign_address_text.setText("详细地址：" + locationWifisBean.getAddress());
            }
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                EditText sign_address_title =
                        (EditText) fragment.getDialog().findViewById(R.id.sign_address_title);
                String addr = sign_address_title.getText().toString();
                if (!TextUtils.isEmpty(addr))
                    locationWifisBean.setLocation_name(addr);
                // The location joins list only when this dialog is confirmed.
                list.add(locationWifisBean);
                mAdapter.notifyDataSetChanged();
                super.onPositiveActionClicked(fragment);
            }
        };
        AddLocation_builder
            .contentView(R.layout.dialog_content_signinput)
                .title("设置办公地点名称")
                .line(false,true)
                .positiveAction("确定")
                    .positiveColor(R.color.bgcor3);

        DialogFragment fragment = DialogFragment.newInstance(AddLocation_builder);
        fragment.show(getSupportFragmentManager(), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; any other result code leaves list untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == GaoDeLocationActivity.REQUEST_TO_SEND_LOCATION) {
                if (null != data) {
                    Bundle bundle = data.getExtras();
                    double longitude = bundle.getDouble("longitude");
                    double latitude = bundle.getDouble("latitude");
                    String addressName = bundle.getString("address");
                    String title = bundle.getString("title");
                    AttendanceRulesBean.LocationWifisBean locationWifisBean = new AttendanceRulesBean.LocationWifisBean();
                    // The generated id is what the Wi-Fi flow later uses to find this entry in
                    // list.
                    locationWifisBean.setId(ViewUtil.generateViewId());
                    locationWifisBean.setAddress(addressName);
                    locationWifisBean.setLatitude(latitude);
                    locationWifisBean.setLongitude(longitude);
                    locationWifisBean.setLocation_name(title);
                    // A radius of 200 matches the first option of the distance dialog, index 0.
                    locationWifisBean.setScope(200);
                    showDialogAddLocation(locationWifisBean);
                }
            } else if (requestCode == 1001) {
                int loc_wifi_id = data.getIntExtra("loc_wifi_id", 0);
                AttendanceRulesBean.LocationWifisBean entity = null;
                // Finds the entry whose id equals the loc_wifi_id value returned with the result.
                for (AttendanceRulesBean.LocationWifisBean locationWifisBean : list) {
                    if (locationWifisBean.getId() == loc_wifi_id) {
                        entity = locationWifisBean;
                        break;
                    }
                }
                ScanResult result = data.getParcelableExtra("select_wifi");
                // A missing selection clears both the Wi-Fi name and MAC; otherwise SSID and BSSID
                // are copied from the scan result.
                if (result == null) {
                    entity.setWifi_name("");
                    entity.setMac("");
                } else {
                    entity.setWifi_name(result.SSID);
                    entity.setMac(result.BSSID);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Reads the activity's list field directly, so changes made anywhere in the activity appear
     * after notifyDataSetChanged.
     */
    class LocationAdapter extends BaseAdapter {
        private Context mContext;
        public LocationAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift when earlier rows are removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_location_list, parent, false);
            }
            final ViewHolder holder;
            // A holder is created once per inflated view and reused whenever that view is
            // recycled.
            if (convertView.getTag() == null) {
                holder = new ViewHolder();
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location_1);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_signin_set_distance);
                holder.tvWifi = (TextView) convertView.findViewById(R.id.tv_add_wifi);
                holder.tvLocationTitle = (TextView) convertView.findViewById(R.id.tv_set_signin_location_1);
                holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDetele);
                holder.ivDeleteWifi = (ImageView) convertView.findViewById(R.id.ivDeleteWifi);
                holder.rlDistance = convertView.findViewById(R.id.rl_distance);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hides the add-location row once five or more locations are listed and shows it again
            // at four or fewer. This check runs each time a row is bound.
            if (getCount() > 4) {
                AddLocation.setVisibility(View.GONE);
            } else {
                AddLocation.setVisibility(View.VISIBLE);
            }

            setData(holder, position);

            return convertView;
        }

        /**
         * Listeners are set on every bind, so a recycled row always acts on the item at its
         * current position.
         */
        private void setData(ViewHolder holder, int position) {
            final AttendanceRulesBean.LocationWifisBean result = list.get(position);
            holder.tvLocation.setText(result.getAddress());
            holder.tvLocationTitle.setText(result.getLocation_name());
            holder.tvDistance.setText(getResources().getString(R.string.scope, result.getScope()));
            // The Wi-Fi label depends only on the name, so an empty name shows the add prompt and
            // hides the delete icon.
            String wifiName = result.getWifi_name();
            if (TextUtils.isEmpty(wifiName)) {
                holder.tvWifi.setText(R.string.add_wifi);
                holder.ivDeleteWifi.setVisibility(View.GONE);
            } else {
                holder.tvWifi.setText(getString(R.string.wifiName, wifiName));
                holder.ivDeleteWifi.setVisibility(View.VISIBLE);
                holder.ivDeleteWifi.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the name is cleared here; the MAC stays on the bean.
                        result.setWifi_name("");
                        notifyDataSetChanged();
                    }
                });
            }
            holder.tvWifi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ViewUtil.canClick()) return;
                    Intent intent = new Intent(SettingsActivity.this, AddWifiActivity.class);
                    // The current MAC and id are passed so that onActivityResult can match the
                    // result back to this entry under request 1001.
                    intent.putExtra("loc_wifi_mac", result.getMac());
                    intent.putExtra("loc_wifi_id", result.getId());
                    startActivityForResult(intent, 1001);
                }
            });
            holder.ivDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this object from list; the row count and the add-row visibility
                    // refresh on the next bind.
                    list.remove(result);
                    notifyDataSetChanged();
                }
            });
            holder.rlDistance.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogValidity_distance(result);
                }
            });
        }

        /**
         * Caches a row's views so rebinding avoids repeated findViewById lookups.
         */
        class ViewHolder {
            TextView tvWifi;
            TextView tvLocation;
            TextView tvDistance;
            TextView tvLocationTitle;
            ImageView ivDelete;
            ImageView ivDeleteWifi;
            View rlDistance;
        }

    }

}
