/*
 * Lets the user re-enter the password of an existing mail account and checks it against the mail
 * servers before saving. The account is chosen by the UUID extra, and the confirm button is
 * enabled only while the password field has text. On confirm, onManualSetup builds IMAP and SMTP
 * settings from the address's domain, writes both URIs into the account, and starts
 * CheckAccountTask, which checks the incoming store and then the outgoing transport off the main
 * thread. On success the account is saved, a per-account directory is created and the screen
 * closes. On failure an error dialog is posted through mHandler.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.AuthType;
import com.evrerel.ercs.k9mail_library.AuthenticationFailedException;
import com.evrerel.ercs.k9mail_library.CertificateValidationException;
import com.evrerel.ercs.k9mail_library.ConnectionSecurity;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.ServerSettings;
import com.evrerel.ercs.k9mail_library.Store;
import com.evrerel.ercs.k9mail_library.Transport;
import com.evrerel.ercs.k9mail_library.store.RemoteStore;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.manager.AccountManager;

import java.io.File;

public class ModifyPasswordActivity extends BaseEventActivity implements View.OnClickListener {
    private EditText passwordEt;
    private Dialog loadingDialog;
    private Dialog tipsDialog;
    private Button confirmButton;
    private MailAccount mAccount;
    private String email;
    private String uuid;
    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from
     * CheckAccountTask's background thread run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The UUID extra picks the account in initData.
     */
    public static void showActivity(Context context, String uuid) {
        Intent intent = new Intent(context, ModifyPasswordActivity.class);
        intent.putExtra("UUID", uuid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_modify_password);
        initData();
        initView();
    }

    private void initData() {
        if (getIntent() != null) {
            // email is taken from the account chosen by this UUID; onManualSetup later splits it
            // into user and domain.
            String uuid = getIntent().getStringExtra("UUID");
            mAccount = Preferences.getIntance(this).getAccount(uuid);
            email = mAccount.getEmail();
        } else {
            mAccount = Preferences.getIntance(this).getDefaultAccount();
        }
    }

    private void initView() {
        // Shows the account's address in the toolbar's text view.
        TextView titleTv = (TextView) getToolbar().findViewById(R.id.toolbar_mail);
        titleTv.setText(email);

        initNavigation(0, new View.OnClickListener() {
            // 左侧导航按钮
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Built up front; showLoadingDialog builds a new one if dismissLoadingDialog has since
        // cleared the field.
        loadingDialog = DialogFactory.getLoadingDialog(this, "正在登录...");
        passwordEt = (EditText) findViewById(R.id.mail_modify_password_et);

        confirmButton = (Button) findViewById(R.id.mail_modify_password_btn);
        // Starts disabled so confirming needs a password; the watcher below turns it on.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);
        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked after every edit, so clearing the field disables the button again.
                if (TextUtils.isEmpty(passwordEt.getText())) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }
        });

    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mail_modify_password_btn:
                // The dialog is shown before setup starts; the success and error paths close it.
                showLoadingDialog();
                onManualSetup();
                break;

        }
    }

    private void onManualSetup() {
        String[] emailParts = splitEmail(email);
        String user = emailParts[0];
        String domain = emailParts[1];
        AuthType authenticationType = AuthType.PLAIN;
        String password = passwordEt.getText().toString();
        String clientCertificateAlias = null;
        ServerSettings storeServer;
        ServerSettings transportServer;

        if (email.contains("chinamobile")) {
            storeServer = new ServerSettings(ServerSettings.Type.IMAP, "imap." + domain, 993, ConnectionSecurity.SSL_TLS_REQUIRED, authenticationType, user,
                    password, clientCertificateAlias);

            transportServer = new ServerSettings(ServerSettings.Type.SMTP, "smtp." + domain, 465, ConnectionSecurity.SSL_TLS_REQUIRED, authenticationType, user,
                    password, clientCertificateAlias);
        } else {
            storeServer = new ServerSettings(ServerSettings.Type.IMAP, "imap." + domain,
                    993, ConnectionSecurity.SSL_TLS_REQUIRED, authenticationType, user,
                    password, clientCertificateAlias);

            transportServer = new ServerSettings(ServerSettings.Type.SMTP, "smtp." + domain, 465,
                    ConnectionSecurity.SSL_TLS_REQUIRED, authenticationType, user,
                    password, clientCertificateAlias);
        }

        // mAccount is changed only in memory here; it is persisted only after both server checks
        // pass in CheckAccountTask.
        String storeUri = RemoteStore.createStoreUri(storeServer);
        String transportUri = Transport.createTransportUri(transportServer);

        mAccount.setStoreUri(storeUri);
        mAccount.setTransportUri(transportUri);
        // 调用AsyncTask
        new CheckAccountTask(mAccount, email).execute();
    }

    // 检查Incoming服务器端
    private void checkIncoming() throws MessagingException {
        MyLogger.getLogger().d("check incoming setting!");
        // Built from the account's current settings; checkSettings throws MessagingException on
        // failure, which stops the task before the save.
        Store store = mAccount.getRemoteStore();
        store.checkSettings();
    }

    // 检查SMTP发送服务器
    private void checkOutgoint() throws MessagingException {
        MyLogger.getLogger().d("check smtp transport setting!");
        // open is the real check; closing before and after means open starts from a closed
        // transport and no connection is left held.
        Transport transport = Transport.getInstance(RCSApp.getInstance(), mAccount);
        transport.close();
        transport.open();
        transport.close();
    }

    /**
     * Runs both checks on AsyncTask's worker thread, because Android does not allow network I/O on
     * the main thread.
     */
    private class CheckAccountTask extends AsyncTask<Void, Integer, Void> {
        private final MailAccount account;
        private String emailAddress;

        private CheckAccountTask(MailAccount account, String email) {
            this.account = account;
            this.emailAddress = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Incoming is checked first; if it throws, the outgoing check and the save are
                // skipped.
                checkIncoming();// 在线检查
                checkOutgoint();

                MyLogger.getLogger().d("save Mail account to preference");
                // Reached only when both checks returned without throwing.
                mAccount.save(Preferences.getIntance(ModifyPasswordActivity.this));
                mAccount.setEmail(emailAddress);
                mAccount.setName(AccountManager.getInstance().getAccount().getName());
                // The directory is named by the account UUID.
                createMailFile(mAccount.getUuid());// 创建Mail file

                dismissLoadingDialog();
                finish();
            } catch (com.evrerel.ercs.k9mail_library.AuthenticationFailedException afe) {
                MyLogger.getLogger().e("AuthenticationFailedException:" + afe.getMessage());
                showErrorDialong("提示", "密码错误");
                afe.printStackTrace();
            } catch (CertificateValidationException cve) {
                MyLogger.getLogger().e("CertificateValidationException:" + cve.getMessage());
                cve.printStackTrace();
                showErrorDialong("提示", "验证失败，请重试！");
            } catch (Throwable t) { // 捕获项目下所有异常
                dismissLoadingDialog();
                MyLogger.getLogger().e("Throwable error message:" + t.getMessage());
                t.printStackTrace();
                showErrorDialong("提示", "无法连接到服务器！");
            }
            // No result is passed on; all UI feedback goes through mHandler or the calls above.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Always returns two entries, using "" for a missing part. Example: "a@b" gives ["a","b"], "a"
     * gives ["a",""], and "a@b@c" gives ["a","b"], so the text after a second @ is dropped.
     */
    private String[] splitEmail(String email) {
        String[] retParts = new String[2];
        String[] emailParts = email.split("@");
        retParts[0] = emailParts.length > 0 ? emailParts[0] : "";
        retParts[1] = emailParts.length > 1 ? emailParts[1] : "";
        return retParts;
    }

    /**
     * 初始化数据目录，例如为<uuid>目录
     *
     * @param fileName
     */
    private void createMailFile(String fileName) {
        // Placed under the app's external files DIRECTORY_ALARMS folder; mkdirs also creates any
        // missing parents and does nothing if the directory already exists.
        File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_ALARMS), fileName);
        file.mkdirs();// make directory
    }

    /**
     * Reuses the current dialog if it is not already showing, or builds a new one after
     * dismissLoadingDialog has set the field to null.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        } else {
            loadingDialog = DialogFactory.getLoadingDialog(ModifyPasswordActivity.this, "正在登录...");
            loadingDialog.show();
        }
    }

    /**
     * Always clears the field, so the next showLoadingDialog builds a fresh dialog.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null)
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        loadingDialog = null;
    }

    /**
     * 展示错误信息、
     *
     * @param content
     */
    private void showErrorDialong(final String title, final String content) {
        // Posted through mHandler so the dialog work runs on the main thread even when called from
        // doInBackground.
        mHandler.post(new Runnable() {
            public void run() {
                dismissLoadingDialog();
                generateDialog(title, content);
            }
        });
    }

    private void generateDialog(String title, String content) {
        // Closes any earlier tips dialog so only one is open at a time.
        if (tipsDialog != null) {
            if (tipsDialog.isShowing()) {
                tipsDialog.dismiss();
            }
            tipsDialog = null;
        }
        // Both buttons only dismiss the dialog, leaving the user on this screen to try again.
        tipsDialog = DialogFactory.getConfirmDialog(ModifyPasswordActivity.this, content, "取消", "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        tipsDialog.show();

    }

}
