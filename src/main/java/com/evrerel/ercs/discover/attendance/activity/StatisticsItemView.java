/*
 * Builds one row of the attendance chart: a state label, a count and a bar whose width grows with
 * the count relative to the total. When the count is non-zero, tapping it opens
 * StatisticsDetailActivity for that state code and day.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ViewUtil;

public class StatisticsItemView extends LinearLayout {
    private TextView tvStatu, tvNum;
    private View rect;
    public StatisticsItemView(Context context) {
        super(context);
    }

    public StatisticsItemView(final Context context,String statu, final int num, int totalNum, final String statuNum, final String day) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.statistics_list_item, this);
        tvStatu = (TextView) findViewById(R.id.tv_attendance_status);
        tvNum = (TextView) findViewById(R.id.tv_status_number);
        rect = findViewById(R.id.rect);


        tvStatu.setText(statu);
        // A zero count makes the bar invisible but keeps its space, and leaves the count text, its
        // colour and the click handler unset.
        if(num==0){
            rect.setVisibility(INVISIBLE);
        }else{
            tvNum.setTextColor((getResources().getColor(R.color.bgcor3)));
            tvNum.setText(num+"");
            ViewGroup.LayoutParams params = rect.getLayoutParams();
            // The bar can be at most half the screen width. For example, on a 1080-pixel screen
            // with num 3 of totalNum 12, the width is 540 × 0.25 = 135 pixels.
            params.width = (int) (ScreenUtil.getScreenWidth(RCSApp.getInstance())/2*((double)num/totalNum));
            rect.setLayoutParams(params);
            tvNum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        // statuNum is passed as the state code, and the detail screen maps it to a
                        // title and summary.
                        StatisticsDetailActivity.showActivity(context,day,statuNum,num);
                    }
                }
            });

        }
    }

}
