package com.evrerel.ercs.discover.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.discover.DiscoverChangeEvent;
import com.evrerel.ercs.app.event.discover.DiscoverUnReadRefreshEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.attendance.activity.AttendanceActivity;
import com.evrerel.ercs.discover.bean.DisPlug;
import com.evrerel.ercs.discover.masstexting.activity.MassTextingActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskActivity;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentMainActivity;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The Discover tab's entries and what tapping one does.
 * <p>
 * The entries are the built-in work moments (gongzuoquan), cloud disk (yunpan) and attendance
 * (kaoqin), followed by the plug-ins of the corporation, which LoginManager.getDiscoverInfo keeps
 * in the corporation config as {@code more.apps}: objects with appId, appName, appImg, appLink
 * and an optional unread count ("unread"); snake_case keys (app_id, ...) are read as well. An
 * appId ending in "_up" marks a plug-in that needs a newer client.
 * <p>
 * The unread count of the work moments (new comments and likes) is asked from the server; the tab
 * shows a red point while anything is unread and the tab is not the one open.
 */
public class DiscoversMgr {
    private static final String TAG = "DiscoversMgr";

    public static final String APP_WORK_MOMENTS = "gongzuoquan";
    public static final String APP_SKY_DISK = "yunpan";
    public static final String APP_ATTENDANCE = "kaoqin";
    public static final String APP_MAIL = "youjian";
    public static final String APP_VOICE_CONFERENCE = "yphy";
    public static final String APP_VIDEO_CONFERENCE = "sphy";
    public static final String APP_MASS_TEXTING = "qunfaduanxin";
    public static final String APP_APPROVAL = "shenpi";
    public static final String APP_NOTICE = "gonggao";
    /** A blank cell that fills up the last row of the grid. */
    public static final String APP_EMPTY = "empty_id";

    private static DiscoversMgr instance;

    /** For the picture of a link card (work moments, link preview). */
    public DisplayImageOptions linkOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.image_loading_default)
            .showImageForEmptyUri(R.drawable.public_image_default)
            .showImageOnFail(R.drawable.public_image_default)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private volatile int momentUnreadCount = 0;

    public static synchronized DiscoversMgr getInstance() {
        if (instance == null) {
            instance = new DiscoversMgr();
        }
        return instance;
    }

    private DiscoversMgr() {
    }

    /** Unread comments and likes of the work moments, as last reported by the server. */
    public int getMomentUnreadCount() {
        return momentUnreadCount;
    }

    /**
     * The entries of the tab, in order: the built-in ones first, then the corporation's
     * plug-ins (without repeating a built-in one), each with its unread count.
     */
    public List<DisPlug> getDisPlugs() {
        List<DisPlug> result = new ArrayList<>();
        result.add(builtIn(APP_WORK_MOMENTS, "工作圈", R.drawable.find_circle));
        result.add(builtIn(APP_SKY_DISK, "云盘", R.drawable.mem_cloud));
        result.add(builtIn(APP_ATTENDANCE, "考勤", R.drawable.grant_clock));
        result.get(0).appUnreadCount = momentUnreadCount;

        for (DisPlug plug : readCorporationPlugs()) {
            boolean known = false;
            for (DisPlug existing : result) {
                if (existing.appId.equals(plug.appId)) {
                    // The server may name or picture a built-in entry itself.
                    if (!TextUtils.isEmpty(plug.appName)) {
                        existing.appName = plug.appName;
                    }
                    if (!TextUtils.isEmpty(plug.appImg)) {
                        existing.appImg = plug.appImg;
                    }
                    known = true;
                    break;
                }
            }
            if (!known) {
                result.add(plug);
            }
        }
        return result;
    }

    private static DisPlug builtIn(String appId, String name, int iconRes) {
        return new DisPlug(appId, name, "drawable://" + iconRes, null);
    }

    private List<DisPlug> readCorporationPlugs() {
        List<DisPlug> plugs = new ArrayList<>();
        Corporation corporation = loginCorporation();
        if (corporation == null || TextUtils.isEmpty(corporation.getConfigInfo())) {
            return plugs;
        }
        try {
            JSONObject config = JSON.parseObject(corporation.getConfigInfo());
            JSONObject more = config == null ? null : config.getJSONObject("more");
            JSONArray apps = more == null ? null : more.getJSONArray("apps");
            if (apps == null) {
                return plugs;
            }
            for (int i = 0; i < apps.size(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (app == null) {
                    continue;
                }
                String appId = firstString(app, "appId", "app_id", "id");
                if (TextUtils.isEmpty(appId)) {
                    continue;
                }
                DisPlug plug = new DisPlug();
                if (appId.endsWith("_up")) {
                    plug.appId = appId.substring(0, appId.lastIndexOf("_up"));
                    plug.needUpdate = true;
                } else {
                    plug.appId = appId;
                }
                plug.appName = firstString(app, "appName", "app_name", "name");
                plug.appImg = firstString(app, "appImg", "app_img", "icon");
                plug.appLink = firstString(app, "appLink", "app_link", "url");
                plug.appUnreadCount = app.containsKey("unread") ? app.getIntValue("unread") : app.getIntValue("appUnreadCount");
                plugs.add(plug);
            }
        } catch (Exception e) {
            MyLogger.getLogger().w(TAG + ": corporation config has no readable apps", e);
        }
        return plugs;
    }

    private static String firstString(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /** Opens what an entry stands for. */
    public void doAppPlug(Context context, DisPlug disPlug) {
        if (context == null || disPlug == null || TextUtils.isEmpty(disPlug.appId) || APP_EMPTY.equals(disPlug.appId)) {
            return;
        }
        if (disPlug.needUpdate) {
            Toast.makeText(context, "该应用需要升级到最新版本才能使用", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = disPlug.appName;
        switch (disPlug.appId) {
            case APP_WORK_MOMENTS:
                WorkMomentMainActivity.showActivity(context, TextUtils.isEmpty(name) ? "工作圈" : name);
                break;
            case APP_SKY_DISK:
                SkyDiskActivity.showActivity(context, TextUtils.isEmpty(name) ? "云盘" : name);
                break;
            case APP_ATTENDANCE:
                AttendanceActivity.showActivity(context);
                break;
            case APP_MAIL:
                MailListActivity.showMailListActivity(context);
                break;
            case APP_VOICE_CONFERENCE:
                SelectContactActivity.startSelectContactActivityByList(context, SelectContactActivity.REQ_FROM_MESSAGE_GROUP_CALL,
                        null, null, null, null, false);
                break;
            case APP_VIDEO_CONFERENCE:
                SelectContactActivity.startSelectContactActivityByList(context, SelectContactActivity.REQ_FROM_MESSAGE_GROUP_VIDEO,
                        null, null, null, null, false);
                break;
            case APP_MASS_TEXTING:
                MassTextingActivity.showActivity(context);
                break;
            default:
                // Approval, notices and every other plug-in are web pages.
                if (TextUtils.isEmpty(disPlug.appLink)) {
                    Toast.makeText(context, "该应用暂未开通", Toast.LENGTH_SHORT).show();
                } else {
                    RcsWebActivity.showActivity(context, TextUtils.isEmpty(name) ? "" : name, disPlug.appLink);
                }
                break;
        }
    }

    /**
     * Asks the server for the unread work-moment comments and likes, then tells the tab (the
     * list refreshes on DiscoverUnReadRefreshEvent) and the main screen, which shows the red point
     * when showRedPoint is true and something is unread.
     *
     * @param showRedPoint false while the Discover tab is the one open
     */
    public void getDiscoverUnreadCount(final boolean showRedPoint) {
        Account account = AccountManager.getInstance().getAccount();
        Corporation corporation = loginCorporation();
        if (account == null || corporation == null) {
            return;
        }
        if (!showRedPoint) {
            EventBus.getDefault().post(new DiscoverChangeEvent(false));
        }
        RequestParams params = new RequestParams();
        params.add("gid", String.valueOf(corporation.getCorp_id()));
        params.add("uid", account.getUserId());
        HttpEqClient.get(HttpEqClient.Workmoment.get_workmoment_get_unread_num(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ": unread count failed [" + statusCode + "] " + responseString);
                // The tab still hears of it (its refresh ends); the counts stay as they were.
                EventBus.getDefault().post(new DiscoverUnReadRefreshEvent(false));
                EventBus.getDefault().post(new DiscoverChangeEvent(showRedPoint && getTotalUnreadCount() > 0));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject object = JSON.parseObject(responseString);
                    if (object != null && object.getIntValue("result") == 1) {
                        momentUnreadCount = object.getIntValue("comment_unread") + object.getIntValue("like_unread");
                    }
                } catch (Exception e) {
                    MyLogger.getLogger().d(TAG + ": unread count reply is not JSON: " + responseString);
                }
                EventBus.getDefault().post(new DiscoverUnReadRefreshEvent(true));
                EventBus.getDefault().post(new DiscoverChangeEvent(showRedPoint && getTotalUnreadCount() > 0));
            }
        });
    }

    /** Unread items over all entries of the tab. */
    public int getTotalUnreadCount() {
        int total = momentUnreadCount;
        for (DisPlug plug : readCorporationPlugs()) {
            if (!APP_WORK_MOMENTS.equals(plug.appId) && plug.appUnreadCount > 0) {
                total += plug.appUnreadCount;
            }
        }
        return total;
    }

    private static Corporation loginCorporation() {
        Account account = AccountManager.getInstance().getAccount();
        return account == null ? null : account.getLoginCorporation();
    }
}
