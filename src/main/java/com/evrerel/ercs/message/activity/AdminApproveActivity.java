/*
 * Shows the current corporation's pending member applications in a list and lets an admin approve
 * or reject them. onCreate asks AccountManager for the list; the answer comes back as an
 * AdminApproveEvent, whose JSON is parsed into ApproveBeans for the adapter. Approve and reject
 * results come back as AdminApproveOperateEvents that update the matching bean in place. The
 * activity also clears the unread count of the type 4 conversation when opened. On stop, it writes
 * that conversation's preview text from the first entry that is not in state 1.
 */
package com.evrerel.ercs.message.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AdminApproveEvent;
import com.evrerel.ercs.app.event.main.AdminApproveOperateEvent;
import com.evrerel.ercs.auth.activity.AuthoExplainActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.adapter.AdminApproveAdapter;
import com.evrerel.ercs.message.bean.ApproveBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminApproveActivity extends BaseEventActivity implements View.OnClickListener{

    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_title;
    private TextView tv_title_bar_next;
    private ListView mListView;
    private List<ApproveBean> mDatas;
    private AdminApproveAdapter adminApproveAdapter;

    /**
     * Public and static, so code outside this activity can reach the dialog. Each result handler
     * below dismisses it.
     */
    public static Dialog loadingDialog;

    public static void startAdminApproveActivity(Context context) {
        Intent intent = new Intent(context, AdminApproveActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_approve);
        findViews();
        initDatas();
        initViews();
        setListeners();
        // Opening the screen counts as reading the type 4 conversation, so its unread count is
        // reset to zero. The database is written only when the count is non-zero.
        Conversation cItem = ConversationDaoHelper.getInstance().getConversationByType(4);
        if (cItem != null && cItem.getUnread_count() != 0) {
            cItem.setUnread_count(0);
            ConversationDaoHelper.getInstance().updateData(cItem);
        }
        NotificationManager notificationManager = (NotificationManager) RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the posted notification with id 100 from the status bar.
        notificationManager.cancel(100);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the list is only filled once the applications have been loaded
        if (mDatas == null) {
            return;
        }
        // The first bean whose state is not 1 decides the preview and ends the loop. If every bean
        // is in state 1, the preview is set to an empty string when the loop reaches the last
        // bean. For states [1, 64, 0], the second bean wins with the "rejected" wording. An empty
        // list writes nothing.
        for (ApproveBean bean : mDatas) {
            if (bean.getUser_state() == 1) {
                // indexOf finds the first equal element, so this test picks the last position only
                // when no earlier element equals this bean.
                if (mDatas.indexOf(bean) != (mDatas.size()-1)) {
                    continue;
                } else {
                    Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(4);
                    if (conversation == null) continue;
                    conversation.setMsg_content("");
                    ConversationDaoHelper.getInstance().updateData(conversation);
                    break;
                }
            } else {
                Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(4);
                if (conversation == null) continue;
                // State 64 is the value set after a successful reject further down, so the preview
                // gets the rejection wording. Every other state except 1 gets the plain
                // application wording.
                if (bean.getUser_state() == 64)
                    conversation.setMsg_content("你拒绝"+ bean.getName() + "申请加入"+ AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
                else conversation.setMsg_content(bean.getName() + "申请加入"+ AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
                ConversationDaoHelper.getInstance().updateData(conversation);
                break;
            }
        }

    }

    public void findViews() {
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        mListView = (ListView) findViewById(R.id.lv_msg_admin_approve);
    }

    public void initDatas() {
        // Shown until the list arrives. On a parse failure the catch below closes it and reports
        // the failure.
        loadingDialog = DialogFactory.getLoadingDialog(this, "正在获取新成员申请…");
        loadingDialog.show();
        // Returns nothing here; the result arrives later through onEventMainThread as an
        // AdminApproveEvent.
        AccountManager.getInstance().getAdminCheck();
    }

    public void initViews() {
        tv_title_bar_next.setVisibility(View.GONE);
        tv_title_bar_title.setText("新成员");
    }

    public void setListeners() {
        rl_title_bar_back.setOnClickListener(this);
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof AdminApproveEvent) {
            AdminApproveEvent aae = (AdminApproveEvent) iEventType;
            // Replaced on each list event, so a failed fetch leaves an empty list rather than
            // null. The adapter is then not rebuilt.
            mDatas = new ArrayList<>();
            // A response type of 1 means the fetch failed; any other value is treated as a JSON
            // array of applicants.
            if (aae.getResponse_type() == 1) {
                loadingDialog.dismiss();
                Toast.makeText(this, "获取新成员申请失败", Toast.LENGTH_SHORT).show();
            } else {
                String result = aae.getResponse_msg();
                try {
                    JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObj = jArray.getJSONObject(i);
                        JSONArray ary = jObj.optJSONArray("user_dept_info");
                        // Only the first department entry is read. An entry with a missing or empty
                        // user_dept_info array is skipped.
                        JSONObject tmp = ary == null ? null : ary.optJSONObject(0);
                        if (tmp == null) continue;
                        // Entries lacking any of these four keys are dropped, so the list can be
                        // shorter than the JSON array.
                        if (!jObj.has("name") || !jObj.has("user_id") || !tmp.has("user_state") || !jObj.has("phone")) continue;
                        ApproveBean bean = new ApproveBean(jObj.getString("user_id"), tmp.getInt("user_state"), jObj.getString("name"), jObj.getString("phone"));
                        mDatas.add(bean);
                    }
                    adminApproveAdapter = new AdminApproveAdapter(this, mDatas, R.layout.msg_admin_approve_list_item);
                    mListView.setAdapter(adminApproveAdapter);
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "获取新成员申请失败", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (iEventType instanceof AdminApproveOperateEvent) {
            AdminApproveOperateEvent aaoe = (AdminApproveOperateEvent) iEventType;
            // Request type 0 is an approve. On success the bean moves to state 1; any other
            // request type is handled as a reject below.
            if (aaoe.getRequest_type() == 0) {
                loadingDialog.dismiss();
                if (aaoe.getResponse_type() == 0) {
                    // The event carries the adapter position of the row. It indexes mDatas
                    // directly, so the list must not have been rebuilt since the row was tapped.
                    mDatas.get(aaoe.getPosition()).setUser_state(1);
                    adminApproveAdapter.notifyDataSetChanged();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(aaoe.getResponse_msg());
                        if (jsonObject.has("error_description") && jsonObject.has("error")) {
                            // A corporation-limit error gets a confirm dialog whose second button
                            // opens the authorization explanation screen. Other errors show their
                            // description as a toast.
                            if (jsonObject.getString("error").equals("corp_limit_exceed")) {
                                final Dialog dialog = DialogFactory.getConfirmDialog(this, jsonObject.getString("error_description"), "知道了", "了解详情", null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (ViewUtil.canClick()) {
                                            AuthoExplainActivity.showActivity(AdminApproveActivity.this);
                                        }
                                    }
                                });
                                dialog.show();
                            } else {
                                Toast.makeText(AdminApproveActivity.this, jsonObject.getString("error_description"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Used when the error body is valid JSON but lacks either error or
                            // error_description.
                            Toast.makeText(AdminApproveActivity.this, R.string.msg_operate_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(AdminApproveActivity.this, R.string.msg_operate_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A successful reject marks the row with state 64. A failure only shows the
                // generic failure toast and reads no error body.
                loadingDialog.dismiss();
                if (aaoe.getResponse_type() == 0) {
                    mDatas.get(aaoe.getPosition()).setUser_state(64);
                    adminApproveAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(AdminApproveActivity.this, R.string.msg_operate_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title-bar back area is registered with this listener, in setListeners.
        switch (v.getId()) {
            case R.id.rl_title_bar_back:
                finish();
                break;
        }
    }
}
