/*
 * Screen that hosts the mass-texting conversation list. It inflates its layout, wires the back and
 * new buttons in the title bar, and places one MassTextingConversationFragment in the
 * fl_main_content container. The back button goes back, and the new button opens contact
 * selection. Events arriving through BaseEventActivity are ignored.
 */
package com.evrerel.ercs.discover.masstexting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.masstexting.fragement.MassTextingConversationFragment;

public class MassTextingActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Entry point that needs only a Context to open this screen.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, MassTextingActivity.class);
        context.startActivity(intent);
    }

    private RelativeLayout rl_mass_conv_title_bar_back;
    private RelativeLayout rl_mass_conv_title_bar_new;
    private MassTextingConversationFragment conversationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_masstexting);
        initView();
        initData();
    }

    private void initView() {
        rl_mass_conv_title_bar_back = (RelativeLayout) findViewById(R.id.rl_mass_conv_title_bar_back);
        rl_mass_conv_title_bar_new = (RelativeLayout) findViewById(R.id.rl_mass_conv_title_bar_new);
        setListeners();
    }

    private void setListeners() {
        rl_mass_conv_title_bar_back.setOnClickListener(this);
        rl_mass_conv_title_bar_new.setOnClickListener(this);
    }


    /**
     * Reuses a fragment already in the container, such as one the FragmentManager restored after
     * the activity was recreated, so a second copy is not added on top. A new fragment is created
     * and added only when none is found.
     */
    private void initData() {
        FragmentManager fManager = getSupportFragmentManager();
        if (conversationFragment == null) {
            conversationFragment = (MassTextingConversationFragment) fManager.findFragmentById(R.id.fl_main_content);
        }
        FragmentTransaction transaction = fManager.beginTransaction();
        // When a fragment was found, the transaction hides it and then shows it again, which
        // leaves it visible.
        hideFragments(transaction);
        if (conversationFragment == null) {
            conversationFragment = new MassTextingConversationFragment();
            transaction.add(R.id.fl_main_content, conversationFragment);
        } else {
            transaction.show(conversationFragment);
        }
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (conversationFragment != null) {
            transaction.hide(conversationFragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onEventMainThread(final IEventType event) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_mass_conv_title_bar_back:
                onBackPressed();
                break;

            case R.id.rl_mass_conv_title_bar_new:
            // btn_new_mass_texting shares this branch, so any view with that id that is routed
            // here opens the same contact picker as the title bar button.
            case R.id.btn_new_mass_texting:
                SelectContactActivity.startSelectContactActivityByList(MassTextingActivity.this, 189,
                        null, null, null, null, false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
