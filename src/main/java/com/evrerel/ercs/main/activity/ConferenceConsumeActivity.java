/*
 * Shows teleconference minutes for the logged-in corporation as free, paid and used amounts drawn
 * on a CircleIndicatorView. Cached values from the account are drawn in onCreate. Every onResume
 * refreshes them from the server, and each update goes through setCircleIndicatorView, which
 * computes the remaining sweep angle and posts it through a Handler. Administrators see a price
 * for the corporation status and a buy entry that returns through onActivityResult. Other users
 * see a notice whose admin name links to that contact's details.
 */
package com.evrerel.ercs.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.activity.AuthoParforActivity;
import com.evrerel.ercs.auth.activity.BuyTeleconfTimeActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.view.CircleIndicatorView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class ConferenceConsumeActivity extends BaseEventActivity {
    private TextView buyProTv;
    private TextView notifyAdministratorTv;
    /**
     * Minute amounts shared by the cached load, the HTTP callback and the buy result. They are
     * also sent as extras to the buy screen.
     */
    private float teleconf_free, teleconf_paid, teleconf_used;
    private TextView mConftimeTips;
    private CircleIndicatorView mCircleIndicatorView;
    /**
     * Request code that onActivityResult matches to recognise a purchase result.
     */
    private static int REQUEST_BUY_CODE = 818;
    private LinearLayout goToBuyLl;
    private Corporation corporation;
    /**
     * Each message's what value is a sweep angle in degrees. The no-argument Handler binds to the
     * looper of the thread that creates the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mCircleIndicatorView.setSweepAngle(msg.what);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_consume);
        // init must run first, because initSwitchView uses the views it looks up.
        init();
        initSwitchView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after the buy screen. The cached
        // values drawn in onCreate are therefore replaced by server values.
        requestConferenceTime();
    }

    public static void showConferenceConsumeActivity(Context context) {
        Intent intent = new Intent(context, ConferenceConsumeActivity.class);
        context.startActivity(intent);
    }

    public void init() {

        notifyAdministratorTv = (TextView) findViewById(R.id.teleconf_notifyadmin_tv);
        mCircleIndicatorView = (CircleIndicatorView) findViewById(R.id.cv_teleconf_time);
        mConftimeTips = (TextView) findViewById(R.id.tv_teleconf_tips);
        setTitle("电话会议用量");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        goToBuyLl = (LinearLayout) findViewById(R.id.buy_teleconf_goto_btn);
        goToBuyLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ConferenceConsumeActivity.this, "ConferenceTimeBuy");
                Intent intent = new Intent(ConferenceConsumeActivity.this, BuyTeleconfTimeActivity.class);
                // Sent as floats under the keys "free", "buy" and "used".
                intent.putExtra("free", teleconf_free);
                intent.putExtra("buy", teleconf_paid);
                intent.putExtra("used", teleconf_used);

                startActivityForResult(intent, REQUEST_BUY_CODE);
            }
        });
        buyProTv = (TextView) findViewById(R.id.goto_buy_pro_tv);

    }

    private void initSwitchView() {
        // Kept in a field so the HTTP callback can see it.
        corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        if (corporation.isAdministrator()) {
            // Sets the price line for the ACTIVE and FREE statuses. Any other status keeps the
            // layout's own text.
            if (corporation.getStatus().equals("ACTIVE")){
                ((TextView) findViewById(R.id.tv_teleconf_price)).setText("0.09元/分钟，100分钟起售");
            }else if (corporation.getStatus().equals("FREE")){
                ((TextView) findViewById(R.id.tv_teleconf_price)).setText("0.12元/分钟，100分钟起售");
            }
            //是否显示付费电话会议
            if (AccountManager.getInstance().isShowAccountBuy()) {
                // The buy-pro link and the free panel are wired only when AccountManager allows
                // account purchases. Taps are throttled by ViewUtil.canClick, and the numeric
                // arguments pass through to AuthoParforActivity unchanged.
                buyProTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewUtil.canClick()) {
                            MobclickAgent.onEvent(ConferenceConsumeActivity.this, "AuthoPayforOpenProfessional");
                            AuthoParforActivity.showActivity(ConferenceConsumeActivity.this, 0, 1000);
                        }
                    }
                });
                findViewById(R.id.ll_teleconf_free).setVisibility(View.VISIBLE);
            }
        } else {
            notifyAdministratorTv.setVisibility(View.VISIBLE);
            // 通知管理员点击姓名跳转联系人详情页
            setClickOnAdmin(notifyAdministratorTv, "如需要购买更多的电话会议时长，请联系团队管理员", corporation.getAdmins());
            // Non-administrators cannot open the buy screen, because its button is hidden.
            findViewById(R.id.buy_teleconf_goto_btn).setVisibility(View.GONE);
        }
        // Cached account values are shown until the server response replaces them.
        teleconf_free = AccountManager.getInstance().getAccount().getTeleconfFreeTime();
        teleconf_paid = AccountManager.getInstance().getAccount().getTeleconfPaidTime();
        teleconf_used = AccountManager.getInstance().getAccount().getTeleconfUsedTime();

        setCircleIndicatorView();

    }


    @Override
    public void onEventMainThread(IEventType eventType) {

    }

    private void setClickOnAdmin(TextView showAdminTv, String showText, String admins) {
        try {
            // Any exception during parsing or lookup, such as an empty array or text that is not
            // valid JSON, falls back to the plain notice in the catch block.
            JSONArray jsonArray = JSONArray.parseArray(admins);
            final Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
            if (contact == null) {
                showAdminTv.setText(showText);
            } else {
                // Only the appended name is clickable. For example, a notice of length 24 and the
                // name "Li" give a span from 24 to 26.
                int len = showText.length();
                SpannableString sp = new SpannableString(showText + contact.getName());
                sp.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        //链接文字的颜色
                        ds.setColor(getResources().getColor(R.color.bgcor3));
                        ds.setUnderlineText(false);//去除下划线
                    }

                    @Override
                    public void onClick(View widget) {
                        ContactDetailActivity.showDetailActivity(ConferenceConsumeActivity.this, contact);
                    }
                }, len, len + contact.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Colour 0 is fully transparent, so tapping the name shows no highlight.
                showAdminTv.setHighlightColor(0);
                showAdminTv.setText(sp);
                // Without LinkMovementMethod the ClickableSpan would not receive clicks.
                showAdminTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            showAdminTv.setText(showText);
            e.printStackTrace();
        }
    }

    private void requestConferenceTime() {
        RequestParams params = new RequestParams();
        HttpEqClient.get(HttpEqClient.TeleConference.getConferenceStatistics(),
                params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                        // A failure only shows a toast, and the indicator keeps its previous
                        // values.
                        Toast.makeText(ConferenceConsumeActivity.this, "获取电话会议时间失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        // A null body or the literal text "null" is skipped. Keys missing from the
                        // JSON read as 0 through getFloatValue.
                        if (s != null && !"null".equals(s)) {
                            JSONObject object = JSONObject.parseObject(s);
                            teleconf_free = object.getFloatValue("teleconf_free");
                            teleconf_paid = object.getFloatValue("teleconf_paid");
                            teleconf_used = object.getFloatValue("teleconf_used");
                            if (corporation!=null){
                            }
                            setCircleIndicatorView();
                        }
                    }
                }
        );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( resultCode == RESULT_OK && requestCode == REQUEST_BUY_CODE && data != null ){
            // total is used only in the success panel, while buyTime is added to the paid minutes.
            // Both default to -1 when the extra is absent.
            int total = data.getIntExtra("total_time", -1);
            int buyTime = data.getIntExtra("buy_time", -1);
            teleconf_paid = teleconf_paid + buyTime;
            setCircleIndicatorView();
            // Writes the new paid minutes back to the account so the cached values match what is
            // shown.
            AccountManager.getInstance().getAccount().setTeleconfPaidTime(teleconf_paid);
            buySuccess(total);
        }
    }

    private void buySuccess(int total) {
        ((RelativeLayout)findViewById(R.id.buy_success_rl)).setVisibility(View.VISIBLE);
        ImageView cancel = (ImageView) findViewById(R.id.buy_success_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView timeTis = (TextView) findViewById(R.id.buy_success_notif_content);
        timeTis.setText("当前电话会议总时长：" + total + "分钟");
    }

    private void setCircleIndicatorView() {
        // The int casts drop any fractional minutes before they are shown.
        mCircleIndicatorView.setTotalTime((int) (teleconf_free + teleconf_paid));
        mCircleIndicatorView.setUsedTime((int) teleconf_used);

        // The angle is the share of minutes that remain. For example, free 100, paid 200 and used
        // 75 give 360 - 75*360/300 = 270. A total of 0 gives an infinite or NaN result, and the
        // int cast turns that into 0 or a negative value.
        int swipeAngle = (int) (360.0 - teleconf_used * 360.0 / (teleconf_free + teleconf_paid));
        // A negative angle, from usage above the total or from a zero total, is clamped to 0
        // before it is drawn.
        if (swipeAngle < 0) {
            handler.sendMessage(handler.obtainMessage(0));
        } else {
            handler.sendMessage(handler.obtainMessage(swipeAngle));
        }
    }

}
