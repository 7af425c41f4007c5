/*
 * Screen for buying teleconference minutes. It shows the remaining minutes plus the amount being
 * bought, a per-minute price chosen by the corporation's status, and the total cost, then pays
 * through the Alipay SDK. Remaining minutes come from the launching intent or, when all three
 * figures are zero, from a statistics request whose result reaches the UI through handler. Paying
 * is a chain: onPay asks the server for order parameters, a worker thread runs PayTask, and
 * mHandler reads the status on the UI thread. On success the bought and new total minutes go back
 * to the caller. findViews must run before initData, because initData writes to the views.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.utils.PayResult;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class BuyTeleconfTimeActivity extends BaseEventActivity implements View.OnClickListener {
    /**
     * Value of Message.what that marks a pay result posted to mHandler by the pay thread.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private TextView teamName;
    private ImageView plusImage;
    private ImageView minusImage;
    private EditText minutesEt;
    private TextView summaryTv;
    private TextView totalMoneyTv;
    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Keeps two to four decimals for the per-minute price, so 0.09f shows as "0.09" while the
     * total uses df's fixed two places.
     */
    private DecimalFormat df2 = new DecimalFormat("0.00##");
    private Corporation corporation;
    /**
     * Per-minute price for the current corporation, set in initData; it stays 0 when the status is
     * not one of the three checked values.
     */
    private float price;
    private ImageView proIcon;
    private float highPrice = 0.12f;
    private float lowerPrice = 0.09f;
    private float teleconf_free;
    private float teleconf_paid;
    private float teleconf_used;
    private Dialog mLoadingDialog;
    /**
     * Whole minutes left: free plus paid minus used, truncated, so 100 + 500 - 30.5 gives 569.
     */
    private int leftTime;

    /**
     * 去充值
     * @param context
     */
    public static void showBuyTeleconfTimeActivity(Context context) {
        Intent intent = new Intent(context,BuyTeleconfTimeActivity.class);
        context.startActivity(intent);

    }

    /**
     * 去充值
     * @param context
     * @param free 免费使用值
     * @param buy 购买的值
     * @param used 使用的值
     */
    public static void showBuyTeleconfTimeActivity(Context context,float free,float buy,float used) {
        Intent intent = new Intent(context,BuyTeleconfTimeActivity.class);
        intent.putExtra("free",free);
        intent.putExtra("buy",buy);
        intent.putExtra("used",used);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teleconf_time_buy);
        findViews();
        initData();
        setUpListeners();
    }

    private void findViews() {
        teamName = (TextView) findViewById(R.id.buy_teleconf_corpname_tv);
        teamName.setText(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
        plusImage = (ImageView) findViewById(R.id.buy_teleconf_plus_iv);
        minusImage = (ImageView) findViewById(R.id.buy_teleconf_minus_iv);
        minutesEt = (EditText) findViewById(R.id.buy_teleconf_minutes_et);
        summaryTv = (TextView) findViewById(R.id.buy_teleconf_summarize_tv);
        totalMoneyTv = (TextView) findViewById(R.id.buy_teleconf_money_tv);
        proIcon = (ImageView)findViewById(R.id.buy_teleconf_corp_pro_iv);

    }

    /**
     * Status picks the rate: ACTIVE pays lowerPrice, EXPIRED and FREE pay highPrice. EXPIRED also
     * tints the pro icon and FREE hides it.
     */
    private void initData() {
        corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        if (corporation.getStatus().equals("ACTIVE")) {
            price = lowerPrice;
        } else if (corporation.getStatus().equals("EXPIRED")) {
            price = highPrice;
            proIcon.setColorFilter(0xaafefefe);
        } else if (corporation.getStatus().equals("FREE")) {
            price = highPrice;
            proIcon.setVisibility(View.GONE);
        }
        // Missing extras read as 0, so a launch through the one-argument helper reaches the server
        // request below.
        if(getIntent() != null){
            teleconf_free = getIntent().getFloatExtra("free",0);
            teleconf_paid = getIntent().getFloatExtra("buy",0);
            teleconf_used = getIntent().getFloatExtra("used",0);
            leftTime = (int) (teleconf_free + teleconf_paid - teleconf_used);
        }
        if(teleconf_free == 0 && teleconf_paid == 0 && teleconf_used == 0){
            requestConferenceTime();
        }
        // Starts at 1000 minutes. With price 0.09 the bill shows 1000 + leftTime minutes and a
        // total of "90.00".
        minutesEt.setText("1000");
        // Not focusable, so the plus and minus buttons are the only way to change the amount, and
        // the text always stays a plain number.
        minutesEt.setFocusable(false);
        showBill(1000);
        setTitle("购买电话会议");
    }

    private void setUpListeners() {
        plusImage.setOnClickListener(this);
        minusImage.setOnClickListener(this);
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        minutesEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    int num = Integer.parseInt(s.toString());
                    if (num == 0) {
                        showBill(0);

                    } else {
                        showBill(num);
                    }
                }
            }
        });

    }

    /**
     * 刚刚进入页面时，不需要到服务器上获取
     *
     * @param num
     */
    private void showBill(int num) {
        highlightSummary(String.format(getString(R.string.buy_conference_time_summary), leftTime + num, df2.format(price) + "元"));
        // Total is num times price: 1500 minutes at 0.12 gives "180.00".
        totalMoneyTv.setText(String.format(getString(R.string.buy_confierence_time_price), "" + df.format(num * price)));
    }

    /**
     * Re-reads the amount from the field; used after leftTime changes, and does nothing while the
     * field is empty.
     */
    private void showBill() {
        if (!TextUtils.isEmpty(minutesEt.getText().toString())) {
            int num = Integer.parseInt(minutesEt.getText().toString());
            highlightSummary(String.format(getString(R.string.buy_conference_time_summary), leftTime + num, df2.format(price) + "元"));
            totalMoneyTv.setText(String.format(getString(R.string.buy_confierence_time_price), "" + df.format(num * price)));
        }
    }


    @Override
    public void onEventMainThread(IEventType event) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_success_cancel:
                finishActivity();
                break;
            case R.id.buy_teleconf_minus_iv:
                changeMinutes(false);
                break;
            case R.id.buy_teleconf_plus_iv:
                changeMinutes(true);
                break;
        }
    }


    /**
     * Steps by 100. Subtraction happens only above 100, so 200 becomes 100 and 100 stays 100. The
     * new text fires the watcher, which redraws the bill.
     */
    private void changeMinutes(boolean isAdd) {
        int current = Integer.parseInt(minutesEt.getText().toString());
        if (isAdd) {
            current += 100;
        } else {
            if (current > 100) {
                current -= 100;
            }
        }
        minutesEt.setText("" + current);

    }

    /**
     * Colours each minute count (such as "1500分钟") and each per-minute price (such as "0.09元/分钟")
     * that the formatted summary contains.
     */
    public void highlightSummary(String target) {
        SpannableStringBuilder spanable = new SpannableStringBuilder(target);
        Pattern p = Pattern.compile("[1-9][0-9]*分钟|[0-9][.0-9]*元/分钟");
        Matcher m = p.matcher(target);
        while (m.find()) {
            // A new span is made for each match because setting the same span object again would
            // move it instead of adding a second one.
            CharacterStyle span = new ForegroundColorSpan(getResources().getColor(R.color.bgcor3));
            spanable.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        summaryTv.setText(spanable);
    }

    private void requestConferenceTime() {
        RequestParams params = new RequestParams();
        HttpEqClient.get(HttpEqClient.TeleConference.getConferenceStatistics(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(BuyTeleconfTimeActivity.this,"获取电话会议时间失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject object = JSONObject.parseObject(responseString);
                teleconf_free = object.getInteger("teleconf_free");
                teleconf_paid = object.getInteger("teleconf_paid");
                teleconf_used = object.getInteger("teleconf_used");
               int leftTime2 = (int) (teleconf_free + teleconf_paid - teleconf_used);
                if(leftTime2 != leftTime){
                    leftTime = (int) (teleconf_free + teleconf_paid - teleconf_used);
                    // The new count travels as the message's what value and is read back in
                    // handleMessage.
                    handler.sendEmptyMessage(leftTime);
                }

            }
        });

    }

    /**
     * Created while the activity is being built, so it handles messages on the UI thread that owns
     * the views.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
                parseConferenceTime(msg.what);

        }

    };


    private void parseConferenceTime(int leftTime2) {
        leftTime = leftTime2;
        showBill();

    }

    /**
     * Records an analytics event, then starts the order request; it takes a View so it can serve
     * as a click handler.
     */
    public void onPay(View view){
        MobclickAgent.onEvent(this,"ConferenceTimePayByZFB");
        getAlipayParam();

    }

    private void getAlipayParam(){
        // The loading dialog is made once and reused, and both callbacks dismiss it before doing
        // anything else.
        if(mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(BuyTeleconfTimeActivity.this, "请求中…");
        }
        mLoadingDialog.show();
        RequestParams params = new RequestParams();
        params.add("license_id", String.valueOf(4));
        // Sends the minute count exactly as shown in the field.
        params.add("number", minutesEt.getText().toString());
        HttpEqClient.post(HttpEqClient.Corporation.getGrentCorpUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                }
                Toast.makeText(BuyTeleconfTimeActivity.this,"请求失败，请稍后再试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
               if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                   mLoadingDialog.dismiss();
               }
                final JSONObject jsonObject = JSON.parseObject(responseString);
                // If the reply has no alipay_param, nothing further happens and the screen stays
                // open.
                if(jsonObject != null && jsonObject.containsKey("alipay_param")) {

                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            String payInfo = jsonObject.getString("alipay_param");
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(BuyTeleconfTimeActivity.this);
                            // 调用支付接口，获取支付结果
                            String result = alipay.pay(payInfo);
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            // Hands the raw result string back to the UI thread, because the
                            // toasts and setResult below must not run on the pay thread.
                            mHandler.sendMessage(msg);
                        }
                    };
                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }

            }
        });
    }


    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Returns the minutes bought and the new balance: 569 left plus 1000
                        // bought gives total_time 1569.
                        setPayResult(Integer.parseInt(minutesEt.getText().toString()),leftTime + Integer.parseInt(minutesEt.getText().toString()));

                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(BuyTeleconfTimeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                            // The activity closes without setting a result, so the caller gets no
                            // buy or total figures for a payment still being confirmed.
                            finishActivity();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(BuyTeleconfTimeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };


    private void finishActivity() {
        finish();
    }

    /**
     * A caller that started this screen for a result receives RESULT_OK with buy_time and
     * total_time, then the screen closes.
     */
    private void setPayResult(int buyNum,int totalNum){

        Intent data = new Intent();
        data.putExtra("buy_time",buyNum);
        data.putExtra("total_time",totalNum);
        setResult(RESULT_OK,data);
        finishActivity();

    }

    /**
     * Runs the same payment through AsyncTask: pay in doInBackground, status in onPostExecute. On
     * "9000" it only shows a toast and sets no result.
     */
    private class SendAlipayAsync extends AsyncTask<Void, Void, String> {
        private String payInfo;

        public SendAlipayAsync(String oStr) {
            this.payInfo = oStr;
        }

        @Override
        protected String doInBackground(Void... params) {
            PayTask alipay = new PayTask(BuyTeleconfTimeActivity.this);
            return alipay.pay(payInfo);
        }

        @Override
        protected void onPostExecute(String description) {

            PayResult payResult = new PayResult(description);
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
            if (TextUtils.equals(resultStatus, "9000")) {
                Toast.makeText(BuyTeleconfTimeActivity.this, "支付成功---", Toast.LENGTH_SHORT).show();

            } else {
                // 判断resultStatus 为非“9000”则代表可能支付失败
                // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                if (TextUtils.equals(resultStatus, "8000")) {
                    Toast.makeText(BuyTeleconfTimeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    finishActivity();

                } else {
                    // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                    Toast.makeText(BuyTeleconfTimeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                }
            }

        }


    }

}
