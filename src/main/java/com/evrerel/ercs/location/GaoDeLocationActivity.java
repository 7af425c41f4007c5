/*
 * Lets the user pick a place on a map and hands it back to the calling activity as an activity
 * result. Whenever the camera comes to rest, getAddress reverse-geocodes the map centre into a
 * selected first row of mLocationItems, and locationSearch then appends nearby points of interest
 * page by page. The search view in the toolbar fills mSearchResults the same way, by keyword. The
 * send menu item requests a map screenshot; onMapScreenShot either returns coordinates and address
 * directly or saves a downscaled PNG, uploads it in UpLoadAsync and returns the uploaded URL.
 * Flags such as goOnFlag, alreadyGetAddress, isUserClick and lastLocationResult are shared between
 * the camera, location and event callbacks and decide which of them may act.
 */
package com.evrerel.ercs.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.attendance.GetCurrentAddressEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the map's location source, the location client's listener, the screenshot listener, the
 * clear-button click listener and the click listener for the nearby-places list.
 */
public class GaoDeLocationActivity extends BaseEventActivity implements LocationSource,
        AMapLocationListener, AMap.OnMapScreenShotListener, View.OnClickListener,
        LocationAdapter.MyLocationClickListener {
    /**
     * Search modes for locationSearch. AROUND_SEARCH uses a 1000 m bound and INSIDE_LOCATION a 200
     * m bound, and both fill the nearby list. KEY_SEARCH has no bound and only the city code,
     * INSIDE_SEARCH uses a 200 m bound, and both fill the search-result list.
     */
    public static final int KEY_SEARCH=1;
    public static final int AROUND_SEARCH=2;
    public static final int INSIDE_SEARCH=3;
    public static final int INSIDE_LOCATION=4;

    private AMap aMap;
    private MapView mapView;

    private OnLocationChangedListener mListener;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    private Marker marker;

    /**
     * Request code that both showActivityForResult overloads pass to startActivityForResult;
     * callers match their onActivityResult against it.
     */
    public static int REQUEST_TO_SEND_LOCATION=2323;

    /**
     * Keys of the result Bundle that both send paths fill in before setResult(RESULT_OK).
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";
    public static final String TITLE = "title";
    public static final String IMAGE_PATH = "imagePath";
    public static final String BACKINFO = "backinfo";//用于传递透传信息

    //定位
    private GeocodeSearch geocodeSearch;
    /**
     * Nearby list shown under the map. Index 0 is the reverse-geocoded camera centre, marked
     * selected. POIs from each AROUND_SEARCH or INSIDE_LOCATION page are appended after it, and
     * the list is cleared before each new reverse geocoding.
     */
    private List<LocationItem> mLocationItems=new ArrayList<LocationItem>();
    private RecyclerView locationRecyclerview;
    private LocationAdapter mLocationAdapter;

    //搜索结果
    private List<LocationItem> mSearchResults=new ArrayList<LocationItem>();
    /**
     * Adapter over mSearchResults. Its click listener is an anonymous class, not this activity, so
     * picking a search result follows a different path from picking a nearby row.
     */
    private LocationAdapter mSearchResultAdapter;

    //搜索
    private ImageButton mClearBtn;
    private EditText mSearchEt;
    private Dialog loadingDialog;

    //定位成功后，更改小的定位标记坐标
    private LatLng formerLatLng=null;
    //用户点击列表，通过animateCamera改变了摄像头位置后，不执行marker改变地理位置的方法。
    private boolean isUserClick=false;
    /**
     * Set from the intent. It switches searches to the 200 m INSIDE_* modes and makes the first
     * camera settle after the address event clear goOnFlag, so later camera moves stop triggering
     * lookups.
     */
    private boolean isFromAttendance=false;
    /**
     * Cleared only in onCameraChangeFinish on the attendance path and set back to true only when a
     * successful GetCurrentAddressEvent arrives.
     */
    private boolean goOnFlag=true;//为false时，停止位置改变的回调事件
    /**
     * Stays false until a successful GetCurrentAddressEvent arrives. Until then
     * onCameraChangeFinish ignores every camera move, so no reverse geocoding runs before that
     * first position is known.
     */
    private boolean alreadyGetAddress=false;
    /**
     * Set at the start of getAddress and cleared in its callback. NetBroadcastReceiver checks it
     * so a connectivity change does not start a second lookup while one is pending.
     */
    private boolean isGettingAddress=false;//是否正在获取地址
    /**
     * Makes onLocationChanged apply the zoom level 15 once, on the first good fix, and leave the
     * user's zoom alone afterwards.
     */
    private boolean isFirstGetLocation=true;
    /**
     * Index in mLocationItems of the row currently marked selected, or -1 before any address has
     * been resolved. onItemClick clears the selected flag at this index before selecting the new
     * row.
     */
    private int formerCheckedIndex=-1;

    //地点搜索--页面
    private View searchview;
    private RelativeLayout searchResultView;
    private RecyclerView searchResultRecyclerView;
    private View emptyView;

    //记录当前所在或者搜索的查询分页情况
    private int searchPage=0;
    /**
     * Page counters for the nearby list and for keyword results. They are bumped by the scroll
     * listeners and reset to 0 when a new centre is geocoded or a new keyword is typed.
     */
    private int localPage=0;

    /**
     * Last keyword passed to wantToSearch. The result-list scroll listener reuses it to fetch the
     * next page of the same query.
     */
    private String searchContent="";

    private ProgressBar progressBar;

    private boolean isShowSearchView=false;
    /**
     * City of the latest good location fix. Keyword searches use it as their search area; it stays
     * empty until the first fix arrives.
     */
    private String currentCity="";
    /**
     * Place that a send returns. It is set to the geocoded centre by getAddress, to a tapped row
     * by onItemClick, and to a picked search result.
     */
    private LocationItem currentLocationItem;

    /**
     * Starts false, so the first good fix also counts as a recovery and recentres on formerLatLng.
     * onMapScreenShot refuses to send unless this is true.
     */
    private boolean lastLocationResult=false;//true:定位成功 false：定位失败

    /**
     * Runs on the main thread, so the progress bar and failure toast can be driven from any
     * callback. START_REFRESH is sent on every camera move and STOP_REFRESH when a lookup or
     * search finishes.
     */
    public Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case START_REFRESH:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case STOP_REFRESH:
                    progressBar.setVisibility(View.GONE);
                    break;
                case SEND_LOCATION_FAILED:
                    Toast.makeText(GaoDeLocationActivity.this,"发送地理位置失败！",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles the result of the current-address request made in init and in NetBroadcastReceiver.
     * On result 1 it re-enables camera handling, sets alreadyGetAddress and moves the camera to
     * the reported point. The move's onCameraChangeFinish then sees a new target and starts
     * reverse geocoding.
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if(iEventType instanceof GetCurrentAddressEvent){
            MyLogger.getLogger().i("GetCurrentAddressEvent: success!");
            GetCurrentAddressEvent mEvent=(GetCurrentAddressEvent)iEventType;
            if(mEvent.getResult()==1){
                if(!goOnFlag){
                    goOnFlag=true;
                }
                LatLng latLng=mEvent.getLatLng();
                alreadyGetAddress=true;
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            }else{
                MyLogger.getLogger().i("GetCurrentAddressEvent: failed");
            }
        }
    }

    /**
     * Message codes for mHandler; only their distinctness matters.
     */
    public static final int START_REFRESH=1;
    public static final int STOP_REFRESH=2;
    public static final int SEND_LOCATION_FAILED=3;


    /**
     * Starts the picker for a result. context must be an Activity because of the cast, and the
     * result arrives under REQUEST_TO_SEND_LOCATION. backInfo is returned unchanged in the
     * BACKINFO key; isFromAttendance defaults to false.
     */
    public static void showActivityForResult(Context context,String sendBtnText,String backInfo,boolean needBackPic){
        Intent intent=new Intent(context,GaoDeLocationActivity.class);
        intent.putExtra("sendBtnText",sendBtnText);
        intent.putExtra("needBackPic",needBackPic);
        intent.putExtra("backinfo",backInfo);
        ((Activity)context).startActivityForResult(intent,REQUEST_TO_SEND_LOCATION);
    }

    /**
     * Same as the overload above, but also passes isFromAttendance to pick the narrower 200 m
     * search modes.
     */
    public static void showActivityForResult(Context context,String sendBtnText,String backInfo,boolean needBackPic,boolean isFromAttendance){
        Intent intent=new Intent(context,GaoDeLocationActivity.class);
        intent.putExtra("sendBtnText",sendBtnText);
        intent.putExtra("needBackPic",needBackPic);
        intent.putExtra("isFromAttendance",isFromAttendance);
        intent.putExtra("backinfo",backInfo);
        ((Activity)context).startActivityForResult(intent,REQUEST_TO_SEND_LOCATION);
    }

    /**
     * mapView.onCreate must run before init, because init gets the AMap from the view. sendBtn is
     * only assigned in onCreateOptionsMenu, which applies sendBtnText itself, so the button title
     * is right whichever of the two runs first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationsource);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        sendBtnText=getIntent().getStringExtra("sendBtnText");
        if(TextUtils.isEmpty(sendBtnText)){
            sendBtnText="发送";
        }
        if(sendBtn!=null){
            sendBtn.setTitle(sendBtnText);
        }
        needBackPic=getIntent().getBooleanExtra("needBackPic", true);
        isFromAttendance=getIntent().getBooleanExtra("isFromAttendance",false);
        init();
    }

    /**
     * Send button label and whether sending should upload a screenshot; both are overwritten from
     * the intent in onCreate.
     */
    String sendBtnText="发送";
    boolean needBackPic=true;

    MenuItem sendBtn=null;

    /**
     * Keeps a reference to the send item so onCreate can retitle it; the search and send items are
     * hidden and shown again by the search view methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_send, menu);
        sendBtn=menu.findItem(R.id.action_location_send);
        sendBtn.setTitle(sendBtnText);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Send only asks for a screenshot. The actual result is built later, asynchronously, in
     * onMapScreenShot.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_location_search:
                showSearchView();
                break;
            case R.id.action_location_send:
                aMap.getMapScreenShot(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the map, both lists, their paging listeners and the search box. Then setUpMap
     * registers the camera callbacks, and last the current address is requested so the first
     * camera move can happen.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        setTitle("位置");
        // The navigation button first closes the search view if it is open, the same as
        // onBackPressed, and only otherwise finishes.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowSearchView){
                    dismissSearchView();
                }else {
                    finish();
                }
            }
        });

        // Dialog shown by showDialog while UpLoadAsync runs.
        loadingDialog= DialogFactory.getLoadingDialog(this,"正在上传位置...");
        progressBar=(ProgressBar)findViewById(R.id.location_pb);
        //地点搜索页面的初始化
        searchview=View.inflate(this, R.layout.toolbar_search_view,null);
        // The search view is inflated detached and only added to the toolbar by showSearchView.
        mSearchEt=(EditText)searchview.findViewById(R.id.search_et);
        mSearchEt.setHint("搜索位置");
        mClearBtn=(ImageButton)searchview.findViewById(R.id.clear_btn);

        // Result panel and its empty placeholder, both toggled by the search view methods and by
        // locationSearch.
        searchResultView=(RelativeLayout)findViewById(R.id.search_result_view_ll);
        emptyView=findViewById(R.id.location_search_empty);
        geocodeSearch=new GeocodeSearch(this);

        locationRecyclerview=(RecyclerView)findViewById(R.id.locations_rv);
        searchResultRecyclerView=(RecyclerView)findViewById(R.id.locations_search_result_rv);
        // The nearby list reports row taps to this activity's onItemClick.
        mLocationAdapter=new LocationAdapter(this,mLocationItems,LocationAdapter.MODE_NEARBY);
        mLocationAdapter.setListener(this);
        locationRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        locationRecyclerview.setItemAnimator(new DefaultItemAnimator());
        locationRecyclerview.setAdapter(mLocationAdapter);
        // Loads the next page of nearby places when the list stops scrolling at its last row.
        locationRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager lm=(LinearLayoutManager)locationRecyclerview.getLayoutManager();
                // Paging needs at least 3 rows and the last row visible once scrolling stops; for
                // example, with 21 rows, index 20 must be visible. Each such stop asks for one
                // more page.
                if(newState==RecyclerView.SCROLL_STATE_IDLE &&
                        locationRecyclerview.getAdapter().getItemCount()>=3 &&
                        lm.findLastVisibleItemPosition()==locationRecyclerview.getAdapter().getItemCount()-1){
                    localPage++;
                    // The next page is centred on currentLocationItem and uses its city code, with
                    // the same mode as the first page.
                    if (isFromAttendance) {
                        locationSearch(currentLocationItem.getLatitude(),currentLocationItem.getLongitude(),"", "",
                                currentLocationItem.getCityCode(),INSIDE_LOCATION,localPage);
                    }else{
                        locationSearch(currentLocationItem.getLatitude(),currentLocationItem.getLongitude(),"", "",
                                currentLocationItem.getCityCode(),AROUND_SEARCH,localPage);
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mSearchResultAdapter=new LocationAdapter(this,mSearchResults,LocationAdapter.MODE_SEARCH);
        // Picking a search result recentres map and marker and then closes the search view through
        // onBackPressed.
        mSearchResultAdapter.setListener(new LocationAdapter.MyLocationClickListener() {
            @Override
            public void onItemClick(int position) {
                LocationItem temp=mSearchResults.get(position);
                 // formerLatLng is set before the camera moves, so onCameraChangeFinish sees no
                 // change of target and does not re-geocode.
                 formerLatLng=new LatLng(temp.getLatitude(),temp.getLongitude());
                formerCheckedIndex=0;
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(formerLatLng));
                marker.setPosition(new LatLng(formerLatLng.latitude, formerLatLng.longitude));
                // The picked place becomes what send returns. On the attendance path the nearby
                // list is also replaced by just the picked place.
                currentLocationItem=temp;
                if (isFromAttendance) {
                    temp.setSelected(true);
                    mLocationItems.clear();
                    mLocationItems.add(temp);
                    currentLocationItem=temp;
                    mLocationAdapter.notifyDataSetChanged();
                }
                GaoDeLocationActivity.this.onBackPressed();
            }
        });
        searchResultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchResultRecyclerView.setItemAnimator(new DefaultItemAnimator());
        searchResultRecyclerView.setAdapter(mSearchResultAdapter);
        searchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager lm=(LinearLayoutManager)searchResultRecyclerView.getLayoutManager();
                // Same paging rule as the nearby list, but it repeats the last keyword around
                // formerLatLng within currentCity.
                if(newState==RecyclerView.SCROLL_STATE_IDLE &&
                        searchResultRecyclerView.getAdapter().getItemCount()>=3 &&
                        lm.findLastVisibleItemPosition()==searchResultRecyclerView.getAdapter().getItemCount()-1){
                    searchPage++;
                    if (!isFromAttendance) {
                        locationSearch(formerLatLng.latitude,formerLatLng.longitude,searchContent, "", currentCity,KEY_SEARCH,searchPage);

                    }else{
                        locationSearch(formerLatLng.latitude,formerLatLng.longitude,searchContent, "", currentCity,INSIDE_SEARCH,searchPage);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Runs after the adapters and lists exist, because the camera callbacks it registers clear
        // and refresh them.
        setUpMap();
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()>0){
                    mClearBtn.setVisibility(View.VISIBLE);
                }else{
                    mClearBtn.setVisibility(View.GONE);
                }
                if(!TextUtils.isEmpty(s.toString()))
                {
                    wantToSearch(s.toString());
                }
            }
        });

        // The clear button empties the box through onClick, which then hides itself through
        // afterTextChanged.
        mClearBtn.setOnClickListener(this);
        //获取当前位置
        AttendanceMgr.getInstance().getCurrentAddress(this);
    }

    /**
     * Ignored while no centre is known (formerLatLng null), because both search modes centre on
     * it. The keyword is stored for paging, and the page counter restarts at 0, which also makes
     * the callback clear old results.
     */
    private void wantToSearch(String searchContent) {
        if(formerLatLng!=null){
            searchPage=0;
            this.searchContent=searchContent;
            if (!isFromAttendance) {
                locationSearch(formerLatLng.latitude,formerLatLng.longitude,searchContent, "", currentCity,KEY_SEARCH,0);

            }else{
                locationSearch(formerLatLng.latitude,formerLatLng.longitude,searchContent, "", currentCity,INSIDE_SEARCH,0);
            }
        }

    }

    /**
     * Hides both menu items, puts the search box into the toolbar, opens the keyboard and shows
     * the result panel. Any exception is only printed, so a failure leaves the page unchanged.
     */
    private void showSearchView() {
        try {
            getToolbar().getMenu().findItem(R.id.action_location_send).setVisible(false);
            getToolbar().getMenu().findItem(R.id.action_location_search).setVisible(false);
            getToolbar().addView(searchview);
            isShowSearchView=true;
            mSearchEt.requestFocus();
             KeyBoardUtil.openKeybord(mSearchEt,this);
            searchResultView.setVisibility(View.VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Undoes showSearchView. setText("") triggers afterTextChanged with empty text, which hides
     * the clear button without searching.
     */
    private void dismissSearchView(){
        getToolbar().getMenu().findItem(R.id.action_location_send).setVisible(true);
        getToolbar().getMenu().findItem(R.id.action_location_search).setVisible(true);
        mSearchEt.setText("");
        mSearchEt.clearFocus();
        KeyBoardUtil.closeKeybord(mSearchEt,this);
        this.searchview.clearFocus();
        getToolbar().removeView(searchview);
        isShowSearchView=false;
        searchResultView.setVisibility(View.GONE);
    }

    private void showWaitingDialog(){
    }

    private void dismissWaitingDialog(){
    }

    private void disableSendBtn(){
    }

    private void enableSendBtn(){
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // The marker stays on the camera target and stands for the point being picked. The map is
        // told to use this activity as its location source, so it calls activate and deactivate.
        MarkerOptions markerOptions=new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.msg_location));
        marker=aMap.addMarker(markerOptions);
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationRotateAngle(0);
        // Camera moves drive the whole pick flow; nothing happens while goOnFlag is false.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // While moving, the marker follows the centre unless the move came from a list
                // tap, where onItemClick already placed it.
                if (goOnFlag) {
                    mHandler.sendEmptyMessage(START_REFRESH);
                    Log.e("dd","onCameraChange:"+cameraPosition.toString());
                    if (!isUserClick) {
                        marker.setPosition(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                    }
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Acts only after the first address event and while camera handling is on. On the
                // attendance path it then switches itself off.
                if(alreadyGetAddress && goOnFlag){
                    if (isFromAttendance) {
                        goOnFlag=false;
                    }
                    MyLogger.getLogger().d("onCameraChangeFinish:"+cameraPosition.toString());
                    Log.e("dd","onCameraChangeFinish:"+cameraPosition.toString()+",isuserClick:"+isUserClick);
                    enableSendBtn();
                    // A move caused by a list tap just settles the marker and stops the spinner;
                    // the list and selection were already updated by onItemClick.
                    if(isUserClick){
                        isUserClick=false;
                        marker.setPosition(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                        mHandler.sendEmptyMessage(STOP_REFRESH);
                    }else {
                        // Reverse geocoding runs only when the centre really moved. formerLatLng
                        // is updated afterwards, so a settle on the same point does nothing.
                        if(!cameraPosition.target.equals(formerLatLng)){
                            mLocationItems.clear();
                            mLocationAdapter.notifyDataSetChanged();
                            getAddress(cameraPosition.target);
                            formerLatLng=cameraPosition.target;
                        }
                    }
                }
            }
        });
    }

    /**
     * Called by the location client about every 2 seconds. A good fix is forwarded to the map's
     * location layer and refreshes currentCity; a failed one is only reported.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        Log.e("dd","GaoDeLocationActivity onLocationChanged"+amapLocation.getLongitude() + ","
                + amapLocation.getLatitude());
        if(mListener!=null){
            if(amapLocation!=null) {
                if (amapLocation != null
                        && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                    // Zoom to 15 on the first good fix only.
                    if(isFirstGetLocation){
                        aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
                        isFirstGetLocation=false;
                    }
                    currentCity=amapLocation.getCity();
                    // After a failure, or on the first fix, the camera returns to the chosen
                    // point, so the location layer does not leave the view off target.
                    if (!lastLocationResult) {
                        if (formerLatLng != null) {
                            aMap.moveCamera(CameraUpdateFactory.changeLatLng(formerLatLng));
                        }
                    }
                    lastLocationResult=true;
                } else {
                    String errText = "定位失败," + amapLocation.getErrorInfo();
                    // The toast shows only when success turns into failure, so repeated failures
                    // every 2 seconds stay silent. A failure before any success is only logged.
                    if (lastLocationResult) {
                        lastLocationResult = false;
                        Toast.makeText(this, errText, Toast.LENGTH_SHORT).show();
                    }
                    Log.e("AmapErr", errText);
                }
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The map calls this with its listener. The client is created once, with high accuracy and
        // a 2000 ms interval, and keeps running until deactivate.
        Log.e("dd", "GaoDeLocationActivity activate");
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setInterval(2000L);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 每隔固定时间发起一次定位请求，在deactivate()中停止并销毁
            mLocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Stops and destroys the client and nulls it, so the next activate builds a new one.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**
     * The connectivity receiver is registered once, on the first resume, and unregistered only in
     * onDestroy, so it keeps firing while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if(netBroadcastReceiver==null){
            netBroadcastReceiver=new NetBroadcastReceiver();
            MyLogger.getLogger().i("registerNetBroadcast!");
            registerReceiver(netBroadcastReceiver, new IntentFilter(NetBroadcastReceiver.NET_CHANGE_ACTION), "Permission", null);
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        // Location updates stop whenever the page is paused.
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        // Releases the map view and the connectivity receiver.
        super.onDestroy();
        mapView.onDestroy();
        if(netBroadcastReceiver!=null){
            unregisterReceiver(netBroadcastReceiver);
        }
    }

    /**
     * Screenshot callback for the send button. It needs a good last fix and a chosen place.
     * Without a picture the result is returned at once; otherwise the PNG path is uploaded first.
     * Any exception ends in a failure toast instead of a result.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        MyLogger.getLogger().d("GaoDeLocationActivity onMapScreenShot"+lastLocationResult);
        MyLogger.getLogger().d("original:"+bitmap.getByteCount());
        try {
            if (lastLocationResult && currentLocationItem!=null) {
                if(needBackPic) {
                    String path = createLocationPic(bitmap);
                    if (!TextUtils.isEmpty(path)) {
                        new UpLoadAsync(path).execute();
                    } else {
                        Toast.makeText(this, "创建定位图片出错", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Result without an image: title, address, coordinates and the caller's
                    // backinfo, then the activity finishes.
                    Intent resultIntent=new Intent();
                    Bundle dataBundle=new Bundle();
                    dataBundle.putString(TITLE,currentLocationItem.getTitle());
                    dataBundle.putString(ADDRESS,currentLocationItem.getSubTitle());
                    dataBundle.putDouble(LATITUDE,currentLocationItem.getLatitude());
                    dataBundle.putDouble(LONGITUDE,currentLocationItem.getLongitude());
                    dataBundle.putString(BACKINFO,getIntent().getStringExtra("backinfo"));
                    resultIntent.putExtras(dataBundle);
                    setResult(RESULT_OK,resultIntent);
                    finish();
                }
            } else {
                Toast.makeText(this, "定位失败,无法获取到当前地理位置!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            MyLogger.getLogger().e("onMapScreenShot Exception :"+e.getMessage());
            Toast.makeText(this,"定位失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reverse-geocodes latlng within 200 m. The listener is re-set on every call, so only the
     * latest call's closure handles the next result. On success it adds the selected first row,
     * makes it current and starts the nearby search at page 0 in the returned city.
     */
    public void getAddress(final LatLng latlng){
        isGettingAddress=true;
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
                Log.e("dd","onRegeocodeSearched:"+resultCode);
                isGettingAddress=false;
                // Only this status code counts as success; every other code stops the spinner and
                // asks the user to check network and location service.
                if(resultCode==AMapException.CODE_AMAP_SUCCESS){
                    if(regeocodeResult!=null && regeocodeResult.getRegeocodeAddress()!=null && regeocodeResult.getRegeocodeAddress().getFormatAddress()!=null) {
                        formerCheckedIndex=0;
                        LocationItem item = new LocationItem();
                        item.setSelected(true);
                        item.longitude = latlng.longitude;
                        item.latitude = latlng.latitude;
                        String province=regeocodeResult.getRegeocodeAddress().getProvince();
                        String city=regeocodeResult.getRegeocodeAddress().getCity();
                        String address=regeocodeResult.getRegeocodeAddress().getFormatAddress();
                        // The title is the formatted address without its province and city prefix.
                        // For province "P", city "C" and address "PC Road 1", the title becomes "
                        // Road 1" minus the prefix, that is "Road 1"; the full address becomes the
                        // subtitle.
                        if(address.startsWith(province+city)){
                            item.title = address.replaceFirst(province+city,"");
                        }else{
                            item.title = address;
                        }
                        item.subTitle = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                        item.cityCode = regeocodeResult.getRegeocodeAddress().getCityCode();
                        mLocationItems.add(item);
                        currentLocationItem=item;
                        // A new centre restarts paging of the nearby list at page 0.
                        localPage=0;
                        locationSearch(latlng.latitude,latlng.longitude,"", "", regeocodeResult.getRegeocodeAddress().getCityCode(),
                                isFromAttendance?INSIDE_LOCATION:AROUND_SEARCH,localPage);
                    }else{
                        mHandler.sendEmptyMessage(STOP_REFRESH);
                        Toast.makeText(GaoDeLocationActivity.this,"搜索失败! ",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    mHandler.sendEmptyMessage(STOP_REFRESH);
                    Toast.makeText(GaoDeLocationActivity.this,"无法获取你的位置信息，请保持网络畅通,确保定位服务已经开启！",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latlng.latitude, latlng.longitude), 200,
                "autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocodeSearch.getFromLocationAsyn(query);// 发起异步逆地理编码请求
    }


    /**
     * 地点搜索
     * @param lat 搜索范围中心点坐标的纬度
     * @param lng 搜索范围中心点坐标的经度
     * @param key 搜索关键字
     * @param type 搜索 POI 的类型
     * @param cityCode 搜索城市的编码
     * @param searchType 搜索范围(KEY_SEARCH:关键字：AROUND_SEARCH:周边搜索)
     * @param currentPage 当前页
     */
    private void locationSearch(double lat,double lng,String key,String type,String cityCode,final int searchType,int currentPage) {
        // Starts an asynchronous POI query of 20 items on page currentPage. The result goes to the
        // nearby list or the search list depending on searchType, and the spinner stops in every
        // outcome.
        MyLogger.getLogger().d("search start! key: "+key+" page: "+currentPage);
        //第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        PoiSearch.Query query = new PoiSearch.Query(key, type, cityCode);
        query.setPageSize(20);
        query.setPageNum(currentPage);//设置查询页码
        final PoiSearch poiSearch = new PoiSearch(this, query);
        // AROUND_SEARCH searches a 1000 m circle and the INSIDE_* modes a 200 m circle around
        // (lat, lng). KEY_SEARCH has no bound and is limited only by cityCode.
        if(searchType==AROUND_SEARCH){
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat,lng), 1000));//设置附近检索的中心点和检索范围
        }else if(searchType==INSIDE_SEARCH||searchType==INSIDE_LOCATION){
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat,lng),200));
        }

        //给异步poi搜索设置监听器
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult,int resultCode) {
                // Page 0 replaces old keyword results. The nearby list is not cleared here,
                // because it is cleared before each reverse geocoding.
                if(currentPage<=0){
                    mSearchResults.clear();
                }
                MyLogger.getLogger().d("onPoiSearched"+resultCode+",poiSearch == null ? "+(poiResult==null));
                // No result: the nearby modes toast and refresh; the keyword modes show the empty
                // view.
                if(poiResult==null || poiResult.getPois()==null) {
                    if(searchType==AROUND_SEARCH||searchType==INSIDE_LOCATION){
                        mLocationAdapter.notifyDataSetChanged();
                        Toast.makeText(GaoDeLocationActivity.this,"周边位置搜索失败!",Toast.LENGTH_SHORT).show();
                    }else if(searchType==KEY_SEARCH||searchType==INSIDE_SEARCH){
                        emptyView.setVisibility(View.VISIBLE);
                        mSearchResultAdapter.notifyDataSetChanged();
                    }
                }else {
                    // Each POI becomes an unselected row. An empty snippet falls back to the title
                    // so the subtitle is never blank.
                    for (PoiItem item : poiResult.getPois()) {
                        LocationItem temp = new LocationItem();
                        temp.setSelected(false);
                        temp.setLatitude(item.getLatLonPoint().getLatitude());
                        temp.setLongitude(item.getLatLonPoint().getLongitude());
                        temp.setTitle(item.getTitle());
                        String subTitle = item.getSnippet();
                        if (TextUtils.isEmpty(subTitle)) {
                            subTitle = item.getTitle();
                        }
                        temp.setSubTitle(subTitle);
                        if (searchType == AROUND_SEARCH||searchType==INSIDE_LOCATION) {
                            mLocationItems.add(temp);
                        } else if(searchType==KEY_SEARCH||searchType==INSIDE_SEARCH) {
                            mSearchResults.add(temp);
                        }
                    }
                    if (searchType == AROUND_SEARCH||searchType==INSIDE_LOCATION) {
                        mLocationAdapter.notifyDataSetChanged();
                    } else if(searchType==KEY_SEARCH||searchType==INSIDE_SEARCH) {
                        // The keyword goes to the adapter along with the refresh. The empty view
                        // tracks whether any result has been collected across pages.
                        mSearchResultAdapter.setKey(key);
                        if(mSearchResults.size()==0){
                            emptyView.setVisibility(View.VISIBLE);
                        }else {
                            emptyView.setVisibility(View.GONE);
                        }
                        mSearchResultAdapter.notifyDataSetChanged();
                    }
                }
                // Always stops the spinner started by the camera move, whatever the outcome.
                mHandler.sendEmptyMessage(STOP_REFRESH);
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem,int i) {

            }
        });
        poiSearch.searchPOIAsyn();//开始异步搜索
    }

    /**
     * Only the search box's clear button is routed here.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.clear_btn){
            mSearchEt.setText("");
        }
    }

    /**
     * Re-encodes the screenshot as PNG, downsamples it to at most 540 px per side and writes it to
     * the cache folder, named by the current time to the second. It returns the path, or null if
     * the file cannot be opened.
     */
    private String createLocationPic(Bitmap screenshot) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, baos);
        Bitmap b=getBitmapByBytes(baos.toByteArray(),540);
        try {
            baos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MyLogger.getLogger().d("after:"+b.getByteCount());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String filePath = FileUtil.MTC_CACHE_PATH;
        File folder=new File(filePath);
        if(!folder.exists()){
            folder.mkdirs();
        }
        filePath=filePath+File.separator+sdf.format(new Date()) + ".png";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Finds the smallest power-of-two sample size that brings both sides within requestSize and
     * decodes with it. A 1080x1920 image: 1920/1 and 1920/2 are over 540, 1920/4 is 480, so the
     * size is 4 and the result is about 270x480.
     */
    public static Bitmap getBitmapByBytes(byte[] bytes, int requestSize) {
        //BitmapFactory.Options类的实例创建Bitmap，inJustDecodeBounds值为true，Bitmap对象将不会在内额外分配内存空间，但是可以获取到meta数据，比如：outWidth,outHeight,outMimeType,输出Bitmap和他的缩略图
        BitmapFactory.Options options = new BitmapFactory.Options();
        int mSize = 1;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        int height = options.outHeight;
        int width = options.outWidth;

        // The first decode filled only outWidth and outHeight; the sample size doubles until both
        // divided sides fit.
        while (height / mSize > requestSize || width / mSize > requestSize) {//以 2 的幂次方进行变换
            mSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = mSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * 定位列表item点击回调
     * @param position
     */
    @Override
    public void onItemClick(int position) {
        // Tapping the row that is already selected does nothing. Otherwise the selection moves to
        // the tapped row, which becomes what send returns, and the map recentres on it.
        if (formerCheckedIndex != position) {
            LocationItem temp = mLocationItems.get(position);
            mLocationItems.get(formerCheckedIndex).setSelected(false);
            temp.setSelected(true);
            formerCheckedIndex = position;
            currentLocationItem = temp;
            formerLatLng=new LatLng(temp.getLatitude(),temp.getLongitude());
            mLocationAdapter.notifyDataSetChanged();
            // Set before animateCamera, so the camera callbacks move the marker only at the end
            // and skip reverse geocoding for this move.
            isUserClick = true;
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(formerLatLng));
            marker.setPosition(new LatLng(formerLatLng.latitude, formerLatLng.longitude));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search view; only when it is closed does back leave the page.
        if(isShowSearchView){
            isShowSearchView=false;
            dismissSearchView();
            searchResultView.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    private NetBroadcastReceiver netBroadcastReceiver;

    /**
     * On connectivity broadcasts, retries the step that needs the network. Without a known point
     * it requests the current address again; otherwise it reverse-geocodes formerLatLng unless a
     * lookup is already pending. Losing the network only shows a toast.
     */
    class NetBroadcastReceiver extends BroadcastReceiver
    {

        public static final String NET_CHANGE_ACTION=ConnectivityManager.CONNECTIVITY_ACTION;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(NET_CHANGE_ACTION)==true)
            {
                Log.e("dd","NetBroadcastReceiver:onReceive"+String.valueOf(formerLatLng)+",NetUtil.getNetworkState(GaoDeLocationActivity.this):"+NetUtil.getNetworkState(GaoDeLocationActivity.this));
                if(NetUtil.getNetworkState(GaoDeLocationActivity.this))
                {
                    if(formerLatLng==null){
                        AttendanceMgr.getInstance().getCurrentAddress(GaoDeLocationActivity.this);
                    }else {
                        if(formerLatLng!=null && !isGettingAddress){
                            mLocationItems.clear();
                            mLocationAdapter.notifyDataSetChanged();
                            getAddress(formerLatLng);
                        }
                    }
                }
                else
                {
                    Toast.makeText(GaoDeLocationActivity.this,"网络异常，请检查网络连接！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Creates the loading dialog again if it is missing, then shows it; UpLoadAsync calls it
     * before uploading.
     */
    public void showDialog(){
        if(loadingDialog==null) {
            loadingDialog = DialogFactory.getLoadingDialog(this, "正在上传位置...");
        }
        loadingDialog.show();
    }

    public void dismissDialog(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Uploads the screenshot file off the main thread, then returns the chosen place together with
     * the image URL as the activity result.
     */
    public class UpLoadAsync extends AsyncTask<Void,Void,String> {
        String filePath;

        public UpLoadAsync(String filePath){
            this.filePath=filePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            File file=new File(filePath);
            try {
                UploadFileAsync.ResponseHandler responseHandler=UploadFileAsync.post(UploadFileAsync.IMAGE_UPLOAD,file,null);
                if(responseHandler.statusCode==200){
                    JSONObject jsonObject= JSON.parseObject(responseHandler.responseString);
                    JSONObject contentJson=new JSONObject();
                    contentJson.put("url",jsonObject.getString("original_link"));
                    contentJson.put("latitude",currentLocationItem.getLatitude());
                    contentJson.put("longitude",currentLocationItem.getLongitude());
                    contentJson.put("title",currentLocationItem.getTitle());
                    contentJson.put("subtitle",currentLocationItem.getSubTitle());
                    return contentJson.toString();
                }

            }catch (Exception e){
                MyLogger.getLogger().e("",e);
            }finally {
                file.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null or empty result posts SEND_LOCATION_FAILED and leaves the page open.
            // Otherwise the result holds the title, address, URL, coordinates, backinfo and the
            // whole JSON under "content", and the activity finishes.
            dismissDialog();
            if(TextUtils.isEmpty(s)) {
                mHandler.sendEmptyMessage(SEND_LOCATION_FAILED);
            }else{
                Intent resultIntent=new Intent();
                Bundle dataBundle=new Bundle();
                dataBundle.putString(TITLE, currentLocationItem.getTitle());
                dataBundle.putString(ADDRESS, currentLocationItem.getSubTitle());
                dataBundle.putString(IMAGE_PATH, JSONObject.parseObject(s).getString("url"));
                dataBundle.putDouble(LATITUDE, currentLocationItem.getLatitude());
                dataBundle.putDouble(LONGITUDE, currentLocationItem.getLongitude());
                dataBundle.putString(BACKINFO, getIntent().getStringExtra("backinfo"));
                dataBundle.putString("content",s);
                resultIntent.putExtras(dataBundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * One row of either list. getAddress writes the fields directly, POI rows use the setters, and
     * only geocoded rows get a cityCode. The selected flag marks the row that onItemClick and
     * onMapScreenShot treat as current.
     */
    class LocationItem{
        String title;
        String subTitle;
        double latitude;
        double longitude;
        String cityCode;
        boolean selected;

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getCityCode() {
            return cityCode;
        }

        public void setCityCode(String cityCode) {
            this.cityCode = cityCode;
        }
    }
}
