package com.evrerel.ercs.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.contact.fragment.ContactsWithOrganizationFragment;
import com.evrerel.ercs.main.manager.AccountManager;

/**
 * The corporation's organisation tree (departments and their members), opened from the
 * "company" row of the contact list. The tree itself is ContactsWithOrganizationFragment; this
 * screen adds the title bar with the corporation name.
 */
public class ContactsWithOrganizationListActivity extends BaseActivity {

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ContactsWithOrganizationListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtil.dpToPx(this, 56)));
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fl_main_content);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        String title = "组织架构";
        if (AccountManager.getInstance().getAccount() != null
                && AccountManager.getInstance().getAccount().getLoginCorporation() != null) {
            title = AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name();
        }
        setTitle(title);
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_main_content, ContactsWithOrganizationFragment.newInstance(null))
                    .commit();
        }
    }
}
