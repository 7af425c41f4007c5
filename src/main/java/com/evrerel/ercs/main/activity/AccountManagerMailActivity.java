/*
 * Shows the bound email address passed in the launch intent and lets the user either unbind it or
 * move on to choosing another mailbox. Unbinding asks for confirmation, shows a loading dialog,
 * and then sends a PUT with an empty email. On success it clears mail data from conversations and
 * the local database, stores the email returned by the server on the current account and its
 * matching contact, posts an AccountUpdateEvent, and opens the mail list. requestDialog is shared
 * between the click handler and the response callbacks, which dismiss it and clear the field.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.mail.account.MailAccountManager;
import com.evrerel.ercs.mail.activity.ChooseMailActivity;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Function: 绑定邮箱管理界面
 */
public class AccountManagerMailActivity extends BaseActivity {
    private TextView deleteAccount;//删除邮箱按钮
    private TextView changeAccount;//更换绑定的邮箱按钮
    private TextView mailAccount;//邮箱
    private String email;//eqlink展示的邮箱账号
    private Dialog requestDialog;//请求的等待弹窗

    /**
     * 启动绑定的邮箱管理界面
     *
     * @param context 启动当前界面的栈顶Activity
     * @param email   当前界面需要展示的邮箱地址
     */
    public static void showAccountManagerMailActity(Context context, String email) {
        // The address travels under the "email" extra, which initData reads back with the same
        // key.
        Intent intent = new Intent(context, AccountManagerMailActivity.class);
        intent.putExtra("email", email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manage_email);
        // findViews must run first because initData and initViews both write into mailAccount,
        // which is null until it is looked up.
        findViews();
        initData();
        initViews();
        setUpListeners();
    }

    private void findViews() {
        mailAccount = (TextView) findViewById(R.id.tv_manager_email_account);
        deleteAccount = (TextView) findViewById(R.id.tv_manager_email_delete);
        changeAccount = (TextView) findViewById(R.id.tv_manager_email_change);
    }

    private void initData() {
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        mailAccount.setText(email);
    }

    private void initViews() {
        setTitle("邮箱管理");
        mailAccount.setText(email);
    }

    private void setUpListeners() {
        // The navigation listener only closes this screen and leaves the binding unchanged.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getString(R.string.mail_delete_account_tips);
                Dialog dialog = DialogFactory.getConfirmDialog(AccountManagerMailActivity.this,
                        msg,
                        getString(R.string.cancel), getString(R.string.mail_delete_account), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The loading dialog is kept in a field so whichever HTTP callback
                                // fires can dismiss it.
                                requestDialog = DialogFactory.getLoadingDialog(AccountManagerMailActivity.this, "正在删除...");
                                requestDialog.show();
                                // An empty string sends the email parameter blank, and this screen
                                // uses that to request unbinding.
                                modifyAccountEmail("");
                            }
                        });
                dialog.show();
            }
        });
        changeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseMailActivity.showChooseMailActivity(AccountManagerMailActivity.this);
            }
        });
    }

    /**
     * 修改eqLink中的邮箱账号
     *
     * @param email 需要修改的邮箱
     */
    public void modifyAccountEmail(String email) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        HttpEqClient.put("/neas/v1/user", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable thrown) {
                // On failure only the dialog is dismissed, so the screen stays open and the
                // account data is left untouched.
                dismissRequestDialog();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    dismissRequestDialog();
                    MailAccountManager.getInstance().deleteMailAccountInConversation();
                    JSONObject object = new JSONObject(s);
                    // A response body without an "email" key leaves the default, so the account
                    // and the contact both get an empty string.
                    String email = "";
                    if (object.has("email")) {
                        email = object.getString("email");
                    }
                    AccountManager.getInstance().getAccount().setEmail(email);
                    // The contact is looked up by the current account's user id, and a null result
                    // simply skips the local contact update.
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(AccountManager.getInstance().getAccount().getUserId());
                    if (contact != null) {
                        contact.setMail(email);
                        ContactDaoHelper.getInstance().updateData(contact);
                    }
                    EventBus.getDefault().post(new AccountUpdateEvent(5, 0));
                    MyLogger.getLogger().e("AccountManager:updateAccountName:Success");
                    MailAccountManager.getInstance().deleteAllMailDataInDb();
                } catch (Exception e) {
                    MyLogger.getLogger().e("AccountManager:updateAccountName:JSON parsing failure" + e.toString());
                }
                // This runs for every success response, whether or not parsing worked, and this
                // screen is finished afterwards.
                MailListActivity.showMailListActivity(AccountManagerMailActivity.this);
                AccountManagerMailActivity.this.finish();
            }
        });
    }

    /**
     * The null check lets both callbacks call this, and clearing the field keeps the same dialog
     * from being dismissed twice.
     */
    private void dismissRequestDialog() {
        if (requestDialog != null) {
            requestDialog.dismiss();
            requestDialog = null;
        }
    }
}
