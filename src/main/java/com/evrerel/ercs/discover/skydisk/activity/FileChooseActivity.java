/*
 * Lets the user browse external storage, select up to nine files and, after a cloud space check,
 * return their paths to the caller. getRootFiles fills the list the adapter renders, putting a
 * back-marker row first in any subdirectory. onItemClick either navigates or toggles a selection,
 * keeping fileSelect, selectedFilePaths and filesTotalLength in step. The upload button shows a
 * loading dialog and asks AuthMgr for resource states. The answer arrives later as a
 * ResourcesStatesEvent, which ends the activity with RESULT_OK and "pathlist", or with
 * RESULT_CANCELED and an "error_msg" extra.
 */
package com.evrerel.ercs.discover.skydisk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.authentication.ResourcesStatesEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.bean.AuthResourcesStates;
import com.evrerel.ercs.auth.manager.AuthMgr;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.discover.skydisk.adapter.FileChooseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileChooseActivity extends BaseEventActivity implements FileChooseAdapter.OnItemClickListener {
    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_title;
    private TextView tv_title_bar_next;
    /**
     * Marker placed first in the list in subdirectories; onItemClick treats any item that is not a
     * File as this "go up" row.
     */
    private Object reBackObject;
    File sdRoot;
    /**
     * Holds the parent of the directory being shown, because getRootFiles overwrites it; the back
     * row navigates there.
     */
    String rootpath;
    private List<Object> fileList = new ArrayList<Object>();
    private RecyclerView mFileListview = null;
    private FileChooseAdapter fileChooseAdapter = null;
    private Dialog mLoadingDialog;
    /**
     * Running total, in bytes, of the selected files, compared against the remaining cloud space.
     */
    private long filesTotalLength = 0;
    /**
     * Keyed by absolute path and shared with the adapter. Every value is true, so only the
     * presence of a key matters, and its size drives the upload button label.
     */
    HashMap<String, Boolean> fileSelect = new HashMap<String, Boolean>();
    /**
     * The same paths in selection order, returned to the caller as "pathlist".
     */
    List<String> selectedFilePaths = new ArrayList<String>();

    /**
     * The caller receives the result in onActivityResult under the given requestCode.
     */
    public static void showActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FileChooseActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_choose);

        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        tv_title_bar_next.setVisibility(View.VISIBLE);
        mFileListview = (RecyclerView) findViewById(R.id.file_rv);
        mFileListview.setLayoutManager(new LinearLayoutManager(this));
        fileChooseAdapter = new FileChooseAdapter(FileChooseActivity.this, fileList, fileSelect);
        fileChooseAdapter.setOnItemClickListener(this);
        mFileListview.setAdapter(fileChooseAdapter);
        // Created before the first getRootFiles call so that back rows have a marker to hold.
        reBackObject = new Object();
        tv_title_bar_title.setText("文件");
        // Starts disabled because nothing is selected yet.
        setUploadTv();
        rl_title_bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        tv_title_bar_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLoadingDialog == null) {
                    mLoadingDialog = DialogFactory.getLoadingDialog(FileChooseActivity.this, "上传中…");
                }
                mLoadingDialog.show();
                // The reply comes back asynchronously as a ResourcesStatesEvent, and the dialog
                // stays up until it arrives.
                AuthMgr.getInstance().getResourcesStates();
            }
        });
        // When storage is not mounted, no files are listed.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdRoot = Environment.getExternalStorageDirectory();
            rootpath = sdRoot.getAbsolutePath();
            getRootFiles(sdRoot.getAbsolutePath());
        }
    }

    public void getRootFiles(String path) {
        File f = new File(path);
        // For example, showing /storage/emulated/0/Download sets rootpath to /storage/emulated/0,
        // so the back row goes up exactly one level.
        rootpath = f.getParent();
        File[] files = f.listFiles();
        fileList.clear();
        // The storage root gets no back row, so the user cannot browse above it.
        if (!path.equals(sdRoot.getAbsolutePath())) {
            fileList.add(reBackObject);
        }

        List<File> filelist = new ArrayList<File>();
        // listFiles returns null for a path it cannot list, and the view then shows only the back
        // row.
        if (files != null) {
            for (File file : files) {
                filelist.add(file);
            }
        }
        compareList(filelist);
        fileList.addAll(filelist);
        fileChooseAdapter.notifyDataSetChanged();
    }

    public void setUploadTv() {
        // For example, three selections give an enabled "上传(3)" at full opacity, and none gives a
        // disabled "上传" at 0.4 alpha.
        if (fileSelect == null || fileSelect.size() <= 0) {
            tv_title_bar_next.setEnabled(false);
            tv_title_bar_next.setAlpha(0.4f);
            tv_title_bar_next.setText("上传");
        } else {
            tv_title_bar_next.setEnabled(true);
            tv_title_bar_next.setAlpha(1f);
            tv_title_bar_next.setText("上传(" + fileSelect.size() + ")");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void finishActivity() {
        this.finish();
    }

    /**
     * 状态验证
     *
     * @param iEventType
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof ResourcesStatesEvent) {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            ResourcesStatesEvent mEvent = (ResourcesStatesEvent) iEventType;
            // A result of 1 counts as success; any other value keeps the activity and the
            // selection open, and a toast asks the user to retry.
            if (mEvent.getResult() == 1) {
                AuthResourcesStates states = mEvent.getStates();
                if (states == null || states.getResources() == null) {
                    Intent intent = new Intent();
                    intent.putExtra("error_msg", "服务器数据错误，上传失败");
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                    return;
                }
                // Remaining bytes are free plus paid minus used. For example, 1000 + 500 − 1200 =
                // 300, so a selection totalling 300 passes the >= test and one totalling 301
                // fails.
                long canUsedSpace = states.getResources().getCloud_free()
                        + states.getResources().getCloud_paid()
                        - states.getResources().getCloud_used();
                MyLogger.getLogger().i("canUsedSpace : " + canUsedSpace + "; filesTotalLength : " + filesTotalLength);
                if (canUsedSpace >= filesTotalLength) {
                    upload();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("error_msg", "云盘空间不足，上传失败");
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            } else {
                Toast.makeText(FileChooseActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 返回选中的文件路径
     */
    private void upload() {
        Intent intent = new Intent();
        // The cast holds because the field is created as an ArrayList.
        intent.putStringArrayListExtra("pathlist", (ArrayList<String>) selectedFilePaths);
        setResult(RESULT_OK, intent);
        finish();
        filesTotalLength = 0;

    }

    @Override
    public void onItemClick(Object object) {
        if (object instanceof File) {
            File file = (File) object;
            if (file.isDirectory()) {
                getRootFiles(file.getAbsolutePath());
            } else {
                // Tapping a selected file again deselects it, removing it from both collections.
                if (fileSelect.containsKey(file.getAbsolutePath())) {
                    fileSelect.remove(file.getAbsolutePath());
                    selectedFilePaths.remove(file.getAbsolutePath());
                    // Keeps the total from going below zero if the file is now larger than it was
                    // when added.
                    if (filesTotalLength >= file.length()) {
                        filesTotalLength -= file.length();
                    }
                } else {
                    // The checks run in order: nine-file limit, a space in the name, then size.
                    // Each rejection returns before any state changes, so no refresh happens.
                    if (fileSelect.size() == 9) {
                        Toast.makeText(FileChooseActivity.this, "你最多只能选择9个文件",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (file.getName().contains(" ")) {
                        Toast.makeText(FileChooseActivity.this, "文件名称含有特殊字符，无法上传",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 200 * 1024 * 1024 = 209,715,200 bytes; a file of exactly that size is
                    // accepted.
                    if (file.length() > 200 * 1024 * 1024) { // 单个文件最大200M
                        DialogFactory.getSingleConfirmDialog(FileChooseActivity.this, "你选择的文件超过200M，无法上传", "我知道了", null).show();
                        return;
                    }
                    filesTotalLength += file.length();
                    fileSelect.put(file.getAbsolutePath(), true);
                    selectedFilePaths.add(file.getAbsolutePath());
                }
                setUploadTv();
                fileChooseAdapter.notifyDataSetChanged();
            }
        } else {
            // Any item that is not a File is the back marker, which navigates to the parent
            // directory.
            getRootFiles(rootpath);
        }

    }

    /**
     * Sorts in place with directories before files, each group ordered by name ignoring case; for
     * example [b.txt, Docs/, a.txt] becomes [Docs/, a.txt, b.txt].
     */
    public void compareList(List<File> mList) {
        Collections.sort(mList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                } else if (!file1.isDirectory() && file2.isDirectory()) {
                    return 1;
                }
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });
    }

}
