/*
 * Lists the corporations of the current account so the user can switch the logged-in one or open
 * the create screen. When AccountManager allows team creation, a sentinel row with id -1 is
 * appended at the end. Opening the screen shows a loading dialog and asks LoginManager for a fresh
 * list, which arrives as a LoginResponseEvent of type REQUEST_CORP_LIST. A switch releases the
 * current login and requests the new corporation, then answers with REQUEST_DEFAULT_CORP. On
 * success, account data is reinitialised, and the screen closes once ContactFirstLoadEvent
 * arrives. One loading dialog field serves both the sync phase and the switch phase.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactFirstLoadEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.adapter.CorporationAdapter;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import android.support.v7.widget.DividerItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** 
 * 切换RCS
 *
 */
public class ChangeRcsActivity extends BaseEventActivity{
    public String TAG = "ChangeRcsActivity";
    /**
     * Created lazily and reused, so its text is fixed by whichever phase creates it first. The
     * corp-list response sets it to null when it was showing, so a later switch builds a new
     * dialog with its own text.
     */
    private Dialog mLoadingDialog; // loading提示框

    /**
     * Rows shown by the adapter. The list is changed in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<Corporation> mCorporationList = new ArrayList<>();
    private RecyclerView mCorporationListview = null;
    private CorporationAdapter mCorporationAdapter = null;
    /**
     * Sentinel row for creating a team. Clicks recognise it by its -1 id, and onActivityResult
     * recognises it by reference.
     */
    private Corporation bottomCorp;


    /**
     * show the Activity
     */
    public static void showActivity(Context mContext) {
        Intent intent = new Intent(mContext, ChangeRcsActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_changeteam);
        // Built before initView, because initView may already append it to the list.
        bottomCorp = new Corporation();
        bottomCorp.setCorp_id(-1L);
        bottomCorp.setCorp_name(getResources().getString(R.string.change_to_team));
        initView();
        // Posting to the view defers showing the dialog and starting the request until after
        // onCreate has finished attaching the layout.
        mCorporationListview.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = DialogFactory.getLoadingDialog(ChangeRcsActivity.this, "同步中…");
                }
                mLoadingDialog.show();
                LoginManager.getInstance().getCorporationListAsync();

            }
        });
    }

    protected void initView() {
        setTitle(getResources().getString(R.string.rcs_change));
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        mCorporationListview = (RecyclerView) findViewById(R.id.team_rv);
        //一些优化方式
        mCorporationListview.setHasFixedSize(true);
        mCorporationListview.setItemAnimator(new DefaultItemAnimator());
        mCorporationListview.setLayoutManager(new LinearLayoutManager(this));
        mCorporationListview.addItemDecoration(new DividerItemDecoration(this, 1));
        //实例化adapter
        List<Corporation> tempList = AccountManager.getInstance().getAccount().getCorporationList();
        // A null cached list leaves the rows empty, without even the create row, until the
        // corp-list response fills them.
        if (tempList != null) {
            MyLogger.getLogger().d(TAG + " CorporationList length is :" + tempList.size());
            mCorporationList.addAll(tempList);
            if (AccountManager.getInstance().isTeamCanCreate()){
                mCorporationList.add(bottomCorp);
            }
        }
        mCorporationAdapter = new CorporationAdapter(mCorporationList, this);
        mCorporationListview.setAdapter(mCorporationAdapter);
        mCorporationAdapter.setOnItemClickListener(new CorporationAdapter.OnItemClickListener() {
            @Override
            public void itemClick(Corporation corporation) {
                // The -1 id marks the sentinel row. Every other row is handled as a switch target.
                if (corporation.getCorp_id()== -1L){
                    CreateRcsActivity.showActivity(ChangeRcsActivity.this);
                }else{
                    goIntoCorp(corporation);
                }
            }

        });
    }

    private void goIntoCorp(final Corporation corporation) {
        MyLogger.getLogger().d(TAG + " goIntoCorp:" + "corporation is null ? " + (corporation == null));
        // A null corporation or an id of 0 is ignored.
        if (corporation == null || corporation.getCorp_id() == 0L) {
            return;
        }
        // Choosing the corporation that is already logged in skips any re-login and returns to
        // MainTabActivity, passing this class's simple name. Any other choice shows the dialog and
        // starts the switch, whose outcome comes back as a REQUEST_DEFAULT_CORP event.
        if (corporation.getCorp_id() == AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()) {
            MainTabActivity.startActivity(ChangeRcsActivity.this, this.getClass().getSimpleName());
        } else {
            if (mLoadingDialog == null) {
                mLoadingDialog = DialogFactory.getLoadingDialog(ChangeRcsActivity.this, "切换中…");
            }
            mLoadingDialog.show();
            // The current session is released before the new corporation id is requested.
            LoginManager.getInstance().release(ChangeRcsActivity.this);
            LoginManager.getInstance().setLogingetCorporation(corporation.getCorp_id());
        }
    }


    /**
     * Dismisses a showing dialog before finishing, so no dialog window outlives the activity.
     */
    private void finishActivity(){
        if (mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        this.finish();
    }


    @Override
    public void onEventMainThread(IEventType eventType) {
        //联系人同步成功之后关闭进度条
        if (eventType instanceof ContactFirstLoadEvent) {
            MyLogger.getLogger().d(TAG + ":onEventMainThread:eventType is ContactFirstLoadEvent");
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            LoginManager.getInstance().startMessageService(this);
            // Tells other EventBus subscribers that the corporation changed. Message service
            // startup comes first.
            EventBus.getDefault().post(new ChangeCropEvent());
            finishActivity();

        } else if (eventType instanceof LoginResponseEvent) {//切换团队或获取团队列表的响应
            LoginResponseEvent loginResponseEvent = (LoginResponseEvent) eventType;
            if (LoginResponseEvent.REQUEST_DEFAULT_CORP == loginResponseEvent.getRequest_type()) {
                MyLogger.getLogger().d(TAG + ":onEventMainThread:eventType is LoginResponseEvent,requestType is :REQUEST_DEFAULT_CORP");

                if(loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS){
                    MyLogger.getLogger().d(TAG + ":onEventMainThread:REQUEST_DEFAULT_CORP,------_SUCCESS");

                    // Stored mail accounts are removed before account data is reinitialised for
                    // the new corporation. The screen then waits for ContactFirstLoadEvent and
                    // does not finish here.
                    Preferences.getIntance(this).removeAllAccount();
                    LoginManager.getInstance().initAccountDataAfterLogin(this);
                }else{
                    MyLogger.getLogger().d(TAG + ":onEventMainThread:REQUEST_DEFAULT_CORP,---Failed");


                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    // On a failed switch the user stays on the list: the rows are redrawn and a
                    // toast is shown.
                    mCorporationAdapter.notifyDataSetChanged();
                    Toast.makeText(this, "切换失败", Toast.LENGTH_SHORT).show();
                }
            } else if (LoginResponseEvent.REQUEST_CORP_LIST == loginResponseEvent.getRequest_type()) {
                MyLogger.getLogger().d(TAG + ":onEventMainThread:eventType is LoginResponseEvent,requestType is :REQUEST_CORP_LIST");

                // The dialog is closed whether the list request succeeded or failed.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                if(loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS){
                    MyLogger.getLogger().d(TAG + ":onEventMainThread:REQUEST_CORP_LIST >>>>>> LOGIN_REPONSE_SUCCESS");

                    // The account is saved before its corporation list is read back. A failed
                    // response leaves the rows as they were.
                    AccountManager.getInstance().getAccount().save();
                    List<Corporation> tempList = AccountManager.getInstance().getAccount().getCorporationList();
                    if (tempList != null) {
                        // The rows are rebuilt from scratch, and the sentinel is appended again so
                        // it stays last.
                        mCorporationList.clear();
                        mCorporationList.addAll(tempList);
                        if (AccountManager.getInstance().isTeamCanCreate()){
                            mCorporationList.add(bottomCorp);
                        }
                    }
                    mCorporationAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results that carry data are handled, and super.onActivityResult is reached only
        // inside this branch.
        if ( resultCode== RESULT_OK && data != null ){
            if (requestCode == 1008){
                // Request code 1008 returns the new corporation as a serializable extra under the
                // key "Corporation".
                final Corporation corporation = (Corporation) data.getSerializableExtra("Corporation");
                mCorporationListview.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new corporation is added to the account's list and saved, and a
                        // fresh list is requested. The local rows are updated right away, without
                        // waiting for that response.
                        AccountManager.getInstance().getAccount().getCorporationList().add(corporation);
                        AccountManager.getInstance().getAccount().save();
                        LoginManager.getInstance().getCorporationListAsync();
                        // Worked example: with rows [A, B, sentinel], size is 3, so the new row
                        // goes in at index 2, giving [A, B, new, sentinel]. With [A, B] it goes in
                        // at 2, at the end. With an empty list it goes in at 0.
                        int size = mCorporationList.size();
                        // Inserts just before the create row when it is last, else at the end.
                        mCorporationList.add(size > 0 && mCorporationList.get(size - 1) == bottomCorp ? size - 1 : size, corporation);
                        mCorporationAdapter.notifyDataSetChanged();
                        // goIntoCorp then chooses between returning to the main tabs and
                        // switching, exactly as it does for a tapped row.
                        goIntoCorp(corporation);
                    }
                });
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
