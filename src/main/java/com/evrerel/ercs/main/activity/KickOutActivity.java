/*
 * Shows a blocking notice that the user has been removed from the team or that the team has been
 * dissolved. When the user confirms, it clears local data, shows a waiting dialog and asks
 * LoginManager for the corporation list in the background. The results come back as events on the
 * main thread. The corporation-list reply drops the corporation just left and then logs out,
 * switches to the only one left, or lets the user pick one. ContactFirstLoadEvent ends the flow by
 * starting the message service, posting ChangeCropEvent and closing this screen.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactFirstLoadEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class KickOutActivity extends BaseEventActivity {
    LinearLayout main_layout;
    /**
     * Created lazily by showDialog and reused across the whole flow; onDestroy dismisses it.
     */
    private Dialog waitingDialog;
    
    /**
     * The message travels in the "content" extra, which onCreate reads into dialog_msg; the two
     * starters differ only in that text.
     */
    public static void startKickedOutActivity(Context context) {
        Intent it = new Intent(context, KickOutActivity.class);
        it.putExtra("content", "你已被管理员移出该团队，无法继续使用");
        context.startActivity(it);
    }
    
    public static void startTeamDissolveActivity(Context context) {
        Intent it = new Intent(context, KickOutActivity.class);
        it.putExtra("content", "该团队已被管理员解散，无法继续使用");
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off so the notice cannot be dismissed by gesture; onKeyUp blocks
        // the back key for the same reason.
        setSwipeBackEnable(false);
        setContentView(R.layout.dialog_kicked_out_notify);
        String content = getIntent().getStringExtra("content");
        main_layout = (LinearLayout)findViewById(R.id.main_layout);
        ((TextView)findViewById(R.id.dialog_msg)).setText(content);
        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ViewUtil.canClick returns false the tap is ignored, so the cleanup below is
                // not started again.
                if (!ViewUtil.canClick()) {
                    return;
                }
                // Preferences and all database data are cleared before the list request, so
                // whichever corporation comes next starts without data from the one just left.
                Preferences.getIntance(KickOutActivity.this).onDestroy();
                DbManager.getInstance().clearAllData();
                main_layout.setVisibility(View.GONE);
                showDialog();
                // The reply arrives as a LoginResponseEvent with REQUEST_CORP_LIST and is handled
                // by getCorpListSuccess.
                LoginManager.getInstance().getCorporationListAsync();
            }
        });
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof ContactFirstLoadEvent) {
            MyLogger.getLogger().d("KickOutActivity onEventMainThread ContactFirstLoadEvent");
            LoginManager.getInstance().startMessageService(this);
            EventBus.getDefault().post(new ChangeCropEvent());
            finish();
        } else if (event instanceof LoginResponseEvent) {
            LoginResponseEvent responseEvent = (LoginResponseEvent) event;
            // A reply to the default-corporation login either initializes account data on success
            // or logs the user out on any other response type.
            if (responseEvent.getRequest_type() == LoginResponseEvent.REQUEST_DEFAULT_CORP) {
                if (responseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS) {
                    LoginManager.getInstance().initAccountDataAfterLogin(this);
                } else {
                    LoginManager.getInstance().logOut(this);
                }
            } else if (responseEvent.getRequest_type() == LoginResponseEvent.REQUEST_CORP_LIST) {
                getCorpListSuccess();
            }
        }
    }

    private void getCorpListSuccess() {
        List<Corporation> corpList = AccountManager.getInstance().getAccount().getCorporationList();

        // Removes the corporation the user was logged into by matching ids. For example, a list of
        // A, B, C with B logged in becomes A, C, which leads to the choice dialog. The break right
        // after remove stops the for-each loop from advancing its iterator over the changed list,
        // which would throw ConcurrentModificationException.
        for (Corporation corporation : corpList) {
            if (corporation.getCorp_id() == AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()) {
                corpList.remove(corporation);
                break;
            }
        }
        if (AccountManager.getInstance().getAccount().getCorporationList().size() == 0) {// 当前帐号没有加入任何团队
            dismissDialog();
            LoginManager.getInstance().logOut(this);
        } else if (AccountManager.getInstance().getAccount().getCorporationList().size() == 1) {// 系统将自动加入这唯一的团体
            // With exactly one corporation left, it logs into that one without asking; the waiting
            // dialog stays up until later events arrive.
            LoginManager.getInstance().release(this);
            LoginManager.getInstance().setLogingetCorporation(AccountManager.getInstance().getAccount().getCorporationList().get(0).getCorp_id());
        } else { // 选择一个团队加入
            dismissDialog();
            LoginManager.getInstance().release(this);
            // The stale login corporation is cleared and saved before the choice, so the account
            // no longer points at the corporation that was left.
            AccountManager.getInstance().getAccount().setLoginCorporation(null);
            AccountManager.getInstance().getAccount().save();
            final List<Corporation>corporations = AccountManager.getInstance().getAccount().getCorporationList();
            DialogFactory.getCorpListDialog(this, corporations, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each pick reopens the waiting dialog and releases the current login before
                    // switching to the chosen corporation's id.
                    showDialog();
                    LoginManager.getInstance().release(KickOutActivity.this);
                    LoginManager.getInstance().setLogingetCorporation(corporations.get(position).getCorp_id());
                }
            }).show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showDialog() {
        if (waitingDialog == null) {
            waitingDialog = DialogFactory.getLoadingDialog(this, "正在处理...");
        }
        if (!waitingDialog.isShowing())
            waitingDialog.show();
    }

    private void dismissDialog() {
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The waiting dialog is dismissed here so it does not stay attached to a window that is
        // going away.
        dismissDialog();
    }
}
