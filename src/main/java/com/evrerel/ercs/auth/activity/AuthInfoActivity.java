/*
 * Shows the team's authorization status and compares the authorized and standard team benefits
 * side by side. onCreate reads the login corporation's admin flag and admin list, binds the views,
 * shows a loading indicator and asks AuthMgr for the auth states. The reply arrives as a
 * GetAuthStatesEvent in onEventMainThread. On success it formats both benefit sets into string
 * fields, inflates two benefit pages into mContent, and chooses the visible status panel and
 * button from the manager flag and state code. Any other result shows the no-network frame; the
 * button opens AuthorizeActivity.
 */
package com.evrerel.ercs.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.authentication.GetAuthStatesEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.bean.AuthorizeStateBean;
import com.evrerel.ercs.auth.manager.AuthMgr;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;

public class AuthInfoActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Last state taken from a successful GetAuthStatesEvent; null until one arrives.
     */
    AuthorizeStateBean stateBean;

    FrameLayout fl_state;

    TextView autho_sendadmin_tv;

    Button mButton;

    LinearLayout mContent;

    private SwipeRefreshLayout mSwipeLayout;

    LayoutInflater layoutInflater;

    private FrameLayout flWithNoNetwork;

    private boolean isManager;
    private int authState;

    Corporation corporation;
    /**
     * JSON array text of admin uids from the corporation, parsed in setClickOnAdmin; stays "" and
     * isManager stays false when there is no login corporation.
     */
    private String admin = "";

    /**
     * Display strings for the authorized (active) benefit set, filled in onEventMainThread before
     * initTab1 reads them.
     */
    private String authedCloudGive = "";
    private String authedSmsPrice = "";
    private String authedTeleconfPrice = "";
    private String authedSmsGiveCounts = "";
    private String authedTeleconfGiveTime = "";

    /**
     * Display strings for the standard (free) set, read by initTab2.
     */
    private String freeCloudGive = "";
    private String freeSmsPrice = "";
    private String freeTeleconfPrice = "";
    private String freeSmsGiveCounts = "";
    private String freeTeleconfGiveTime = "";

    /**
     * Starts this screen from any context with no extras.
     */
    public static void showActivity(Context c) {
        Intent intent = new Intent(c, AuthInfoActivity.class);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_info);
        // initData runs before init because init sends the state request, and the reply handler
        // relies on isManager and admin.
        initData();
        init();
    }

    private void initData() {
        corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        if (corporation != null) {
            isManager = corporation.isAdministrator();
            admin = corporation.getAdmins();
        }
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
        // Other event types are ignored. A result of 1 counts as success; any other value shows
        // the no-network frame. Loading is hidden in both cases, and a success with a null state
        // changes nothing else.
        if (eventType instanceof GetAuthStatesEvent) {
            hideLoading();
            GetAuthStatesEvent mEvent = (GetAuthStatesEvent) eventType;
            if (mEvent.getResult() == 1) {
                stateBean = mEvent.getstate();
                if (stateBean != null) {
                    //active
                    authedCloudGive = stateBean.getActive().getCloud_free() / 1024 / 1024 / 1024 + "";
                    // Prices use floating-point division by 100.0, so 15 becomes the string "0.15"
                    // and 100 becomes "1.0".
                    authedSmsPrice = stateBean.getActive().getSms_price() / 100.0 + "";
                    authedTeleconfPrice = stateBean.getActive().getTeleconf_price() / 100.0 + "";
                    authedSmsGiveCounts = stateBean.getActive().getSms_free() + "";
                    authedTeleconfGiveTime = stateBean.getActive().getTeleconf_free() + "";
                    //free
                    freeCloudGive = stateBean.getFree().getCloud_free() / 1024 / 1024 / 1024 + "";
                    freeSmsPrice = stateBean.getFree().getSms_price() / 100.0 + "";
                    freeTeleconfPrice = stateBean.getFree().getTeleconf_price() / 100.0 + "";
                    freeSmsGiveCounts = stateBean.getFree().getSms_free() + "";
                    freeTeleconfGiveTime = stateBean.getFree().getTeleconf_free() + "";
                    authState = stateBean.getAuthorize().getState();
                    // The authorized page is added first and the standard page second, so they
                    // appear in that order in mContent; both read the string fields set just
                    // above.
                    initTab1();
                    initTab2();
                    setViewState(isManager, authState);
                }
            } else {
                flWithNoNetwork.setVisibility(View.VISIBLE);
            }

        }
    }

    private void init() {
        setTitle("认证团队");

        autho_sendadmin_tv = (TextView) findViewById(R.id.autho_sendadmin_tv);

        mContent = (LinearLayout) findViewById(R.id.ll_content);

        mButton = (Button) findViewById(R.id.button);
        mButton.setOnClickListener(this);
        fl_state = (FrameLayout) findViewById(R.id.fl_state);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        flWithNoNetwork=(FrameLayout)findViewById(R.id.fl_404);
        // Hidden until a failed result arrives.
        flWithNoNetwork.setVisibility(View.GONE);

        layoutInflater = LayoutInflater.from(this);
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The request goes out last, after every view is bound, because its reply handler touches
        // these views.
        showLoading();
        AuthMgr.getInstance().getAuthStates();
    }

    /**
     * Non-managers: state 0 or 3 shows ll1 with the admin link, 1 shows ll3, 2 shows ll2.
     * Managers: 0 or 3 hides the status frame and shows the authorize button, 1 shows ll3, 2 shows
     * ll4. Any other state code leaves visibility as it was.
     */
    private void setViewState(boolean isManager, int authState) {
        // Non-managers never get the authorize button, and the status frame is always shown to
        // them.
        if (!isManager) {
            fl_state.setVisibility(View.VISIBLE);
            mButton.setVisibility(View.GONE);
            //没认证
            if (authState == 0 || authState == 3) {
                //显示管理员信息
                findViewById(R.id.ll1).setVisibility(View.VISIBLE);
                findViewById(R.id.ll2).setVisibility(View.GONE);
                findViewById(R.id.ll3).setVisibility(View.GONE);
                findViewById(R.id.ll4).setVisibility(View.GONE);
                setClickOnAdmin(autho_sendadmin_tv, admin);
            }
            //未认证  有证
            else if (authState == 1) {
                findViewById(R.id.ll1).setVisibility(View.GONE);
                findViewById(R.id.ll2).setVisibility(View.GONE);
                findViewById(R.id.ll3).setVisibility(View.VISIBLE);
                findViewById(R.id.ll4).setVisibility(View.GONE);
            }
            //认证成功
            else if (authState == 2) {
                findViewById(R.id.ll1).setVisibility(View.GONE);
                findViewById(R.id.ll2).setVisibility(View.VISIBLE);
                findViewById(R.id.ll3).setVisibility(View.GONE);
                findViewById(R.id.ll4).setVisibility(View.GONE);
            }
        } else {
            // Managers in state 0 or 3 see only the button, which opens AuthorizeActivity.
            if (authState == 0 || authState == 3) {
                fl_state.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);

            }
            //未认证  有证
            else if (authState == 1) {
                mButton.setVisibility(View.GONE);
                findViewById(R.id.ll1).setVisibility(View.GONE);
                findViewById(R.id.ll2).setVisibility(View.GONE);
                findViewById(R.id.ll3).setVisibility(View.VISIBLE);
                findViewById(R.id.ll4).setVisibility(View.GONE);
            }
            //认证成功
            else if (authState == 2) {
                mButton.setVisibility(View.GONE);
                findViewById(R.id.ll1).setVisibility(View.GONE);
                findViewById(R.id.ll2).setVisibility(View.GONE);
                findViewById(R.id.ll3).setVisibility(View.GONE);
                findViewById(R.id.ll4).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the second page from the free values, with a blue title background, no title icon and
     * a 15dp left margin that separates it from the first page.
     */
    private void initTab2() {
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#5c9afe"));
        View v2 = layoutInflater.inflate(R.layout.page_authorized, null);
        mContent.addView(v2);
        RelativeLayout rlTitle2 = (RelativeLayout) v2.findViewById(R.id.auth_title);
        rlTitle2.setBackgroundResource(R.drawable.bg_authorize_title_blue);
        ImageView iv = (ImageView) v2.findViewById(R.id.title_icon);
        iv.setVisibility(View.GONE);

        TextView tvTitle = (TextView) v2.findViewById(R.id.tv_title);
        tvTitle.setText("标准团队权益");

        // getLayoutParams is non-null here only because addView already gave v2 default
        // LinearLayout params; inflate with a null parent leaves them unset.
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) v2.getLayoutParams();
        params2.width = dp2px(310);
        params2.height = dp2px(335);
        params2.setMargins(dp2px(15), 0, 0, 0);
        v2.setLayoutParams(params2);

        TextView tv1 = (TextView) v2.findViewById(R.id.tv_content1);
        SpannableStringBuilder builder = new SpannableStringBuilder(freeCloudGive + "G团队云盘空间");
        // Colors the number plus the following G; "10" gives span 0 to 3, covering "10G".
        builder.setSpan(blueSpan, 0, freeCloudGive.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv1.setText(builder);

        TextView tv3 = (TextView) v2.findViewById(R.id.tv_content3);

        SpannableStringBuilder builder3 = new SpannableStringBuilder("激活员工数*" + freeTeleconfGiveTime + "分钟/月");
        // The prefix is 6 characters, so the span starts after the asterisk and covers the number
        // plus the 4-character unit; "100" gives 6 to 13, the end of the text.
        builder3.setSpan(blueSpan, 6, 6 + freeTeleconfGiveTime.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv3.setText(builder3);

        TextView tv4 = (TextView) v2.findViewById(R.id.tv_content4);
        SpannableStringBuilder builder4 = new SpannableStringBuilder("激活员工数*" + freeSmsGiveCounts + "条/月");
        // Same scheme with the 3-character unit; "50" gives 6 to 11.
        builder4.setSpan(blueSpan, 6, 6 + freeSmsGiveCounts.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv4.setText(builder4);

        TextView tv5 = (TextView) v2.findViewById(R.id.tv_content5);
        SpannableStringBuilder builder5 = new SpannableStringBuilder(freeTeleconfPrice + "元/分钟");
        // The span covers the whole text, the number plus the 4-character unit.
        builder5.setSpan(blueSpan, 0, freeTeleconfPrice.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv5.setText(builder5);

        TextView tv6 = (TextView) v2.findViewById(R.id.tv_content6);
        SpannableStringBuilder builder6 = new SpannableStringBuilder(freeSmsPrice + "元/条");
        builder6.setSpan(blueSpan, 0, freeSmsPrice.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv6.setText(builder6);
    }


    /**
     * Builds the first page from the authorized values in orange, keeping the layout's own title
     * and no left margin; span offsets follow the same scheme as initTab2.
     */
    private void initTab1() {
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(Color.parseColor("#ff9500"));
        View v1 = layoutInflater.inflate(R.layout.page_authorized, null);
        mContent.addView(v1);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) v1.getLayoutParams();
        params1.width = dp2px(310);
        params1.height = dp2px(335);
        v1.setLayoutParams(params1);

        TextView tv1 = (TextView) v1.findViewById(R.id.tv_content1);
        SpannableStringBuilder builder = new SpannableStringBuilder(authedCloudGive + "G超大团队云盘空间");
        builder.setSpan(orangeSpan, 0, authedCloudGive.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv1.setText(builder);

        TextView tv3 = (TextView) v1.findViewById(R.id.tv_content3);
        SpannableStringBuilder builder3 = new SpannableStringBuilder("激活员工数*" + authedTeleconfGiveTime + "分钟/月");
        builder3.setSpan(orangeSpan, 6, 6 + authedTeleconfGiveTime.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv3.setText(builder3);

        TextView tv4 = (TextView) v1.findViewById(R.id.tv_content4);
        SpannableStringBuilder builder4 = new SpannableStringBuilder("激活员工数*" + authedSmsGiveCounts + "条/月");
        builder4.setSpan(orangeSpan, 6, 6 + authedSmsGiveCounts.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv4.setText(builder4);

        TextView tv5 = (TextView) v1.findViewById(R.id.tv_content5);
        SpannableStringBuilder builder5 = new SpannableStringBuilder(authedTeleconfPrice + "元/分钟");
        builder5.setSpan(orangeSpan, 0, authedTeleconfPrice.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv5.setText(builder5);

        TextView tv6 = (TextView) v1.findViewById(R.id.tv_content6);
        SpannableStringBuilder builder6 = new SpannableStringBuilder(authedSmsPrice + "元/条");
        builder6.setSpan(orangeSpan, 0, authedSmsPrice.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv6.setText(builder6);
    }

    @Override
    public void onClick(View view) {
        // Clicks proceed only when ViewUtil.canClick() returns true.
        if (ViewUtil.canClick()) {
            switch (view.getId()) {
                case R.id.button:
                    AuthorizeActivity.showActivity(AuthInfoActivity.this);
                    break;
            }
        }
    }

    /**
     * Converts dp to pixels with the display density; the cast truncates, so 335dp at density 1.5
     * gives 502.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shows the prompt alone when the admin JSON parses to null or an empty array, or when its
     * first uid has no local contact. Otherwise it appends that contact's name and a suffix and
     * makes only the name clickable, opening the contact's detail page. Only the first admin in
     * the array is used.
     */
    private void setClickOnAdmin(TextView showAdminTv, String admins) {

        String showText = "请联系团队管理员";
        JSONArray jsonArray = JSONArray.parseArray(admins);
        // 没有管理员数据时只显示提示文字
        final Contact contact = (jsonArray == null || jsonArray.isEmpty())
                ? null : ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
        if (contact == null) {
            showAdminTv.setText(showText);
        } else {
            // The prompt is 8 characters, so a 2-character name gets the clickable span 8 to 10.
            int len = showText.length();
            SpannableString sp = new SpannableString(showText + contact.getName() + "认证");
            sp.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the name in bgcor3 without the default link underline.
                    ds.setColor(getResources().getColor(R.color.bgcor3));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    ContactDetailActivity.showDetailActivity(AuthInfoActivity.this, contact);
                }
            }, len, len + contact.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight leaves no colored background on tap; LinkMovementMethod is
            // what routes touches to the ClickableSpan.
            showAdminTv.setHighlightColor(0);
            showAdminTv.setText(sp);
            showAdminTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void showLoading() {
        // Posted to the layout's queue so the indicator is set on the UI thread after current
        // work; the layout is also made visible again in case hideLoading removed it.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(true);
                mSwipeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                // Disabling the layout stops a pull gesture from bringing the indicator back.
                mSwipeLayout.setEnabled(false);
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setVisibility(View.GONE);
            }
        });
    }
}
