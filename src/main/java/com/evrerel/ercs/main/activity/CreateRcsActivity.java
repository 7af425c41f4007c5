/*
 * Collects a team name and an optional invite code, posts them to the server to create a
 * corporation, and hands the created Corporation back to the caller. The caller starts this screen
 * through showActivity with request code RESULT_CREATE_RCS. The invite code comes back from
 * InviteCodeActivity through onActivityResult and is held in invite_code until the create button
 * runs createNewTeam. The HTTP callbacks dismiss the shared loading dialog and parse the reply; on
 * success they set RESULT_OK with a "Corporation" extra and finish. A back press returns
 * RESULT_CANCELED instead.
 */
package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.bean.Corporation;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 创建公司页面
 */
public class CreateRcsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Name input whose text createNewTeam sends as corp_name; the filter set at the end of
     * initView caps it at 50 characters.
     */
    private EditText mCreateNameEt;
    /**
     * Placeholder hint, shown only while the name field is unfocused and empty.
     */
    private TextView mCreateNameHintTv;
    /**
     * Enabled only while the name field holds text; the TextWatcher in initView toggles it on
     * every edit.
     */
    private Button mCreateNameBtn;
    private TextView mInviteCodeTv;
    /**
     * Created on the first create click and then reused, so both HTTP callbacks null-check it
     * before dismissing it.
     */
    private Dialog mLoadingDialog;
    /**
     * Starts empty so the "code" parameter is always sent; only a non-empty code returned by
     * InviteCodeActivity replaces it.
     */
    private String invite_code = "";

    /**
     * The caller matches this request code in its own onActivityResult, where a RESULT_OK intent
     * carries the "Corporation" extra.
     */
    public static final int RESULT_CREATE_RCS = 1008;

    public static void showActivity(Activity activity) {
        Intent intent = new Intent(activity, CreateRcsActivity.class);
        activity.startActivityForResult(intent, RESULT_CREATE_RCS);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_create);
        initView();
    }

    protected void initView() {
        setTitle(getResources().getString(R.string.rcs_create));
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        mCreateNameEt = (EditText) findViewById(R.id.create_name_et);
        mCreateNameHintTv = (TextView) findViewById(R.id.create_name_hint_tv);
        mCreateNameBtn = (Button) findViewById(R.id.create_name_btn);
        mInviteCodeTv = (TextView) findViewById(R.id.invite_code_tv);
        mCreateNameBtn.setOnClickListener(this);
        mInviteCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite screen opens only when ViewUtil.canClick allows the tap.
                if (ViewUtil.canClick()) {
                    // Passes the current code so the invite screen pre-fills it, and true so that
                    // screen shows its toolbar.
                    InviteCodeActivity.showActivity(CreateRcsActivity.this, CreateRcsActivity.this.invite_code, true);
                }
            }
        });

        mCreateNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mCreateNameHintTv.setVisibility(View.GONE);
                } else {
                    // When the field loses focus, the hint comes back only if nothing was typed.
                    if (TextUtils.isEmpty(mCreateNameEt.getText())) {
                        mCreateNameHintTv.setVisibility(View.VISIBLE);
                    } else {
                        mCreateNameHintTv.setVisibility(View.GONE);
                    }
                }
            }
        });

        mCreateNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // 通过监听输入情况来判定是否启用创建按钮
            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(mCreateNameEt.getText())) {
                    mCreateNameBtn.setEnabled(true);
                } else {
                    mCreateNameBtn.setEnabled(false);
                }
            }
        });

        // Input past 50 characters, typed or pasted, is cut off by the length filter.
        mCreateNameEt.setFilters(new InputFilter[]  {new InputFilter.LengthFilter(50)});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, or a null intent, leaves invite_code unchanged.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            switch (requestCode) {
                case InviteCodeActivity.RESULT_INVITE_CODE:
                    // An empty returned code does not clear an earlier one. For example, after
                    // "abc" comes back once, a later empty result still leaves "abc".
                    if (!TextUtils.isEmpty(data.getStringExtra("invite_code"))) {
                        invite_code = data.getStringExtra("invite_code");
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_name_btn:
                // Hides the soft keyboard, then shows the loading dialog that the HTTP callbacks
                // later dismiss.
                KeyBoardUtil.closeKeybord(mCreateNameEt, this);
                if (mLoadingDialog == null) {
                    mLoadingDialog = DialogFactory.getLoadingDialog(this, "创建中…");
                }
                mLoadingDialog.show();
                createNewTeam(mCreateNameEt.getText().toString());
                break;
            default:
                break;
        }
    }

    private void finishActivity() {
        finish();
    }

    private void createNewTeam(String corp_name) {
        RequestParams p = new RequestParams();
        // Both parameters are always sent, even while invite_code is still empty.
        p.add("corp_name", corp_name);
        p.add("code", invite_code);
        HttpEqClient.post("/neas/v1/user/corps/", p, new TextHttpResponseHandler() {
            //提交失败，直接提示
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Dismissed before parsing so the dialog closes even when the error body cannot be
                // read.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                try {
                    // Shows the server's error_description. If the body is missing or is not JSON,
                    // the exception is caught and a generic failure toast appears instead.
                    JSONObject obj = JSONObject.parseObject(responseString);
                    Toast.makeText(CreateRcsActivity.this, obj.getString("error_description"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    MyLogger.getLogger().d("add phoneContact returns a error json!");
                    Toast.makeText(CreateRcsActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                try {
                    // Any exception while parsing or building the Corporation shows the failure
                    // toast and keeps this screen open with no result set.
                    JSONObject obj = JSONObject.parseObject(responseString);
                    Corporation corp = new Corporation();
                    corp.setCorp_id(obj.getLong("corp_id"));
                    corp.setCorp_name(obj.getString("corp_name"));
                    corp.setRoot_dept_id(obj.getInteger("root_dept_id"));
                    corp.setUser_state(obj.getInteger("user_state"));
                    Intent intent = new Intent();
                    // The caller reads the corporation under the "Corporation" key. This putExtra
                    // only compiles because Corporation is Serializable or Parcelable.
                    intent.putExtra("Corporation", corp);
                    setResult(RESULT_OK, intent);
                    Toast.makeText(CreateRcsActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                    finishActivity();
                } catch (Exception e) {
                    Toast.makeText(CreateRcsActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel result explicitly so the caller can tell a back press from a successful
        // create.
        setResult(Activity.RESULT_CANCELED);
        finishActivity();
    }
}
