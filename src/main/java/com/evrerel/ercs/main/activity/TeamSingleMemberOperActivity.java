/*
 * Shows one team member for editing: the member's name can be renamed and the member can be
 * removed from the logged-in corporation. The Contact comes in through the "contact" intent extra,
 * and findAndInitView fills the screen from it and wires every listener. A rename is sent with
 * updateMemberName and a removal with deleteMember; each shows a loading dialog held in
 * waitingDialog until its HTTP callback runs. Success then updates the local contact store and
 * closes the screen, and a removal also posts ContactDaoEvent.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactDaoEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.utils.CommonUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamSingleMemberOperActivity extends BaseEventActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView saveText;
    private EditText name;
    private TextView phone, email;
    private Contact contact;
    private Dialog waitingDialog;
    private LinearLayout nameLl;
    private TextView deleteMemberTv;

    /**
     * Passes the contact as a serializable extra under the key "contact", which findAndInitView
     * reads back.
     */
    public static void showTeamSingleMemberOperActivity(Context context, Contact contact) {
        Intent intent = new Intent(context, TeamSingleMemberOperActivity.class);
        intent.putExtra("contact", contact);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_member_oper);
        findAndInitView();
    }

    private void findAndInitView() {
        // The contact must arrive through the extra, because the lines below read its name and
        // phone without a null check.
        if (getIntent() != null) contact = (Contact) getIntent().getSerializableExtra("contact");
        name = (EditText) findViewById(R.id.et_team_name);
        phone = (TextView) findViewById(R.id.tv_member_phone);
        email = (TextView) findViewById(R.id.tv_memeber_email);
        deleteMemberTv = (TextView) findViewById(R.id.tv_team_delete);
        // Removal always asks for confirmation first, naming the current corporation in the
        // prompt; only the second button calls deleteMember.
        deleteMemberTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tips = String.format(getResources().getString(R.string.delete_member_tips), AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
                Dialog dialog = DialogFactory.getConfirmDialog(TeamSingleMemberOperActivity.this, tips, "取消", "移除", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMember();
                    }
                });
                dialog.show();
            }
        });
        // The text is set before the watcher is attached, so filling the field does not fire
        // afterTextChanged while saveText is still unassigned.
        name.setText(contact.getName());
        name.setSelection(contact.getName().length());
        name.clearFocus();
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Names are capped at 20 characters; trim and keep the cursor in range
                Editable editable = name.getText();
                int len = editable.length();
                if (!TextUtils.isEmpty(name.getText().toString().trim()) && len > 20) {
                    Toast.makeText(TeamSingleMemberOperActivity.this, "名字最多20个字", Toast.LENGTH_SHORT).show();
                    // Setting the shorter text re-enters this watcher, but then the length is 20,
                    // so the trim does not repeat; a cursor left past the new end is clamped to
                    // it.
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    String newStr = str.substring(0, 20);
                    name.setText(newStr);
                    editable = name.getText();
                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only when the trimmed text is non-blank and the raw text differs
                // from the stored name, e.g. stored "Lee" and typed "Lee " enables it, while "   "
                // or "Lee" keep it dimmed and disabled.
                if (!TextUtils.isEmpty(name.getText().toString().trim()) && !name.getText().toString().equals(contact.getName())) {
                    saveText.setTextColor(getResources().getColor(R.color.cor0));
                    saveText.setAlpha(1.0f);
                    saveText.setEnabled(true);
                } else {
                    saveText.setTextColor(getResources().getColor(R.color.cor0));
                    saveText.setAlpha(0.6f);
                    saveText.setEnabled(false);
                }
            }
        });

        if (contact != null) {
            phone.setText("" + contact.getPhone());
            email.setText("" + contact.getMail());
        }

        titleText = (TextView) findViewById(R.id.tv_title_bar_title);
        String title = AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name();
        // Titles longer than 8 characters are cut, so a 10-character corporation name shows its
        // first 8 characters followed by "...".
        if (title.length() > 8) {
            titleText.setText(title.substring(0, 8) + "...");
        } else {
            titleText.setText(title);
        }
        saveText = (TextView) findViewById(R.id.tv_title_bar_next);
        saveText.setText("完成");
        saveText.setVisibility(View.VISIBLE);
        // Save starts dimmed; its enabled state is only switched by the name watcher once the text
        // changes.
        saveText.setAlpha(0.6f);
        saveText.setTextColor(getResources().getColor(R.color.cor0));
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only names are ignored here, but a non-blank name is sent untrimmed.
                if (!TextUtils.isEmpty(name.getText().toString().trim())) {
                    updateMemberName(name.getText().toString());
                }
            }
        });
        findViewById(R.id.rl_title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The remove action is hidden when the shown member's phone matches the logged-in
        // account's phone, so users cannot remove themselves.
        if(contact.getPhone().equals(AccountManager.getInstance().getAccount().getPhone())) {
            deleteMemberTv.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    /**
     * Nulling the reference makes a second call do nothing; both request callbacks rely on it.
     */
    private void dismissDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    /**
     * Unlike dismissDialog, this leaves waitingDialog set; it is the closing path after a
     * successful rename.
     */
    private void finishActivity() {
        if (waitingDialog != null && waitingDialog.isShowing()){
            waitingDialog.dismiss();
        }
        finish();
    }

    private void deleteMember() {
        waitingDialog = DialogFactory.getLoadingDialog(this, "正在删除...");
        waitingDialog.show();

        RequestParams params = new RequestParams();
        // The member's uid selects the user to delete; the request carries no parameters.
        HttpEqClient.delete(HttpEqClient.Account.getDeleteUserUrl(contact.getUid()), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissDialog();
                Toast.makeText(TeamSingleMemberOperActivity.this, "移除成员失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissDialog();
                try {
                    // A failure to delete the local row is only logged, so the event is still
                    // posted and the screen still closes.
                    ContactDaoHelper.getInstance().delete(contact);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new ContactDaoEvent());
                finish();
                // After closing, the corporation info for the current corporation id is requested
                // again.
                LoginManager.getInstance().getCorporationInfo(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            }
        });
    }

    private void updateMemberName(final String newName) {
        waitingDialog = DialogFactory.getLoadingDialog(this, "正在提交...");
        waitingDialog.show();
        RequestParams params = new RequestParams();
        // The body is a "users" parameter holding a JSON array with one object of user_id and
        // name; if building it throws, the request is still sent without that parameter.
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", contact.getUid());
            object.put("name", newName);
            JSONArray array = new JSONArray();
            array.put(object);
            params.put("users", array.toString());
        } catch (Exception e) {

        }
        HttpEqClient.put("/neas/v1/users", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissDialog();
                CommonUtils.showErrorToast(TeamSingleMemberOperActivity.this, responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissDialog();

                try {
                    // The reply is read as an array whose first element may carry the accepted
                    // name; only then is the local name replaced, and the contact is written back
                    // to the store either way.
                    JSONArray array = new JSONArray(responseString);
                    JSONObject object = (JSONObject) array.get(0);
                    if (object.has("name")) {
                        contact.setName(object.getString("name"));
                    }
                    ContactDaoHelper.getInstance().updateData(contact);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finishActivity();
            }
        });
    }
}
