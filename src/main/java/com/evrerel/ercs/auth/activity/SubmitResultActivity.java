/*
 * Shows the confirmation screen after a team certification is submitted, displaying either a local
 * image or a code string. showActivity puts the submitted value into the intent under a key chosen
 * by the isPic flag. onCreate then runs initData to read it back, and initView to pick which views
 * to show. initData must run before initView, because both the visibility branch and the displayed
 * content depend on isPic, picFile and QRCode. The navigation button and the Back key both finish
 * this screen and open TeamManageActivity with true, so leaving always goes there rather than to
 * the previous screen.
 */
package com.evrerel.ercs.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.main.activity.TeamManageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SubmitResultActivity extends BaseEventActivity {

    ImageView imgPreview;

    ImageView imgSeal;

    TextView tvQRCode;

    TextView textView1;

    private String picFile;

    private String QRCode;

    private boolean isPic;

    /**
     * The one code argument is stored as "picFile" when isPic is true and as "QRCode" otherwise.
     * initData reads only the matching key, so these key strings must stay identical in both
     * places.
     */
    public static void showActivity(Context context, String code, boolean isPic) {

        Intent intent = new Intent(context, SubmitResultActivity.class);

        intent.putExtra("isPic", isPic);

        if (isPic) {

            intent.putExtra("picFile", code);

        } else {

            intent.putExtra("QRCode", code);

        }
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_result);

        setSwipeBackEnable(false);

        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();

        // If the flag is missing it defaults to false, so the code branch runs and QRCode may be
        // null.
        isPic = intent.getBooleanExtra("isPic", false);

        if (isPic) {
            picFile = intent.getStringExtra("picFile");
        } else {
            QRCode = intent.getStringExtra("QRCode");
        }

    }

    /**
     * Events delivered through the base class are deliberately ignored on this screen.
     */
    @Override
    public void onEventMainThread(IEventType event) {

    }

    private void initView() {

        setTitle("认证团队");

        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                TeamManageActivity.showTeamManagerActivity(SubmitResultActivity.this, true);

            }
        });

        imgPreview = (ImageView) findViewById(R.id.imageView);

        imgSeal = (ImageView) findViewById(R.id.seal);

        tvQRCode = (TextView) findViewById(R.id.tv_qrcode);

        // Exactly one of the two display modes is visible: the image and seal for a picture, or
        // the code text otherwise.
        if (isPic) {

            imgPreview.setVisibility(View.VISIBLE);
            imgSeal.setVisibility(View.VISIBLE);
            tvQRCode.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + picFile, imgPreview);

        } else {

            imgPreview.setVisibility(View.GONE);
            imgSeal.setVisibility(View.GONE);
            tvQRCode.setVisibility(View.VISIBLE);
            tvQRCode.setText(QRCode);
        }

        textView1 = (TextView) findViewById(R.id.textView2);

        ForegroundColorSpan fSpan = new ForegroundColorSpan(Color.parseColor("#5c9aff"));

        SpannableStringBuilder sBuilder = new SpannableStringBuilder("我们将于7个工作日内通过短信反馈审核结果");
        // Offsets 4 to 9 (end exclusive) cover the five characters "7个工作日" of the sentence.
        // Changing the text means recounting these offsets.
        sBuilder.setSpan(fSpan, 4, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView1.setText(sBuilder);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is consumed (true is returned) after redirecting, so the default back
        // handling never runs; every other key goes to the superclass.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            TeamManageActivity.showTeamManagerActivity(SubmitResultActivity.this, true);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
