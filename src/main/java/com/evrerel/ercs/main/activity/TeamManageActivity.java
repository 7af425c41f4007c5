/*
 * Team management screen for the corporation the account is logged into. It shows the team name
 * and auth status, and which rows are shown depends on the administrator bit in user_state
 * together with the AccountManager permission flags. Deleting or quitting sends an HTTP DELETE. On
 * success, local preferences and database data are cleared and the corporation list is requested
 * again, and the screen then acts on LoginResponseEvents from the event bus: it logs out, logs
 * into the only remaining corporation, or lets the user pick one. The activity is registered on
 * the bus only between onResume and onPause. The waiting dialog shown for a request stays up on
 * success until a later outcome or onDestroy dismisses it.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactFirstLoadEvent;
import com.evrerel.ercs.app.event.main.AuthoGrantEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.auth.activity.AuthInfoActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.http.Header;

/**
 * 类描述：TeamManageActivity 团队管理
 */
public class TeamManageActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Bit mask 1<<5 = 32 tested against user_state. For example, user_state 33 (binary 100001) &
     * 32 = 32 counts as administrator, while 31 & 32 = 0 counts as an ordinary member.
     */
    public static int ADMINISTARTOR_FLAG = (1<<5);

    private TextView teamName;
    private TextView teamMember;
    private TextView deleteTeam;

    private Dialog waitingDialog;
    private ImageView mIcon;

    private boolean isAdministartor = false;

    public static void showTeamManagerActivity(Context context) {
        Intent intent = new Intent(context, TeamManageActivity.class);
        context.startActivity(intent);
    }

    /**
     * With needClearTop, FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and
     * finishes the activities above it. Without it, a plain start happens as in the one-argument
     * form.
     */
    public static void showTeamManagerActivity(Context context,boolean needClearTop) {
        if (needClearTop){
            Intent intent = new Intent(context, TeamManageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }else {
            Intent intent = new Intent(context, TeamManageActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_manage);
        findView();
        initGrantView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while another screen covers this one are not received here; registration
        // is restored in onResume.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup and bus registration are skipped when there is no login corporation, for example
        // after getCorpListSuccess cleared it to offer the picker. onCreate, by contrast, reads
        // the login corporation without this check, so it expects one to be set.
        if (AccountManager.getInstance().getAccount() != null && AccountManager.getInstance().getAccount().getLoginCorporation() != null) {
            initView();
            if (!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
        }
    }

    private void initView() {
        setTitle(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
        teamName.setText(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
        int key = AccountManager.getInstance().getAccount().getLoginCorporation().getUser_state();
        // Administrators get "delete team", but each row can still be hidden by its own
        // AccountManager permission flag.
        if ((ADMINISTARTOR_FLAG&key)==ADMINISTARTOR_FLAG){
            deleteTeam.setText("删除团队");
            isAdministartor = true;
            if(!AccountManager.getInstance().isEditTeamMember()) {
                teamMember.setVisibility(View.GONE);
                findViewById(R.id.line1).setVisibility(View.GONE);
            }
            if(!AccountManager.getInstance().isEditTeamDelete()){
                deleteTeam.setVisibility(View.GONE);
            }

        }
        else{
            // Non-administrators never see the member row or its divider, and the delete row
            // becomes "quit team", hidden when quitting is not allowed.
            teamMember.setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            deleteTeam.setText("退出团队");
            isAdministartor = false;
            if(!AccountManager.getInstance().isTeamCanQuit()){
                deleteTeam.setVisibility(View.GONE);
            }
        }
        findViewById(R.id.tv_team_account_ll).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_team_account_ll).setOnClickListener(this);
        findViewById(R.id.rl_menu_left_switch).setOnClickListener(this);
        // The name row gets a click listener only with this permission, and onClick still requires
        // administrator rights before opening the editor.
        if(AccountManager.getInstance().isEditTeamName()){
            findViewById(R.id.ll_team_name).setOnClickListener(this);
        }
    }

    private void findView() {
        setTitle(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        teamName = (TextView) findViewById(R.id.tv_team_name);
        teamMember = (TextView) findViewById(R.id.tv_team_member);
        deleteTeam = (TextView) findViewById(R.id.tv_team_delete);
        teamMember.setOnClickListener(this);
        deleteTeam.setOnClickListener(this);
        mIcon = (ImageView) findViewById(R.id.auth_icon);
    }

    private void initGrantView() {
        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        setTitle(corporation.getCorp_name());
        teamName.setText(corporation.getCorp_name());
        // Picks the auth icon from getAuthed(): 1 uses the authenticated icon, 0 or 3 uses
        // pro_undue, and 2 uses in_audit. Any other value leaves the icon unchanged. Called again
        // on AuthoGrantEvent.
        if (corporation.getAuthed() == 1) {   //  1 已认证
            mIcon.setImageResource(R.drawable.sidebar_authentication );
        } else if (corporation.getAuthed() == 0 || corporation.getAuthed() == 3) {
            mIcon.setImageResource(R.drawable.pro_undue);
        } else if (corporation.getAuthed() == 2) {
            mIcon.setImageResource(R.drawable.in_audit);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_team_name://修改团队名称
                if(isAdministartor) {
                    MobclickAgent.onEvent(TeamManageActivity.this, "TeamUpdateName");
                    UpdateCorpNameActivity.showUpdateCorpNameActivity(this);
                }
                break;
            case R.id.tv_team_delete://删除或退出团队
                // Nothing is sent until the confirm button of the dialog is pressed; the cancel
                // button only closes it.
                if (isAdministartor) {
                    MobclickAgent.onEvent(TeamManageActivity.this, "TeamDelete");
                    Dialog dialog = DialogFactory.getConfirmDialog(this, getResources().getString(R.string.delete_team_tips), "取消", "删除", null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteTeam();
                                }
                            });
                    dialog.show();
                }else {
                    MobclickAgent.onEvent(TeamManageActivity.this, "TeamQuit");
                    Dialog dialog = DialogFactory.getConfirmDialog(this, getResources().getString(R.string.quit_team_tips), "取消", "退出", null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    quitTeam();
                                }
                            });
                    dialog.show();
                }
                break;
            case R.id.tv_team_member://团队成员
                if (isAdministartor) {
                    MobclickAgent.onEvent(TeamManageActivity.this, "TeamManagerMember");
                    TeamEditMemberActivity.showTeamEditMemberActivity(this);
                }
                break;
            case R.id.tv_team_account_ll:
                AuthInfoActivity.showActivity(TeamManageActivity.this);
                break;
            case R.id.rl_menu_left_switch://切换组织
                MobclickAgent.onEvent(TeamManageActivity.this, "SwitchTeam");
                ChangeRcsActivity.showActivity(this);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the waiting dialog, then sends a DELETE with empty params to the quit-corporation URL.
     * On failure the dialog is dismissed and a toast is shown. On success the dialog stays up
     * while the account is re-resolved.
     */
    private void quitTeam(){
        showDialog();
        RequestParams requestParams = new RequestParams();
        HttpEqClient.delete(HttpEqClient.Account.getUserQuitCorpUrl(),requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                dismissDialog();
                Toast.makeText(TeamManageActivity.this,"退出团队失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // Local preferences and all database data are cleared before the corporation list
                // is requested again. The handler below reacts to a REQUEST_CORP_LIST
                // LoginResponseEvent through getCorpListSuccess.
                Preferences.getIntance(TeamManageActivity.this).onDestroy();
                DbManager.getInstance().clearAllData();
                LoginManager.getInstance().getCorporationListAsync();
            }
        });
    }

    /**
     * Same flow as quitTeam, but sent to the delete-corporation URL. It is reached only from the
     * administrator branch of onClick.
     */
    private void deleteTeam(){
        showDialog();
        RequestParams requestParams = new RequestParams();
        HttpEqClient.delete(HttpEqClient.Corporation.getDeleteCorpUrl(),requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                dismissDialog();
                Toast.makeText(TeamManageActivity.this,"删除团队失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Preferences.getIntance(TeamManageActivity.this).onDestroy();
                DbManager.getInstance().clearAllData();
                LoginManager.getInstance().getCorporationListAsync();
            }
        });
    }

    /**
     * The loading dialog is created on first use and then reused; a dialog that is already showing
     * is not shown a second time.
     */
    private void showDialog() {
        if (waitingDialog == null) {
            waitingDialog = DialogFactory.getLoadingDialog(this, "正在处理...");
        }
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    /**
     * Safe to call before any dialog exists or after it has been dismissed, which onDestroy relies
     * on.
     */
    private void dismissDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
        // After contacts first load following a re-login, the message service is started,
        // ChangeCropEvent is posted for other listeners, and this screen closes.
        if (eventType instanceof ContactFirstLoadEvent) {
            MyLogger.getLogger().d("TeamManageActivity onEventMainThread:eventType is ContactFirstLoadEvent");
            LoginManager.getInstance().startMessageService(this);
            EventBus.getDefault().post(new ChangeCropEvent());
            finish();
        } else if (eventType instanceof LoginResponseEvent) {
            LoginResponseEvent loginResponseEvent = (LoginResponseEvent) eventType;
            // For a login into the default corporation, success initializes the account data, and
            // any other response type logs the user out.
            if (loginResponseEvent.getRequest_type() == LoginResponseEvent.REQUEST_DEFAULT_CORP) {
                if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS) {
                    //登录后初始化账户数据
                    LoginManager.getInstance().initAccountDataAfterLogin(this);
                } else {
                    LoginManager.getInstance().logOut(this);
                }
            } else if (loginResponseEvent.getRequest_type() == LoginResponseEvent.REQUEST_CORP_LIST) {
                getCorpListSuccess();
            }

        } else if (eventType instanceof AuthoGrantEvent){
            initGrantView();
        }

    }

    /**
     * Branches on how many corporations the account still has. With 0, the user is logged out.
     * With 1, that corporation is logged into directly, and the waiting dialog stays up. With
     * more, the login corporation is cleared and saved, and a picker dialog is shown.
     */
    private void getCorpListSuccess() {
        if (AccountManager.getInstance().getAccount().getCorporationList().size() == 0) {
            dismissDialog();
            LoginManager.getInstance().logOut(this);
        } else if (AccountManager.getInstance().getAccount().getCorporationList().size() == 1) {
            LoginManager.getInstance().release(this);
            LoginManager.getInstance().setLogingetCorporation(AccountManager.getInstance().getAccount().getCorporationList().get(0).getCorp_id());
        } else {

            dismissDialog();
            LoginManager.getInstance().release(this);
            AccountManager.getInstance().getAccount().setLoginCorporation(null);
            AccountManager.getInstance().getAccount().save();
            final List<Corporation> corporations =AccountManager.getInstance().getAccount().getCorporationList();
            DialogFactory.getCorpListDialog(this, corporations, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an entry shows the waiting dialog again and logs into the chosen
                    // corporation's id; the resulting events are handled in onEventMainThread.
                    showDialog();
                    LoginManager.getInstance().release(TeamManageActivity.this);
                    LoginManager.getInstance().setLogingetCorporation(corporations.get(position).getCorp_id());
                }
            }).show();
           
        }
    }


}
