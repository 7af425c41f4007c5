/*
 * Lets a team pay through Alipay in one of three modes chosen by the launching intent: opening the
 * professional edition, adding seats, or renewing it. initView reads the logged-in corporation and
 * its license JSON, then shapes the screen for the mode. The two modes that pick a duration fetch
 * price packages from the server into a RecyclerView. Edits to the seat count and taps on a
 * package recompute the shown expiry and price, through setValidityTitle in seat mode and
 * changeValidity otherwise. The pay button asks the server for Alipay parameters, runs the Alipay
 * SDK off the main thread, and on success hands the new seat count and end time back to the
 * caller.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.adapter.PricePackageAdapter;
import com.evrerel.ercs.auth.utils.PayResult;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * 文件描述：新增支付页面
 */

public class AuthoParforActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Intent extra key holding one of the three TYPE_ values below. onCreate falls back to
     * TYPE_OPENPROFESSIONAL when the extra is absent, and the result intent reuses the same key
     * name.
     */
    public static final String INTENT_TYPE = "type";

    /**
     * Mode constants: open the professional edition with a seat count plus a package, add seats
     * only, or renew with a package for the existing seat count.
     */
    public static final int TYPE_OPENPROFESSIONAL = 0;
    public static final int TYPE_PAYFORMANSIZE = 1;
    public static final int TYPE_PAYFORPROFESSIONAL = 2;

    private Corporation corporation;
    private ImageView mMansizeMinusTv, mMansizeAddTv;
    private EditText mMansizeCountEt;
    private TextView mValidityContentTv;
    private TextView money_content_tv;
    private TextView validity_mansize_time;
    private TextView validity_mansize_day;
    private TextView validity_mansize_price;
    /**
     * Set in initView to the corporation's current user count when its status is FREE or EXPIRED,
     * and to 1 otherwise. The minus button is enabled only above this value, and open mode refuses
     * payment below it.
     */
    private long leastManSize = 0;     //最少授权数

    /**
     * Parsed from the corporation's license string. Its number, end, monthly_price and daily_price
     * fields feed all the price and expiry text.
     */
    private JSONObject licenseJson;
    private RecyclerView mTaskListview = null;
    private PricePackageAdapter mPackageAdapter = null;
    /**
     * Filled only by the package fetch. The adapter is built over this list, so rows appear when
     * packages are added to it and notifyDataSetChanged is called.
     */
    private List<PricePackageAdapter.PricePackage> mPricePackageList = new ArrayList<PricePackageAdapter.PricePackage>();
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Created lazily and shared by the package fetch and the payment request.
     */
    private Dialog mLoadingDialog;
    private int mType;

    /**
     * Whole days left on the current license, used only in seat mode. The value 0 means it has not
     * been computed yet, so setValidityTitle builds the detail lines on its first run.
     */
    private long grantDay = 0;

    /**
     * Starts this screen for a result. After a successful payment the caller receives manSize,
     * endTime and type extras with RESULT_OK.
     */
    public static void showActivity(Activity context, int type, int requestCode) {
        Intent intent = new Intent(context, AuthoParforActivity.class);
        intent.putExtra(INTENT_TYPE, type);
        context.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autho_payfor);
        // Read before initView, because every branch there depends on the mode.
        mType = getIntent().getIntExtra(INTENT_TYPE, TYPE_OPENPROFESSIONAL);

        initView();
    }

    private void initView() {
        // The corporation comes from the logged-in account. Its status, user count and license
        // string drive everything below.
        corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        //团队
        TextView team_content_tv = (TextView) findViewById(R.id.team_content_tv);
        // Caps the team name width at the screen width minus 50dp.
        team_content_tv.setMaxWidth(ScreenUtil.getScreenWidth(this) - ThemeUtil.dpToPx(this, 50));
        team_content_tv.setText(corporation.getCorp_name());
        //专业版图标
        ImageView pro_icon = (ImageView) findViewById(R.id.pro_icon);

        TextView mansize_title_tv = (TextView) findViewById(R.id.mansize_title_tv);
        TextView grenttime_title_tv = (TextView) findViewById(R.id.grenttime_title_tv);
        mMansizeMinusTv = (ImageView) findViewById(R.id.mansize_minus_tv);
        mMansizeAddTv = (ImageView) findViewById(R.id.mansize_add_tv);
        mMansizeCountEt = (EditText) findViewById(R.id.mansize_count_et);
        mValidityContentTv = (TextView) findViewById(R.id.validity_content_tv);
        validity_mansize_time = (TextView) findViewById(R.id.validity_mansize_time);
        validity_mansize_day = (TextView) findViewById(R.id.validity_mansize_day);
        validity_mansize_price = (TextView) findViewById(R.id.validity_mansize_price);
        money_content_tv = (TextView) findViewById(R.id.money_content_tv);
        money_content_tv.getPaint().setFakeBoldText(true);
        Button gotPayforBtn = (Button) findViewById(R.id.goto_payfor_btn);

        gotPayforBtn.setOnClickListener(this);
        mMansizeMinusTv.setOnClickListener(this);
        // Starts disabled. The text watcher below enables it once the count exceeds leastManSize.
        mMansizeMinusTv.setEnabled(false);
        mMansizeAddTv.setOnClickListener(this);
        mMansizeCountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input longer than seven characters is cut to its first seven, which keeps
                // Long.parseLong far from overflow. The setText call re-enters this watcher, and
                // that second pass, now seven long, takes the else branch and updates the price.
                if (s.length() > 7) {
                    mMansizeCountEt.setText(s.toString().substring(0, 7));
                    mMansizeCountEt.setSelection(7);
                } else {
                    if (s.length() > 0) {
                        long number = Long.parseLong(s.toString());
                        // Minus is allowed only while one step down stays at or above the minimum.
                        // With leastManSize 5, a count of 6 enables it and a count of 5 disables
                        // it.
                        if (number > leastManSize) {
                            mMansizeMinusTv.setEnabled(true);
                        } else {
                            mMansizeMinusTv.setEnabled(false);
                        }
                    } else {
                        mMansizeMinusTv.setEnabled(false);
                    }
                    // Seat mode has no package list or adapter, so it recomputes through
                    // setValidityTitle. The other modes price the selected package.
                    if (mType == TYPE_PAYFORMANSIZE) {
                        setValidityTitle();
                    } else {
                        changeValidity();
                    }

                }
            }
        });
        mMansizeCountEt.getPaint().setFakeBoldText(true);
        // Must run before the open-mode setText below, since that text and the watcher's minus
        // check both read leastManSize.
        if (corporation.getStatus().equals("FREE")
                || corporation.getStatus().equals("EXPIRED")
                ) {
            leastManSize = corporation.getUsers_cnt();
        } else {
            leastManSize = 1;
        }

        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        String license = corporation.getLicense();
        // Parsed before any setText below, because the watcher fires on setText and reads
        // licenseJson.
        licenseJson = JSONObject.parseObject(license);
        if (mType == TYPE_PAYFORMANSIZE) {
            setTitle("增加授权人数");
            gotPayforBtn.setText("立即支付");
            //有效期
            findViewById(R.id.grenttime_content_ll).setVisibility(View.GONE);
            findViewById(R.id.grenttime_title_tv).setVisibility(View.GONE);
            mansize_title_tv.setText("新增授权人数");
            // Defaults to ten extra seats. This setText fires the watcher and so renders the first
            // total and price.
            mMansizeCountEt.setText("10");
            pro_icon.setVisibility(View.VISIBLE);
        } else if (mType == TYPE_PAYFORPROFESSIONAL) {
            setTitle("续期专业版");
            gotPayforBtn.setText("立即支付");
            findViewById(R.id.mansize_content_ll).setVisibility(View.GONE);
            findViewById(R.id.mansize_title_tv).setVisibility(View.GONE);
            grenttime_title_tv.setText("选择续期时长：");
            // Renew mode hides the seat input and bills the license's existing number of seats for
            // the chosen package.
            initRecyclerView();
            pro_icon.setVisibility(View.VISIBLE);
        } else {
            setTitle("开通专业版");
            grenttime_title_tv.setText("选择开通专业版时长：");
            gotPayforBtn.setText("立即开通");
            initRecyclerView();
            // Prefills the minimum seat count. At this point no package is selected, so the
            // watcher's changeValidity shows nothing, and prices appear only after the package
            // fetch.
            mMansizeCountEt.setText(String.valueOf(leastManSize));
            pro_icon.setVisibility(View.GONE);
            //支付
            RelativeLayout main_rl = (RelativeLayout) findViewById(R.id.main_rl);
            RelativeLayout zhifu_rl = (RelativeLayout) findViewById(R.id.zhifu_rl);
            RelativeLayout content_rl = (RelativeLayout) findViewById(R.id.content_rl);
            // The pay section is detached from main_rl before being added to content_rl, since an
            // Android view may have only one parent. It is placed under payfor_content_tv with a
            // 20dp top gap.
            main_rl.removeView(zhifu_rl);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zhifu_rl.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.payfor_content_tv);
            layoutParams.setMargins(0, ThemeUtil.dpToPx(this, 20), 0, 0);
            zhifu_rl.setLayoutParams(layoutParams);
            content_rl.addView(zhifu_rl);
        }
    }

    private void initRecyclerView() {
        mTaskListview = (RecyclerView) findViewById(R.id.task_rv);
        mTaskListview.setHasFixedSize(true);
        mTaskListview.setItemAnimator(new DefaultItemAnimator());
        mTaskListview.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is built over mPricePackageList, which is still empty here.
        mPackageAdapter = new PricePackageAdapter(mPricePackageList, this);
        mTaskListview.setAdapter(mPackageAdapter);
        // Tapping a package makes it the selection, redraws the rows so the highlight moves, and
        // recomputes expiry and price.
        mPackageAdapter.setOnItemClickListener(new PricePackageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PricePackageAdapter.PricePackage aPackage) {
                mPackageAdapter.setSelect(aPackage.id);
                mPackageAdapter.notifyDataSetChanged();
                changeValidity();
            }
        });
        // The fetch is posted to the view's queue, so it runs after initView returns and shows its
        // loading dialog over a screen that is already set up.
        mTaskListview.post(new Runnable() {
            @Override
            public void run() {
                checkWebPricePackage();
            }
        });
    }

    private void setLinearLayoutHeight() {
        //日期设置好后自适应高度
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.grenttime_content_ll);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        // Sizes the package area at 50dp per package, so the area grows with the list. For
        // example, three packages give 150dp.
        params.height = ThemeUtil.dpToPx(this, 50) * mPricePackageList.size();
        linearLayout.setLayoutParams(params);
    }

    /**
     * 更改有效期
     */
    private void changeValidity() {
        // With no selection nothing changes. The package fetch calls this method again once it has
        // chosen a package.
        PricePackageAdapter.PricePackage pricePackage = mPackageAdapter.getSelect();
        if (pricePackage != null) {
            Calendar calendar = Calendar.getInstance();
            //激活状态
            if (corporation.getStatus().equals("ACTIVE")) {
                calendar.setTimeInMillis(licenseJson.getLongValue("end"));
            }
            // Adds the package's months through the lenient Calendar, so overflow rolls into the
            // next year. For example, month index 10 plus 3 gives 13, which becomes index 1 of the
            // following year.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + pricePackage.duration);

            // Seat mode shows nothing here; its text comes from setValidityTitle.
            if (mType != TYPE_PAYFORMANSIZE) {
                if (mType == TYPE_PAYFORPROFESSIONAL) {
                    String showMsg = "将自动为团队所有授权数" + licenseJson.getIntValue("number") + "人续期，续期后专业版有效期至" + simpleDateFormat.format(calendar.getTime());
                    SpannableString sp = new SpannableString(showMsg);
                    // The first span colors the seat number, which lies between the first 数 and
                    // the first 人. The second span colors the date after 至.
                    sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("数") + 1, showMsg.indexOf("人"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("至") + 1, showMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mValidityContentTv.setText(sp);
                    //计算价格
                    float f = licenseJson.getIntValue("number") * pricePackage.discountPrice;
                    BigDecimal b = new BigDecimal(f);
                    money_content_tv.setText("￥" + b.setScale(2, 4).toString());
                } else {
                    String showMsg = "开通后专业版有效期至" + simpleDateFormat.format(calendar.getTime());
                    SpannableString sp = new SpannableString(showMsg);
                    sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("至") + 1, showMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mValidityContentTv.setText(sp);

                    //计算价格
                    if (TextUtils.isEmpty(mMansizeCountEt.getText())) {
                        money_content_tv.setText("0.00");
                    } else {
                        // Open price is the entered seat count times the package price, so 8 seats
                        // at 50 give 400.00.
                        float f = Long.parseLong(mMansizeCountEt.getText().toString()) * pricePackage.discountPrice;
                        BigDecimal b = new BigDecimal(f);
                        money_content_tv.setText("￥" + b.setScale(2, 4).toString());
                    }
                }

            }
        }
    }

    private void setValidityTitle() {
        // The total after purchase is the license's current number plus the entered count, with an
        // empty field counted as 0. For example, 30 existing seats plus 10 gives 40.
        long manSize = licenseJson.getIntValue("number") + (TextUtils.isEmpty(mMansizeCountEt.getText()) ? 0 : Long.parseLong(mMansizeCountEt.getText().toString()));
        String showMsg = "购买后团队总授权人数：" + manSize + "人";
        SpannableString sp = new SpannableString(showMsg);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("：") + 1, showMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mValidityContentTv.setText(sp);
        // The detail lines are built only while grantDay is still 0. If less than a full day
        // remains, grantDay stays 0 and this block is rebuilt on every edit.
        if (grantDay == 0) {
            mValidityContentTv.setPadding(0, ThemeUtil.dpToPx(this, 10), 0, 0);
            validity_mansize_time.setVisibility(View.VISIBLE);
            validity_mansize_day.setVisibility(View.VISIBLE);
            validity_mansize_price.setVisibility(View.VISIBLE);
            //数据未获取
            grantDay = (licenseJson.getLongValue("end") - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
            showMsg = "当前团队专业版有效期至：" + simpleDateFormat.format(new Date(licenseJson.getLongValue("end")));
            SpannableString sp1 = new SpannableString(showMsg);
            sp1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("：") + 1, showMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            validity_mansize_time.setText(sp1);

            showMsg = "新增授权人员实际购买天数：" + grantDay + "天";
            SpannableString sp2 = new SpannableString(showMsg);
            sp2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("：") + 1, showMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            validity_mansize_day.setText(sp2);

            showMsg = "单价：";
            // The monthly price is shown for reference; the charge below uses daily_price instead.
            float singleF = licenseJson.getFloatValue("monthly_price");
            showMsg += new BigDecimal(singleF).setScale(2, 4).toString() + "/人/月";
            SpannableString sp3 = new SpannableString(showMsg);
            sp3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bgcor3)), showMsg.indexOf("：") + 1, showMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            validity_mansize_price.setText(sp3);
        }
        //计算价格
        if (TextUtils.isEmpty(mMansizeCountEt.getText())) {
            money_content_tv.setText("0.00");
        } else {
            // Seat price is count × daily price × remaining days, with at least one day charged.
            // For example, 10 seats at 1.5 per day over 30 days give 450.00. When grantDay is 0 or
            // negative, the multiplier is 1.
            float f = Long.parseLong(mMansizeCountEt.getText().toString()) * licenseJson.getFloatValue("daily_price") * (grantDay > 0 ? grantDay : 1);
            BigDecimal b = new BigDecimal(f);
            money_content_tv.setText("￥" + b.setScale(2, 4).toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_payfor_btn:
                // Proceeds only when ViewUtil.canClick allows it.
                if (ViewUtil.canClick()) {
                    // An empty field and a zero count are both rejected with the same prompt.
                    if ((TextUtils.isEmpty(mMansizeCountEt.getText()))) {
                        Toast.makeText(this, "请输入授权人数", Toast.LENGTH_SHORT).show();
                    } else {
                        long number = Long.parseLong(mMansizeCountEt.getText().toString());
                        if (number == 0) {
                            Toast.makeText(this, "请输入授权人数", Toast.LENGTH_SHORT).show();
                        } else if (mType == TYPE_OPENPROFESSIONAL && number < leastManSize) {
                            Toast.makeText(this, "授权人数不得小于当前通讯录人数", Toast.LENGTH_SHORT).show();
                        } else {
                            // Records an Umeng analytics event before requesting the payment
                            // parameters.
                            MobclickAgent.onEvent(this, "AuthoPayByZFB");
                            getAlipayParam();
                        }
                    }
                }
                break;
            case R.id.mansize_minus_tv:
                String inputNumber = mMansizeCountEt.getText().toString();
                long number;
                // With an empty field, minus yields leastManSize, from leastManSize + 1 minus one.
                // Plus below does the same, starting from leastManSize - 1.
                if (TextUtils.isEmpty(inputNumber)) {
                    number = leastManSize + 1;
                } else {
                    number = Long.parseLong(inputNumber);
                }
                number--;
                mMansizeCountEt.setText(String.valueOf(number));
                // Moves the cursor to the end of the new text. The setText above has already
                // triggered the watcher, which updates the price.
                mMansizeCountEt.setSelection(String.valueOf(number).length());
                break;
            case R.id.mansize_add_tv:
                inputNumber = mMansizeCountEt.getText().toString();
                number = TextUtils.isEmpty(inputNumber) ? (leastManSize - 1) : Long.parseLong(inputNumber);
                number++;
                mMansizeCountEt.setText(String.valueOf(number));
                mMansizeCountEt.setSelection(String.valueOf(number).length());
                break;
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    private void checkWebPricePackage() {
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(this, "请求中…");
        }

        mLoadingDialog.show();
        // Fetches the package list with no parameters. Both callbacks dismiss the loading dialog
        // before anything else.
        HttpEqClient.get("/neas/v1/licenses", null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                Toast.makeText(AuthoParforActivity.this, "请求套餐失败，请稍后再试", Toast.LENGTH_SHORT).show();
                // On failure the pay button loses its listener, so no payment can start from this
                // screen without packages.
                findViewById(R.id.goto_payfor_btn).setOnClickListener(null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                // Each array element becomes one package built from license_id, duration,
                // sale_price and old_price. sale_price becomes the discountPrice used in every
                // charge.
                JSONArray jsonArray = JSONArray.parseArray(responseString);
                int len = jsonArray.size();
                boolean hasDefault = false;
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    PricePackageAdapter.PricePackage pricePackage = new PricePackageAdapter.PricePackage();
                    pricePackage.id = jsonObject.getIntValue("license_id");
                    pricePackage.duration = jsonObject.getIntValue("duration");
                    pricePackage.discountPrice = jsonObject.getFloatValue("sale_price");
                    pricePackage.oldPrice = jsonObject.getFloatValue("old_price");
                    // Each package flagged is_default is passed to setSelect as the loop reaches
                    // it. best_price flags go to setBestPriceId in the same way.
                    if (jsonObject.getBooleanValue("is_default")) {
                        mPackageAdapter.setSelect(pricePackage.id);
                        hasDefault = true;
                    }
                    if (jsonObject.getBooleanValue("best_price")) {
                        mPackageAdapter.setBestPriceId(pricePackage.id);
                    }
                    mPricePackageList.add(pricePackage);
                }
                // Without any default, the first package is selected so changeValidity has
                // something to price.
                if (!hasDefault && mPricePackageList.size() > 0) {
                    mPackageAdapter.setSelect(mPricePackageList.get(0).id);
                }
                // The rows are redrawn and a selection is made before changeValidity prices it.
                mPackageAdapter.notifyDataSetChanged();
                changeValidity();
                setLinearLayoutHeight();
            }
        });
    }

    private void getAlipayParam() {
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(this, "请求中…");
        }

        mLoadingDialog.show();
        RequestParams params = new RequestParams();

        // Seat mode sends only number, renew mode sends only license_id, and open mode sends both.
        // number is the raw text of the count field.
        if (mType == TYPE_PAYFORMANSIZE) {
            params.add("number", mMansizeCountEt.getText().toString());
        } else if (mType == TYPE_PAYFORPROFESSIONAL) {
            params.add("license_id", String.valueOf(mPackageAdapter.getSelect().id));
        } else {
            params.add("license_id", String.valueOf(mPackageAdapter.getSelect().id));
            params.add("number", mMansizeCountEt.getText().toString());
        }
        HttpEqClient.post(HttpEqClient.Corporation.getGrentCorpUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                Toast.makeText(AuthoParforActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                JSONObject jsonObject = JSON.parseObject(responseString);
                // Only a response carrying alipay_param starts the Alipay flow; any other response
                // shows the failure toast.
                if (jsonObject != null && jsonObject.containsKey("alipay_param")) {
                    new SendAlipayAsync(jsonObject).execute();
                } else {
                    Toast.makeText(AuthoParforActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs the Alipay SDK's pay call on a background thread because it blocks while the user
     * completes the Alipay flow. Its result is then handled on the main thread.
     */
    private class SendAlipayAsync extends AsyncTask<Void, Void, String> {
        private JSONObject payInfo;

        public SendAlipayAsync(JSONObject payInfo) {
            this.payInfo = payInfo;
        }

        @Override
        protected String doInBackground(Void... params) {
            PayTask alipay = new PayTask(AuthoParforActivity.this);
            // Hands the server-built order string to the SDK and returns the SDK's raw result
            // text.
            return alipay.pay(payInfo.getString("alipay_param"));
        }

        @Override
        protected void onPostExecute(String description) {
            PayResult payResult = new PayResult(description);
            String resultStatus = payResult.getResultStatus();
            // Statuses 9000 and 8000 both lead to grantSuccess, and any other status shows a
            // payment failure toast. The seat count and end time passed on come from the server
            // response, not from the screen.
            if (TextUtils.equals(resultStatus, "9000")) {
                grantSuccess(payInfo.getString("number"), payInfo.getLongValue("end"));
            } else if (TextUtils.equals(resultStatus, "8000")) {
                grantSuccess(payInfo.getString("number"), payInfo.getLongValue("end"));
            } else {
                Toast.makeText(AuthoParforActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishActivity() {
        finish();
    }

    private void grantSuccess(final String manSize, final long endTime) {
        // Waits one second, then returns RESULT_OK with manSize, endTime and type to the caller
        // and closes the screen.
        money_content_tv.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("manSize", manSize);
                intent.putExtra("endTime", endTime);
                intent.putExtra("type", mType);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 1000);
    }
}
