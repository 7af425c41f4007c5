/*
 * Shows and manages the attachment files of one task, keyed by the task id passed in the launching
 * Intent. The list in dataList is filled first from a JSON cache in the app preferences, then from
 * the server, and each server result is written back to that cache. Files picked through the
 * chooser dialog are put at the top of the list as waiting entries for the adapter, which is given
 * the upload URL, the path list and the directory id. Upload events trigger a reload once nothing
 * is uploading. Deletes go to the server, then update the local Task's attachment count, the list
 * and the cache.
 */
package com.evrerel.ercs.task.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.TaskFileUploadEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.manager.UploadManager;
import com.evrerel.ercs.discover.skydisk.activity.FileChooseActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskDownFileActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskDownImageActivity;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskPreviewActivity;
import com.evrerel.ercs.discover.skydisk.adapter.SkyDiskFileAdapter;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Every path that changes dataList (cache, server, picker results, delete) changes that same
 * instance in place and then calls notifyDataSetChanged and setRecyclerViewBg, so the adapter and
 * the background stay in sync.
 */
public class TaskAttachmentActivity extends BaseEventActivity implements SwipeRefreshLayout.OnRefreshListener,
        SkyDiskFileAdapter.OnItemClickListener, SkyDiskFileAdapter.OnCancelClickListener {

    /**
     * Both showActivity helpers store the task id under the ID key and the DIR key, so a launch
     * through them gives attachmentDir the same value as taskId.
     */
    public final static String INTENT_TASKATTACHMENT_DIR = "task_attachment_dir";
    public final static String INTENT_TASKATTACHMENT_TITLE = "task_attachment_title";
    public final static String INTENT_TASKATTACHMENT_ID = "task_attachment_id";
    public final static String INTENT_TASKATTACHMENT_EMPTY = "task_attachment_empty";
    public final static String INTENT_TASKATTACHMENT_GUIDANG = "task_attachment_guidang";
    /**
     * Request code shared by FileChooseActivity and OpenSystemFile; onActivityResult compares
     * against it to read the "pathlist" extra.
     */
    private static int RESULT_SELECT_FILE = 1234;

    //文件的目录id
    private long attachmentDir;
    /**
     * initData replaces this default with the title extra, which may be null; initView treats null
     * and empty alike and falls back to the default label.
     */
    private String title = "";
    private long taskId;
    //下拉刷新
    private SwipeRefreshLayout mSwipeLayout = null;
    //文件列表recycler
    private RecyclerView mRecyclerView = null;
    //文件列表adapter
    private SkyDiskFileAdapter mAdapter = null;
    //文件列表data
    private List<SkyDisk> dataList = new ArrayList<SkyDisk>();
    //文件路径用于上传
    private List<String> path = new ArrayList<String>();

    /**
     * Read from the guidang extra; when true, onCreateOptionsMenu does not inflate the add menu,
     * so the add action is absent.
     */
    private boolean guidang = false;

    /**
     * No guidang extra is written here, so initData reads it as false and the add menu is shown.
     */
    public static void showActivity(Context context, String title, long taskId, boolean isEmpty) {
        Intent intent = new Intent(context, TaskAttachmentActivity.class);
        intent.putExtra(INTENT_TASKATTACHMENT_TITLE, title);
        intent.putExtra(INTENT_TASKATTACHMENT_ID, taskId);
        intent.putExtra(INTENT_TASKATTACHMENT_DIR, taskId);
        intent.putExtra(INTENT_TASKATTACHMENT_EMPTY, isEmpty);
        context.startActivity(intent);
    }

    /**
     * Same as the helper above, but also passes guidang, which hides the add menu when true.
     */
    public static void showActivity(Context context, String title, long taskId, boolean isEmpty,boolean guidang) {
        Intent intent = new Intent(context, TaskAttachmentActivity.class);
        intent.putExtra(INTENT_TASKATTACHMENT_TITLE, title);
        intent.putExtra(INTENT_TASKATTACHMENT_ID, taskId);
        intent.putExtra(INTENT_TASKATTACHMENT_DIR, taskId);
        intent.putExtra(INTENT_TASKATTACHMENT_EMPTY, isEmpty);
        intent.putExtra(INTENT_TASKATTACHMENT_GUIDANG, guidang);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_attachment);

        // initData must run first, because initView uses the title and builds the adapter from
        // attachmentDir and path.
        initData();
        initView();
        // A caller that passes isEmpty as true gets the choose-file dialog as soon as the screen
        // opens.
        boolean empty = getIntent().getBooleanExtra(INTENT_TASKATTACHMENT_EMPTY, false);
        if(empty){
            showChooseFileDialog();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!guidang) {
            getMenuInflater().inflate(R.menu.menu_skydisl_add, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add:
                // Records an analytics event before the picker dialog opens.
                MobclickAgent.onEvent(this, "TaskAddAttachment");
                showChooseFileDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initData() {
        // Missing extras default to 0; with attachmentDir at 0, loadDataFromServer sends no
        // task_id parameter.
        attachmentDir = getIntent().getLongExtra(INTENT_TASKATTACHMENT_DIR, 0);
        title = getIntent().getStringExtra(INTENT_TASKATTACHMENT_TITLE);
        taskId = getIntent().getLongExtra(INTENT_TASKATTACHMENT_ID, 0);
        guidang = getIntent().getBooleanExtra(INTENT_TASKATTACHMENT_GUIDANG, false);
        // The path list holds one empty-string entry before it is given to the adapter in
        // initView.
        path.add("");
    }

    private void initView() {
        setTitle(TextUtils.isEmpty(title) ? "附件" : title);
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mSwipeLayout.setOnRefreshListener(this);

        //设置recycler
        mRecyclerView = (RecyclerView) findViewById(R.id.task_attachment_rv);
        mRecyclerView.setHasFixedSize(true);
        //设置动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        //设置布局管理器
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this same dataList instance, so in-place edits followed by
        // notifyDataSetChanged are shown; assigning a new list to dataList would not be.
        mAdapter = new SkyDiskFileAdapter(dataList, this, HttpEqClient.HTTP_APP_SERVER + HttpEqClient.Sky.getUploadUrl(), null, path,
                Long.toString(attachmentDir));
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnCancelClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        // Posting defers the first load until after onCreate returns. getData(true, true) shows
        // any cached list at once and then still asks the server.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                getData(true, true);
            }
        });
    }

    /**
     * 获取文件信息,先从缓存SP读,再从服务端读,来更新当前附件列表
     *
     * @param needLoadFromSp 是否需要访问SP
     * @param needRefresh    是否需要刷新
     */
    private void getData(boolean needLoadFromSp, boolean needRefresh) {
        // Trace: (true, false) with a non-empty cache string shows the cache and returns. If the
        // cache string is empty it falls through to the server even when needRefresh is false.
        // (false, x) always goes to the server.
        if (needLoadFromSp) {
            try {
                String jsonStr = RCSApp.getInstance().getPreferences().getString("TASK_ATTACHEMENT_CACHE" + taskId, "");
                if (!TextUtils.isEmpty(jsonStr)) {
                    // A cached list that parses to null or empty leaves the current dataList as it
                    // is.
                    List<SkyDisk> list = JSON.parseArray(jsonStr, SkyDisk.class);
                    if (list != null && !list.isEmpty()) {
                        dataList.clear();
                        dataList.addAll(list);
                        mAdapter.notifyDataSetChanged();
                        setRecyclerViewBg();
                    }
                    if (!needRefresh) {
                        return;
                    }
                }
            }catch (Exception e){
                // A parse error in the cache is only logged; control continues to the server load
                // below.
                MyLogger.getLogger().e("TaskAttachmentActivity,getData error");
            }
        }
        // On pull-to-refresh the layout is already spinning, so the flag is set only when it is
        // not.
        if (!mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(true);
        }
        loadDataFromServer();
    }

    private void loadDataFromServer() {
        RequestParams requestParams = new RequestParams();
        // Only a positive directory id is sent as task_id.
        if (attachmentDir > 0) {
            requestParams.put("task_id", attachmentDir);
        }
        HttpEqClient.get(HttpEqClient.Sky.getSkyFiles(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("TaskAttachmentActivity load data failed");
                // On failure the spinner stops and the displayed list and cache stay as they were.
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d("TaskAttachmentActivity load data success");
                JSONObject jsonObject;
                try {
                    List<SkyDisk> skyDisks = new ArrayList<SkyDisk>();
                    // The response body is read as a JSON array with one object per file.
                    JSONArray list = JSON.parseArray(responseString);
                    int len = list.size();
                    // The stored Task's attachment count is set to the array length before the
                    // list is built. If getDataById returns null, the resulting exception is
                    // caught below, and the list and cache are left unchanged.
                    Task task = TaskDaoHelper.getInstance().getDataById(taskId);
                    task.setAttachNum(len);
                    TaskDaoHelper.getInstance().replaceTask(task);
                    for (int i = 0; i < len; ++i) {
                        jsonObject = list.getJSONObject(i);
                        SkyDisk skyDisk = new SkyDisk();
                        skyDisk.is_dir = jsonObject.getBoolean("is_dir");
                        skyDisk.createTime = jsonObject.getLongValue("create_time");
                        skyDisk.filePath = jsonObject.getString("path");
                        // The name is the text after the last '/', e.g. "/docs/report.pdf" gives
                        // "report.pdf"; with no '/', lastIndexOf is -1 and the whole path is used.
                        skyDisk.fileName = skyDisk.filePath.substring(skyDisk.filePath.lastIndexOf("/") + 1);
                        skyDisk.bytes = jsonObject.getLongValue("bytes");
                        skyDisk.fileSize = jsonObject.getString("size_string");
                        skyDisk.id = jsonObject.getString("id");
                        skyDisk.uploadCreator = jsonObject.getString("creator_id");
                        skyDisk.version = jsonObject.getString("version");
                        // Entries from the server are all marked FILE_DONE, unlike picked files,
                        // which start as FILE_WAITING.
                        skyDisk.status = SkyDisk.FILE_DONE;
                        skyDisks.add(skyDisk);
                    }
                    // The whole list is replaced, so waiting entries added from onActivityResult
                    // drop out of dataList here.
                    dataList.clear();
                    dataList.addAll(skyDisks);
                    mAdapter.notifyDataSetChanged();
                    setRecyclerViewBg();
                    // Saved under the same per-task key that getData reads; commit writes
                    // synchronously.
                    RCSApp.getInstance().getPreferences().edit()
                            .putString("TASK_ATTACHEMENT_CACHE" + taskId, JSON.toJSONString(skyDisks)).commit();
                } catch (Exception e) {
                    MyLogger.getLogger().e("SkyDiskActivity:getSkyByFid:JSON parsing failure", e);
                }
                // Runs whether parsing succeeded or threw, so the spinner always stops after a
                // response.
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        });
    }

    private void showChooseFileDialog() {
        // Position 0 opens ImageChooserActivity and position 1 opens FileChooseActivity with
        // RESULT_SELECT_FILE; other positions do nothing.
        String[] pickDir = new String[]{"选择相片", "选择文件"};
        DialogFactory.getListDialog(this, pickDir, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                        ImageChooserActivity.startImageChooserActivityFromSkyCloud(TaskAttachmentActivity.this, "上传", 9, "");
                        break;
                    case 1:
                        FileChooseActivity.showActivity(TaskAttachmentActivity.this, RESULT_SELECT_FILE);
                        break;
                    default:
                        break;
                }

            }
        }).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A result with no Intent data is ignored entirely, even when resultCode is RESULT_OK.
        if (data != null) {
            // On a non-OK result the chooser's "error_msg" extra, if any, is shown as a toast and
            // nothing is added.
            if (resultCode != RESULT_OK) {
                String ret = data.getStringExtra("error_msg");
                if (!TextUtils.isEmpty(ret)) {
                    Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                // Request code 1 is handled as an image selection whose paths are in the
                // "select_imgs" extra; a null or empty list adds nothing.
                if (requestCode == 1) {
                    if (data != null) { //上传图片
                        ArrayList<String> resultArray = data.getStringArrayListExtra("select_imgs");
                        if (resultArray != null) {
                            if (resultArray.size() > 0) {
                                long totalsize = 0;
                                List<File> mFileList = new ArrayList<File>();
                                List<SkyDisk> uploadSkyDiskList = new ArrayList<>();
                                int length = resultArray.size();
                                for (int i = 0; i < length; i++) {
                                    File file = new File(resultArray.get(i));
                                    mFileList.add(file);
                                    SkyDisk mfileSkyDisk = new SkyDisk();
                                    mfileSkyDisk.fileName = file.getName();
                                    mfileSkyDisk.status = SkyDisk.FILE_WAITING;
                                    mfileSkyDisk.filePath = resultArray.get(i);
                                    mfileSkyDisk.bytes = file.length();
                                    uploadSkyDiskList.add(mfileSkyDisk);
                                    totalsize += file.length();
                                }
                                // Picked images go to the top of the list as FILE_WAITING entries
                                // with the local path, name and size. They have no id and are not
                                // cached until a server reload replaces them.
                                dataList.addAll(0, uploadSkyDiskList);
                                mAdapter.notifyDataSetChanged();
                                setRecyclerViewBg();
                            }
                        }
                    }

                } else if (requestCode == RESULT_SELECT_FILE) {
                    // Files picked through RESULT_SELECT_FILE come in the "pathlist" extra and are
                    // turned into waiting entries exactly as the image branch does.
                    ArrayList<String> resultArray = data.getStringArrayListExtra("pathlist");
                    long totalsize = 0;
                    List<File> mFileList = new ArrayList<File>();
                    List<SkyDisk> uploadSkyDiskList = new ArrayList<>();
                    int length = resultArray.size();
                    for (int i = 0; i < length; i++) {
                        File file = new File(resultArray.get(i));
                        mFileList.add(file);
                        SkyDisk mfileSkyDisk = new SkyDisk();
                        mfileSkyDisk.fileName = file.getName();
                        mfileSkyDisk.status = SkyDisk.FILE_WAITING;
                        mfileSkyDisk.filePath = resultArray.get(i);
                        mfileSkyDisk.bytes = file.length();
                        uploadSkyDiskList.add(mfileSkyDisk);
                        totalsize += file.length();
                    }
                    // Inserted at index 0, so newly picked files appear above existing
                    // attachments.
                    dataList.addAll(0, uploadSkyDiskList);
                    mAdapter.notifyDataSetChanged();
                    setRecyclerViewBg();
                }
            }

        }
    }

    private void finishActivity() {
        finish();
    }

    @Override

    public void onEventMainThread(IEventType eventType) {
        if (eventType instanceof TaskFileUploadEvent) {
            if (!UploadManager.getInstance().hasFileUPloading()) {
                getData(false, false);
                Task task = TaskDaoHelper.getInstance().getDataById(taskId);
                TaskMgr.getInstance().getDynamicListFormWeb(task.getTaskId(), false, "updateTask");
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh skips the cache and goes straight to the server.
        getData(false, true);
    }


    /**
     * Opens any installed content picker for files of any type under the same request code.
     * ActivityNotFoundException, thrown when no app can handle it, is turned into a toast.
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
            Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancleClick(SkyDisk skyDisk) {
        //取消上传
        UploadManager.getInstance().cancelUpload(new File(skyDisk.filePath), skyDisk.fileName);
    }

    @Override
    public void onItemClick(SkyDisk skyDisk) {
        // A size of 0 only shows a toast; nothing is opened or downloaded.
        if (skyDisk.bytes == 0) {
            Toast.makeText(this, "这是个空文件", Toast.LENGTH_SHORT).show();
            return;
        }
        //检查缓存文件
        File file = new File(FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath);
        if (file.exists()) {
            FileSuffix.OpenFileIntent(file, this);
            return;
        } else {
            //检查是否支持在线打开
            if (FileSuffix.canPreview(skyDisk.fileName, this)) {
                SkyDiskPreviewActivity.showActivity(this, skyDisk, attachmentDir);
                return;
            }else {
                //处理文件下载
                //检查文件格式
                String[] fileEndingImage = getResources().getStringArray(R.array.fileEndingImage);
                if (FileSuffix.checkEndsWithInStringArray(skyDisk.fileName, fileEndingImage)) {
                    SkyDiskDownImageActivity.showActivity(this, skyDisk);
                    return;
                }else {
                    SkyDiskDownFileActivity.showActivity(this, skyDisk);
                }
            }
        }
    }

    @Override
    public void onDeleteClick(final SkyDisk skyDisk) {
        // Only the "删除" button's listener calls DeleteFile; "取消" has no listener.
        DialogFactory.getConfirmDialog(this, "文件删除后,所有成员均无法查看,确认删除?", "取消", "删除", null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteFile(skyDisk);
                    }
                }).show();
    }

    private void DeleteFile(final SkyDisk skyDisk) {
        RequestParams requestParams = new RequestParams();
        JSONArray jsonArray = new JSONArray();
        // The server takes a JSON array of paths; here it holds one path, and task_id is sent from
        // taskId rather than attachmentDir.
        jsonArray.add(skyDisk.filePath);
        requestParams.add("pathes", jsonArray.toString());
        requestParams.add("task_id", "" + taskId);
        HttpEqClient.delete(HttpEqClient.Sky.getSkyFiles(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure only a toast is shown; the list, the cache and the stored count stay
                // unchanged.
                Toast.makeText(TaskAttachmentActivity.this, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The stored count is decremented by one instead of being recounted from the
                // server.
                Task task = TaskDaoHelper.getInstance().getDataById(taskId);
                task.setAttachNum(task.getAttachNum() - 1);
                TaskDaoHelper.getInstance().replaceTask(task);
                int listLength = dataList.size();
                for (int index = 0; index < listLength; index++) {
                    // Matching is by server id, and the loop breaks after the first removal
                    // because listLength is stale once an element is gone.
                    if (skyDisk.id.equals(dataList.get(index).id)) {
                        dataList.remove(index);
                        mAdapter.notifyDataSetChanged();
                        setRecyclerViewBg();
                        // The cache is rewritten from the remaining dataList, so the next cached
                        // load no longer shows the deleted file.
                        RCSApp.getInstance().getPreferences().edit()
                                .putString("TASK_ATTACHEMENT_CACHE" + taskId, JSON.toJSONString(dataList)).commit();
                        break;
                    }
                }
            }
        });
    }

    private void setRecyclerViewBg() {
        // An empty list clears the background resource, and a non-empty one gets the bgcor2 color.
        if (dataList.size() > 0) {
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.bgcor2));
        } else {
            mRecyclerView.setBackgroundResource(0);
        }
    }
}
