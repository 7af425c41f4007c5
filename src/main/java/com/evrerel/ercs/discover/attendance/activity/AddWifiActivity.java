/*
 * Lets the user pick one Wi-Fi access point from the device's most recent scan results and returns
 * it to the caller. onCreate reads the scan list and the current connection once, binds them to
 * the inner WifiAdapter, and takes a preselected BSSID and an id from the launching intent. The
 * activity and the adapter share loc_wifi_mac: tapping a row's check box sets or clears it and
 * redraws every row, so only rows whose BSSID matches it appear checked. Confirm looks up the
 * ScanResult with that BSSID and sends it back with the id as RESULT_OK.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.MyLogger;

import java.util.List;

public class AddWifiActivity extends BaseActivity implements View.OnClickListener  {

    public static final int REQUEST_WIFI_SELECT = 1001;
    /**
     * Intent extra keys: LOC_WIFI_ID and LOC_WIFI_MAC are read on start, and SELECT_WIFI carries
     * the chosen ScanResult back in the result.
     */
    public static final String LOC_WIFI_ID = "loc_wifi_id";
    public static final String LOC_WIFI_MAC = "loc_wifi_mac";
    public static final String SELECT_WIFI = "select_wifi";

    /**
     * Stays -1 when the caller passes no id, and is returned unchanged on confirm.
     */
    int loc_wifi_id = -1;
    /**
     * BSSID of the checked access point, or null when no row is checked. It is written by the
     * adapter's check boxes and read by both setData and onClick.
     */
    String loc_wifi_mac = null;
    /**
     * Captured once in onCreate and never refreshed while the screen is open.
     */
    List<ScanResult> list;
    WifiInfo wifiInfo;
    WifiManager wifiManager;
    Button btnConfirm = null;
    private ListView listView_wifi;
    private TextView rl_nowifi_warming;
    /**
     * 返回
     */
    private void finishActivity() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_wifi);
        initView();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        btnConfirm = (Button) findViewById(R.id.title_confirm_btn);
        rl_nowifi_warming = (TextView) findViewById(R.id.rl_nowifi_warming);
        // getScanResults returns the last completed scan and does not start a new one. A null or
        // empty list shows the no-Wi-Fi warning and hides the confirm button.
        list = wifiManager.getScanResults();
        if((null == list) || (list.isEmpty())){
            rl_nowifi_warming.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.GONE);
        }
        WifiAdapter mAdapter = new WifiAdapter(this);
        listView_wifi.setAdapter(mAdapter);
        // setData compares each row's BSSID against this to show the marker for the network the
        // device is connected to.
        wifiInfo = wifiManager.getConnectionInfo();
        btnConfirm.setOnClickListener(this);
        // Seeds the check state, so a BSSID passed by the caller that is present in the scan makes
        // that row start checked.
        loc_wifi_id = this.getIntent().getIntExtra(LOC_WIFI_ID, -1);
        loc_wifi_mac = this.getIntent().getStringExtra(LOC_WIFI_MAC);
    }


    /**
     * toolbar初始化
     */
    protected void initView() {
        setTitle("添加考勤wifi");
        initNavigation(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        listView_wifi = (ListView) this.findViewById(R.id.tv_wifi_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_confirm_btn:
                Intent data = new Intent();
                // With nothing checked, the result carries only the id and no SELECT_WIFI extra.
                if (!TextUtils.isEmpty(loc_wifi_mac)) {
                    for (ScanResult result : list) {
                        if (loc_wifi_mac.equals(result.BSSID)) {
                            data.putExtra(SELECT_WIFI, result);
                            // Stops at the first match. If the checked BSSID is not in the scan
                            // list, the result again lacks SELECT_WIFI.
                            break;
                        }
                    }
                }
                data.putExtra(AddWifiActivity.LOC_WIFI_ID, loc_wifi_id);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case R.id.rl_set_title_bar_back: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rows come straight from the activity's list field, and the adapter reads loc_wifi_mac and
     * wifiInfo directly instead of keeping its own copies.
     */
    class WifiAdapter extends BaseAdapter {

        private Context mContext;

        public WifiAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wifi_list, parent, false);
            }

            // This check is separate from the inflate check, so a reused view that has no holder
            // still gets one.
            if( convertView.getTag()==null){
                holder = new ViewHolder();
                holder.tvWifi = (TextView) convertView.findViewById(R.id.tv_wifi_list);
                holder.tvMac= (TextView) convertView.findViewById(R.id.tv_wifi_mac);
                holder.tvWifiWarming = (TextView)convertView.findViewById(R.id.tv_wifi_current);
                holder.ck = (CheckBox) convertView.findViewById(R.id.ck_wifi);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is attached on every bind so that it captures this row's current
            // position, because row views are recycled between positions.
            holder.ck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox ck = (CheckBox) v;
                    if (ck.isChecked()) {
                        ck.setChecked(true);
                        loc_wifi_mac = list.get(position).BSSID;
                    } else {
                        ck.setChecked(false);
                        loc_wifi_mac =null;
                    }
                    // Redrawing all rows makes setData uncheck the previously checked row, leaving
                    // only the row that matches loc_wifi_mac checked.
                    notifyDataSetChanged();
                }
            });
            setData(holder, position);
            return convertView;
        }

        private void setData(ViewHolder holder, int position) {
            ScanResult result = list.get(position);
            // The check state is recomputed from loc_wifi_mac on every bind instead of being kept
            // in the view, because a reused view may still show another row's state.
            if(loc_wifi_mac==null) {
                holder.ck.setChecked(false);
            }else if(result.BSSID.equals(loc_wifi_mac)){
                holder.ck.setChecked(true);
            }else{
                holder.ck.setChecked(false);
            }
            if (result.BSSID.equals(wifiInfo.getBSSID())) {
                holder.tvWifiWarming.setVisibility(View.VISIBLE);
            } else {
                holder.tvWifiWarming.setVisibility(View.GONE);
            }
            holder.tvWifi.setText(result.SSID);
            holder.tvMac.setText(result.BSSID);
            MyLogger.getLogger().i("SSID="+result.SSID);
        }

        class ViewHolder {
            TextView tvMac;
            TextView tvWifi;
            TextView tvWifiWarming;
            CheckBox ck;
        }

    }
}
