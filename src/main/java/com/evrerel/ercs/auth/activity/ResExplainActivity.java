/*
 * Shows one of two full-screen explanation layouts, chosen by an int extra, with a button that
 * closes it. For the consumption type it parses the response text passed from ResConsumActivity
 * and fills in free and promotional resource amounts and prices. The payfor layout is shown as it
 * is, and any other type closes the screen before a layout is set.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;

public class ResExplainActivity extends Activity implements View.OnClickListener {
    /**
     * 说明页使用“resconsum”布局还是“respayfor”布局
     */
    public static final int EXPLAIN_TYPE_CONSUM = 1;
    public static final int EXPLAIN_TYPE_PAYFOR = 2;

    /**
     * Stays 0 when the extra is absent, which leads to the finish branch.
     */
    int explainType = 0;

    /**
     * initInfo is read only for the consumption type.
     */
    public static void showActivity(Context context, int type, String initInfo) {
        Intent i = new Intent(context, ResExplainActivity.class);
        i.putExtra("EXPLAIN_TYPE", type);
        i.putExtra("EXPLAIN_INIT", initInfo);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        explainType = getIntent().getIntExtra("EXPLAIN_TYPE", 0);
        if (explainType == EXPLAIN_TYPE_CONSUM) {
            setContentView(R.layout.activity_resconsum_explain);
            resconsum(getIntent().getStringExtra("EXPLAIN_INIT"));
        } else if (explainType == EXPLAIN_TYPE_PAYFOR) {
            setContentView(R.layout.activity_respayfor_explain);
        } else {
            finish();
            return;
        }
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        findViewById(R.id.btn_return_signin).setOnClickListener(this);
    }

    /**
     * Counts are read as longs and prices as floats divided by 100, then passed in this order to
     * the two format strings.
     */
    private void resconsum(String initInfo) {
        /*initInfo为ResConsumActivity接口返回的信息
         *[active]里面存储活动赠送的资源及价格，[free]里面存储免费的资源及价格
         *字段有“电话会议（免费）”、“短信（免费）”、“电话会议（价格）”、“短信（价格）”
         */
        JSONObject response = JSONObject.parseObject(initInfo);
        JSONObject active = response.getJSONObject("active");
        JSONObject free = response.getJSONObject("free");

        TextView free_res = (TextView)findViewById(R.id.free_res);
        free_res.setText(getResources().getString(R.string.res_consum_give, free.getLongValue("teleconf_free"), free.getLongValue("sms_free")
                                                                    , active.getLongValue("teleconf_free"), active.getLongValue("sms_free")));

        TextView free_price = (TextView)findViewById(R.id.free_price);
        free_price.setText(getResources().getString(R.string.res_consum_price, free.getFloatValue("teleconf_price")/100F, free.getFloatValue("sms_price")/100F
                , active.getFloatValue("teleconf_price")/100F, active.getFloatValue("sms_price")/100F));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return_signin:
                finish();
                break;
        }
    }

}
