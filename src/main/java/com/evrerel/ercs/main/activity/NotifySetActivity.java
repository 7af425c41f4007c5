/*
 * Lets the user turn notification options on and off and choose whether to receive SMS. onCreate
 * finds the views and sets each switch from the RCSApp flags and from one bit of the user's own
 * contact user_state. Only then does it attach the listeners, so those first setChecked calls
 * write nothing. The local switches write straight to the current Account through AccountManager.
 * The SMS switch instead posts the choice to the server in smsSet and stores the user_state the
 * server returns, or reverts the switch if the request fails.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class NotifySetActivity extends BaseEventActivity implements View.OnClickListener {

    private RelativeLayout rl_set_title_bar_back;

    private Switch switch_set_notify;
    private Switch switch_set_notify_detail;
    private Switch switch_set_voice;
    private Switch switch_set_vibrate;
    private Switch switch_set_voice_play;
    private Switch switch_set_msn_get;


    /**
     * These three rows are set to GONE whenever notifications are off, both in initViews and in
     * the master switch's listener.
     */
    private LinearLayout ll_set_notify_detail;
    private LinearLayout ll_set_voice;
    private LinearLayout ll_set_vibrate;


    public static void startSetActivity(Context context) {
        Intent i = new Intent(context, NotifySetActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        findViews();
        initDatas();
        // initViews must run before setLinsteners. setChecked fires an attached
        // OnCheckedChangeListener when the state changes, which would write the loaded values
        // straight back to the account.
        initViews();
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

        switch_set_voice_play = (Switch) findViewById(R.id.switch_set_voice_play);
        switch_set_msn_get = (Switch) findViewById(R.id.switch_set_msn_get);

        findViewById(R.id.tv_set_voice_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MailListActivity opens only when ViewUtil.canClick() returns true; otherwise the
                // tap is ignored.
                if (ViewUtil.canClick()) {
                    MailListActivity.showMailListActivity(NotifySetActivity.this);
                }
            }
        });

    }

    private void initDatas() {

    }

    private void initViews() {
        //初始化switch状态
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

        if (RCSApp.VOICE_PLAY_IN_CELL) {
            switch_set_voice_play.setChecked(true);
        } else {
            switch_set_voice_play.setChecked(false);
        }

        // user_state 中 0x200 位未置位时开关为打开
        Contact selfInfo = AccountManager.getInstance().getAccount().getContact();
        // Shift binds tighter than &, so the mask is 2 << 8 = 512. For user_state "513", 513 & 512
        // = 512 and the switch opens off; for "1", 1 & 512 = 0 and it opens on. A null or
        // non-numeric user_state makes parseInt throw NumberFormatException out of onCreate.
        if ((Integer.parseInt(selfInfo.getUser_state()) & 2 << 8) == 0) {
            switch_set_msn_get.setChecked(true);
        } else {
            switch_set_msn_get.setChecked(false);
        }

    }


    private void setLinsteners() {
        rl_set_title_bar_back.setOnClickListener(this);

        switch_set_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_set_notify_detail.setVisibility(View.VISIBLE);
                    ll_set_voice.setVisibility(View.VISIBLE);
                    ll_set_vibrate.setVisibility(View.VISIBLE);
                } else {
                    ll_set_notify_detail.setVisibility(View.GONE);
                    ll_set_voice.setVisibility(View.GONE);
                    ll_set_vibrate.setVisibility(View.GONE);
                }
                // Unlike the other switches, this one also shows or hides the dependent rows
                // before saving its new value.
                AccountManager.getInstance().getAccount().set_notify_recevice(isChecked);
            }
        });

        switch_set_notify_detail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountManager.getInstance().getAccount().set_notify_show_detail(isChecked);
            }
        });

        switch_set_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountManager.getInstance().getAccount().set_notify_voice(isChecked);
            }
        });

        switch_set_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountManager.getInstance().getAccount().set_notify_vibrate(isChecked);
            }
        });


        switch_set_voice_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountManager.getInstance().getAccount().set_voice_play_in_cell(isChecked);
            }
        });

        // This uses a click listener rather than a checked-change listener. By the time onClick
        // runs the Switch has already toggled, so isChecked is the new state. The setChecked(!set)
        // in smsSet's failure path does not call back into here and resend the request.
        switch_set_msn_get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean set = ((Switch) v).isChecked();
                smsSet(set);

            }
        });
    }


    /**
     * 短信设置
     */
    public void smsSet(final boolean set) {
        RequestParams params = new RequestParams();
        // The server receives "Y" to enable or "N" to disable under the key content, posted to the
        // URL from HttpEqClient.Account.getSmsSetUrl().
        params.add("content", set ? "Y" : "N");
        HttpEqClient.post(HttpEqClient.Account.getSmsSetUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Puts the switch back where it was before the tap, because the request did not go
                // through.
                switch_set_msn_get.setChecked(!set);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // The server's user_state replaces the contact's copy in memory and is saved
                    // through ContactDaoHelper, so the 512 check in initViews reads it the next
                    // time the screen opens. Any exception while parsing or saving is caught and
                    // ignored, and the switch then stays at the user's choice.
                    JSONObject jsonObject = JSON.parseObject(responseString);
                    Contact selfInfo = AccountManager.getInstance().getAccount().getContact();
                    selfInfo.setUser_state(jsonObject.getString("user_state"));
                    ContactDaoHelper.getInstance().updateData(selfInfo);
                } catch (Exception e) {

                }
            }
        });
    }


    @Override
    public void onEventMainThread(IEventType event) {

    }

    @Override
    public void onClick(View v) {
        // Only the back bar comes through here; the switches have their own listeners.
        switch (v.getId()) {
            case R.id.rl_set_title_bar_back:
                finish();
                break;

        }
    }

    private Dialog loadingDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    LoginManager.getInstance().logOut(NotifySetActivity.this);
                    break;
                default:
                    break;
            }
        }
    };
}
