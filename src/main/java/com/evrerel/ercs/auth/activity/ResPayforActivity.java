/*
 * Lets the user buy teleconference minutes and SMS messages. It parses the price JSON that
 * showActivity passes in and picks the "active" or "free" price block from the login corporation's
 * authed flag. The user can toggle each resource and step its quantity by 100. Each toggle or step
 * calls calculate, which totals only the visible resources and enables the buy button when the
 * total is positive. The buy button sends the visible selections to the consumption endpoint and
 * opens the returned pay_url in a web page.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.math.BigDecimal;

import org.apache.http.Header;

/**
 *
 Title: ResPayforActivity.java
 Description: 购买资源活动
 */

public class ResPayforActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Views bound in initView. The two *_layout views also hold the selection state, because
     * calculate and requestPayFor include a resource only while its layout isShown.
     */
    TextView              res_buy_tel;
    TextView              res_buy_mns;
    TextView              res_describe;
    RelativeLayout        buy_tel_layout;
    TextView              buy_tel_describe;
    ImageView             buy_tel_minus;
    TextView              buy_tel_text;
    ImageView             buy_tel_add;
    RelativeLayout        buy_mns_layout;
    TextView              buy_mns_describe;
    ImageView             buy_mns_minus;
    TextView              buy_mns_text;
    ImageView             buy_mns_add;
    TextView              buy_size;
    TextView              buy_going;
    TextView              buy_title;
    TextView              buy_agreement;

    private Dialog        mLoadingDialog;

    /**
     * Unit prices read in initView from the chosen price block; calculate multiplies them by the
     * quantity divided by 100.
     */
    float                 telPrice   = 0;
    float                 msnPrice   = 0;

    /**
     * Selected quantities, starting at 1000 and moved by padding. onClick disables the minus
     * button once a value reaches padding, so stepping down stops at 100.
     */
    int                   current_tel = 1000;
    int                   current_mns = 1000;

    int                   padding    = 100; //每次加的额度

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_res_buy);
        setTitle("购买资源");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initView();
    }

    /**
     *  以String 的方式传入价格信息
     *
     * @param context
     */

    public static void showActivity(Context context , String httpResponse) {
        // The raw response string travels under PAY_INFO. initView parses it back as JSON and
        // reads its "active" or "free" object, so it must contain the one matching the authed
        // flag.
        Intent intent = new Intent(context, ResPayforActivity.class);
        intent.putExtra("PAY_INFO", httpResponse);
        context.startActivity(intent);
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    /**
     * 购买接口
     */
    private void requestPayFor(){
        // Each visible resource becomes one {resource_id, number} entry, where number is the
        // quantity divided by 100; for example 1000 minutes is sent as "10". Quantities stay
        // multiples of 100, so the integer division drops nothing.
        JSONArray array = new JSONArray();
        if(buy_tel_layout.isShown()) {
            JSONObject object = new JSONObject();
            object.put("resource_id", "teleconf");
            object.put("number", String.valueOf(current_tel/100));
            array.add(object);
        }
        if(buy_mns_layout.isShown()) {
            JSONObject object = new JSONObject();
            object.put("resource_id", "sms");
            object.put("number", String.valueOf(current_mns/100));
            array.add(object);
        }

        // With neither resource selected there is nothing to buy, so no dialog is shown and no
        // request is made.
        if(array.isEmpty()){
               return;
        }

        // The loading dialog is created on the first purchase and reused for later ones.
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(ResPayforActivity.this, "请求中…");
        }
        mLoadingDialog.show();

        RequestParams params = new RequestParams();
        params.add("resources", array.toJSONString());

        HttpEqClient.post(HttpEqClient.Corporation.getResConsum(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Every reply, failed or not, first dismisses the dialog if it is still showing.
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

                // A missing body or the literal text "null" counts as failure. Otherwise the
                // pay_url field of the JSON reply is opened in a web page titled 支付.
                if (responseString == null || "null".equals(responseString)) {
                    requestError();
                    return;
                } else {
                    JSONObject object = JSON.parseObject(responseString);
                    RcsWebActivity.showActivity(ResPayforActivity.this,"支付",object.getString("pay_url") ,false);

                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shared failure path for network errors and empty replies.
     */
    private void requestError() {
        Toast.makeText(this, "支付失败，请重新支付", Toast.LENGTH_SHORT).show();
    }
    

    private void initView() {
        res_buy_tel = (TextView) findViewById(R.id.res_buy_tel);
        res_buy_mns = (TextView) findViewById(R.id.res_buy_mns);
        res_describe = (TextView) findViewById(R.id.res_describe);
        buy_tel_layout = (RelativeLayout) findViewById(R.id.buy_tel_layout);
        buy_tel_describe = (TextView) findViewById(R.id.buy_tel_describe);
        buy_tel_minus = (ImageView) findViewById(R.id.buy_tel_minus);
        buy_tel_text = (TextView) findViewById(R.id.buy_tel_text);
        buy_tel_add = (ImageView) findViewById(R.id.buy_tel_add);
        buy_mns_layout = (RelativeLayout) findViewById(R.id.buy_mns_layout);
        buy_mns_describe = (TextView) findViewById(R.id.buy_mns_describe);
        buy_mns_minus = (ImageView) findViewById(R.id.buy_mns_minus);
        buy_mns_text = (TextView) findViewById(R.id.buy_mns_text);
        buy_mns_add = (ImageView) findViewById(R.id.buy_mns_add);
        buy_size = (TextView) findViewById(R.id.buy_size);
        buy_going = (TextView) findViewById(R.id.buy_going);
        buy_title = (TextView) findViewById(R.id.buy_title);
        buy_agreement = (TextView) findViewById(R.id.buy_agreement);

        buy_going.setOnClickListener(this);
        buy_tel_minus.setOnClickListener(this);
        buy_tel_add.setOnClickListener(this);
        buy_mns_minus.setOnClickListener(this);
        buy_mns_add.setOnClickListener(this);

        res_buy_tel.setOnClickListener(this);
        res_buy_mns.setOnClickListener(this);
        res_describe.setOnClickListener(this);

        // The price JSON passed in through the intent holds an "active" and a "free" block.
        JSONObject data = JSONObject.parseObject(getIntent().getStringExtra("PAY_INFO"));

        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();

        // An authed value of 1 selects the "active" prices; any other value selects "free".
        if (corporation.getAuthed() == 1){
            JSONObject active = data.getJSONObject("active");
            telPrice = active.getFloatValue("teleconf_price");
            msnPrice = active.getFloatValue("sms_price");
            // Prices are shown divided by 100 per unit; for example a teleconf_price of 15 shows
            // as 单价0.15元/分钟.
            buy_tel_describe.setText("单价"+active.getFloatValue("teleconf_price") / 100.0F + "元/分钟");
            buy_mns_describe.setText("单价"+active.getFloatValue("sms_price") / 100.0F + "元/条");
        } else{
            JSONObject free = data.getJSONObject("free");
            telPrice = free.getFloatValue("teleconf_price");
            msnPrice = free.getFloatValue("sms_price");
            buy_tel_describe.setText("单价"+free.getFloatValue("teleconf_price") / 100.0F + "元/分钟");
            buy_mns_describe.setText("单价"+free.getFloatValue("sms_price") / 100.0F + "元/条");
        }

        // Deferred with post so that calculate runs after the views are attached to the window.
        // Before that, isShown returns false and the total would count nothing.
        res_describe.post(new Runnable() {
            @Override
            public void run() {
                calculate();
            }
        });

        //点击立即购买表示你同意我们的补充协议
        String protocel = "点击立即购买表示你同意我们的";
        // The clickable span covers only the trailing 补充协议 text, from len to len plus its length;
        // the leading sentence stays plain.
        int len = protocel.length();
        SpannableString sp = new SpannableString(protocel + "补充协议");
        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.cor4));
            }

            @Override
            public void onClick(View view) {
                // Opens the protocol page only when the stored value is non-null and starts with
                // "http"; otherwise the tap does nothing.
                String buyProtocol = AccountManager.getInstance().getBuyProtocol();
                if (buyProtocol != null){
                    if (buyProtocol.startsWith("http")){
                        RcsWebActivity.showActivity(ResPayforActivity.this,"补充协议",buyProtocol,false);
                    }
                }
            }
        }, len, len + "补充协议".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The transparent highlight hides the tap flash. LinkMovementMethod is what lets the
        // ClickableSpan receive taps.
        buy_agreement.setHighlightColor(Color.TRANSPARENT);
        buy_agreement.setText(sp);
        buy_agreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Totals (quantity / 100) × unit price over the visible resources and rounds half-up to two
     * places. For example, 1000 minutes at price 5 with SMS hidden gives 10 × 5 = 50, shown as "￥
     * 50.00". The buy button is enabled only when the total is above zero.
     */
    private void calculate(){
        float size = 0;
        if(buy_tel_layout.isShown()){
            size += (current_tel / 100) * telPrice;
        }

        if(buy_mns_layout.isShown()){
            size += (current_mns / 100) * msnPrice;
        }

        buy_size.setText("￥ "+ new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        if(size > 0 ){
            buy_going.setEnabled(true);
        } else {
            buy_going.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {

        // Purchase and explanation taps are gated by ViewUtil.canClick; stepper and toggle taps
        // are not.
        if(view.getId() == R.id.buy_going){
            if (ViewUtil.canClick()) {
                requestPayFor();
            }
        } else if(view.getId() == R.id.buy_tel_minus){
            // Steps down by padding. Reaching exactly padding (100) disables minus, so the value
            // cannot go lower.
            current_tel -= padding;
            if(current_tel == padding){
                buy_tel_minus.setEnabled(false);
            }
            buy_tel_text.setText(String.valueOf(current_tel));
            calculate();
        } else if(view.getId() == R.id.buy_tel_add){
            // Reaching padding * 2 (200) is the first step up from the minimum, so minus is
            // enabled again there.
            current_tel += padding;
            if(current_tel == padding * 2){
                buy_tel_minus.setEnabled(true);
            }
            buy_tel_text.setText(String.valueOf(current_tel));
            calculate();
        } else if(view.getId() == R.id.buy_mns_minus){
            // Same stepping rule as the tel buttons, applied to the SMS quantity.
            current_mns -= padding;
            if(current_mns == padding){
                buy_mns_minus.setEnabled(false);
            }
            buy_mns_text.setText(String.valueOf(current_mns));
            calculate();
        } else if(view.getId() == R.id.buy_mns_add){
            current_mns += padding;
            if(current_mns == padding *2){
                buy_mns_minus.setEnabled(true);
            }
            buy_mns_text.setText(String.valueOf(current_mns));
            calculate();
        } else  if(view.getId() == R.id.res_buy_tel){
            // Toggles the tel layout and its check icon and colour. The shared title is hidden
            // only when the SMS layout is hidden too.
            if(!buy_tel_layout.isShown()){
                buy_title.setVisibility(View.VISIBLE);
                buy_tel_layout.setVisibility(View.VISIBLE);
                res_buy_tel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_cho, 0, 0, 0);
                res_buy_tel.setTextColor(getResources().getColor(R.color.cor7));
            } else {
                if(!buy_mns_layout.isShown()) {
                    buy_title.setVisibility(View.GONE);
                }
                buy_tel_layout.setVisibility(View.GONE);
                res_buy_tel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_nor, 0, 0, 0);
                res_buy_tel.setTextColor(getResources().getColor(R.color.cor1));
            }

            // The SMS layout gets its top padding only while the tel layout is shown, otherwise
            // zero. The total is then recomputed for the new selection.
            if(!buy_tel_layout.isShown()){
                buy_mns_layout.setPadding(0 , 0 ,0 ,0);
            } else {
                buy_mns_layout.setPadding(0 , getResources().getDimensionPixelSize(R.dimen.activity_res_buy_16) ,0 ,0);
            }
            calculate();
        } else  if(view.getId() == R.id.res_buy_mns){
            // Mirrors the tel toggle: the title disappears only when both layouts are hidden.
            if(!buy_mns_layout.isShown()){
                buy_title.setVisibility(View.VISIBLE);
                buy_mns_layout.setVisibility(View.VISIBLE);
                res_buy_mns.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_cho, 0, 0, 0);
                res_buy_mns.setTextColor(getResources().getColor(R.color.cor7));
            } else {
                if(!buy_tel_layout.isShown()) {
                    buy_title.setVisibility(View.GONE);
                }
                buy_mns_layout.setVisibility(View.GONE);
                res_buy_mns.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_nor, 0, 0, 0);
                res_buy_mns.setTextColor(getResources().getColor(R.color.cor1));
            }

            // The padding rule depends on the tel layout, so it is reapplied after the SMS toggle
            // as well.
            if(!buy_tel_layout.isShown()){
                buy_mns_layout.setPadding(0 , 0 ,0 ,0);
            } else {
                buy_mns_layout.setPadding(0 , getResources().getDimensionPixelSize(R.dimen.activity_res_buy_16) ,0 ,0);
            }
            calculate();
        } else if (view.getId() == R.id.res_describe){
            if (ViewUtil.canClick()) {
                // Opens the explanation page with 2 and no extra object.
                ResExplainActivity.showActivity(ResPayforActivity.this,2,null);
            }
        }

    }

}
