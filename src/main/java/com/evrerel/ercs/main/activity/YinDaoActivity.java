/*
 * The guide shown on the first start: a few pages to swipe through, then on to the login screen.
 * It stores YINDAO_BUILD, so SplashActivity shows the guide only once.
 */
package com.evrerel.ercs.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.base.activity.ActivityEx;
import com.evrerel.ercs.common.utils.MyLogger;

public class YinDaoActivity extends ActivityEx {
    private static final String[] PAGES = {"消息：单聊与群聊", "通讯录：同事与组织架构", "任务、邮件、考勤与云盘", "电话与会议"};

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, YinDaoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.getLogger().d("YinDaoActivity onCreate");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setGravity(Gravity.CENTER);
                page.setTextSize(22);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button start = new Button(this);
        start.setText("开始使用");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RCSApp.getInstance().getPreferences().edit().putInt("YINDAO_BUILD", 1).commit();
                LoginActivity.startByStart(YinDaoActivity.this);
                finish();
            }
        });
        root.addView(start, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
