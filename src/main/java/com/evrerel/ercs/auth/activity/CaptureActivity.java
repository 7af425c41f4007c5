package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.QrCodeUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;

/**
 * QR code screen. There is no camera scanner here: the user types (or pastes) the code's text and
 * confirms it.
 * Started for a result, it returns the text as the extra "result" with RESULT_OK. Started with
 * {@link #startActivity(Context)}, it handles the code itself through QrCodeUtil (web links
 * open in the web screen).
 */
public class CaptureActivity extends BaseActivity {

    public static final int REQUEST_CODE = 10001;
    public static final String EXTRA_RESULT = "result";
    private static final String EXTRA_HANDLE_CODE = "handle_code";

    private EditText codeEt;

    /** Opens the screen; the entered code is handled here. */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra(EXTRA_HANDLE_CODE, true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the screen for a result (request 10001, the code in the extra "result"). */
    public static void startActivityForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = ThemeUtil.dpToPx(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        codeEt = new EditText(this);
        codeEt.setHint("请输入二维码内容");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad, pad, pad, pad);
        root.addView(codeEt, lp);

        Button okBtn = new Button(this);
        okBtn.setText("确定");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeEntered(codeEt.getText().toString().trim());
            }
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.setMargins(pad, 0, pad, pad);
        root.addView(okBtn, btnLp);

        setContentView(root);
        setTitle("扫一扫");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void onCodeEntered(String code) {
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入二维码内容", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_HANDLE_CODE, false)) {
            QrCodeUtil.parse(this, code);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, code);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
