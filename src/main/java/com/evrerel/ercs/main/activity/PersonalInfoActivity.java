/*
 * Shows the user's avatar and name and lets the user change either one. A name edit goes through
 * an input dialog, a loading dialog and a two-second delayed message to the handler, which asks
 * AccountManager to update the name. The outcome arrives later as an AccountUpdateEvent that
 * refreshes the view or shows the error, then closes the loading dialog. An avatar change starts
 * an image chooser, and onActivityResult passes the chosen or captured file to
 * PortraitClipActivity.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class PersonalInfoActivity extends BaseEventActivity implements View.OnClickListener {
    private RoundImageView riv_account_portrait;
    private RelativeLayout rlPersonAvatar;
    private RelativeLayout rlPersonName;

    private Account account;
    private TextView tvName;

    public static void startActivityFromMenu(Context context) {
        Intent i = new Intent(context, PersonalInfoActivity.class);
        context.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // initDatas must come first, because initView reads account to draw the avatar and name
        // and would find the field null otherwise.
        initDatas();
        initView();
        initListener();
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof AccountUpdateEvent) {
            AccountUpdateEvent e = (AccountUpdateEvent) event;
            switch (e.getRequest_type()) {
                case AccountUpdateEvent.TYPE_UPDATE_NAME:
                    if (e.getResponse_type() == AccountUpdateEvent.ACCOUNT_UPDATE_REPONSE_SUCCESS) {
                        initDatas();
                        // Names longer than 11 characters are split after the tenth. A
                        // 12-character "ABCDEFGHIJKL" shows as "ABCDEFGHIJ" with "KL" on a new
                        // line, while an 11-character name stays on one line. initView uses the
                        // same rule.
                        String name = account.getName().length() > 11 ? account.getName().substring(0, 10) + "\n" + account.getName().substring(10) : account.getName();
                        tvName.setText(name);
                        HeadImgCreate.getAvatarBitmap(riv_account_portrait, account.getUserId(), account.getAvatarTime(), account.getName());
                    } else {
                        Toast.makeText(this, e.getError_msg(), Toast.LENGTH_SHORT).show();
                    }

                    // Closed on both outcomes, which ends the wait that the rename dialog in
                    // onClick started.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case AccountUpdateEvent.TYPE_UPDATE_PORTRAIT:
                    //更新头像
                    HeadImgCreate.getAvatarBitmap(riv_account_portrait, account.getUserId(), AccountManager.getInstance().getAccount().getAvatarTime(), account.getName());
                    break;
            }
        }
    }

    private void initListener() {
        riv_account_portrait.setOnClickListener(this);
        rlPersonAvatar.setOnClickListener(this);
        rlPersonName.setOnClickListener(this);
    }

    private void initView() {
        setTitle("个人信息");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        riv_account_portrait = (RoundImageView) findViewById(R.id.riv_account_portrait);
        rlPersonAvatar = (RelativeLayout) findViewById(R.id.rl_avatar);
        rlPersonName = (RelativeLayout) findViewById(R.id.rl_person_name);
        tvName = (TextView) findViewById(R.id.tv_name);
        HeadImgCreate.getAvatarBitmap(riv_account_portrait, account.getUserId(), account.getAvatarTime(), account.getName());
        String name = account.getName().length() > 11 ? account.getName().substring(0, 10) + "\n" + account.getName().substring(10) : account.getName();
        tvName.setText(name);
    }


    private void initDatas() {
        account = AccountManager.getInstance().getAccount();

    }

    private String avatarUrl;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so returning from the chooser or clip screen gives a URL with
        // the avatar time AccountManager holds now. The portrait click passes this URL to
        // ShowAvatarActivity.
        avatarUrl = HttpEqClient.Account.getUerHeadUrl(account.getUserId(), AccountManager.getInstance().getAccount().getAvatarTime(), false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_avatar:
                MobclickAgent.onEvent(PersonalInfoActivity.this, "UpdatePortrait");
                ImageChooserActivity.startImageChooserActivitySingle(PersonalInfoActivity.this, "选择", "");
                break;
            case R.id.riv_account_portrait:
                ShowAvatarActivity.startActivity(PersonalInfoActivity.this, avatarUrl);
                break;

            case R.id.rl_person_name:
                MobclickAgent.onEvent(PersonalInfoActivity.this, "UpdateName");
                Dialog dialog = DialogFactory.getInputDialog(this, "请输入姓名", "姓名", account.getName() + "", "取消", "确定", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog returns the typed text through the view's tag. The update
                        // runs only if the trimmed text is not empty and the untrimmed text
                        // differs from the current name. The untrimmed text is what gets sent, so
                        // " Bob " passes when the name is "Bob".
                        if (!TextUtils.isEmpty(v.getTag().toString().trim()) && !v.getTag().toString().equals(account.getName())) {
                            loadingDialog = DialogFactory.getLoadingDialog(PersonalInfoActivity.this, "正在修改姓名…");
                            loadingDialog.show();
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            Bundle bundle = new Bundle();
                            bundle.putString("name", v.getTag().toString());
                            msg.setData(bundle);
                            // The name travels in the message's Bundle, and the 2000 ms delay
                            // keeps the loading dialog up before updateAccountName is called.
                            handler.sendMessageDelayed(msg, 2000);
                        }
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses and cancels the dialog, then drops the reference so the field no longer holds
        // it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }


    Dialog loadingDialog = null;


    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    String name = msg.getData().getString("name");
                    AccountManager.getInstance().updateAccountName(name);
                    break;
            }
        }
    };

    private String pic_file;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing below runs unless the result is RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // Only the first selected path is used. An empty list makes get(0) throw;
                        // the catch prints the trace and leaves pic_file unchanged.
                        ArrayList<String> imgs = data.getStringArrayListExtra("select_imgs");
                        if (imgs != null) {
                            pic_file = imgs.get(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    //更换头像
                    if (resultCode == RESULT_OK && (pic_file == null || !new File(pic_file).exists())) {
                        Toast.makeText(this, "照片拍摄出错无法发送，请检查权限或稍后再试!", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Runs for every RESULT_OK result whatever the request code, including after the
            // toast, with whatever pic_file holds at that point.
            PortraitClipActivity.startPortraitClipActivity(PersonalInfoActivity.this, pic_file);
        }

    }
}
