package com.evrerel.ercs.message.jimao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.JiMaoEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.message.jimao.adapter.DetailGridViewAdapter;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;

import java.util.ArrayList;
import java.util.List;

/*
*我已阅读详情
 */
public class JiMaoReadActivity extends BaseEventActivity implements View.OnClickListener {
    /**
     * Extra key carrying the id that showActivity passes and onCreate reads back.
     */
    private static final String INTENT_JIMAOID = "intent_jid";
	private RelativeLayout rl_msg_detail_group;
    private TextView jimao_read_tv;
    private ImageView jimao_close_iv;
    private GridView mContactGridView;
    private DetailGridViewAdapter mChatDetailGridViewAdapter;
    private JiMaoInfo jiMaoInfo;
    private List<Contact> contactList = new ArrayList<>();
    private Animation showAnimation, closeAnimation;
    public static void showActivity(Context context, long jid) {
        Intent intent = new Intent(context, JiMaoReadActivity.class);
        intent.putExtra(INTENT_JIMAOID, jid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is the default when the extra is missing, so an id of 0 closes the screen before any
        // layout is set.
        long jid = getIntent().getLongExtra(INTENT_JIMAOID, 0);
        if(jid == 0) {
            finish();
            return;
        }
        // An id the manager cannot resolve also closes the screen, so jiMaoInfo is non-null for
        // the rest of the activity.
        jiMaoInfo = JiMaoManager.getInstance().getJiMaoInfo(jid);
        if(jiMaoInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_jimao_readinfo);
        setSwipeBackEnable(false);
        initView();
    }

    /**
     * Fills the grid with contacts from the unread member list; the title shows the unread count,
     * e.g. three ids give "未读人（3）", and an empty list shows the all-read text.
     */
    private void initData(JiMaoInfo jiMaoInfo) {
        JSONArray unReadIds = JSON.parseArray(jiMaoInfo.unread_members);
        int len = unReadIds.size();
        jimao_read_tv.setText(len > 0 ? "未读人（" + len + "）" : "全部已读");
        contactList.clear();
        // Ids with no local contact still count in the title but are left out of the grid, so the
        // grid can be shorter than the number shown.
        for(int i = 0; i < len; i++){
            Contact contact = ContactDaoHelper.getInstance().getDataById(unReadIds.getString(i));
            if(contact != null ) {
                contactList.add(contact);
            }
        }
        // The adapter was given contactList itself, so the list is cleared and refilled in place
        // rather than replaced.
        mChatDetailGridViewAdapter.notifyDataSetChanged();
    }


    private void initView() {
        rl_msg_detail_group = (RelativeLayout) findViewById(R.id.rl_msg_detail_group);

        jimao_read_tv = (TextView) findViewById(R.id.jimao_read_tv);
        jimao_close_iv = (ImageView) findViewById(R.id.jimao_close_iv);
        jimao_close_iv.setOnClickListener(this);

        mContactGridView = (GridView) findViewById(R.id.jimao_read_gv);

        mChatDetailGridViewAdapter = new DetailGridViewAdapter(this, contactList);
        mContactGridView.setAdapter(mChatDetailGridViewAdapter);
        mContactGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) mChatDetailGridViewAdapter.getItem(position);
                if (contact != null) {
                    ContactDetailActivity.showDetailActivity(JiMaoReadActivity.this, contact);
                }
            }
        });

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        closeAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);


        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Data is filled only after the slide-in finishes, so the grid stays empty during
                // the animation.
                initData(jiMaoInfo);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The activity closes only when the slide-out ends, so both the close button and
                // back run the animation first.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Posted so the animation starts after the layout has been attached.
        rl_msg_detail_group.post(new Runnable() {
            @Override
            public void run() {
                rl_msg_detail_group.startAnimation(showAnimation);
            }
        });
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if(iEventType instanceof JiMaoEvent) {
            JiMaoEvent event = (JiMaoEvent) iEventType;
            // Action 1 for the same jid refreshes the unread list from the event's copy; jiMaoInfo
            // itself is not replaced.
            if(event.getAction() == JiMaoEvent.ACTION_UPDATE && jiMaoInfo.jid == event.getJiMaoInfo().jid ) {
                initData(event.getJiMaoInfo());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jimao_close_iv:
                finishActivity();
                break;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and replaced by the closing animation instead of an immediate
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finishActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void finishActivity() {
        // Clears any running slide-in so the slide-out starts right away.
        rl_msg_detail_group.clearAnimation();
        rl_msg_detail_group.startAnimation(closeAnimation);
    }

}
