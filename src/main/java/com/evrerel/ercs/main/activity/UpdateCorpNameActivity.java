/*
 * Renames the logged-in corporation. init fills the field with the current corporation name and
 * turns the save action on only while the text differs from that name. Save sends the new name
 * with an HTTP PUT in updateCorpName, and a loading dialog stays up until the reply arrives. On
 * success, the returned name is stored on the account's corporation, the account is saved,
 * UpdateCropInfoEvent is posted and the screen closes.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.main.UpdateCropInfoEvent;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCorpNameActivity extends BaseActivity {

    private TextView titleText;
    private TextView saveText;

    private EditText editText;
    /**
     * Name as it was when the screen opened; the watcher compares against it to decide whether
     * saving is allowed.
     */
    private String corpName;
    private Dialog waitingDialog;

    public static void showUpdateCorpNameActivity(Context context){
        Intent intent = new Intent(context, UpdateCorpNameActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_copr_name);
        init();
    }

    private void init(){
        editText = (EditText) findViewById(R.id.et_copr_name);
        corpName = AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name();
        editText.setText(corpName);
        editText.setSelection(corpName.length());
        editText.requestFocus();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text other than the original enables save, including an empty field, which
                // is why the click handler checks for emptiness separately.
                if (editText.getText().toString().equals(corpName)) {
                    saveText.setTextColor(getResources().getColor(R.color.cor0));
                    saveText.setAlpha(0.6f);
                    saveText.setEnabled(false);
                } else {
                    saveText.setTextColor(getResources().getColor(R.color.cor0));
                    saveText.setAlpha(1.0f);
                    saveText.setEnabled(true);
                }
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title_bar_title);
        titleText.setText("团队名称");

        saveText = (TextView) findViewById(R.id.tv_title_bar_next);
        saveText.setText("保存");
        saveText.setVisibility(View.VISIBLE);
        // Save starts dimmed; the watcher sets its enabled state once the text changes.
        saveText.setAlpha(0.6f);
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty string is refused with a toast; whitespace-only names are
                // sent as typed.
                if(!editText.getText().toString().equals("")) {
                    // The keyboard is closed before the request so the loading dialog is not
                    // covered.
                    KeyBoardUtil.closeKeybord(editText, UpdateCorpNameActivity.this);
                    updateCorpName(editText.getText().toString());
                } else {
                    Toast.makeText(UpdateCorpNameActivity.this, "团队名称不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.rl_title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The new name goes in the "corp_name" parameter of a PUT to the corporation URL; failure
     * shows a toast and keeps the screen open for another try.
     */
    private void updateCorpName(String newName) {
        waitingDialog = DialogFactory.getLoadingDialog(this, "正在提交...");
        waitingDialog.show();
        RequestParams params = new RequestParams();
        params.put("corp_name",newName);
        HttpEqClient.put(HttpEqClient.Corporation.getDeleteCorpUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissDialog();
                Toast.makeText(UpdateCorpNameActivity.this, "修改团队名称失败！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissDialog();
                try {
                    JSONObject object = new JSONObject(responseString);
                    // The stored name changes only if the reply carries "corp_name", but the
                    // account is saved and the event posted whenever the reply parses as a JSON
                    // object.
                    if (object.has("corp_name")) {
                        AccountManager.getInstance().getAccount().getLoginCorporation().setCorp_name(object.getString("corp_name"));
                    }
                    AccountManager.getInstance().getAccount().save();
                    EventBus.getDefault().post(new UpdateCropInfoEvent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The screen closes on any successful reply, even one that fails to parse.
                finish();
            }
        });
    }

    /**
     * Nulling the reference makes repeated calls harmless.
     */
    private void dismissDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }
}
