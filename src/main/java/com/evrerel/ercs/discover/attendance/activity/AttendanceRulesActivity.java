/*
 * Shows one attendance rule set: start time, end time and the working weekdays, taken from a
 * serialized AttendanceRulesBean. showActivity puts the bean in a Bundle under the "rules" key and
 * onCreate reads it back from there. initContent fills the three text views only when both the
 * bean and its time part are present. Tapping the return button or the cover view closes the
 * screen.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRulesBean;

import java.util.List;

public class AttendanceRulesActivity extends Activity implements View.OnClickListener {
    AttendanceRulesBean rules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_rules);
        Intent intent = getIntent();
        // The key must match the one used in showActivity. If the bean is null, the text views
        // keep their layout defaults.
        rules = (AttendanceRulesBean) intent.getExtras().getSerializable("rules");
        if (null != rules) {
            initContent();
        }
        findViewById(R.id.btn_return_signin).setOnClickListener(this);
        findViewById(R.id.cover).setOnClickListener(this);
    }

    private void initContent() {
        AttendanceRulesBean.TimeBean time = rules.getTime();
        if (time!=null) {
            List<AttendanceRulesBean.TimeBean.TimeDetailsBean> timeDetails = time.getTime_details();

            String begin = "上班时间："+time.getBegin();
            String end = "下班时间："+time.getEnd();
            String week = "";
            String weekString = "考勤日：";

            // Weekday codes run from 1 = Sunday to 7 = Saturday. A code outside 1..7 adds nothing
            // to the label.
            for(int i =0;i<timeDetails.size();i++) {
                switch (timeDetails.get(i).getWeek_day()) {
                    case 1:
                        week +="周日、";
                        break;
                    case 2:
                        week +="周一、";
                        break;
                    case 3:
                        week +="周二、";
                        break;
                    case 4:
                        week +="周三、";
                        break;
                    case 5:
                        week +="周四、";
                        break;

                    case 6:
                        week +="周五、";
                        break;
                    case 7:
                        week +="周六、";
                        break;
                }
            }

            // Drops the trailing separator. For example, codes 2 and 3 build "周一、周二、", which is
            // trimmed to "周一、周二". With no known codes, the label ends with no days.
            if(!TextUtils.isEmpty(week)) {
                week = week.substring(0, week.length()-1);
            }
            weekString += week;

            TextView tvBegin = (TextView) this.findViewById(R.id.tv_begin);
            tvBegin.setText(begin);

            TextView tvEnd = (TextView) this.findViewById(R.id.tv_end);
            tvEnd.setText(end);

            TextView tvWeek = (TextView) this.findViewById(R.id.tv_week);
            tvWeek.setText(weekString);
        }
    }

    public static void showActivity(Context context, AttendanceRulesBean rules) {
        Intent intent = new Intent(context, AttendanceRulesActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("rules", rules);
        intent.putExtras(mBundle);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both ids fall through to the same finish call.
            case R.id.cover:
            case R.id.btn_return_signin:
                finish();
                break;
        }
    }
}
