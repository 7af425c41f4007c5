/*
 * Displays one folder of a cloud disk in a pull-to-refresh list and lets the user browse folders,
 * open or download files, queue uploads and delete entries. Navigation is kept as two parallel
 * stacks, one of directory ids and one of server paths, whose top entries pick the folder being
 * shown. Each listing is rebuilt in a fixed order: an optional "back" row, then pending uploads
 * from the shared UploadManager that belong to the current folder, then the server's entries. The
 * root listing is also cached in app preferences, so it can be shown before the network answers.
 * New uploads come back through onActivityResult, and deletions go to the server before the local
 * row is removed.
 */
package com.evrerel.ercs.discover.skydisk.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.TaskFileUploadEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.manager.UploadManager;
import com.evrerel.ercs.discover.skydisk.adapter.SkyDiskFileAdapter;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Acts as the refresh listener for the swipe layout and as the row-click and cancel-click listener
 * for SkyDiskFileAdapter.
 */
public class SkyDiskActivity extends BaseEventActivity implements SwipeRefreshLayout.OnRefreshListener, SkyDiskFileAdapter.OnItemClickListener, SkyDiskFileAdapter.OnCancelClickListener {

    /**
     * Intent extra that carries the screen title; onCreate falls back to a fixed title when it is
     * missing or empty.
     */
    public static final String INTENT_SKYDISK_TITLE = "skydisk_title";
    /**
     * Request code given to FileChooseActivity and to the system chooser; onActivityResult reads
     * the "pathlist" extra for it.
     */
    private static int RESULT_SELECT_FILE = 1003;
    private UploadManager mUploadManager;
    /**
     * Rows backing the adapter, always in this order: the back row (only inside a subfolder),
     * pending uploads, then server entries.
     */
    private List<SkyDisk> mSkyDiskDataList = new ArrayList<SkyDisk>();
    /**
     * Stack of directory ids with "" at index 0 for the root; the top entry is the folder on
     * screen, and a size above 1 means a subfolder is open.
     */
    private List<String> pathIds = new ArrayList<String>();
    /**
     * Server-path stack kept the same length as pathIds; its top entry decides which pending
     * uploads belong to the current folder.
     */
    private List<String> path = new ArrayList<String>();
    private RecyclerView mSkyDiskListview = null;//云盘列表
    private SkyDiskFileAdapter skyDiskFileAdapter = null;
    private SwipeRefreshLayout mSwipeLayout = null;//下拉刷新控件

    private UploadManager uploadManager;
    /**
     * Replaced in onCreate by the map that UploadManager itself holds.
     */
    private Map<String, UploadManager.UploadListener> mListeners = new HashMap<String, UploadManager.UploadListener>();//保存上传监听器列表

    public static void showActivity(Context context, String title) {
        Intent intent = new Intent(context, SkyDiskActivity.class);
        intent.putExtra(INTENT_SKYDISK_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skydisk_main);
        String title = getIntent().getStringExtra(INTENT_SKYDISK_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = "云盘";
        }
        setTitle(title);
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mSwipeLayout.setOnRefreshListener(this);//下来加载监听
        mSkyDiskListview = (RecyclerView) findViewById(R.id.sky_rv);
        //设置RecyclerView
        mSkyDiskListview.setHasFixedSize(true);
        mSkyDiskListview.setItemAnimator(new DefaultItemAnimator());
        mSkyDiskListview.setLayoutManager(new LinearLayoutManager(this));
        // The root entry is pushed before the adapter is built, so path.get(path.size() - 1)
        // always has an element to return.
        path.add("");
        // The adapter receives the path list object itself, so later pushes and pops in
        // onItemClick are visible to it without being passed again.
        skyDiskFileAdapter = new SkyDiskFileAdapter(mSkyDiskDataList, this, HttpEqClient.HTTP_APP_SERVER + HttpEqClient.Sky.getUploadUrl(), path);
        skyDiskFileAdapter.setOnItemClickListener(SkyDiskActivity.this);
        skyDiskFileAdapter.setOnCancelClickListener(SkyDiskActivity.this);
        mSkyDiskListview.setAdapter(skyDiskFileAdapter);
        // Empty id marks the root; getSkyByFid and getSkyDisksFromWeb treat an empty top id as "no
        // dir_id".
        pathIds.add("");
        // Sentinel row for going up a level; onItemClick recognises it by version "back", and it
        // is only inserted at index 0 when pathIds.size() > 1.
        reBackSkyDisk = new SkyDisk();
        reBackSkyDisk.is_dir = true;
        reBackSkyDisk.version = "back";
        reBackSkyDisk.fileName = "返回上一级";
        mUploadManager = UploadManager.getInstance();
        mListeners = UploadManager.getInstance().getListeners();

        // The first load runs after the list view is laid out; passing true makes the root load
        // hit the network even when a cache was shown.
        mSkyDiskListview.post(new Runnable() {
            @Override
            public void run() {
                getSkyByFid(true);
            }
        });
    }

    /**
     * Sorts newest first: the comparator returns 1 when sd1 is older, so with createTime 5 and 9
     * the entry with 9 comes first.
     */
    public void compareList(List<SkyDisk> mList) {
        Collections.sort(mList, new Comparator<SkyDisk>() {
            @Override
            public int compare(SkyDisk sd1, SkyDisk sd2) {
                return sd1.createTime < sd2.createTime ? 1 : -1;
            }
        });

    }

    /**
     * Pending uploads for the current folder, rebuilt by getWaitToSendList and extended by
     * onActivityResult.
     */
    List<SkyDisk> waitToSendList = new ArrayList<SkyDisk>();
    List<File> needToSendList = new ArrayList<File>();


    /**
     * Rebuilds waitToSendList from UploadManager's file list, keeping only files whose parent path
     * equals the top of the path stack. For example, with path ["", "/docs"], a file under "/docs"
     * is kept and one under "" is dropped. Each row's filePath joins the parent path and the file
     * name with File.separator.
     */
    public void getWaitToSendList() {
        waitToSendList.clear();
        MyLogger.getLogger().d("SkyDiskActivity:getWaitToSendList length" + mUploadManager.getFilelist().size());
        if (mUploadManager.getFilelist() != null) {
            for (UploadManager.MyStatusFile file : mUploadManager.getFilelist()) {
                SkyDisk skyDisk = new SkyDisk();
                skyDisk.fileName = file.getFile().getName();
                skyDisk.filePath = file.getParentPath() + File.separator + file.getFile().getName();
                skyDisk.status = file.getStatus();
                skyDisk.progress = file.getProgress();
                MyLogger.getLogger().d("SkyDiskActivity:getWaitToSendList path" + file.getParentPath());
                if (file.getParentPath().equals(path.get(path.size() - 1)))
                    waitToSendList.add(skyDisk);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_skydisl_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // Without a network the add menu only shows a toast and opens no chooser.
                if (NetUtil.getNetworkState(SkyDiskActivity.this) == false) {
                    Toast.makeText(SkyDiskActivity.this, "网络连接失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
                    break;
                }
                MobclickAgent.onEvent(SkyDiskActivity.this, "YunPanAddFile");
                // Choice 0 opens the image chooser, whose result arrives with request code 1;
                // choice 1 opens the file chooser with RESULT_SELECT_FILE.
                final String[] data = new String[]{"选择相片", "选择文件"};
                DialogFactory.getListDialog(this, data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        switch (i) {
                            case 0:
                                ImageChooserActivity.startImageChooserActivityFromSkyCloud(SkyDiskActivity.this,
                                        "上传", 9, "");
                                break;
                            case 1:
                                FileChooseActivity.showActivity(SkyDiskActivity.this, RESULT_SELECT_FILE);
                                break;
                        }
                    }
                }).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the system for any openable file of any MIME type and reports back under
     * RESULT_SELECT_FILE; a toast is shown when no app can handle the request.
     */
    public void OpenSystemFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "请选择文件!"),
                    RESULT_SELECT_FILE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(SkyDiskActivity.this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {
        // Only TaskFileUploadEvent of type 0 is handled; its info text is put into the "cannot
        // upload" dialog.
        if (event instanceof TaskFileUploadEvent) {
            if (((TaskFileUploadEvent) event).getType() == TaskFileUploadEvent.UPLOAD_FAILURE) {
                String msg = ((TaskFileUploadEvent) event).getInfo();
                DialogFactory.getSingleConfirmDialog(this, "无法上传\"" + msg + "\"", "确定", null).show();
            }
        }
    }

    /**
     * Turns chosen local paths into waiting upload rows shown at once. Request code 1 reads
     * "select_imgs", RESULT_SELECT_FILE reads "pathlist", and any other code leaves the list empty
     * so nothing is added. A non-OK result that carries data shows its "error_msg" as a toast when
     * one is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (resultCode == RESULT_OK) {
                List<String> resultArray = new ArrayList<String>();
                if (requestCode == 1) {
                    resultArray = data.getStringArrayListExtra("select_imgs");
                } else if (requestCode == RESULT_SELECT_FILE) {
                    resultArray = data.getStringArrayListExtra("pathlist");
                }
                if (resultArray != null && resultArray.size() > 0) {
                    File file;
                    List<File> mFileList = new ArrayList<File>();
                    List<SkyDisk> uploadSkyDiskList = new ArrayList<SkyDisk>();
                    long totalsize = 0;
                    SkyDisk mfileSkyDisk;
                    // Each chosen path becomes a SkyDisk in FILE_WAITING state, with its size
                    // taken from the local file, and the sizes are summed into totalsize.
                    for (int i = 0, length = resultArray.size(); i < length; i++) {
                        file = new File(resultArray.get(i));
                        mFileList.add(file);
                        mfileSkyDisk = new SkyDisk();
                        mfileSkyDisk.fileName = file.getName();
                        mfileSkyDisk.status = SkyDisk.FILE_WAITING;
                        mfileSkyDisk.filePath = resultArray.get(i);
                        mfileSkyDisk.bytes = file.length();
                        uploadSkyDiskList.add(mfileSkyDisk);

                        totalsize += file.length();
                    }

                    // The rows are also added to waitToSendList, so the pending set stays in step
                    // with what is on screen.
                    waitToSendList.addAll(uploadSkyDiskList);
                    // Inside a subfolder index 0 holds the back row, so new rows go in at index 1;
                    // this keeps them above the server entries in the same order
                    // getSkyDisksFromWeb builds.
                    if (pathIds.size() > 1) {
                        mSkyDiskDataList.addAll(1, uploadSkyDiskList);
                    } else {
                        mSkyDiskDataList.addAll(0, uploadSkyDiskList);
                    }

                    skyDiskFileAdapter.notifyDataSetChanged();
                    setRecyclerViewBg();
                }
            } else {
                String errorData = data.getStringExtra("error_msg");
                if (!TextUtils.isEmpty(errorData)) {
                    Toast.makeText(this, errorData, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private SkyDisk reBackSkyDisk;

    private void finishActivity() {
        finish();
    }


    /**
     * Pull-to-refresh always reloads the current folder from the server with the spinner shown.
     */
    @Override
    public void onRefresh() {
        getSkyDisksFromWeb(true);
    }

    /**
     * Handles three kinds of row: the back sentinel pops a level, a directory pushes one, and a
     * file is opened or fetched.
     */
    @Override
    public void onItemClick(SkyDisk skyDisk) {
        if ("back".equals(skyDisk.version)) {
            // Both stacks are popped together so their tops keep pointing at the same folder.
            pathIds.remove(pathIds.size() - 1);
            path.remove(path.size() - 1);
            // Passing false means that returning to a root with a non-empty cache string only
            // shows the cache and makes no request.
            getSkyByFid(false);
        } else if (skyDisk.is_dir) {
            // The directory's id and server path are pushed as a pair; a subfolder has no cache,
            // so getSkyByFid always fetches it.
            pathIds.add(skyDisk.id);
            path.add(skyDisk.filePath);
            getSkyByFid(false);
        } else {
            // Zero-byte files are refused with a toast before any local lookup or download.
            if (skyDisk.bytes == 0) {
                Toast.makeText(SkyDiskActivity.this, "这是个空文件", Toast.LENGTH_SHORT).show();
                return;
            }
            // A local copy under FileUtil.ACCOUNT_SKYDISK plus the server path is opened directly.
            // Otherwise previewable types go to the preview screen, names ending in an entry of
            // R.array.fileEndingImage go to the image download screen, and everything else goes to
            // the file download screen.
            File file = new File(FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath);
            if (file.exists()) {
                FileSuffix.OpenFileIntent(file, this);
            } else {
                if (FileSuffix.canPreview(skyDisk.fileName, this)) {
                    SkyDiskPreviewActivity.showActivity(this, skyDisk);
                } else if (FileSuffix.checkEndsWithInStringArray(skyDisk.fileName, getResources().getStringArray(R.array.fileEndingImage)))
                    SkyDiskDownImageActivity.showActivity(this, skyDisk);
                else {
                    SkyDiskDownFileActivity.showActivity(this, skyDisk);
                }
            }
        }

    }

    private Dialog loadingDiolog = null;

    /**
     * At the root, fills the list from the "SKY_ROOT_CACHE" preference: pending uploads first,
     * then the cached entries, with no back row because the root never has one. With
     * needRootCacheRefresh false and a non-empty cache string it returns there, even if the parsed
     * list was empty. Subfolders, an empty cache string and a cache that throws while parsing all
     * fall through to getSkyDisksFromWeb(true).
     */
    private void getSkyByFid(boolean needRootCacheRefresh) {
        String id = pathIds.get(pathIds.size() - 1);
        if (TextUtils.isEmpty(id)) {
            // root directory: show the cached listing first
            try {
                String rootCache = RCSApp.getInstance().getPreferences().getString("SKY_ROOT_CACHE", "");
                if (!TextUtils.isEmpty(rootCache)) {
                    List<SkyDisk> skyDisks = JSON.parseArray(rootCache, SkyDisk.class);
                    if (skyDisks != null && !skyDisks.isEmpty()) {
                        mSkyDiskDataList.clear();
                        getWaitToSendList();
                        mSkyDiskDataList.addAll(waitToSendList);
                        mSkyDiskDataList.addAll(skyDisks);
                        skyDiskFileAdapter.notifyDataSetChanged();
                        setRecyclerViewBg();
                    }
                    if (!needRootCacheRefresh) {
                        return;
                    }
                }
            } catch (Exception e) {
                // A cache that fails to parse is only logged, and the network load below still
                // runs.
                MyLogger.getLogger().e("SkyDiskActivity:getSkyByFid:rootCache error", e);
            }
        }
        getSkyDisksFromWeb(true);
    }

    /**
     * Fetches the current folder's entries and rebuilds the list. A false argument stops the
     * spinner and true starts it if it is not already running. The root request carries no dir_id,
     * and a subfolder sends its id.
     */
    public void getSkyDisksFromWeb(boolean SwipeLayoutShow) {
        final String id = pathIds.get(pathIds.size() - 1);
        if (!SwipeLayoutShow) {
            mSwipeLayout.setRefreshing(false);
        } else if (!mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(true);
        }
        RequestParams requestParams = new RequestParams();
        if (!TextUtils.isEmpty(id)) {
            requestParams.add("dir_id", id);
        }
        HttpEqClient.get(HttpEqClient.Sky.getSkyFiles(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(SkyDiskActivity.this, "请求出错", Toast.LENGTH_SHORT).show();
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A response for a folder that is no longer on screen is dropped.
                if (!id.equals(pathIds.get(pathIds.size() - 1))) {
                    if (mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(false);
                    }
                    return;
                }
                try {
                    List<SkyDisk> skyDisks = new ArrayList<SkyDisk>();
                    JSONArray skyList = JSON.parseArray(responseString);
                    JSONObject skyFile;
                    SkyDisk skyDisk;
                    // fileName is the text after the last '/' in path: "/docs/a.txt" gives
                    // "a.txt", and a path with no slash gives the whole string because lastIndexOf
                    // returns -1 and the substring starts at 0.
                    for (int i = 0, len = skyList.size(); i < len; i++) {
                        skyFile = skyList.getJSONObject(i);
                        skyDisk = new SkyDisk();
                        skyDisk.is_dir = skyFile.getBoolean("is_dir");
                        skyDisk.createTime = skyFile.getLongValue("create_time");
                        skyDisk.filePath = skyFile.getString("path");
                        skyDisk.fileName = skyDisk.filePath.substring(skyDisk.filePath.lastIndexOf("/") + 1);
                        skyDisk.bytes = skyFile.getLongValue("bytes");
                        skyDisk.fileSize = skyFile.getString("size_string");
                        skyDisk.id = skyFile.getString("id");
                        skyDisk.uploadCreator = skyFile.getString("creator_id");
                        skyDisk.version = skyFile.getString("version");
                        // Server entries are marked FILE_DONE, which tells them apart from the
                        // FILE_WAITING rows added for uploads.
                        skyDisk.status = SkyDisk.FILE_DONE;
                        skyDisks.add(skyDisk);
                    }
                    // Rebuilt in display order; getWaitToSendList runs here so pending rows match
                    // the folder that was just fetched.
                    mSkyDiskDataList.clear();
                    if (pathIds.size() > 1) {
                        mSkyDiskDataList.add(reBackSkyDisk);
                    }
                    getWaitToSendList();
                    mSkyDiskDataList.addAll(waitToSendList);
                    mSkyDiskDataList.addAll(skyDisks);
                    skyDiskFileAdapter.notifyDataSetChanged();
                    setRecyclerViewBg();
                    // Only the root listing is cached, and only the server entries, without the
                    // back row or pending uploads.
                    if (pathIds.size() == 1) {
                        RCSApp.getInstance().getPreferences().edit().putString("SKY_ROOT_CACHE", JSON.toJSONString(skyDisks)).commit();
                    }
                } catch (Exception e) {
                    // On a parse failure the previous rows stay on screen, and the spinner is
                    // still stopped below.
                    MyLogger.getLogger().e("SkyDiskActivity:getSkyByFid:JSON parsing failure", e);
                }
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onCancleClick(SkyDisk skyDisk) {
        MyLogger.getLogger().d("SkyDiskActivity onCancelClick");
        UploadManager.getInstance().cancelUpload(new File(skyDisk.filePath), skyDisk.fileName);
    }

    @Override
    public void onDeleteClick(final SkyDisk skyDisk) {
        String msg = "文件删除后,所有成员均无法查看,确认删除?";
        DialogFactory.getConfirmDialog(this, msg, "取消", "删除", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    DeleteFile(skyDisk);
                }
            }
        }).show();
    }


    /**
     * Sends a delete for a single path, wrapped as a JSON array in the "pathes" parameter. The
     * loading dialog is created on first use and reused for later deletes.
     */
    private void DeleteFile(final SkyDisk skyDisk) {
        RequestParams requestParams = new RequestParams();
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(skyDisk.filePath);
        requestParams.add("pathes", jsonArray.toString());
        if (loadingDiolog == null) {
            loadingDiolog = DialogFactory.getLoadingDialog(this, "正在删除...");
        }
        loadingDiolog.show();
        HttpEqClient.delete(HttpEqClient.Sky.getSkyFiles(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(SkyDiskActivity.this, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
                if (loadingDiolog != null && loadingDiolog.isShowing()) {
                    loadingDiolog.dismiss();
                }
                // The failure body is parsed as JSON; an "error" of "file_not_exist" reloads the
                // folder, and a body that cannot be parsed is ignored.
                try {
                    String error = JSON.parseObject(responseString).getString("error");
                    if ("file_not_exist".equals(error)) {
                        getSkyDisksFromWeb(true);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (loadingDiolog != null && loadingDiolog.isShowing()) {
                    loadingDiolog.dismiss();
                }
                SkyDisk tmpSkyDisk;
                // Removes the first row whose id matches and then stops; the break matters because
                // the loop bound was read before the removal.
                for (int i = 0, length = mSkyDiskDataList.size(); i < length; i++) {
                    tmpSkyDisk = mSkyDiskDataList.get(i);
                    if (skyDisk.id.equals(tmpSkyDisk.id)) {
                        mSkyDiskDataList.remove(i);
                        skyDiskFileAdapter.notifyDataSetChanged();
                        setRecyclerViewBg();
                        // At the root the displayed list, without pending-upload rows, is
                        // written as the new root cache.
                        if (pathIds.size() == 1) {
                            List<SkyDisk> rootCacheList = new ArrayList<SkyDisk>();
                            for (SkyDisk cached : mSkyDiskDataList) {
                                if (cached.status == SkyDisk.FILE_DONE) {
                                    rootCacheList.add(cached);
                                }
                            }
                            RCSApp.getInstance().getPreferences().edit().putString("SKY_ROOT_CACHE", JSON.toJSONString(rootCacheList)).commit();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * An empty list clears the background (resource 0); a non-empty list gets the bgcor2 color.
     */
    private void setRecyclerViewBg() {
        if (mSkyDiskDataList.size() > 0) {
            mSkyDiskListview.setBackgroundColor(getResources().getColor(R.color.bgcor2));
        } else {
            mSkyDiskListview.setBackgroundResource(0);
        }
    }

    /**
     * Any message whose what is 0 or more rebuilds the pending rows and reloads the current folder
     * with the spinner hidden.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0) {
                getWaitToSendList();
                getSkyDisksFromWeb(false);
            }
        }
    };


}
