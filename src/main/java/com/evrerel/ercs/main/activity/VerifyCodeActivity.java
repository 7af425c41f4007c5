/*
 * Shows the screen where the user types the SMS verification code sent to the number passed in the
 * launching intent, for one of three flows chosen by the "from" extra. onCreate reads the extras,
 * builds the views, registers an SMS content observer that auto-fills the code, and starts a
 * background countdown thread that posts a VerifyCodeEvent each second through EventBus, which
 * drives the resend button label. Submitting a code posts a delayed message to the Handler, which
 * calls AccountManager according to from_type. The result comes back as a CreateResponseEvent that
 * either opens the next screen or shows an error tip. remain_time is shared between the UI thread
 * and the countdown thread, guarded by the activity's monitor.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.app.event.main.VerifyCodeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.utils.AccountUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class VerifyCodeActivity extends BaseEventActivity implements View.OnClickListener {
    /**
     * 修改手机号（前一个手机号）
     */
    public static final int FROM_OLD_TEL = 0;
    /**
     * 添加手机号
     */
    public static final int FROM_NEW_TEL = 1;
    /**
     * 修改密码
     */
    public static final int FROM_CHANGE_PSW = 2;

    private String tel;
    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_title;
    private TextView tv_title_bar_next;
    private EditText et_account_change_verify;
    private Button btn_account_verify_code_refresh;
    private VerifyCodeTask verifyCodeTask;
    private TextView tv_account_verify_code_error_tip;
    /**
     * Seconds left in the countdown, set to 60 by startRefreshTask and decremented by
     * VerifyCodeTask under the activity lock; the task posts 60, 59 … 0, and on the next tick it
     * finds -1 and stops, so about 61 ticks per run.
     */
    private int remain_time;

    /**
     * Created anew on each submit that has a code, and dismissed when a CreateResponseEvent
     * arrives; it stays null until the first submit.
     */
    private Dialog loadingDialog;
    private TextView tv_account_change_verify_tip;
    private SmsObserver smsObserver;

    /**
     * Holds one of the FROM_ constants, defaulting to FROM_OLD_TEL when the extra is absent; it
     * picks the title-bar label, the server call in handler and the screen opened on success.
     */
    private int from_type;
    /**
     * Runs on the thread that created the activity and receives the code under the "code" key from
     * onClick; FROM_OLD_TEL and FROM_CHANGE_PSW only check the code, FROM_NEW_TEL binds the
     * number, and any other value sends no request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (from_type) {
                case FROM_OLD_TEL:
                    AccountManager.getInstance().verifyCodeCheck(tel, msg.getData().getString("code"));
                    break;
                case FROM_NEW_TEL:
                    AccountManager.getInstance().updateAccountTel(tel, msg.getData().getString("code"));
                    break;
                case FROM_CHANGE_PSW:
                    AccountManager.getInstance().verifyCodeCheck(tel, msg.getData().getString("code"));
                    break;
            }
        }
    };

    /**
     * The "tel" and "from" keys must match the ones read in initDatas; type should be one of the
     * FROM_ constants.
     */
    public static void startVerifyCodeActivity(Context context, String tel, int type) {
        Intent intent = new Intent(context, VerifyCodeActivity.class);
        intent.putExtra("tel", tel);
        intent.putExtra("from", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account_verify_code);
        // findViews must run before initViews and setLinsteners, which use the view fields, and
        // initDatas before initViews, whose labels depend on tel and from_type; the countdown
        // starts at once on the assumption that the SMS was just sent.
        findViews();
        initDatas();
        initViews();
        setLinsteners();
        startRefreshTask();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(smsObserver);
        if (verifyCodeTask != null) {
            // cancel only sets a flag, so the thread may run up to one more sleep of about a
            // second before it exits.
            verifyCodeTask.cancel();
        }
    }

    private void initDatas() {
        tel = getIntent().getStringExtra("tel");
        from_type = getIntent().getIntExtra("from", 0);
    }

    public void findViews() {
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        tv_account_verify_code_error_tip = (TextView) findViewById(R.id.tv_account_verify_code_error_tip);
        tv_account_change_verify_tip = (TextView) findViewById(R.id.tv_account_change_verify_tip);
        et_account_change_verify = (EditText) findViewById(R.id.et_account_change_verify);
        btn_account_verify_code_refresh = (Button) findViewById(R.id.btn_account_verify_code_refresh);
    }

    public void initViews() {
        // 1 is FROM_NEW_TEL, the last step of its flow, so it gets a confirm label while the other
        // flows get a next-step label.
        if (from_type == 1) {
            tv_title_bar_next.setText("确定");
        } else {
            tv_title_bar_next.setText("下一步");
        }
        tv_title_bar_next.setVisibility(View.VISIBLE);
        tv_title_bar_title.setText("填写验证码");
        tv_account_change_verify_tip.setText("验证码短信已发送至" + tel);
    }

    private void setLinsteners() {
        // The observer watches the whole SMS provider and its descendants, and it is posted on the
        // main-thread Handler so onChange may touch views. It is registered here and
        // unregistered in onDestroy.
        smsObserver = new SmsObserver(this, new Handler());
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
        tv_title_bar_next.setOnClickListener(this);
        rl_title_bar_back.setOnClickListener(this);
        btn_account_verify_code_refresh.setOnClickListener(this);
        et_account_change_verify.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The alpha change is visual only; onClick checks for an empty field itself.
                if (!TextUtils.isEmpty(et_account_change_verify.getText())) {
                    tv_title_bar_next.setAlpha(1.0f);
                    tv_account_verify_code_error_tip.setVisibility(View.GONE);
                } else {
                    tv_title_bar_next.setAlpha(0.4f);
                }
            }
        });
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof VerifyCodeEvent) {
            VerifyCodeEvent codeEvent = (VerifyCodeEvent) event;
            int remain = codeEvent.getRemain();
            // A remain of 0 is the last tick: it re-enables the button that the refresh click
            // disabled and restores its plain label; any other value shows the countdown, e.g. 42
            // becomes "重新获取(42s)".
            if (remain == 0) {
                btn_account_verify_code_refresh.setEnabled(true);
                btn_account_verify_code_refresh.setText("重新获取");
            } else {
                btn_account_verify_code_refresh.setText("重新获取(" + remain + "s)");
            }
        } else if (event instanceof CreateResponseEvent) {
            CreateResponseEvent responseEvent = (CreateResponseEvent) event;
            // FROM_NEW_TEL posts AccountUpdateEvent(2, 0), opens the account screen and finishes;
            // the other two flows open their next screen and leave this activity on the back
            // stack.
            if (responseEvent.getResponse_type() == CreateResponseEvent.CREATE_REPONSE_SUCCESS) {//网络请求发送成功
                loadingDialog.dismiss();
                switch (from_type) {
                    case FROM_OLD_TEL:
                        AccountTelInputActivity.startAccountTelInputActivity(VerifyCodeActivity.this);
                        break;
                    case FROM_NEW_TEL:
                        EventBus.getDefault().post(new AccountUpdateEvent(2, 0));
                        AccountActivity.startAccountActivityFromMenu(VerifyCodeActivity.this);
                        finish();
                        break;
                    case FROM_CHANGE_PSW:
                        AccountPswActivity.startAccountPswActivity(VerifyCodeActivity.this);
                        break;
                }

            } else {
                // Only FROM_NEW_TEL reads the response message as JSON and shows its
                // error_description, or a default text if the key is absent; if parsing throws, a
                // retry text is shown. Other flows keep the text set in onClick.
                switch (from_type) {
                    case FROM_NEW_TEL:
                        try {
                            JSONObject object = new JSONObject(responseEvent.getResponse_msg());
                            MyLogger.getLogger().d("FromNew_Tel error!" + responseEvent.getResponse_msg());
                            tv_account_verify_code_error_tip.setVisibility(View.VISIBLE);
                            String description = "";
                            if (object.has("error_description"))
                                description = object.getString("error_description");
                            else
                                description = "验证码错误!";
                            tv_account_verify_code_error_tip.setText(description);
                        } catch (Exception e) {
                            MyLogger.getLogger().e("FromNew_Tel error!old string:" + tv_account_verify_code_error_tip.getText().toString() + e.toString(), e);
                            tv_account_verify_code_error_tip.setText("请再试一次！");
                        }

                }
                tv_account_verify_code_error_tip.setVisibility(View.VISIBLE);
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Synchronized on the activity, the same monitor the task loop uses, so resetting remain_time
     * and swapping tasks cannot interleave with a tick; the old task is stopped by its flag and
     * the new one starts from 60.
     */
    public synchronized void startRefreshTask() {
        if (verifyCodeTask != null) {
            verifyCodeTask.cancel();
        }
        remain_time = 60;
        verifyCodeTask = new VerifyCodeTask();
        verifyCodeTask.start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_next:
                // Resets the tip to the default error text and hides it, so a later failure for
                // FROM_OLD_TEL or FROM_CHANGE_PSW shows this text.
                tv_account_verify_code_error_tip.setText("验证码错误");
                tv_account_verify_code_error_tip.setVisibility(View.GONE);
                if (!et_account_change_verify.getText().toString().equals("")) {
                    String verify_code = et_account_change_verify.getText().toString();
                    if (verify_code.length() < 1) {
                        tv_account_change_verify_tip.setVisibility(View.VISIBLE);
                        break;
                    }
                    loadingDialog = DialogFactory.getLoadingDialog(this, "正在校验短信验证码…");
                    loadingDialog.show();
                    // The code travels in the Message bundle and handler acts on it after 1000 ms,
                    // while the loading dialog is shown.
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("code", verify_code);
                    msg.setData(bundle);
                    handler.sendMessageDelayed(msg, 1000);
                }
                break;
            case R.id.btn_account_verify_code_refresh:
                // The button stays disabled until the countdown posts its 0 tick; a new SMS is
                // requested for the same number and the countdown restarts.
                btn_account_verify_code_refresh.setEnabled(false);
                tv_account_verify_code_error_tip.setVisibility(View.GONE);
                LoginManager.getInstance().sendVerifyCodeAsync(tel, 600);
                startRefreshTask();
                break;
            case R.id.rl_title_bar_back:
                finish();
                break;

        }
    }

    /**
     * Background thread that ticks once a second, posting the remaining seconds until remain_time
     * drops below 0 or cancel is called.
     */
    private class VerifyCodeTask extends Thread {
        /**
         * The field is volatile, so a cancel() from the UI thread is seen promptly by run().
         */
        private volatile boolean isCancel = false;

        public VerifyCodeTask() {
            isCancel = false;
        }

        @Override
        public void run() {
            while (!isCancel) {
                try {
                    synchronized (VerifyCodeActivity.this) {
                        // The flag is checked again inside the lock, because startRefreshTask may
                        // have cancelled this task while it was waiting for the monitor.
                        if (isCancel) {
                            break;
                        }
                        if (remain_time < 0) {
                            isCancel = true;
                        } else {
                            EventBus.getDefault().post(new VerifyCodeEvent(remain_time--));
                        }
                    }
                    // Sleeping outside the lock keeps startRefreshTask from waiting up to a
                    // second; any exception, including interruption, is swallowed and the loop
                    // goes on until the flag is set.
                    sleep(1000);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Only sets the flag and never interrupts the thread; the result is always true.
         */
        public boolean cancel() {
            isCancel = true;
            return true;
        }
    }

    /**
     * onChange runs on the Handler passed to the constructor, which setLinsteners creates on the
     * main thread.
     */
    class SmsObserver extends ContentObserver {
        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            String verify_code = AccountUtils.getVerifyCodeFromSms();
            // A null result leaves the field as it is; setting the text also fires the TextWatcher
            // in setLinsteners.
            if (verify_code != null) {
                et_account_change_verify.setText(verify_code);
                tv_title_bar_next.setAlpha(1.0f);
                tv_account_verify_code_error_tip.setVisibility(View.GONE);
            }
        }
    }
}
