/*
 * Another mail list screen that opens the default account's inbox in a
 * MailListRecylerViewFragment. onCreate sends the user to ChooseMailActivity and finishes when no
 * mail account is stored. Otherwise it runs initData, initViews, setUpListeners and initFragment
 * in that order, so the fragment receives the inbox id that initData looked up. The toolbar shows
 * a fixed inbox title, the navigation button closes the screen, and the write action opens
 * ComposeMailActivity.
 */
package com.evrerel.ercs.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailListChangeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.fragment.MailListRecylerViewFragment;
import com.evrerel.ercs.mail.preferences.Preferences;

import java.util.List;

/**
 * 邮件列表界面
 */
public class MailListActivity2 extends BaseEventActivity {
    private final static String TAG = "MailListActivity";

    private MailAccount mAccount;
    private String folderName;
    private int folderId;
    private FoldersDaoHelper daoHelper;
    private Fragment fragment;

    /**
     * 显示邮件列表（收件箱）
     *
     * @param context
     */
    public static void showMailListActivity(final Context context) {
        Intent intent = new Intent(context, MailListActivity2.class);
        context.startActivity(intent);
    }

    /**
     * 显示邮件列表（参数化，根据文件夹名称，文件夹id）
     *
     * @param context
     * @param boxName
     * @param boxId
     */
    public static void showMailListActivity(final Context context, final String boxName, final String boxId) {
        Intent intent = new Intent(context, MailListActivity2.class);
        intent.putExtra("folder_name", boxName);
        // The folder id goes in as a String extra.
        intent.putExtra("folder_id", boxId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<MailAccount> accountList = Preferences.getIntance(this).getAccounts();
        // Unlike MailListActivity, only the stored account count is checked here, not the
        // signed-in account's email.
        if (accountList.size() < 1) {
            ChooseMailActivity.showChooseMailActivity(this);
            finish();
        } else {
            setContentView(R.layout.mail_list_recyclerview);
            initData();
            findViews();
            initViews();
            setUpListeners();
            // Runs last because it needs folderId from initData and the container from the layout.
            initFragment(folderId);
        }
    }

    public void initData() {
        daoHelper = FoldersDaoHelper.getInstance();
        mAccount = Preferences.getIntance(this).getDefaultAccount();
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("folder_name"))) {
        }
        // Both folder fields always come from the default account's inbox; the id is looked up in
        // FoldersDaoHelper by the inbox name.
        folderName = mAccount.getInboxFolderName();// 目前邮箱名，应该获取默认的
        folderId = daoHelper.getFolderId(mAccount.getInboxFolderName());
    }

    private void findViews() {

    }

    private void initViews() {
        // The title is fixed text rather than derived from folderName.
        setTitle("收件箱");
    }

    private void setUpListeners() {
        initNavigation(0, new View.OnClickListener() { // 左侧导航按钮
            @Override
            public void onClick(View v) {
                // Navigation only closes this activity; it opens no other screen.
                MailListActivity2.this.finish();
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_write:
                        // 点击更多，写邮件
                        ComposeMailActivity.actionCompose(MailListActivity2.this, mAccount, null);
                        break;
                    default:
                        break;
                }
                // Returns false for every item, after any compose screen has been started.
                return false;
            }
        });
    }

    private void initFragment(int inboxId) {
        FragmentManager fm = getSupportFragmentManager();
        fragment = fm.findFragmentById(R.id.fragment_container);
        // 没有已恢复的Fragment时才新建并添加
        if (fragment == null) {
            // The folder name is read again from the account; only the id comes from the argument.
            fragment = MailListRecylerViewFragment.newInstance(mAccount.getUuid(), mAccount.getInboxFolderName(), inboxId);
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mail, menu);
        // Returning true makes the inflated menu_mail items show; clicks reach the toolbar
        // listener from setUpListeners.
        return true;
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof MailListChangeEvent) {
        }
    }


}
