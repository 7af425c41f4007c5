/*
 * Shows one mail folder's messages for the default mail account by hosting a MailListFragment in
 * the fragment container, and lets the user move to other folders. onCreate first checks that at
 * least one mail account is stored and that the signed-in account has an email. If either check
 * fails, it opens account choice or mail login and finishes. Otherwise it runs initData,
 * initFragment and initViews in that order, because the fragment and the title both need the
 * account and folder that initData picks. currentFolderName and currentFolderId are the shared
 * state: initData sets them, selectItem and replaceFragment update them, and the folder chooser
 * and folder fragment receive them.
 */
package com.evrerel.ercs.mail.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.adapter.FolderInfoHolder;
import com.evrerel.ercs.mail.fragment.MailFoldersFragment;
import com.evrerel.ercs.mail.fragment.MailListFragment;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.search.activity.SearchMailActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MailListActivity extends BaseEventActivity {
    // private
    private Fragment fragment = null;
    /**
     * Default account from Preferences, set in initData; initFragment, replaceFragment, selectItem
     * and the title lookups all read its uuid, so it must be set before any of them runs.
     */
    private MailAccount mAccount;
    private FoldersDaoHelper daoHelper;
    private ActionMode mActionMode;
    private ArrayList<String> folderLists;

    private String currentDisplayFolderName;

    /**
     * 测试动态添加menu
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Context items come from menu_mail_list_context; returning true lets the mode start.
            inflater.inflate(R.menu.menu_mail_list_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            item.getItemId();
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Toast.makeText(getApplicationContext(), "Action Mode Closed", Toast.LENGTH_SHORT)
                .show();
            // Dropped once the mode ends so the field no longer points at a finished mode.
            mActionMode = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    //当前显示的folder id，name
    private int currentFolderId;
    private String currentFolderName;


    /**
     * Intent extra keys; initData uses them only when both are present, otherwise it falls back to
     * the inbox.
     */
    public final static String FOLDER_NAME = "folder_name";
    public final static String FOLDER_ID = "folder_id";

    /**
     * Starts with no extras, so initData opens the account's inbox.
     */
    public static void showMailListActivity(Context context){
        Intent intent = new Intent(context, MailListActivity.class);
        context.startActivity(intent);
    }
    /**
     * Starts on a given folder; both extras are written so initData takes the extras branch.
     */
    public static void showMailListActivity(Context context, String boxName,int foldId){
        Intent intent = new Intent(context, MailListActivity.class);
        intent.putExtra(FOLDER_NAME,boxName);
        intent.putExtra(FOLDER_ID,foldId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLogger.getLogger().i("showMailListActivity!");

        // Cancelling runs before the account check, so it happens even when this instance finishes
        // at once.
        NotificationManager notificationManager = (NotificationManager) RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(103);

        List<MailAccount> accountList = Preferences.getIntance(this).getAccounts();
        // Example: one stored mail account but an empty email on the signed-in account goes to
        // ChooseMailActivity. No stored mail accounts but an email present goes to
        // MailLoginActivity, prefilled with that email.
        if (accountList.size() < 1 || TextUtils.isEmpty(AccountManager.getInstance().getAccount().getEmail())) {
            if (TextUtils.isEmpty(AccountManager.getInstance().getAccount().getEmail())) {
                ChooseMailActivity.showChooseMailActivity(this);
            } else {
                MailLoginActivity.showMailLoginActivity(this, "", "登录邮箱", AccountManager.getInstance().getAccount().getEmail(), null);
            }
            // No layout is set on this path, so the fragment and toolbar setup below never runs
            // for this instance.
            finish();
        }else {
            // The flag is raised only on this path and lowered again in onDestroy.
            com.evrerel.ercs.message.manager.NotificationManager.getInstance().setInMailListActivity(true);
            setContentView(R.layout.mail_list);
            initData();
            initFragment();
            findViews();
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs even after an early finish in onCreate, which leaves the flag false.
        com.evrerel.ercs.message.manager.NotificationManager.getInstance().setInMailListActivity(false);
    }

    public void gotoMainTab(){
        MainTabActivity.startActivityClearTop(this,this.getClass().getSimpleName());
    }

    /**
     * Reuses a fragment the FragmentManager already restored into the container, for example after
     * a configuration change, so a second list is not added on top; only when none exists is one
     * created for the current folder.
     */
    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = MailListFragment.newInstance(mAccount.getUuid(), currentFolderName, currentFolderId);
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
        }
    }

    /**
     * The fields are stored first so later menu actions see the new folder. The title change and
     * fragment swap are posted to the toolbar's queue, so they run in a later main-thread message
     * rather than inside the onActivityResult callback.
     */
    private void replaceFragment(final String folderName, final int folderId){
        currentFolderId = folderId;
        currentFolderName = folderName;
        mToolbar.post(new Runnable() {
            @Override
            public void run() {
                // Uses the folderName parameter captured by the Runnable, which equals the field
                // just set.
                setTitle( FolderInfoHolder.getDisplayName(MailListActivity.this, mAccount, folderName));
                FragmentManager fm = getSupportFragmentManager();
                fragment = MailListFragment.newInstance(mAccount.getUuid(), folderName, folderId);
                fm.beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commit();
            }
        });
    }

    /**
     * Example: started by showMailListActivity(context) with no extras, the folder name is the
     * account's inbox name and the id is looked up by that name in FoldersDaoHelper. With only one
     * of the two extras present, the inbox is used as well.
     */
    private void initData() {
        Intent intent = getIntent();
        mAccount = Preferences.getIntance(this).getDefaultAccount();
        daoHelper = FoldersDaoHelper.getInstance();

        if (intent.hasExtra(FOLDER_NAME) && intent.hasExtra(FOLDER_ID)){
            currentFolderId = intent.getIntExtra(FOLDER_ID,-1);
            currentFolderName = intent.getStringExtra(FOLDER_NAME);
        }else{
            currentFolderName = mAccount.getInboxFolderName();
            currentFolderId = daoHelper.getFolderId(currentFolderName);
        }
    }

    private void findViews() {

    }

    private void initViews() {
        // Title is the display name for the current folder, not the raw folder name.
        String titleName = FolderInfoHolder.getDisplayName(this, mAccount, currentFolderName);
        setTitle(titleName);
        initNavigation(0, new View.OnClickListener() { // 左侧导航按钮
            @Override
            public void onClick(View v) {
                gotoMainTab();
            }
        });

        // The toolbar handles its own menu clicks here; items come from menu_mail inflated in
        // onCreateOptionsMenu.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_search:
                        MobclickAgent.onEvent(MailListActivity.this,"MailSearch");
                        SearchMailActivity.showActivity(MailListActivity.this);
                        break;
                    case R.id.action_write:
                        MobclickAgent.onEvent(MailListActivity.this, "MailWrite");
                        //点击更多，写邮件
                        ComposeMailActivity.actionCompose(MailListActivity.this, mAccount, null);
                        break;
                    // Passes the folder now showing; the chosen folder is handled in
                    // onActivityResult under MailFoldersActivity.REQUEST_OPEN_FOLDER.
                    case R.id.action_showfolder:
                        MobclickAgent.onEvent(MailListActivity.this, "MailShowFolders");
                        //点击更多，邮箱切换
                        MailFoldersActivity.showMailFoldersActivity(MailListActivity.this,currentFolderName,currentFolderId);
                        break;
                    default:
                }
                // Returns false for every item, after the chosen screen has already been started.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * MailFolderslist callback selectItem
     *
     * @param folderName
     */
    public void selectItem(String folderName, int folderId) {
        // Unlike replaceFragment, this commits at once and sets the toolbar title directly; the
        // current-folder fields are updated afterwards.
        fragment = MailListFragment.newInstance(mAccount.getUuid(), folderName, folderId);
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();

        mToolbar.setTitle(FolderInfoHolder.getDisplayName(this, mAccount, folderName));
        currentFolderId = folderId;
        currentFolderName = folderName;
    }

    public void showFoldersList() {
        // The folder fragment takes the same container; the current-folder fields stay unchanged
        // so it receives the folder that was showing.
        fragment = MailFoldersFragment.newInstance(currentFolderName,currentFolderId);
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
        mToolbar.setTitle("邮箱");

    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        // Only a TYPE_UPDATE_EMAIL account update closes this screen; other events and request
        // types are ignored.
        if (iEventType instanceof AccountUpdateEvent) {
            AccountUpdateEvent accountUpdateEvent = (AccountUpdateEvent) iEventType;
            switch (accountUpdateEvent.getRequest_type()) {
                case AccountUpdateEvent.TYPE_UPDATE_EMAIL:
                    finish();
                    break;
                default:
            }
        }
    }

    public MailAccount getMailAccount() {
        // Falls back to the stored default account when called before initData has set mAccount.
        return mAccount != null ? mAccount : Preferences.getIntance(this).getDefaultAccount();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras are read only for a successful folder-chooser result; a missing folderid
        // reads as -1.
        if (resultCode == RESULT_OK && MailFoldersActivity.REQUEST_OPEN_FOLDER == requestCode){
            replaceFragment(data.getStringExtra("foldername"),data.getIntExtra("folderid",-1));
        }
        // The superclass still gets every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        switch (keyCode){
            // Back is consumed on key-up and goes to the main tab instead of just closing this
            // activity; other keys fall through to the superclass.
            case KeyEvent.KEYCODE_BACK:
                gotoMainTab();
                isHandled = true;
                break;
        }

        if (!isHandled){
            isHandled = super.onKeyUp(keyCode, event);
        }

        return isHandled;
    }
}
