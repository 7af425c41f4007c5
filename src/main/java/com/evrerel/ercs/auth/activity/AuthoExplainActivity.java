/*
 * Shows the professional-edition explanation screen: a fixed list of feature rows, plus a status
 * section that depends on the login corporation's status and whether the user is an administrator.
 * onCreate builds the feature rows, shows a loading dialog and requests corporation info, and the
 * status section is only filled in once an AuthoGrantEvent reports success. Administrators get
 * buttons that start AuthoParforActivity with a type code (0 open, 1 add seats, 2 renew). Other
 * users get a link to the first administrator's contact page. A RESULT_OK result carrying data
 * shows a success banner and requests corporation info again, so the next successful
 * AuthoGrantEvent rebuilds the status section from the refreshed license.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.authentication.GetAuthStatesEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AuthoGrantEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 专业版说明页面，简单说明和状态处理
 */
public class AuthoExplainActivity extends BaseEventActivity implements View.OnClickListener {

    private boolean isSyna = false;
    /**
     * Request code passed to AuthoParforActivity; onActivityResult does not compare it, so any
     * RESULT_OK result that carries data is handled as a grant result.
     */
    public static final int REQUESTCODE = 1000;

    /**
     * Plain launch with no extras; everything shown is read from AccountManager's login
     * corporation.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, AuthoExplainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Created once in onCreate and dismissed on the first AuthoGrantEvent; it is not shown again
     * for the refresh that grantSuccess triggers.
     */
    private Dialog mLoadingDialog;
    /**
     * Shared formatter for the license end date and the success banner; formats in the device's
     * default time zone and is only used from UI callbacks.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autho_explains);
        // The feature rows do not depend on corporation status, so they are added before the query
        // and are visible while it runs.
        addProMeaage();
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(this, "查询中…");
        }
        mLoadingDialog.show();
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The status views keep their layout defaults until onEventMainThread receives a
        // successful AuthoGrantEvent and calls initView.
        LoginManager.getInstance().getCorporationInfo(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }

    /**
     * Rebuilds the status section from the login corporation. getStatus() must be non-null, since
     * it is compared with equals, and any status other than FREE or EXPIRED is treated as an
     * active license.
     */
    private void initView() {
        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        setTitle(corporation.getStatus().equals("FREE") ? "开通专业版" : "专业版");
        TextView mAuthoExplainTv = (TextView) findViewById(R.id.autho_explain_tv);
        TextView autho_sendadmin_tv = (TextView) findViewById(R.id.autho_sendadmin_tv);
        LinearLayout add_grant_ll = (LinearLayout) findViewById(R.id.add_grant_ll);
        Button mGrantContantBtn = (Button) findViewById(R.id.grant_contant_btn);
        Button mGrantTimeBtn = (Button) findViewById(R.id.grant_time_btn);
        RelativeLayout mOpenGrantBtn = (RelativeLayout) findViewById(R.id.open_grant_btn);
        TextView openGrantTv = (TextView) findViewById(R.id.open_grant_tv);
        TextView pro_message_tv = (TextView) findViewById(R.id.pro_message_tv);
        RelativeLayout grant_info_rl = (RelativeLayout) findViewById(R.id.grant_info_rl);
        // initView runs again after every grant refresh, so each optional view and listener is
        // reset first. Without this, a view shown for the previous status, such as the open button
        // while FREE, would stay visible after upgrading.
        grant_info_rl.setVisibility(View.GONE);
        mAuthoExplainTv.setVisibility(View.GONE);
        autho_sendadmin_tv.setVisibility(View.GONE);
        add_grant_ll.setVisibility(View.GONE);
        mOpenGrantBtn.setVisibility(View.GONE);
        mOpenGrantBtn.setOnClickListener(null);
        mGrantContantBtn.setOnClickListener(null);
        mGrantTimeBtn.setOnClickListener(null);
        // Administrators of a free corporation get the open button; other users get an explanation
        // and the administrator link instead.
        if (corporation.getStatus().equals("FREE")) {//没开通，管理员可以开通
            if (corporation.isAdministrator()) {
                openGrantTv.getPaint().setFakeBoldText(true);
                mOpenGrantBtn.setVisibility(View.VISIBLE);
                mOpenGrantBtn.setOnClickListener(this);
                openGrantTv.setText("立即开通专业版");
            } else {
                mAuthoExplainTv.setVisibility(View.VISIBLE);
                autho_sendadmin_tv.setVisibility(View.VISIBLE);
                mAuthoExplainTv.setText("开通专业版享有更多功能");

                setClickOnAdmin(autho_sendadmin_tv, "如需开通请联系管理员", corporation.getAdmins());
            }
            pro_message_tv.setText("升级为专业版后即刻享有");
        } else if (corporation.getStatus().equals("EXPIRED")) {//过期，管理员可以续期
            if (corporation.isAdministrator()) {
                openGrantTv.getPaint().setFakeBoldText(true);
                mOpenGrantBtn.setVisibility(View.VISIBLE);
                grant_info_rl.setVisibility(View.VISIBLE);
                mOpenGrantBtn.setOnClickListener(this);
                openGrantTv.setText("续期专业版");
            } else {
                mAuthoExplainTv.setVisibility(View.VISIBLE);
                autho_sendadmin_tv.setVisibility(View.VISIBLE);
                mAuthoExplainTv.setText("专业版已失效");
                setClickOnAdmin(autho_sendadmin_tv, "如需开通请联系管理员", corporation.getAdmins());
            }
            pro_message_tv.setText("专业版用户独享");
        } else {
            mAuthoExplainTv.setVisibility(View.VISIBLE);
            if (corporation.isAdministrator()) {
                mGrantContantBtn.getPaint().setFakeBoldText(true);
                mGrantTimeBtn.getPaint().setFakeBoldText(true);
                add_grant_ll.setVisibility(View.VISIBLE);
                mGrantContantBtn.setOnClickListener(this);
                mGrantTimeBtn.setOnClickListener(this);
                mGrantContantBtn.setText("增加授权人数");
                mGrantTimeBtn.setText("续期专业版");
            } else {
                autho_sendadmin_tv.setVisibility(View.VISIBLE);
                setClickOnAdmin(autho_sendadmin_tv, "如需增加授权人数或续期请联系管理员", corporation.getAdmins());
            }
            // The license string is parsed as a JSON object whose "end" is epoch milliseconds and
            // whose "number" is the seat count.
            String license = corporation.getLicense();
            JSONObject licenseJson = JSONObject.parseObject(license);
            String showTime = simpleDateFormat.format(new Date(licenseJson.getLongValue("end")));
            String showMsg = "专业版已授权" + licenseJson.getIntValue("number") + "人，有效期至" + showTime;
            SpannableString sp = new SpannableString(showMsg);
            // Spans are placed by the first occurrence of marker characters. With 20 seats, "权" is
            // at index 5 and "人" at index 8, so the first span covers indices 6 to 8, the digits
            // "20"; the second span runs from after "至" to the end, covering the date.
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("权") + 1, showMsg.indexOf("人"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("至") + 1, showMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAuthoExplainTv.setText(sp);
            pro_message_tv.setText("专业版用户独享");
        }
    }

    // 设置点击事件
    private void setClickOnAdmin(TextView showAdminTv, String showText, String admins) {
        // admins is a JSON array of user ids and is expected to hold at least one entry, because
        // only element 0 is looked up in the local contact store.
        final JSONArray jsonArray = JSONArray.parseArray(admins);
        // 只取第一个管理员
        final Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
        String showStr = showText;
        // When the first administrator is not in the local contacts, the prompt is shown as plain
        // text with no link.
        if (contact == null) {
            showAdminTv.setText(showStr);
        } else {
            // The clickable span starts at the prompt's length, so it covers exactly the appended
            // contact name.
            int len = showText.length();
            SpannableString sp = new SpannableString(showText + contact.getName());
            sp.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Colors the name like the other highlights and removes the default link
                    // underline.
                    ds.setColor(getResources().getColor(R.color.bgcor3));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    ContactDetailActivity.showDetailActivity(AuthoExplainActivity.this, contact);
                }
            }, len, len + contact.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            showAdminTv.setHighlightColor(android.graphics.Color.TRANSPARENT); // 设置点击后的颜色为透明的
            showAdminTv.setText(sp);
            // Without LinkMovementMethod, the TextView would not pass touches to the ClickableSpan
            // and the name would not open ContactDetailActivity.
            showAdminTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Inflates one row per feature item into main_layout, in list order, setting each row's icon,
     * title and description.
     */
    private void addProMeaage() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        List<ProMessageItem> list = new ArrayList<ProMessageItem>();
        list.add(new ProMessageItem(R.drawable.pro_message_5, "无限制的团队成员规模", "目前可友好支持10,000人以上团队，更大规模持续优化中"));
        list.add(new ProMessageItem(R.drawable.pro_message_2, "聊天记录永久保存", "支持随时切换终端，聊天内容永不丢失\n应用信息均通过加密处理，确保企业信息安全"));
        list.add(new ProMessageItem(R.drawable.pro_message_3, "无限量『事儿』归档", "工作内容永不丢失，简单快捷的团队知识沉淀和管理方案"));
        list.add(new ProMessageItem(R.drawable.mem_cloud, "超大空间，共享更多团队成果", "升级为100G超大团队云盘空间，团队资料尽情分享"));
        list.add(new ProMessageItem(R.drawable.pro_message_6, "免费拨打电信级电话会议", "每月免费赠送授权数×100分钟，超出部分享0.09元/分钟专属优惠价"));
        list.add(new ProMessageItem(R.drawable.pro_message_4, "无缝集成企业自有信息化系统", "企业专属开发接口，并由研发团队提供免费技术咨询"));
        list.add(new ProMessageItem(R.drawable.pro_message_7, "月度数据分析报告", "提供月度团队工作概况及问题分析报告，助力团队工作效率提升"));
        list.add(new ProMessageItem(R.drawable.pro_message_1, "7×24小时优先客户服务", "享有优先服务特权，承诺工作日2小时响应，节假日8小时内响应"));
        // Keeps a reference to the last inflated row after the loop so its padding can be cleared;
        // the null check covers an empty list.
        View layout = null;
        for (final ProMessageItem proMessageItem : list) {
            layout = LayoutInflater.from(this).inflate(R.layout.pro_message_item_layout, null);
            ImageView imageView = (ImageView) layout.findViewById(R.id.pro_message_iv);
            imageView.setImageResource(proMessageItem.resId);
            TextView pro_message = (TextView) layout.findViewById(R.id.pro_message);
            pro_message.setText(proMessageItem.title);
            TextView pro_message_info = (TextView) layout.findViewById(R.id.pro_message_info);
            pro_message_info.setText(proMessageItem.message);
            mainLayout.addView(layout);
        }
        // 最后一项去掉内边距
        if (layout != null) {
            layout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Holder for one feature row: a drawable resource id, a title and a description.
     */
    private class ProMessageItem {
        public int resId;
        public String title;
        public String message;

        ProMessageItem(int resId, String title, String message) {
            this.resId = resId;
            this.title = title;
            this.message = message;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are handled only when ViewUtil.canClick() returns true.
        if (ViewUtil.canClick()) {
            switch (view.getId()) {
                // grantSuccess reads the returned "type" extra with the same numbers: 1 selects
                // the add-seats banner, 2 the renew banner, and any other value the opening
                // banner.
                case R.id.grant_contant_btn://增加授权人数
                    MobclickAgent.onEvent(this, "AuthoPayforMoreMansize");
                    AuthoParforActivity.showActivity(this, 1, REQUESTCODE);
                    break;
                case R.id.grant_time_btn://续期专业版
                    MobclickAgent.onEvent(this, "AuthoPayforExtendProfessional");
                    AuthoParforActivity.showActivity(this, 2, REQUESTCODE);
                    break;
                case R.id.open_grant_btn://创建专业版（和续期专业版）
                    MobclickAgent.onEvent(this, "AuthoPayforOpenProfessional");
                    AuthoParforActivity.showActivity(this, 0, REQUESTCODE);
                    break;
                // grant_cancel only gets this listener inside grantSuccess, so this case can only
                // fire after a success banner has been shown.
                case R.id.grant_cancel:
                    findViewById(R.id.grant_rl).setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof AuthoGrantEvent) {
            // The dialog is dismissed whatever the outcome, so a failed sync does not leave it
            // blocking the screen.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            AuthoGrantEvent authoGrantEvent = (AuthoGrantEvent) iEventType;
            if (authoGrantEvent.isRequestSuccess()) {
                // The status section is built only after a successful sync; on failure it keeps
                // whatever it showed before, or the layout defaults on first load.
                initView();
            } else {
                Toast.makeText(this, "同步失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        } else if (iEventType instanceof GetAuthStatesEvent) {
            GetAuthStatesEvent authStatesEvent = (GetAuthStatesEvent) iEventType;
            if (authStatesEvent.getResult() == 1) {
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent is ignored even with RESULT_OK, so no banner is shown and no refresh
        // is requested.
        if (data != null) {
            if (resultCode == RESULT_OK) { // 授权成功
                // A missing "endTime" becomes 0 and a missing "type" becomes 0, which selects the
                // opening banner.
                grantSuccess(data.getStringExtra("manSize"), data.getLongExtra("endTime", 0), data.getIntExtra("type", 0));
            }
        }
    }


    /**
     * Shows the success banner with the returned seat count and end time, then requests
     * corporation info so the next AuthoGrantEvent rebuilds the status section with the new
     * license.
     */
    private void grantSuccess(String manSize, long endTime, int mType) {
        RelativeLayout grant_rl = (RelativeLayout) findViewById(R.id.grant_rl);
        grant_rl.setVisibility(View.VISIBLE);
        ImageView grant_cancel = (ImageView) findViewById(R.id.grant_cancel);
        grant_cancel.setOnClickListener(this);
        ImageView grant_notif = (ImageView) findViewById(R.id.grant_notif);
        TextView grant_notif_title = (TextView) findViewById(R.id.grant_notif_title);
        grant_notif_title.getPaint().setFakeBoldText(true);
        TextView grant_notif_content = (TextView) findViewById(R.id.grant_notif_content);
        if(mType == 1){
            grant_notif.setImageResource(R.drawable.grant_beer);
            grant_notif_title.setText("增加授权成功");
        }else if(mType == 2){
            grant_notif.setImageResource(R.drawable.grant_clock);
            grant_notif_title.setText("续期成功");
        }else{
            grant_notif.setImageResource(R.drawable.grant_crown);
            grant_notif_title.setText("开通成功");
        }
        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the long
        // endTime is formatted directly without wrapping it in a Date.
        grant_notif_content.setText("当前已授权" + manSize + "人，有效期至" + simpleDateFormat.format(endTime));
        LoginManager.getInstance().getCorporationInfo(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }
}
