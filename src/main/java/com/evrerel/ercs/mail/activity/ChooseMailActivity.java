/*
 * Screen for picking the kind of mail account to add. Tapping a row records an analytics event and
 * opens MailLoginActivity with that row's address suffix and title; the "other" row passes an
 * empty suffix. The activity stays registered on EventBus for its whole lifetime and closes itself
 * when a MailLoginSuicideEvent arrives, which lets the later login flow dismiss this screen.
 */
package com.evrerel.ercs.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailLoginSuicideEvent;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * 选择添加的邮箱类型
 */
public class ChooseMailActivity extends BaseActivity implements View.OnClickListener{

    private View qqMail;
    private View chinaMobileMail;
    private View wy163Mail;
    private View cm139Mail;
    private View otherMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy; skipping the unregister would
        // leave the bus holding a reference to a finished activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.mail_add_account);

        // Order matters: setUpListeners attaches click listeners to the views that findViews looks
        // up, so it must run after findViews.
        findViews();
        initViews();
        setUpListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Static launcher that starts the screen with no extras.
     */
    public static void showChooseMailActivity(Context context){
        Intent intent = new Intent(context,ChooseMailActivity.class);
        context.startActivity(intent);
    }


    private void findViews() {
        qqMail= findViewById(R.id.mail_qq_rl);
        wy163Mail = findViewById(R.id.mail_163_rl);
        cm139Mail = findViewById(R.id.mail_139_rl);
        otherMail = findViewById(R.id.mail_other_rl);
    }


    private void initViews() {
        initToolbar();
    }


    private void initToolbar() {
        setTitle("添加邮箱账号");
        // The navigation button only closes this screen and returns to the previous one.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseMailActivity.this.finish();
            }
        });
    }


    private void setUpListeners() {
        qqMail.setOnClickListener(this);
        wy163Mail.setOnClickListener(this);
        cm139Mail.setOnClickListener(this);
        otherMail.setOnClickListener(this);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false reports that the menu item was not handled.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps are acted on only when ViewUtil.canClick() returns true; otherwise the click is
        // ignored.
        if(ViewUtil.canClick()){
            switch (v.getId()){
                case R.id.mail_139_rl:
                    MobclickAgent.onEvent(this, "139Mail");
                    MailLoginActivity.showMailLoginActivity(this,"@139.com","139邮箱");
                    break;
                case R.id.mail_qq_rl:
                    MobclickAgent.onEvent(this, "QQMail");
                    MailLoginActivity.showMailLoginActivity(this,"@qq.com","QQ邮箱");
                    break;
                case R.id.mail_163_rl:
                    MobclickAgent.onEvent(this, "163Mail");
                    MailLoginActivity.showMailLoginActivity(this,"@163.com","163邮箱");
                    break;
                case R.id.mail_other_rl:
                    MobclickAgent.onEvent(this, "OtherMail");
                    // The empty suffix leaves the address domain for the user to type.
                    MailLoginActivity.showMailLoginActivity(this,"","其它邮箱");
                    break;
                default:
                    break;
            }
        }
    }



    /******************************** 事件处理 **************************************/

    public void onEventMainThread(IEventType eventType) {
        // Only a MailLoginSuicideEvent closes this screen; every other event type is ignored.
        if (eventType instanceof MailLoginSuicideEvent)
            finish();
    }

}
