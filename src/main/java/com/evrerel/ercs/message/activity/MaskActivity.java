package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ThemeUtil;

/**
 * A one-time hint laid over the chat the first time a message in a single chat reached the other
 * side as a text message (SMS) instead of in the app: it says so, and a tap anywhere closes it.
 * The chat shows it once and then remembers that it did.
 */
public class MaskActivity extends Activity {

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, MaskActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        int dp12 = ThemeUtil.dpToPx(this, 12);
        int dp24 = ThemeUtil.dpToPx(this, 24);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xb3000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp24, dp24, dp24, dp12 + dp12 / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp12);
        card.setBackground(background);

        TextView title = new TextView(this);
        title.setText("消息已转为短信送达");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(getResources().getColor(R.color.cor1));
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView message = new TextView(this);
        message.setText("对方暂时不在线，你发出的消息已通过短信发送到对方手机，消息下方会标注“短信发送”。");
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setTextColor(getResources().getColor(R.color.cor2));
        message.setLineSpacing(0, 1.2f);
        message.setPadding(0, dp12, 0, dp12);
        card.addView(message);

        TextView close = new TextView(this);
        close.setText("我知道了");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        close.setTextColor(getResources().getColor(R.color.cor4));
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp12, dp12 / 2, dp12, dp12 / 2);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        card.addView(close);

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardLp.leftMargin = dp24 + dp12;
        cardLp.rightMargin = dp24 + dp12;
        root.addView(card, cardLp);
        setContentView(root);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
