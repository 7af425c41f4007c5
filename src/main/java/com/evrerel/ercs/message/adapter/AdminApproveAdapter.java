/*
 * Binds join requests to list rows on an admin approval screen. convert fills in the name and
 * phone, and says the person is applying to join the logged-in account's corporation. user_state
 * then picks the row controls: 64 shows "rejected", 1 shows "approved", and any other value shows
 * agree and reject buttons wired to a listener. That listener opens a loading dialog kept in a
 * static field of AdminApproveActivity. It then asks AccountManager to approve or deny by user id
 * and row position. Tapping a phone number tries to place a call directly.
 */
package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.AdminApproveActivity;
import com.evrerel.ercs.message.bean.ApproveBean;

import java.util.List;

public class AdminApproveAdapter extends CommonAdapter<ApproveBean> {

    /**
     * Holds the same list passed to the superclass, not a copy made here.
     */
    private List<ApproveBean> mDatas;
    private Context context;

    public AdminApproveAdapter(Context context, List<ApproveBean> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public void convert(ViewHolder holder, ApproveBean approveBean, int position) {

        holder.setText(R.id.tv_admin_approve_name, approveBean.getName());
        holder.setText(R.id.tv_admin_approve_phone, approveBean.getTel());
        // The corporation name is read from the current account at bind time, so every row names
        // the same corporation.
        holder.setText(R.id.tv_admin_approve_content, "申请加入" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());

        if (approveBean.getUser_state() == 64) {
            // 拒绝加入状态
            holder.getView(R.id.btn_admin_approve_agree).setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the buttons' space, so settled rows keep the same
            // layout as pending ones.
            holder.getView(R.id.btn_admin_approve_reject).setVisibility(View.INVISIBLE);

            holder.getView(R.id.tv_admin_approve_state).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_admin_approve_state, "已拒绝");
        } else if (approveBean.getUser_state() == 1) {
            //  正常员工
            holder.getView(R.id.btn_admin_approve_agree).setVisibility(View.INVISIBLE);
            holder.getView(R.id.btn_admin_approve_reject).setVisibility(View.INVISIBLE);

            holder.getView(R.id.tv_admin_approve_state).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_admin_approve_state, "已同意");
        } else {
            // 待审核
            holder.getView(R.id.btn_admin_approve_agree).setVisibility(View.VISIBLE);
            holder.getView(R.id.btn_admin_approve_reject).setVisibility(View.VISIBLE);

            // While a request is pending, the state label is hidden and the two buttons take its
            // place.
            holder.getView(R.id.tv_admin_approve_state).setVisibility(View.INVISIBLE);

            // One listener serves both buttons and tells them apart by view id.
            AdminItemOnClickListener adminItemOnClickListener = new AdminItemOnClickListener(approveBean, position);
            holder.getView(R.id.btn_admin_approve_agree).setOnClickListener(adminItemOnClickListener);
            holder.getView(R.id.btn_admin_approve_reject).setOnClickListener(adminItemOnClickListener);
        }

        // The phone listener is attached for every state, not only pending requests.
        holder.getView(R.id.tv_admin_approve_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(approveBean.getTel())) {
                    return;
                }
                // An empty number does nothing. A numeric number starts ACTION_CALL, which dials
                // directly and needs the call permission; a SecurityException ends in a permission
                // toast. Non-numeric text shows a "not a number" toast instead.
                if (StringUtils.isNumeric(approveBean.getTel())) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.CALL");
                        intent.setData(Uri.parse("tel:" + approveBean.getTel()));
                        context.startActivity(intent);
                    } catch (SecurityException e) {
                        Toast.makeText(context, R.string.permission_denial, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.data_is_not_number, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Captures the request and its row position at bind time and passes both, via the user id, to
     * AccountManager when clicked.
     */
    private class AdminItemOnClickListener implements View.OnClickListener {

        private ApproveBean approveBean;
        private int position;

        public AdminItemOnClickListener(ApproveBean approveBean, int position) {
            this.approveBean = approveBean;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_admin_approve_agree:
                    //同意
                    AdminApproveActivity.loadingDialog = DialogFactory.getLoadingDialog((Activity)context, "正在确认操作…");
                    AdminApproveActivity.loadingDialog.show();

                    AccountManager.getInstance().approveJoinCorp(approveBean.getUser_id(), position);
                    break;
                case R.id.btn_admin_approve_reject:
                    //拒绝
                    AdminApproveActivity.loadingDialog = DialogFactory.getLoadingDialog((Activity)context, "正在确认操作…");
                    // The reject path shows the same loading dialog before sending the denial.
                    AdminApproveActivity.loadingDialog.show();

                    AccountManager.getInstance().denyJoinCorp(approveBean.getUser_id(), position);
                    break;
                default:
                    break;
            }
        }
    }
}
