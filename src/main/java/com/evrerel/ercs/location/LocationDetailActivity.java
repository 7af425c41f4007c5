package com.evrerel.ercs.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;

/**
 * Shows a location that was shared in a chat: a map centred on it with a marker, and below the
 * map the place name and address from the message (JSON with "title" and "subtitle" or
 * "address"; plain text is shown as it is).
 */
public class LocationDetailActivity extends BaseActivity {

    private static final String EXTRA_LATITUDE = "latitude";
    private static final String EXTRA_LONGITUDE = "longitude";
    private static final String EXTRA_CONTENT = "content";
    private static final float ZOOM = 16f;

    public static void showActivity(Context context, double latitude, double longitude, String content) {
        Intent intent = new Intent(context, LocationDetailActivity.class);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_CONTENT, content);
        context.startActivity(intent);
    }

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
        double longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);

        String title = null;
        String address = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = JSON.parseObject(content);
                title = json.getString("title");
                address = json.getString("subtitle");
                if (TextUtils.isEmpty(address)) {
                    address = json.getString("address");
                }
            } catch (Exception e) {
                title = content;
            }
        }

        int dp4 = ThemeUtil.dpToPx(this, 4);
        int dp16 = ThemeUtil.dpToPx(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtil.dpToPx(this, 56)));

        mapView = new MapView(this);
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackgroundColor(Color.WHITE);
        info.setPadding(dp16, dp16, dp16, dp16);
        TextView titleTv = new TextView(this);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleTv.setTextColor(getResources().getColor(R.color.cor1));
        titleTv.setText(TextUtils.isEmpty(title) ? "位置" : title);
        info.addView(titleTv);
        TextView addressTv = new TextView(this);
        addressTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addressTv.setTextColor(getResources().getColor(R.color.cor3));
        addressTv.setPadding(0, dp4, 0, 0);
        addressTv.setText(address);
        addressTv.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
        info.addView(addressTv);
        root.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        setTitle("位置信息");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mapView.onCreate(savedInstanceState);
        try {
            AMap aMap = mapView.getMap();
            LatLng latLng = new LatLng(latitude, longitude);
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            aMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM));
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            if (!TextUtils.isEmpty(title)) {
                markerOptions.title(title);
            }
            aMap.addMarker(markerOptions);
        } catch (Exception e) {
            // The map needs the device's map engine; without it only the place text is shown.
            MyLogger.getLogger().e("LocationDetailActivity: map could not be shown", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
