/*
 * Shows a list of groups from GroupDaoHelper in one of four modes, picked by the "from" intent
 * extra that each static starter sets. onCreate runs findViews, initDatas, initViews and
 * setListners in that order: initViews needs both the list and the mode that initDatas fills in.
 * The index mode lists only saved groups and shows the add button. The other modes list all groups
 * and hide it. The transmit and mass modes are started for a result, each with its own request
 * code.
 */
package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.message.adapter.GroupListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录-群聊-群组列表
 * <p/>
 * 群组列表显示返回按钮，标题按钮（加号按钮）
 */
public class GroupListActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Values stored under the "from" extra and read back in initDatas; an intent without the extra
     * falls back to FROM_INDEX.
     */
    public final static int FROM_SELECT = 1; //来自选择群组界面
    public final static int FROM_INDEX = 0; //主界面进来
    public final static int FROM_TRANSMIT = 2; //短息转发，选去群组界面
    public final static int FROM_MASS = 3; //群发短信，选去群组界面

    /*返回用的requestCode*/
    public final static int REQUESTCODE_MASS = 9828;
    /**
     * The transmit starter uses REQUESTCODE and the mass starter uses REQUESTCODE_MASS, so the
     * caller's onActivityResult can tell the two launches apart.
     */
    public final static int REQUESTCODE = 9827;

    /**
     * Its empty view is set in findViews, so tv_group_empty shows whenever the adapter has no
     * groups.
     */
    private ListView groupListView;

    /*返回按钮和标题栏*/
    private RelativeLayout rl_group_list_title_bar_back;
    /**
     * Add button, made visible in initViews only for FROM_INDEX.
     */
    private RelativeLayout rl_group_list_title_bar_add;

    /*通讯录-群聊-适配器*/
    private GroupListAdapter groupListAdapter;

    /*通讯录-群聊-数据*/
    private List<GroupEQ> groupList;
    /**
     * The mode and the forwarded message are public so that code holding this activity, such as
     * the adapter it is handed to, can read them.
     */
    public int getFrom_type() {
        return from_type;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Both are set once in initDatas from the launching intent.
     */
    private int from_type;
    private Message message;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    public static void startGroupListActivity(Context context){
        Intent i = new Intent(context, GroupListActivity.class);
        i.putExtra("from",FROM_INDEX);
        context.startActivity(i);
    }
    /**
     * Takes an Activity rather than a Context because startActivityForResult is an Activity
     * method; the message travels as a Serializable extra.
     */
    public static void startGroupListActivityToTransmit(Activity context, Message message){
        Intent i = new Intent(context,GroupListActivity.class);
        i.putExtra("from",FROM_TRANSMIT);
        i.putExtra("message",message);
        context.startActivityForResult(i, REQUESTCODE);
    }
    public static void startGroupListActivityFromSelected(Context context){
        Intent i = new Intent(context,GroupListActivity.class);
        i.putExtra("from",FROM_SELECT);
        context.startActivity(i);
    }
    public static void startGroupListActivityFromMassTexting(Activity context){
        Intent i = new Intent(context,GroupListActivity.class);
        i.putExtra("from",FROM_MASS);
        context.startActivityForResult(i, REQUESTCODE_MASS);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews looks up its views.
        setContentView(R.layout.activity_group_list);
        findViews();
        initDatas();
        initViews();
        setListners();
    }


    /**
     * 实例化View
     */
    private void findViews() {
        groupListView = (ListView) findViewById(R.id.lv_group_list);
        rl_group_list_title_bar_back = (RelativeLayout) findViewById(R.id.rl_group_list_title_bar_back);
        rl_group_list_title_bar_add = (RelativeLayout) findViewById(R.id.rl_group_list_title_bar_add);
        groupListView.setEmptyView(findViewById(R.id.tv_group_empty));
    }

    /**
     * 设置数据
     */
    private void initDatas() {
        from_type = getIntent().getIntExtra("from",FROM_INDEX);
        // getSerializableExtra returns null when the extra is absent, so message is null unless
        // the transmit starter was used.
        message = (Message) getIntent().getSerializableExtra("message");
        switch (from_type){
            case FROM_INDEX:
                // Only saved groups are listed here; a null result is replaced with an empty list
                // so the adapter always gets a list.
                groupList = GroupDaoHelper.getInstance().getGroupIsSaved();
                if (groupList ==null) groupList = new ArrayList<GroupEQ>();
                break;
            case FROM_SELECT:
            // Select and mass modes share the full group list.
            case FROM_MASS:
                groupList = GroupDaoHelper.getInstance().getAllData();
                if (groupList ==null) groupList = new ArrayList<GroupEQ>();
                break;
            case FROM_TRANSMIT:
                groupList = GroupDaoHelper.getInstance().getAllData();
                if (groupList ==null) groupList = new ArrayList<GroupEQ>();
                break;
        }

    }

    /**
     * 设置View
     */
    private void initViews() {
        // The adapter gets this activity as its context, together with the list built in
        // initDatas.
        groupListAdapter = new GroupListAdapter(GroupListActivity.this, groupList, R.layout.msg_group_list_item);
        groupListView.setAdapter(groupListAdapter);
        switch (from_type){
            case FROM_INDEX:
                rl_group_list_title_bar_add.setVisibility(View.VISIBLE);
                break;
            case FROM_SELECT:
            case FROM_MASS:
                rl_group_list_title_bar_add.setVisibility(View.GONE);
                break;
            case FROM_TRANSMIT:
                rl_group_list_title_bar_add.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * 设置监听
     */
    private void setListners() {
        // Both title-bar buttons go to onClick, which tells them apart by view id.
        rl_group_list_title_bar_back.setOnClickListener(this);
        rl_group_list_title_bar_add.setOnClickListener(this);
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_group_list_title_bar_back:
                finish();
                break;
            case R.id.rl_group_list_title_bar_add:
                // The contact picker opens only when ViewUtil.canClick returns true; the remaining
                // arguments are passed exactly as written.
                if (ViewUtil.canClick()) {
                    SelectContactActivity.startSelectContactActivityByList(GroupListActivity.this, 99, null, null, null, null, false);
                }
                break;
        }
    }

}
