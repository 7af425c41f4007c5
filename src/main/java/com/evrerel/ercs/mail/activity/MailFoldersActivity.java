/*
 * Hosts the mail folder list fragment for the default account and passes it the folder name and id
 * it was started with. It closes itself when an email account update event arrives. The screen is
 * started for a result with REQUEST_OPEN_FOLDER, so the caller must be an Activity.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.fragment.MailFoldersFragment;
import com.evrerel.ercs.mail.preferences.Preferences;

import java.util.ArrayList;

public class MailFoldersActivity extends BaseEventActivity {
    public static final String FOLDER_NAME = "folder_name";
    public static final String FOLDER_ID = "folder_id";
    /**
     * The request code used when this screen is started for a result.
     */
    public static final int REQUEST_OPEN_FOLDER = 9832;
    private String folderName;
    private int folderId;
    private ArrayList<String> folderList;
    private FoldersDaoHelper daoHelper;
    private MailAccount mAccount;

    /**
     * The context is cast to Activity because only an Activity can start for a result; an
     * application or service context throws ClassCastException.
     */
    public static void showMailFoldersActivity(Context context, String folderName, int folderId) {
        Intent intent = new Intent(context, MailFoldersActivity.class);
        intent.putExtra(FOLDER_NAME, folderName);
        intent.putExtra(FOLDER_ID, folderId);
        ((Activity) context).startActivityForResult(intent, REQUEST_OPEN_FOLDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_folder_list);
        init();
        createFragment();
    }

    private void init() {
        mAccount = Preferences.getIntance(this).getDefaultAccount();
        initNavigation(0,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("邮箱");
        if (getIntent() != null) {
            folderName = getIntent().getStringExtra(FOLDER_NAME);
            // -1 stands for a missing folder id.
            folderId = getIntent().getIntExtra(FOLDER_ID, -1);
        }
    }

    private void createFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // The fragment is added only when the container is empty, so an existing fragment restored
        // after a configuration change is not added twice.
        Fragment fragment = manager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = MailFoldersFragment.newInstance(folderName, folderId);
            manager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onEventMainThread(IEventType type) {
        if (type instanceof AccountUpdateEvent) {
            AccountUpdateEvent accountUpdateEvent = (AccountUpdateEvent) type;
            switch (accountUpdateEvent.getRequest_type()) {
                // An email update closes this screen, the same as in MailDetailActivity.
                case AccountUpdateEvent.TYPE_UPDATE_EMAIL:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    public MailAccount getMailAccount() {
        // Falls back to a fresh lookup of the default account when mAccount is still null.
        return mAccount != null ? mAccount : Preferences.getIntance(MailFoldersActivity.this).getDefaultAccount();
    }
}
