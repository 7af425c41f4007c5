/*
 * Runs the mail sign-in screen: the user types an address (or only the part before a fixed domain
 * suffix), picks from suggested address endings, enters a password, and taps login. The login tap
 * builds IMAP and SMTP server settings, either the default imap./smtp. hosts on SSL ports or the
 * values returned by the advanced setup screen, and stores them as URIs on a new mail account. A
 * background task then checks both servers, lists folders, and saves the account. On success it
 * syncs the address to the user record and moves on to the mail list or compose screen; on failure
 * it removes the account and shows an error or the setup screen.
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
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailFolderCreateEvent;
import com.evrerel.ercs.app.event.mail.MailLoginSuicideEvent;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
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
import com.evrerel.ercs.mail.account.MailAccountManager;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.service.MailPollIntentService;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class MailLoginActivity extends BaseActivity {

    private String fieldName = "";
    private String mailName = "";
    private MailAccount mAccount;
    private Handler mHandler = new Handler();

    /**
     * These SSL flags, ports and host fields start at the default-config values; onActivityResult
     * overwrites them with the setup screen's values, and the default branch of onManualSetup
     * resets them, so they always carry the last settings tried.
     */
    private boolean useImapSSL = true;//imap是否使用ssl
    private boolean useSmtpSSL = true;//smtp是否使用ssl
    private int imapPort = 993;
    private int smtpPort = 465;
    private String imapServer = "";
    private String smtpServer = "";
    private String userName = "";
    private String password = "";
    /**
     * Becomes false only after the setup screen returns RESULT_OK; together with lastLoginedDomain
     * it picks the branch in isUseDefaultDomain.
     */
    private boolean useDefaultConfig = true;//是否使用默认配置
    /**
     * Set in the login task's finally block to everything after the '@' of the address that was
     * just tried, whether or not it succeeded.
     */
    private String lastLoginedDomain = "";//上一次登录的域

    /**
     * Launches the screen with a domain suffix (may be empty) and a toolbar title; the username
     * and compose-receiver extras are not set, so they read back as null in onCreate.
     */
    public static void showMailLoginActivity(Context ctx, String fieldname, String mailname) {
        Intent intent = new Intent(ctx, MailLoginActivity.class);
        intent.putExtra("field", fieldname);
        intent.putExtra("mailname", mailname);
        ctx.startActivity(intent);
    }

    /**
     * Adds a prefilled username and a receiver address; a non-empty receiver sends a successful
     * login to the compose screen instead of the mail list.
     */
    public static void showMailLoginActivity(Context ctx, String fieldname, String mailname, String userName,
                                             String mail_receiver) {
        Intent intent = new Intent(ctx, MailLoginActivity.class);
        intent.putExtra("field", fieldname);
        intent.putExtra("mailname", mailname);
        intent.putExtra("username", userName);
        intent.putExtra("jump_to_compose_receiver", mail_receiver);
        ctx.startActivity(intent);
    }

    /**
     * Suggested address endings for the account box's drop-down; each starts with its only '@',
     * which autoAddEmails relies on for matching.
     */
    String[] AUTO_EMAILS = {"@139.com", "@chinamobile.com", "@cmhi.chinamobile.com", "@126.com", "@163.com",
            "@yeah.net", "@sina.com", "@sina.cn", "@tom.com", "@hotmail.com", "@outlook.com", "@qq.com",
            "@foxmail.com", "@yahoo.com", "@gmail.com", "@sohu.com",};

    private Dialog loginDialog, tipsDialog;
    private AutoCompleteTextView mAccountEt;
    private EditText mPassowrdEt;
    private Button mLoginBtn;
    private TextView fieldText;
    private ArrayAdapter<String> mAdapter = null;
    private ArrayList<String> data;
    private ImageView accountDeleteIv, passwordDeleteIv;

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_login);
        // The extras are read before initViews and initData because both branch on fieldName and
        // userName; getStringExtra gives null for an extra that was not put, and the later checks
        // use TextUtils.isEmpty, which treats null as empty.
        if (getIntent() != null) {
            fieldName = getIntent().getStringExtra("field");
            mailName = getIntent().getStringExtra("mailname");
            userName = getIntent().getStringExtra("username");
            jumpToComposeMailReceiver = getIntent().getStringExtra("jump_to_compose_receiver");
        }
        initViews();
        initData();
        setListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the soft keyboard for both input boxes so it does not stay open after the screen
        // leaves the foreground.
        KeyBoardUtil.closeKeybord(mAccountEt, this);
        KeyBoardUtil.closeKeybord(mPassowrdEt, this);
    }

    @Override
    protected void onDestroy() {
        try {
            // tipsDialog may still be null here. Each dialog is checked on its own, so a missing
            // tipsDialog does not skip loginDialog.
            if (tipsDialog != null) {
                tipsDialog.dismiss();
            }
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
        } catch (Exception e) {
            MyLogger.getLogger().d("dialog 取消失败！");
        }

        super.onDestroy();
    }

    /**
     * Only when there is no fixed domain suffix: with no preset user, suggestions appear after one
     * typed character; with a preset user, the account box is filled and focus jumps to the
     * password box.
     */
    private void initData() {

        data = new ArrayList<String>();

        if (TextUtils.isEmpty(fieldName)) {
            if (TextUtils.isEmpty(userName)) {
                mAccountEt.setThreshold(1);//设置输入多少个字符后开始在自动补全中显示匹配的数据
                mAccountEt.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.mail_bg_hint));//drop list 背景
            } else {
                mAccountEt.setText(userName);
                mPassowrdEt.requestFocus();
            }
        }
    }

    private void initViews() {
        // The loading dialog is created up front; dismissDialog later sets it to null, so the
        // login click handler re-creates it when needed.
        loginDialog = DialogFactory.getLoadingDialog(this, "正在登录...");
        mAccountEt = (AutoCompleteTextView) findViewById(R.id.et_login_account);
        mAccountEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPassowrdEt = (EditText) findViewById(R.id.et_login_password);
        mLoginBtn = (Button) findViewById(R.id.btn_login_mail);
        fieldText = (TextView) findViewById(R.id.tv_filed_name);
        accountDeleteIv = (ImageView) findViewById(R.id.iv_account_delete);
        passwordDeleteIv = (ImageView) findViewById(R.id.iv_password_delete);

        // An empty suffix means the user types the full address, so the suffix label is hidden.
        if (TextUtils.isEmpty(fieldName)) {
            fieldText.setVisibility(View.GONE);
        } else {
            fieldText.setText(fieldName);
        }

        super.initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mToolbar.setTitle(mailName);
    }


    /**
     * Wires the two clear icons, the show/hide rules for those icons, suggestion refresh,
     * login-button enabling, and the login action.
     */
    private void setListeners() {
        accountDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountEt.setText("");
                accountDeleteIv.setVisibility(View.GONE);
            }
        });

        passwordDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassowrdEt.setText("");
                passwordDeleteIv.setVisibility(View.GONE);
            }
        });

        // The clear icon is shown only while the box has focus and holds text, so losing focus
        // always hides it.
        mAccountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    accountDeleteIv.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(mAccountEt.getText().toString())) {
                    accountDeleteIv.setVisibility(View.VISIBLE);
                }
            }
        });

        mAccountEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Picking a suggested address completes the account, so focus moves straight to
                // the password box.
                mPassowrdEt.requestFocus();

            }
        });

        mAccountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String user = mAccountEt.getText().toString();
                if (!TextUtils.isEmpty(user)) {
                    // Suggestions are rebuilt on every change, but only when no suffix is fixed.
                    // The shared data list is cleared and refilled, then wrapped in a new adapter,
                    // and the drop-down is forced open.
                    if (TextUtils.isEmpty(fieldName)) {
                        data.clear();
                        autoAddEmails(user);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MailLoginActivity.this, R.layout.mail_address_config_item, data);
                        mAccountEt.setAdapter(adapter);
                        mAccountEt.showDropDown();

                    }

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    accountDeleteIv.setVisibility(View.GONE);
                } else if (mAccountEt.isFocused()) {
                    accountDeleteIv.setVisibility(View.VISIBLE);
                }

                // Both watchers apply the same rule, so the button is enabled exactly when both
                // boxes hold text, whichever box changed last.
                if (!TextUtils.isEmpty(mAccountEt.getText()) && !TextUtils.isEmpty(mPassowrdEt.getText())) {
                    mLoginBtn.setEnabled(true);
                } else {
                    mLoginBtn.setEnabled(false);
                }
            }
        });

        mPassowrdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    passwordDeleteIv.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(mPassowrdEt.getText().toString())) {
                    passwordDeleteIv.setVisibility(View.VISIBLE);
                }
            }
        });

        mPassowrdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    passwordDeleteIv.setVisibility(View.GONE);
                } else if (mPassowrdEt.isFocused()) {
                    passwordDeleteIv.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(mAccountEt.getText()) && !TextUtils.isEmpty(mPassowrdEt.getText())) {
                    mLoginBtn.setEnabled(true);
                } else {
                    mLoginBtn.setEnabled(false);
                }
            }
        });

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validates the same string onManualSetup will use: the trimmed typed text
                // followed by the fixed suffix.
                if (!isEmail(mAccountEt.getText().toString().trim() + fieldName)) {
                    Toast.makeText(MailLoginActivity.this, "邮箱地址输入错误！", Toast.LENGTH_SHORT).show();
                } else {
                    MobclickAgent.onEvent(MailLoginActivity.this, "LoginMail");
                    // The button stays disabled while the check runs; showErrorDialong, the
                    // QQ-mail error dialog and onActivityResult re-enable it.
                    mLoginBtn.setEnabled(false);
                    passwordDeleteIv.setVisibility(View.GONE);
                    accountDeleteIv.setVisibility(View.GONE);
                    // The dialog may be null after dismissDialog ran on an earlier attempt, so it
                    // is re-created here instead of shown again.
                    if (loginDialog != null) {
                        if (!loginDialog.isShowing()) {
                            loginDialog.show();
                        }
                    } else {
                        loginDialog = DialogFactory.getLoadingDialog(MailLoginActivity.this, "正在登录...");
                        loginDialog.show();
                    }
                    onManualSetup();
                }
            }
        });
    }

    //校验邮箱地址格式，域名部分可以是主机名或IP地址
    public static boolean isEmail(String email) {
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    private void autoAddEmails(String emailPrefix) {
        if (emailPrefix.length() > 0) {
            if (emailPrefix.contains("@")) {
                int index = emailPrefix.indexOf("@");
                String prefix = emailPrefix.substring(0, index);
                String temp = emailPrefix.substring(index);
                for (int i = 0; i < AUTO_EMAILS.length; i++) {
                    if (AUTO_EMAILS[i].contains(temp)) {
                        data.add(prefix + AUTO_EMAILS[i]);
                    }
                }
            } else {
                for (int i = 0; i < AUTO_EMAILS.length; i++) {
                    data.add(emailPrefix + AUTO_EMAILS[i]);
                }

            }
        }

    }

    private void onManualSetup() {
        // fieldName is appended after trimming, so when a domain suffix is fixed in fieldName,
        // only the local part is typed. The same concatenation is validated in the login click
        // handler.
        String email = mAccountEt.getText().toString().trim() + fieldName;
        // The click handler has already matched this string with isEmail, so it contains '@' and
        // emails[1] holds the domain.
        String emails[] = splitEmail(email);
        String user = email;//账号
        String domain = emails[1].toLowerCase();//域名
        mAccount = Preferences.getIntance(this).newAccount();

        AuthType authenticationType = AuthType.PLAIN;
        String password = mPassowrdEt.getText().toString();
        String storeUri = null;
        String transportUri = null;
        ServerSettings incomingSettings = null;
        ServerSettings transportSettings = null;

        mAccount.setEmail(email);
        String clientCertificateAlias = null;

        // Default branch: imap.<domain> on 993 and smtp.<domain> on 465, both requiring SSL/TLS.
        // The fields are reset to the same values so a later hand-off to the setup screen starts
        // from what was actually tried.
        if (isUseDefaultDomain(domain)) {
            imapServer = "imap." + domain;
            smtpServer = "smtp." + domain;

            incomingSettings =
                    new ServerSettings(ServerSettings.Type.IMAP, "imap." + domain, 993, ConnectionSecurity.SSL_TLS_REQUIRED,
                            authenticationType, user, password, clientCertificateAlias);

            transportSettings =
                    new ServerSettings(ServerSettings.Type.SMTP, "smtp." + domain, 465, ConnectionSecurity.SSL_TLS_REQUIRED,
                            authenticationType, user, password, clientCertificateAlias);
            imapPort = 993;
            smtpPort = 465;
            useImapSSL = true;
            useSmtpSSL = true;

        } else {
            // Custom branch: each side's security follows its SSL flag (required SSL/TLS or none),
            // and the port comes from the setup screen.
            ConnectionSecurity imapSecurity = null;
            ConnectionSecurity smtpSecurity = null;

            //使用imap ssl服务
            if (useImapSSL) {

                imapSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
            } else {
                imapSecurity = ConnectionSecurity.NONE;
            }

            //设置imap服务器，未配置时使用默认域名
            String imapHost = imapServer;
            // An empty host from the setup screen falls back to the default host name for this
            // domain; for example, domain "example.com" gives "imap.example.com".
            if (TextUtils.isEmpty(imapHost)) {
                imapHost = "imap." + domain;
            }

            incomingSettings =
                    new ServerSettings(ServerSettings.Type.IMAP, imapHost, imapPort, imapSecurity,
                            authenticationType, user, password, clientCertificateAlias);


            //使用smtp ssl服务
            if (useSmtpSSL) {
                smtpSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;

            } else {
                smtpSecurity = ConnectionSecurity.NONE;
            }

            //设置smtp服务器，未配置时使用默认域名
            String smtpHost = smtpServer;
            if (TextUtils.isEmpty(smtpHost)) {
                smtpHost = "smtp." + domain;
            }

            transportSettings =
                    new ServerSettings(ServerSettings.Type.SMTP, smtpHost, smtpPort, smtpSecurity,
                            authenticationType, user, password, clientCertificateAlias);
        }

        mAccount.checkSetting(incomingSettings);

        // Both URIs are built from the settings objects and stored on the account; the login task
        // later reads the account's remote store and transport from them.
        storeUri = RemoteStore.createStoreUri(incomingSettings);

        transportUri = Transport.createTransportUri(transportSettings);

        // Uses the lower-cased domain, so the provider checks in setupFolderNames ignore the case
        // of the typed address.
        setupFolderNames(domain);

        mAccount.setStoreUri(storeUri);
        mAccount.setTransportUri(transportUri);

        // Server checks involve network access, so they run in the AsyncTask with the address and
        // the password box's text captured now.
        new CheckAccountTask(mAccount, email, password).execute();

    }

    private String jumpToComposeMailReceiver = "";

    /**
     * Returns true when useDefaultConfig is set, or when an earlier attempt used a different
     * domain. After the setup screen turns off useDefaultConfig and "example.com" was tried last,
     * typing another "example.com" address keeps the custom settings, while an address on any
     * other domain goes back to the defaults.
     */
    private boolean isUseDefaultDomain(String domain) {
        return (!TextUtils.isEmpty((lastLoginedDomain)) && !(lastLoginedDomain.equals(domain))) || useDefaultConfig;
    }

    private String[] splitEmail(String email) {

        String retParts[] = new String[2];
        String emailParts[] = email.split("@");
        retParts[0] = (emailParts.length > 0) ? emailParts[0] : "";
        retParts[1] = (emailParts.length > 0) ? emailParts[1] : "";

        return retParts;
    }


    /**
     * Starts from the localized drafts, trash, sent and archive names, then adjusts by provider: a
     * domain ending in ".yahoo.com" gets "Bulk Mail" as spam; one ending in "qq.com" gets
     * provider-specific sent and trash names and no spam name here; any other domain gets the
     * localized spam name.
     */
    private void setupFolderNames(String domain) {

        mAccount.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
        mAccount.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
        mAccount.setSentFolderName(getString(R.string.special_mailbox_name_sent));
        mAccount.setArchiveFolderName(getString(R.string.special_mailbox_name_archive));

        // Yahoo! has a special folder for Spam, called "Bulk Mail".
        if (domain.endsWith(".yahoo.com")) {
            mAccount.setSpamFolderName("Bulk Mail");
        }else if(domain.endsWith("qq.com")) {
            mAccount.setSentFolderName("Sent Messages");
            mAccount.setTrashFolderName("Deleted Messages");
        }else {
            mAccount.setSpamFolderName(getString(R.string.special_mailbox_name_spam));
        }
    }

    /**
     * Tests the incoming settings stored on mAccount; a failure surfaces as a MessagingException
     * or subclass, which the login task's catch blocks sort.
     */
    private void checkIncoming() throws MessagingException {
        MyLogger.getLogger().d("check incoming setting!");
        Store store = mAccount.getRemoteStore();
        store.checkSettings();
    }


    /**
     * Closes first so the open() that follows starts a fresh connection using the transport URI,
     * then closes again; exceptions from open() reach the login task.
     */
    private void checkOutgoint() throws MessagingException {
        MyLogger.getLogger().d("check smtp transport setting!");
        Transport transport = Transport.getInstance(RCSApp.getInstance(), mAccount);
        transport.close();
        transport.open();
        transport.close();
    }

    /**
     * Can be called from the background task; the UI work is posted to the main-thread handler. It
     * closes the loading dialog, re-enables login, and shows the message.
     */
    private void showErrorDialong(final String errorTitle, final String errorTips) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MailLoginActivity.this.loginDialog != null) {
                    MailLoginActivity.this.loginDialog.dismiss();
                }

                if (MailLoginActivity.this.mLoginBtn != null) {
                    MailLoginActivity.this.mLoginBtn.setEnabled(true);
                }

                generateDialog(errorTitle, errorTips);
            }
        });
    }


    /**
     * Any dialog already shown is dismissed and dropped first, so only one tips dialog exists at a
     * time; both buttons just close it.
     */
    private void generateDialog(String title, String message) {
        if (tipsDialog != null) {
            if (tipsDialog.isShowing()) {
                tipsDialog.dismiss();
            }
            tipsDialog = null;
        }

        tipsDialog = DialogFactory.getConfirmDialog(this, message,
                "取消", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipsDialog.dismiss();
                    }
                });

        tipsDialog.show();
    }

    /**
     * Opens the mail list for the saved account by its uuid, closes this screen, then posts a
     * MailLoginSuicideEvent on the default EventBus.
     */
    private void gotoMailListActivity(MailAccount account) {
        dismissDialog();
        Intent intent = new Intent();
        intent.setClass(this, MailListActivity.class);
        intent.putExtra("uuid", account.getUuid());
        startActivity(intent);
        finish();
        EventBus.getDefault().post(new MailLoginSuicideEvent());
    }

    /**
     * Same as gotoMailListActivity, but opens the compose screen addressed to
     * jumpToComposeMailReceiver and also starts the mail polling service.
     */
    private void gotoMailComposeActivity(MailAccount account) {
        dismissDialog();
        ComposeMailActivity.actionCompose(this, account, jumpToComposeMailReceiver);
        finish();
        MailPollIntentService.startService(this);
        EventBus.getDefault().post(new MailLoginSuicideEvent());
    }

    /**
     * When delivered through EventBus on the main thread, a folder-creation event closes the
     * loading dialog whether creation succeeded or failed; other event types are ignored.
     */
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof MailFolderCreateEvent) {
            if (((MailFolderCreateEvent) iEventType).getType() == MailFolderCreateEvent.FOLDER_CREATE_SUCCESS) {
                dismissDialog();
            } else {
                dismissDialog();
            }
        }
    }

    /**
     * Makes a directory named after the account uuid inside the app's external Alarms files
     * directory; mkdirs also creates missing parents, and its result is not checked.
     */
    private void createMailFile(String folderName) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_ALARMS), folderName);
        file.mkdirs();
    }

    /**
     * Sends the address to the server as the user's email with a PUT request. A failed request
     * changes nothing locally.
     */
    public void modifyAccountEmail(String emailName) {

        RequestParams params = new RequestParams();
        params.add("email", emailName);

        HttpEqClient.put("/neas/v1/user", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // On success, stored mail messages, mail conversations and account mail data are
                // deleted before the response is read. The returned "email" is applied to the
                // local account and the matching contact only if it passes isEmail; a missing key
                // leaves "" and skips that step. Any exception in this block is logged, and the
                // steps before it stay done.
                try {
                    MessageDaoHelper.getInstance().deleteList(MessageDaoHelper.getInstance().getMailMessageList());
                    ConversationDaoHelper.getInstance().deleteList(ConversationDaoHelper.getInstance().getAllMailData());
                    MailAccountManager.getInstance().deleteAllMailDataInDb();
                    JSONObject jsonObject = new JSONObject(responseString);
                    String email = "";
                    if (jsonObject.has("email")) {
                        email = jsonObject.getString("email");
                    }
                    if (isEmail(email)) {
                        AccountManager.getInstance().getAccount().setEmail(email);
                        Contact contact = ContactDaoHelper.getInstance().getContactByUid(AccountManager.getInstance().getAccount().getUserId());
                        if (contact != null) {
                            contact.setMail(email);
                            ContactDaoHelper.getInstance().updateData(contact);
                        }
                    }

                    MailAccountManager.getInstance().dealMailAccountConfict();

                    EventBus.getDefault().post(new AccountUpdateEvent(AccountUpdateEvent.TYPE_UPDATE_EMAIL,
                            AccountUpdateEvent.ACCOUNT_UPDATE_REPONSE_SUCCESS));

                    MyLogger.getLogger().e("AccountManager:updateAccountName:Success");
                } catch (Exception e) {
                    MyLogger.getLogger().e("AccountManager:updateAccountName:JSON parsing failure"
                            + e.toString());

                }

            }
        });
    }

    /**
     * Created during construction, which for an activity happens on the main thread, so posts here
     * run on the main thread, like those through mHandler.
     */
    private Handler handler = new Handler();

    /**
     * Checks and saves one account off the main thread; account is the same object as mAccount
     * when the task is started from onManualSetup.
     */
    private class CheckAccountTask extends AsyncTask<Void, Integer, Void> {
        private final MailAccount account;
        private String emailAddress;
        private String password;

        private CheckAccountTask(MailAccount account, String emailAddress, String password) {
            this.account = account;
            this.emailAddress = emailAddress;
            this.password = password;
        }

        /**
         * Order matters: IMAP login, folder listing and SMTP login must all pass before the
         * account is saved. Any failure jumps to a catch block, so nothing after the failing step
         * runs and the account is removed again.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                //检查imap登陆
                checkIncoming();

                //获取文件夹
                MessagingController.getInstance(getApplication()).listFoldersSynchronous(account,
                        true, null);
                // Logs the inbox folder name read from the account after the folder listing.
                MyLogger.getLogger().w("account inbox folder name :" + account.getInboxFolderName());
                //检查smtp登陆
                checkOutgoint();

                //保存邮箱账号
                MyLogger.getLogger().d("save Mail account to preference");
                // The init time is set before save so it is stored with the account; email and
                // name are set on the object afterwards.
                mAccount.setInitTime(System.currentTimeMillis());
                mAccount.save(Preferences.getIntance(MailLoginActivity.this));

                mAccount.setEmail(emailAddress);
                mAccount.setName(AccountManager.getInstance().getAccount().getName());
                //创建账号对应的文件夹
                createMailFile(mAccount.getUuid());

                //更新本地账号邮件地址并同步到服务器
                AccountManager.getInstance().getAccount().setEmail(emailAddress);
                // modifyAccountEmail starts its HTTP request from the main thread, so it is posted
                // there rather than run inside this background method.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        modifyAccountEmail(emailAddress);
                    }
                });

                // Waits 200 ms after posting the request before leaving the screen; a receiver
                // from the launch intent means compose, otherwise the mail list.
                Thread.sleep(200);
                if (!TextUtils.isEmpty(jumpToComposeMailReceiver)) {
                    gotoMailComposeActivity(account);
                } else {
                    gotoMailListActivity(account);
                }


            } catch (AuthenticationFailedException afe) {
                MyLogger.getLogger().e("AuthenticationFailedException:" + afe.getMessage());
                String domain = emailAddress.substring(emailAddress.indexOf("@") + 1);

                // For this domain, failed authentication shows a dialog whose second button opens
                // the MailGuideActivity screen with IMAP setup steps. All of this runs on the main
                // thread because it builds UI.
                if (domain.contains("qq.com")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                            }

                            if (mLoginBtn != null) {
                                mLoginBtn.setEnabled(true);
                            }

                            if (tipsDialog != null) {
                                if (tipsDialog.isShowing()) {
                                    tipsDialog.dismiss();
                                }
                                tipsDialog = null;
                            }

                            tipsDialog = DialogFactory.getTitleConfirmDialog(MailLoginActivity.this, "账号或密码错误",
                                    "或尝试开启IMAP服务", "取消", "如何开启IMAP", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            tipsDialog.dismiss();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            tipsDialog.dismiss();
                                            MailGuideActivity.showActivity(MailLoginActivity.this);
                                        }
                                    });

                            tipsDialog.show();
                        }
                    });
                } else {
                    // Server messages that point to a wrong username or password (or a specific
                    // 139.com reply) show a plain error; any other authentication failure hands
                    // the address, password and current server settings to the setup screen.
                    if (afe.getMessage().contains("account not exist") || afe.getMessage().contains("password error")
                            || (emailAddress.contains("@139.com") && afe.getMessage().contains("error spid node"))) {

                        showErrorDialong("提示", "用户名或密码错误");
                    } else {
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        MailAccountSetupActivity.showActivity(MailLoginActivity.this, emailAddress, password, imapServer, smtpServer, useImapSSL, useSmtpSSL, imapPort, smtpPort);

                    }
                }

                afe.printStackTrace();

                // Every failure branch removes the account created for this attempt from
                // preferences, so a failed login leaves no saved account.
                Preferences.getIntance(MailLoginActivity.this).removeAccount(mAccount);


            } catch (CertificateValidationException cve) {
                MyLogger.getLogger().e("CertificateValidationException:" + cve.getMessage());
                cve.printStackTrace();
                showErrorDialong("提示", "验证失败，请重试！");
                Preferences.getIntance(MailLoginActivity.this).removeAccount(mAccount);
            } catch (Throwable t) {
                MyLogger.getLogger().e("Throwable error message:" + t.getMessage());
                t.printStackTrace();
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                Preferences.getIntance(MailLoginActivity.this).removeAccount(mAccount);
                MailAccountSetupActivity.showActivity(MailLoginActivity.this, emailAddress, password, imapServer, smtpServer, useImapSSL, useSmtpSSL, imapPort, smtpPort);
            } finally {
                try {
                    // Recorded on success and on failure alike; isUseDefaultDomain compares the
                    // next attempt's domain with it.
                    lastLoginedDomain = emailAddress.substring(emailAddress.indexOf("@") + 1);
                } catch (Exception e) {

                }

            }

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
     * Setting the field to null after dismissing makes the next login click build a new loading
     * dialog.
     */
    private void dismissDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        loginDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Login is re-enabled whenever any started screen returns, whatever the result, since the
        // setup screen was opened with the button disabled.
        if (mLoginBtn != null) {
            mLoginBtn.setEnabled(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK
                && requestCode == MailAccountSetupActivity.REQUEST_FOR_SETUP_ACCOUNT) {
            // Settings accepted on the setup screen switch later attempts on the same domain to
            // the custom branch of onManualSetup.
            useDefaultConfig = false;

            Bundle bundle = data.getExtras();
            imapServer = bundle.getString("imapserver");
            userName = bundle.getString("username");
            // This member password is what the setup screen returned; onManualSetup reads the
            // password box instead, which is why it is copied back into the box below.
            password = bundle.getString("password");
            imapPort = bundle.getInt("imapPort");
            useImapSSL = bundle.getBoolean("imapssl");
            smtpServer = bundle.getString("smtpserver");
            smtpPort = bundle.getInt("smtpPort");
            useSmtpSSL = bundle.getBoolean("smtpssl");
            if (mAccountEt != null && !mAccountEt.getText().toString().equals(userName)) {
                if (TextUtils.isEmpty(fieldName)) {
                    mAccountEt.setText(userName);
                } else {
                    mAccountEt.setText(userName.replace(fieldName, ""));
                }
            }

            if (mPassowrdEt != null && !mPassowrdEt.getText().toString().equals(password)) {
                mPassowrdEt.setText(password);
            }
        }

    }
}
