package com.evrerel.ercs.discover.attendance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.attendance.AttendanceGetRulesEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceLocationEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceRecordsLoadEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceSetEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceSignInEvent;
import com.evrerel.ercs.app.event.attendance.GetCurrentAddressEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.discover.attendance.adapter.AttendanceAdapter;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRecordBean;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRulesBean;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendance screen: where the user is (street address, the sign-in place or Wi-Fi of the
 * rules they are at), the sign-in button and the list of their sign-ins (newest first, with the
 * leave or business-trip banner while one is running).
 * <p>
 * Signing in sends the matched Wi-Fi (type {@link #SIGN_IN_WIFI}), else the sign-in place the
 * user is inside (type {@link #SIGN_IN_LOCATION}); outside every place it asks and signs in as
 * field work (type {@link #SIGN_IN_OUTSIDE}) with the street address. The menu opens the rules,
 * the statistics, the reminder switches and, for administrators, the rule settings.
 */
public class AttendanceActivity extends BaseEventActivity implements SwipeRefreshLayout.OnRefreshListener {

    /** signin_type values sent by this screen (11/12 are the automatic ones, 1 a geofence entry). */
    public static final int SIGN_IN_LOCATION = 1;
    public static final int SIGN_IN_OUTSIDE = 2;
    public static final int SIGN_IN_WIFI = 13;

    private static final int MENU_RULES = 1;
    private static final int MENU_STATISTICS = 2;
    private static final int MENU_WARNING = 3;
    private static final int MENU_SETTINGS = 4;

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, AttendanceActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private TextView tvDate;
    private TextView tvAddress;
    private TextView tvPlace;
    private TextView btnSignIn;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recordsRv;

    private final List<AttendanceRecordBean> records = new ArrayList<>();
    private AttendanceAdapter adapter;
    private boolean hasMoreRecords = false;
    private boolean loading = false;

    /** Street address of the last position fix, null until one arrives. */
    private String currentAddress;
    private LatLng currentLatLng;
    /** Id of the sign-in place the user is in (geofence or position fix), or null. */
    private String currentLocationId;
    private String currentLocationName;
    private int wifiId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        setTitle("考勤");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new AttendanceAdapter(records, this, false);
        recordsRv.setLayoutManager(new LinearLayoutManager(this));
        recordsRv.setAdapter(adapter);
        recordsRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (dy > 0 && hasMoreRecords && !loading
                        && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadOlderRecords();
                }
            }
        });

        tvDate.setText(DateUtils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"));
        updatePlaceState();
        loadRecords();
        locate();
        AttendanceMgr.getInstance().getAttendanceRules();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AttendanceActivity");
        // The Wi-Fi may have changed while the screen was away.
        updatePlaceState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("AttendanceActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RULES, 1, "考勤规则");
        menu.add(Menu.NONE, MENU_STATISTICS, 2, "考勤统计");
        menu.add(Menu.NONE, MENU_WARNING, 3, "提醒设置");
        if (isAdministrator()) {
            menu.add(Menu.NONE, MENU_SETTINGS, 4, "规则设置");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!ViewUtil.canClick()) {
            return true;
        }
        switch (item.getItemId()) {
            case MENU_RULES:
                AttendanceRulesActivity.showActivity(this, AttendanceMgr.getInstance().getRules());
                return true;
            case MENU_STATISTICS:
                StatisticsActivity.showActivity(this);
                return true;
            case MENU_WARNING:
                WarningSetActivity.showActivity(this);
                return true;
            case MENU_SETTINGS:
                SettingsActivity.showActivity(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        loadNewerRecords();
        locate();
    }

    private void loadRecords() {
        loading = true;
        swipeLayout.setRefreshing(true);
        AttendanceMgr.getInstance().getAttendanceRecords(null, null, null, false, false);
    }

    private void loadNewerRecords() {
        if (records.isEmpty()) {
            loadRecords();
            return;
        }
        loading = true;
        AttendanceMgr.getInstance().getAttendanceRecords(String.valueOf(records.get(0).getId()), null, null, false, true);
    }

    private void loadOlderRecords() {
        if (records.isEmpty()) {
            return;
        }
        loading = true;
        AttendanceMgr.getInstance().getAttendanceRecords(String.valueOf(records.get(records.size() - 1).getId()), null, null, true, false);
    }

    private void locate() {
        tvAddress.setText(currentAddress == null ? "正在定位…" : currentAddress);
        AttendanceMgr.getInstance().getCurrentAddress(this);
    }

    private void onSignInClick() {
        if (!NetUtil.getNetworkState(this)) {
            Toast.makeText(this, "网络连接失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        updatePlaceState();
        if (wifiId != -1) {
            signIn(String.valueOf(wifiId), SIGN_IN_WIFI, currentAddress);
        } else if (currentLocationId != null) {
            signIn(currentLocationId, SIGN_IN_LOCATION, currentAddress);
        } else if (currentAddress == null) {
            Toast.makeText(this, "正在定位，请稍后再试", Toast.LENGTH_SHORT).show();
            locate();
        } else {
            DialogFactory.getConfirmDialog(this, "你不在考勤范围内，是否进行外勤签到？\n" + currentAddress, "取消", "外勤签到", null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            signIn(null, SIGN_IN_OUTSIDE, currentAddress);
                        }
                    }).show();
        }
    }

    private void signIn(String id, int type, String address) {
        MobclickAgent.onEvent(this, "AttendanceSignIn");
        btnSignIn.setEnabled(false);
        btnSignIn.setText("签到中…");
        AttendanceMgr.getInstance().signIn(id, type, address);
    }

    /**
     * Works out where the user is for signing in: a Wi-Fi of the rules first, else a sign-in
     * place whose circle holds the last position fix (or the place a geofence reported).
     */
    private void updatePlaceState() {
        wifiId = AttendanceMgr.getInstance().checkWifi(this);
        AttendanceRulesBean.LocationWifisBean place = null;
        List<AttendanceRulesBean.LocationWifisBean> places = AttendanceMgr.getInstance().getRules().getLocation_wifis();
        if (places != null) {
            for (AttendanceRulesBean.LocationWifisBean candidate : places) {
                if (wifiId != -1 && candidate.getId() == wifiId) {
                    place = candidate;
                    break;
                }
            }
            if (place == null && currentLatLng != null) {
                float[] distance = new float[1];
                for (AttendanceRulesBean.LocationWifisBean candidate : places) {
                    Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude,
                            candidate.getLatitude(), candidate.getLongitude(), distance);
                    if (distance[0] <= candidate.getScope()) {
                        place = candidate;
                        break;
                    }
                }
            }
            if (place == null && currentLocationId != null) {
                for (AttendanceRulesBean.LocationWifisBean candidate : places) {
                    if (currentLocationId.equals(String.valueOf(candidate.getId()))) {
                        place = candidate;
                        break;
                    }
                }
            }
        }
        if (place != null) {
            currentLocationId = String.valueOf(place.getId());
            currentLocationName = TextUtils.isEmpty(place.getLocation_name()) ? place.getAddress() : place.getLocation_name();
        } else {
            currentLocationId = null;
            currentLocationName = null;
        }

        if (wifiId != -1) {
            tvPlace.setText("已连接考勤Wi-Fi" + (currentLocationName == null ? "" : "：" + currentLocationName));
            tvPlace.setTextColor(getResources().getColor(R.color.cor8));
        } else if (currentLocationName != null) {
            tvPlace.setText("在考勤范围内：" + currentLocationName);
            tvPlace.setTextColor(getResources().getColor(R.color.cor8));
        } else if (places == null || places.isEmpty()) {
            tvPlace.setText("团队还未设置考勤地点");
            tvPlace.setTextColor(getResources().getColor(R.color.cor3));
        } else {
            tvPlace.setText("不在考勤范围内");
            tvPlace.setTextColor(getResources().getColor(R.color.cor5));
        }
        if (btnSignIn.isEnabled()) {
            btnSignIn.setText(wifiId == -1 && currentLocationName == null && places != null && !places.isEmpty() ? "外勤签到" : "签到");
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof AttendanceRecordsLoadEvent) {
            onRecordsLoaded((AttendanceRecordsLoadEvent) event);
        } else if (event instanceof AttendanceSignInEvent) {
            btnSignIn.setEnabled(true);
            if (((AttendanceSignInEvent) event).getResult() == AttendanceSignInEvent.RESULT_SUCCESS) {
                Toast.makeText(this, "签到成功", Toast.LENGTH_SHORT).show();
                loadNewerRecords();
            } else {
                Toast.makeText(this, "签到失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            updatePlaceState();
        } else if (event instanceof GetCurrentAddressEvent) {
            GetCurrentAddressEvent addressEvent = (GetCurrentAddressEvent) event;
            if (addressEvent.getResult() == 1) {
                currentAddress = addressEvent.getAddress();
                currentLatLng = addressEvent.getLatLng();
                tvAddress.setText(currentAddress);
            } else {
                tvAddress.setText(currentAddress == null ? "定位失败，下拉可重新定位" : currentAddress);
            }
            updatePlaceState();
        } else if (event instanceof AttendanceLocationEvent) {
            AttendanceLocationEvent locationEvent = (AttendanceLocationEvent) event;
            if (locationEvent.getResult() == 1) {
                currentLocationId = locationEvent.getLocationId();
            } else if (locationEvent.getResult() == 0 && locationEvent.getLocationId() != null
                    && locationEvent.getLocationId().equals(currentLocationId)) {
                currentLocationId = null;
            }
            updatePlaceState();
        } else if (event instanceof AttendanceGetRulesEvent || event instanceof AttendanceSetEvent) {
            updatePlaceState();
            invalidateOptionsMenu();
        }
    }

    private void onRecordsLoaded(AttendanceRecordsLoadEvent event) {
        loading = false;
        swipeLayout.setRefreshing(false);
        if (!TextUtils.isEmpty(event.getTime())) {
            tvDate.setText(event.getTime());
        }
        switch (event.getResult()) {
            case AttendanceRecordsLoadEvent.PULL_DOWN_RESULT_SUCCESS:
                if (event.getList() != null) {
                    records.addAll(0, event.getList());
                }
                break;
            case AttendanceRecordsLoadEvent.PULL_UP_RESULT_SUCCESS:
                if (!event.isContinue()) {
                    records.clear();
                }
                if (event.getList() != null) {
                    records.addAll(event.getList());
                }
                hasMoreRecords = event.isHasMoreRecords();
                break;
            default:
                Toast.makeText(this, "获取考勤记录失败", Toast.LENGTH_SHORT).show();
                break;
        }
        if (event.getResult() != AttendanceRecordsLoadEvent.RESULT_ERROR) {
            adapter.setContactStates(event.getContactStates());
        }
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isAdministrator() {
        Corporation corporation = AccountManager.getInstance().getAccount() == null ? null
                : AccountManager.getInstance().getAccount().getLoginCorporation();
        return corporation != null && corporation.isAdministrator();
    }

    /** The screen, built in code: toolbar, place header with the sign-in button, records. */
    private View buildContent() {
        int dp8 = ThemeUtil.dpToPx(this, 8);
        int dp16 = ThemeUtil.dpToPx(this, 16);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.bgcor1));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ThemeUtil.dpToPx(this, 56)));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp16, dp16, dp16, dp16);
        tvDate = text(15, R.color.cor1);
        header.addView(tvDate);
        tvAddress = text(13, R.color.cor2);
        tvAddress.setGravity(Gravity.CENTER);
        tvAddress.setPadding(0, dp8, 0, 0);
        header.addView(tvAddress);
        tvPlace = text(13, R.color.cor3);
        tvPlace.setPadding(0, dp8 / 2, 0, dp16);
        header.addView(tvPlace);

        btnSignIn = new TextView(this);
        btnSignIn.setGravity(Gravity.CENTER);
        btnSignIn.setText("签到");
        btnSignIn.setTextColor(Color.WHITE);
        btnSignIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        btnSignIn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.colorPrimary));
        btnSignIn.setBackground(circle);
        int buttonSize = ThemeUtil.dpToPx(this, 120);
        header.addView(btnSignIn, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    onSignInClick();
                }
            }
        });
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView recordsTitle = text(13, R.color.cor3);
        recordsTitle.setText("打卡记录");
        recordsTitle.setGravity(Gravity.LEFT);
        recordsTitle.setPadding(dp16, dp8, dp16, dp8);
        root.addView(recordsTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvEmpty = text(14, R.color.cor3);
        tvEmpty.setText("暂无打卡记录");
        tvEmpty.setPadding(0, dp16, 0, dp16);
        tvEmpty.setVisibility(View.GONE);
        root.addView(tvEmpty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setOnRefreshListener(this);
        recordsRv = new RecyclerView(this);
        recordsRv.setBackgroundColor(Color.WHITE);
        swipeLayout.addView(recordsRv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(swipeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private TextView text(int sp, int colorRes) {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(colorRes));
        return tv;
    }
}
