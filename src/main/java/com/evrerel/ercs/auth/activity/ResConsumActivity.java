/*
 * Shows the signed-in corporation's teleconference minutes and SMS counts as numbers and circular
 * gauges. The data is fetched from the server on creation, and again after a successful payment
 * callback. requestResConsum shows a loading dialog and hands the response text either to
 * initData, which renders totals, remaining amounts, purchase controls and shortage warnings, or
 * to requestError. initData stores the raw response only after rendering succeeds. The buy and
 * explain clicks pass that stored text on to the next screens, so they do nothing until a response
 * has parsed.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.view.CircleGradientView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class ResConsumActivity extends BaseEventActivity implements View.OnClickListener {

    CircleGradientView res_consum_msn_cgv;
    CircleGradientView res_consum_tel_cgv;
    TextView res_less;
    TextView res_consum_msn;
    TextView res_consum_msn_describe;
    TextView res_consum_mns_totle;
    TextView res_consum_tel;
    TextView res_consum_tel_describe;
    TextView res_consum_tel_totle;
    TextView res_describe;
    TextView res_buy_describe;
    TextView res_buy_auth;
    Button res_buy_btn;
    TextView res_nurmal;

    private Dialog mLoadingDialog;
    RelativeLayout buy_layout;

    /**
     * Holds the last response that initData rendered without error and stays null until then; the
     * click handlers use it to decide whether the pay and explain screens may open.
     */
    private String httpResponse = null;

    public static void showActivity(Context context) {
        Intent i = new Intent(context, ResConsumActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the account and its login corporation must exist before any view is built, because
        // initData reads the login corporation again without a null check; otherwise the screen
        // closes before a layout is inflated.
        if (AccountManager.getInstance().getAccount() == null
                || AccountManager.getInstance().getAccount().getLoginCorporation() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_res_consum);

        setTitle("资源用量");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();

        // The fetch starts only after initView, since the callbacks write into the views it looked
        // up.
        requestResConsum();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a payment result delivered as a new intent: only a URI with this scheme, host
        // "resources" and path "/zhifu" is read, and its xml query parameter is matched by
        // substring.
        String scheme = intent.getScheme();
        if ("qyfeixin".equals(scheme)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String host = uri.getHost();
                String path = uri.getPath();
                if ("resources".equals(host)
                        && "/zhifu".equals(path)) {
                    String zhifuXml = uri.getQueryParameter("xml");
                    if (zhifuXml != null) {
                        // Lowercasing makes the tag match case-insensitive. Status 0 counts as
                        // paid and triggers a refetch so the gauges show the new balance, status 1
                        // counts as failed, and any other content as unconfirmed.
                        zhifuXml = zhifuXml.toLowerCase();
                        if (zhifuXml
                                .contains("<status>0</status>")) {
                            Toast.makeText(ResConsumActivity.this, "支付成功",
                                    Toast.LENGTH_SHORT).show();
                            requestResConsum();
                        } else if (zhifuXml
                                .contains("<status>1</status>")) {
                            Toast.makeText(ResConsumActivity.this, "支付失败",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ResConsumActivity.this, "支付结果待确认",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    private void initView() {
        res_less = (TextView) findViewById(R.id.res_less);
        res_describe = (TextView) findViewById(R.id.res_describe);

        res_consum_tel = (TextView) findViewById(R.id.res_consum_tel);
        res_consum_tel_totle = (TextView) findViewById(R.id.res_consum_tel_totle);
        res_consum_tel_describe = (TextView) findViewById(R.id.res_consum_tel_describe);
        res_consum_tel_cgv = (CircleGradientView) findViewById(R.id.res_consum_tel_cgv);

        res_consum_msn = (TextView) findViewById(R.id.res_consum_mns);
        res_consum_mns_totle = (TextView) findViewById(R.id.res_consum_mns_totle);
        res_consum_msn_describe = (TextView) findViewById(R.id.res_consum_msn_describe);
        res_consum_msn_cgv = (CircleGradientView) findViewById(R.id.res_consum_msn_cgv);

        res_buy_describe = (TextView) findViewById(R.id.res_buy_describe);
        res_buy_auth = (TextView) findViewById(R.id.res_buy_auth);
        res_buy_btn = (Button) findViewById(R.id.res_buy_btn);

        res_nurmal = (TextView) findViewById(R.id.res_nurmal);

        buy_layout = (RelativeLayout) findViewById(R.id.buy_layout);
    }

    /**
     * Any exception while parsing or rendering, such as a missing resources object, lands in the
     * catch below, which hides both the buy layout and the non-admin hint and leaves httpResponse
     * unchanged.
     */
    private void initData(String responseString) {
        try {
            //字段解释
            //teleconf_free即“电话会议（免费）”，teleconf_paid即“电话会议（付费）”，sms_free即“短信（免费）”，sms_paid即“短信（付费）”，teleconf_used即“电话会议（已用）”，sms_used即“短信（已用）”，
            //【resources】里面存储用量资源的相关数据，包括“电话会议（免费）”、“电话会议（付费）”、“短信（免费）”、“短信（付费）”、“电话会议（已用）”、“短信（已用）”
            JSONObject response =JSONObject.parseObject(responseString);
            JSONObject rJo = response.getJSONObject("resources");

            //电话会议相关
            //剩余分钟数=电话会议（免费）+电话会议（付费）-电话会议（已用）
            long tel, telSurplus;
            tel = rJo.getLongValue("teleconf_free") + rJo.getLongValue("teleconf_paid");
            telSurplus = tel - rJo.getLongValue("teleconf_used");
            // Values within ±99999 are shown in full; longer ones are cut to their first three
            // characters plus an ellipsis, so 1234567 shows as 123... and -123456 as -12..., while
            // the describe line below always shows the full numbers.
            res_consum_tel.setText(telSurplus <= 99999 && telSurplus >= -99999 ? String.valueOf(telSurplus) : String.valueOf(telSurplus).substring(0, 3)+"...");
            res_consum_tel_totle.setText("共"+(tel <= 99999 && tel >= -99999 ? String.valueOf(tel) : String.valueOf(tel).substring(0, 3)+"...")+"分钟");
            res_consum_tel_describe.setText("共"+tel+"分钟，剩余"+telSurplus+"分钟");
            // A total of 0 is taken as a fraction of 0, so the gauge is drawn empty.
            // Fractions above 1 are possible when used is negative. Example: 120 of
            // 150 is 0.8, so the angle is -288.
            float tel_cent = tel == 0 ? 0f : telSurplus * 1.0f / tel;
            // Zero or negative remaining draws an empty gauge; otherwise the sweep is negative and
            // proportional to what is left.
            if (tel_cent <= 0) {
                res_consum_tel_cgv.setSwipeAngle(0);
            } else {
                res_consum_tel_cgv.setSwipeAngle(-360f * tel_cent);
            }

            //短信相关
            //剩余条数=短信（免费）+短信（付费）-短信（已用）
            long msn, mnsSurplus;
            msn = rJo.getLongValue("sms_free") + rJo.getLongValue("sms_paid");
            mnsSurplus = msn - rJo.getLongValue("sms_used");
            res_consum_msn.setText(mnsSurplus <= 99999 && mnsSurplus >= -99999 ? String.valueOf(mnsSurplus) : String.valueOf(mnsSurplus).substring(0, 3)+"...");
            res_consum_mns_totle.setText("共"+(msn <= 99999 && msn >= -99999 ? String.valueOf(msn) : String.valueOf(msn).substring(0, 3)+"...")+"条");
            res_consum_msn_describe.setText("共"+msn+"条，剩余"+mnsSurplus+"条");
            // Same rule as the teleconference gauge: a zero total or nothing left gives an empty
            // gauge.
            float msn_cent = msn == 0 ? 0f : mnsSurplus * 1.0f / msn;
            if (msn_cent <= 0) {
                res_consum_msn_cgv.setSwipeAngle(0);
            } else {
                res_consum_msn_cgv.setSwipeAngle(-360f * msn_cent);
            }

            //按钮相关
            Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
            // Administrators get the buy area; other members see a hint that links to the first
            // listed admin instead.
            if (corporation.isAdministrator()) {
                buy_layout.setVisibility(View.VISIBLE);
                res_nurmal.setVisibility(View.GONE);
                // An authed value of 1 hides the authentication prompt and centres the buy button.
                // Any other value shows the offer text built from the active block, with both
                // prices divided by 100 before formatting, and wires up the auth link.
                if (corporation.getAuthed() == 1) {
                    //已认证
                    res_buy_auth.setVisibility(View.GONE);
                    res_buy_describe.setVisibility(View.GONE);
                    buy_layout.setGravity(Gravity.CENTER);
                } else {
                    buy_layout.setGravity(Gravity.TOP);
                    //提示公司未认证
                    JSONObject active = response.getJSONObject("active");
                    res_buy_describe.setText(getResources().getString(R.string.res_consum_buy_info, active.getIntValue("teleconf_free"), active.getIntValue("sms_free")
                                                                    , active.getFloatValue("teleconf_price")/100, active.getFloatValue("sms_price")/100));

                    res_buy_auth.setVisibility(View.VISIBLE);
                    res_buy_describe.setVisibility(View.VISIBLE);
                    res_buy_auth.setOnClickListener(this);
                }
                // The buy button listener is attached only in the administrator branch.
                res_buy_btn.setOnClickListener(this);
            } else {
                buy_layout.setVisibility(View.GONE);
                res_nurmal.setVisibility(View.VISIBLE);
                setClickOnAdmin(res_nurmal, "如需购买更多资源，请联系团队管理员", corporation.getAdmins());
            }

            //剩余不足时的文字提示
            if (telSurplus <= 0 && mnsSurplus <= 0) {
                res_less.setText("电话会议及短信资源不足，"+(corporation.isAdministrator() ? "请及时购买" : "请联系管理员及时购买"));
                res_less.setVisibility(View.VISIBLE);
            } else if (telSurplus <= 0 && mnsSurplus > 0) {
                res_less.setText("电话会议资源不足，"+(corporation.isAdministrator() ? "请及时购买" : "请联系管理员及时购买"));
                res_less.setVisibility(View.VISIBLE);
            } else if (mnsSurplus <= 0 && telSurplus > 0) {
                res_less.setText("短信资源不足，"+(corporation.isAdministrator() ? "请及时购买" : "请联系管理员及时购买"));
                res_less.setVisibility(View.VISIBLE);
            } else {
                res_less.setVisibility(View.GONE);
            }
            res_describe.setOnClickListener(this);
            // Stored only after every view above was filled, so a failure partway through never
            // enables the buy or explain clicks.
            httpResponse = responseString;
            res_describe.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            MyLogger.getLogger().e("", e);
            buy_layout.setVisibility(View.GONE);
            res_nurmal.setVisibility(View.GONE);
        }
    }

    /**
     * 请求资源使用情况
     */
    private void requestResConsum() {
        // The loading dialog is created once and reused across refetches, such as the one after
        // payment.
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(this, "请求中…");
        }
        mLoadingDialog.show();

        RequestParams rp = new RequestParams();
        HttpEqClient.get(HttpEqClient.Corporation.getResConsum(), rp, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                requestError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                // A literal "null" body is treated the same as no body, so initData only receives
                // text that may hold JSON.
                if (responseString == null || "null".equals(responseString)) {
                    requestError();
                } else {
                    initData(responseString);
                }
            }
        });
    }

    /**
     * Puts dash placeholders in the remaining and describe views; totals, gauges and the buy area
     * keep whatever they showed before.
     */
    private void requestError() {
        Toast.makeText(ResConsumActivity.this, "获取资源使用情况失败", Toast.LENGTH_SHORT).show();
        res_consum_tel.setText("-");
        res_consum_tel_describe.setText("拥有电话会议-分钟");

        res_consum_msn.setText("-");
        res_consum_msn_describe.setText("拥有短信-条");
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    //将View中文本的一部分设置为可以点击查看成员信息Activity的文本。
    private void setClickOnAdmin(TextView showAdminTv, String showText, String admins) {
        // Only the first uid in the admins JSON array is looked up in the local contact store; if
        // no contact is found, the hint stays plain text.
        JSONArray adms = JSONArray.parseArray(admins);
        Contact admin = ContactDaoHelper.getInstance().getContactByUid(adms.getString(0));
        if (admin == null) {
            showAdminTv.setText(showText);
            return;
        }

        // The span covers exactly the appended name, from the end of the hint to the end of the
        // text; the 17-character hint with a 2-character name gives a span from 17 to 19.
        int len = showText.length();
        SpannableString sp = new SpannableString(showText + admin.getName());
        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ResConsumActivity.this.getResources().getColor(R.color.bgcor3));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View v) {
                ContactDetailActivity.showDetailActivity(ResConsumActivity.this, admin);
            }
        }, len, len + admin.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A zero highlight colour removes the press highlight, and LinkMovementMethod is what lets
        // the span receive clicks.
        showAdminTv.setHighlightColor(0);
        showAdminTv.setText(sp);
        showAdminTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored whenever ViewUtil.canClick returns false.
        if (!ViewUtil.canClick()) {
            return;
        }
        if (v.getId() == R.id.res_buy_btn) {
            // The pay and explain screens open only once a response is stored; the auth screen
            // needs no data.
            if (httpResponse != null) {
                ResPayforActivity.showActivity(this, httpResponse);
            }
        } else if (v.getId() == R.id.res_describe) {
            if (httpResponse != null) {
                ResExplainActivity.showActivity(this, ResExplainActivity.EXPLAIN_TYPE_CONSUM, httpResponse);
            }
        } else if (v.getId() == R.id.res_buy_auth) {
            AuthInfoActivity.showActivity(ResConsumActivity.this);
        }

    }
}
