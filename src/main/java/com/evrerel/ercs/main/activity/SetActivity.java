/*
 * Notification settings screen with five switches for receiving notifications, showing detail,
 * sound, vibration and VOICE_PLAY_IN_CELL. Each switch starts from a static flag on RCSApp, and
 * each toggle is written at once through a setter on AccountManager's current account. The master
 * notification switch also shows or hides the detail, sound and vibration rows. onCreate finds the
 * views, sets their state and only then attaches the listeners, so the initial setChecked calls do
 * not write anything back.
 */
package com.evrerel.ercs.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.main.manager.AccountManager;

public class SetActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * These three rows are visible only while the master notification switch is on.
     */
    private LinearLayout ll_set_notify_detail;
    private LinearLayout ll_set_voice;
    private LinearLayout ll_set_vibrate;

    private Switch switch_set_notify;
    private Switch switch_set_notify_detail;
    private Switch switch_set_voice;
    private Switch switch_set_vibrate;
    private Switch switch_set_voice_play;

    private RelativeLayout rl_set_title_bar_back;

    private int count = 0;

    /**
     * Accepts any Context and starts the screen with a plain explicit intent.
     */
    public static void startSetActivity(Context context) {
        Intent intent = new Intent(context, SetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        findViews();
        initDatas();
        initViews();
        // Listeners come last; attaching them before initViews would make its setChecked calls
        // save the same values again.
        setLinsteners();
    }

    private void findViews() {
        rl_set_title_bar_back = (RelativeLayout) findViewById(R.id.rl_set_title_bar_back);
        ll_set_notify_detail = (LinearLayout) findViewById(R.id.ll_set_notify_detail);
        ll_set_voice = (LinearLayout) findViewById(R.id.ll_set_voice);
        ll_set_vibrate = (LinearLayout) findViewById(R.id.ll_set_vibrate);

        switch_set_notify = (Switch) findViewById(R.id.switch_set_notify);
        switch_set_notify_detail = (Switch) findViewById(R.id.switch_set_notify_detail);
        switch_set_voice = (Switch) findViewById(R.id.switch_set_voice);
        switch_set_vibrate = (Switch) findViewById(R.id.switch_set_vibrate);
        switch_set_voice_play = (Switch)findViewById(R.id.switch_set_voice_play);
        // Tapping this text opens the mail list screen.
        findViewById(R.id.tv_set_voice_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MailListActivity.showMailListActivity(SetActivity.this);
            }
        });
    }

    private void initDatas() {
    }

    private void initViews() {
        // Uses the same rule as the master switch's listener, so the rows match the saved flag
        // when the screen opens.
        if (RCSApp.NOTIFY_RECEVICE) {
            switch_set_notify.setChecked(true);
            ll_set_notify_detail.setVisibility(View.VISIBLE);
            ll_set_voice.setVisibility(View.VISIBLE);
            ll_set_vibrate.setVisibility(View.VISIBLE);
        } else {
            switch_set_notify.setChecked(false);
            ll_set_notify_detail.setVisibility(View.GONE);
            ll_set_voice.setVisibility(View.GONE);
            ll_set_vibrate.setVisibility(View.GONE);
        }

        // The remaining switches each mirror one RCSApp flag and have no effect on visibility.
        if (RCSApp.NOTIFY_SHOW_DETAIL) {
            switch_set_notify_detail.setChecked(true);
        } else {
            switch_set_notify_detail.setChecked(false);
        }

        if (RCSApp.NOTIFY_VOICE) {
            switch_set_voice.setChecked(true);
        } else {
            switch_set_voice.setChecked(false);
        }

        if (RCSApp.NOTIFY_VIBRATE) {
            switch_set_vibrate.setChecked(true);
        } else {
            switch_set_vibrate.setChecked(false);
        }

        if(RCSApp.VOICE_PLAY_IN_CELL){
            switch_set_voice_play.setChecked(true);
        }else{
            switch_set_voice_play.setChecked(false);
        }
    }

    private void setLinsteners() {
        rl_set_title_bar_back.setOnClickListener(this);

        switch_set_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Updates the rows first, then saves the new value.
                if (isChecked) {
                    ll_set_notify_detail.setVisibility(View.VISIBLE);
                    ll_set_voice.setVisibility(View.VISIBLE);
                    ll_set_vibrate.setVisibility(View.VISIBLE);
                } else {
                    ll_set_notify_detail.setVisibility(View.GONE);
                    ll_set_voice.setVisibility(View.GONE);
                    ll_set_vibrate.setVisibility(View.GONE);
                }
                // Each switch saves through the account returned at the moment of the toggle.
                AccountManager.getInstance().getAccount().set_notify_recevice(isChecked);
            }
        });


        switch_set_notify_detail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saves whether notifications show detail.
                AccountManager.getInstance().getAccount().set_notify_show_detail(isChecked);
            }
        });

        switch_set_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saves the sound setting.
                AccountManager.getInstance().getAccount().set_notify_voice(isChecked);
            }
        });

        switch_set_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saves the vibration setting.
                AccountManager.getInstance().getAccount().set_notify_vibrate(isChecked);
            }
        });

        switch_set_voice_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saves the VOICE_PLAY_IN_CELL setting.
                AccountManager.getInstance().getAccount().set_voice_play_in_cell(isChecked);
            }
        });

    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    @Override
    public void onClick(View view) {
        // Only the title bar's back area is routed here; the switches use their own listeners.
        switch (view.getId()) {
            case R.id.rl_set_title_bar_back:
                finish();
                break;
            default:
                break;
        }
    }
}
