/*
 * Lets the user view and edit a task description stored as a JSON array of text and image entries,
 * with each entry shown as a row of the list. Row order lives in mDesDataList, while each row's
 * content is kept in the adapter under the row's generated id. An existing description is parsed
 * after the first layout pass and shown read-only until the edit menu item turns editing on.
 * Picked images go in after the focused row, followed by a new text row. Saving turns the rows
 * back into JSON, compares the result with the starting description, uploads local images in the
 * background and then asks TaskMgr to update the task. A matching TaskChangeEvent closes the
 * screen, and with no task id onCreate finishes at once because firstCreate is true.
 */
package com.evrerel.ercs.task.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDesDelEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.evrerel.ercs.task.adapter.TaskDesEditAdapter;
import com.evrerel.ercs.task.adapter.TaskDesEditAdapter.DesData;
import com.evrerel.ercs.task.manager.TaskMgr;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives bus events through onEventMainThread and handles the image button and the title ok and
 * cancel buttons through onClick.
 */
public class TaskEditDesActivity extends BaseEventActivity implements View.OnClickListener {
    public static final String INTENT_TASK_DESCRIPTION = "Description";
    public static final String INTENT_TASK_TASKID = "taskId";
    /**
     * The description passed in, left unchanged so cancel and back can restore it and saving can
     * compare against it.
     */
    private String baseDescription;
    /**
     * Rows in display order; type 1 is text and type 0 is an image, and content is looked up in
     * the adapter by id.
     */
    private List<DesData> mDesDataList = new ArrayList<DesData>();
    private ImageButton mImageIb = null;
    private ListView mTaskListview = null;
    private TaskDesEditAdapter mTaskDesEditAdapter = null;
    /**
     * True while an upload runs; changeData(false) does nothing during that time.
     */
    private boolean isSaving = false;
    /**
     * True when there was no description to start with; cancel and back then close the screen
     * instead of returning to read-only mode.
     */
    private boolean firstCreate = false;
    private EditText mTitleEt;
    /**
     * Index of the row that last gained focus, or -1 when none has; it is the point where images
     * and text rows are inserted.
     */
    private int checkEditPosition = -1;
    private Dialog mLoadingDialog;
    private long taskId = 0;
    /**
     * Guards the one-time content load in the global layout listener.
     */
    private boolean isCreateActivity = false;

    /**
     * Extras are added only for a non-empty description and a positive id, so onCreate falls back
     * to null and 0.
     */
    public static void showActivity(Context mContext, String description, long taskId) {
        Intent intent = new Intent(mContext, TaskEditDesActivity.class);
        if (!TextUtils.isEmpty(description)) {
            intent.putExtra(INTENT_TASK_DESCRIPTION, description);
        }
        if (taskId > 0) {
            intent.putExtra(INTENT_TASK_TASKID, taskId);
        }
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseDescription = getIntent().getStringExtra(TaskEditDesActivity.INTENT_TASK_DESCRIPTION);
        taskId = getIntent().getLongExtra(TaskEditDesActivity.INTENT_TASK_TASKID, 0);
        if (taskId == 0) {
            firstCreate = true;
            changeData(false);
        } else {
            // An existing task with an empty description opens straight into editing.
            firstCreate = TextUtils.isEmpty(baseDescription);
            setContentView(R.layout.activity_task_editdes);
            initView();
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);

                    int displayHight = rect.bottom - rect.top;
                    int hight = decorView.getHeight();
                    // load the content once, after the first layout pass
                    if (!isCreateActivity) {
                        isCreateActivity = true;
                        initData(baseDescription);
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            // For an empty description the keyboard opens after 500 ms, once the list can hold the
            // empty edit row.
            if (firstCreate) {
                mTaskListview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyBoardUtil.openKeybord(TaskEditDesActivity.this);
                    }
                }, 500);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editdes_task, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Switches between read-only mode and edit mode. Swipe-back is off while editing. Read-only
     * mode hides the image button, gives the list 5 dp margins, removes the title ok and cancel
     * listeners, hides the title edit bar and closes the keyboard. mTitleEt stays null until a row
     * reports focus.
     */
    private void setEditEnable(boolean edit) {
        setSwipeBackEnable(!edit);
        mTaskDesEditAdapter.setEditEnable(edit);
        mTaskDesEditAdapter.notifyDataSetChanged();
        if (!edit) {
            mImageIb.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTaskListview.getLayoutParams();
            int margin = ThemeUtil.dpToPx(this, 5);
            lp.setMargins(margin, margin, margin, margin);
            mTaskListview.setLayoutParams(lp);
            findViewById(R.id.title_cancel_btn).setOnClickListener(null);
            findViewById(R.id.title_ok_btn).setOnClickListener(null);
            findViewById(R.id.title_edit_rl).setVisibility(View.GONE);
            if (mTitleEt != null) {
                KeyBoardUtil.closeKeybord(mTitleEt, this);
            }
        } else {
            mImageIb.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTaskListview.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            mTaskListview.setLayoutParams(lp);
            findViewById(R.id.title_cancel_btn).setOnClickListener(this);
            findViewById(R.id.title_ok_btn).setOnClickListener(this);
            findViewById(R.id.title_edit_rl).setVisibility(View.VISIBLE);
            KeyBoardUtil.openKeybord(this);
        }
    }

    /**
     * Sets FLAG_FULLSCREEN through the window attributes and adds FLAG_LAYOUT_NO_LIMITS;
     * setNotFullScreen clears both.
     */
    private void setFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void setNotFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is handled here; every item still goes on to super.
        if (item.getItemId() == R.id.action_edit) {
            setEditEnable(true);
        }
        return super.onOptionsItemSelected(item);
    }


    protected void initView() {
        setTitle(getResources().getString(R.string.task_des_title));
        // The navigation button closes the screen without saving.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mImageIb = (ImageButton) findViewById(R.id.image_ib);
        mImageIb.setOnClickListener(this);

        mTaskListview = (ListView) findViewById(R.id.task_rv);
        mTaskDesEditAdapter = new TaskDesEditAdapter(mDesDataList, this, ScreenUtil.getScreenWidth(this));
        mTaskListview.setAdapter(mTaskDesEditAdapter);

        // The EditText is stored on every focus change so the keyboard can be closed, but the
        // position only changes when focus is gained, so it keeps the last focused row.
        mTaskDesEditAdapter.setOnTaskEditListener(new TaskDesEditAdapter.OnTaskEditListener() {
            @Override
            public void onContentEdit(boolean hasFocus, EditText mTitleTv, int position) {
                mTitleEt = mTitleTv;
                if (hasFocus) {
                    checkEditPosition = position;
                }
            }
        });
    }

    /**
     * Called at the first load and again by cancel or back to discard edits. A non-empty
     * description is parsed again and shown read-only. An empty one gives a single 10-line text
     * row in edit mode.
     */
    private void initData(String description) {
        if (!TextUtils.isEmpty(description)) {
            checkEditPosition = -1;
            parseDesJson(description);
            setEditEnable(false);
        } else {
            addEditItem(10);
            setEditEnable(true);
        }
    }

    /**
     * Turns a stored JSON description into rows and adapter content. Entries with any type other
     * than "text" or "image" are skipped.
     */
    private void parseDesJson(String description) {
        mDesDataList.clear();
        MyLogger.getLogger().d("TaskEditDesActivity::parseDesJson, desArray=" + description);
        final JSONArray desArray = JSONArray.parseArray(description);
        int len = desArray.size();
        JSONObject object;

        for (int i = 0; i < len; i++) {
            object = desArray.getJSONObject(i);
            if ("text".equals(object.getString("type"))) {
                DesData desData = new DesData();
                desData.id = ViewUtil.generateViewId();
                desData.type = 1;
                // Only the final entry gets 10 lines if it is text; earlier text rows get 2.
                desData.editLine = (i == (len - 1)) ? 10 : 2;
                mDesDataList.add(desData);
                mTaskDesEditAdapter.putContent(desData.id, object.getString("content"));
            } else if ("image".equals(object.getString("type"))) {
                DesData desData = new DesData();
                desData.id = ViewUtil.generateViewId();
                desData.type = 0;
                String content = object.getString("content");
                // image size is encoded in the query part, e.g. "?h=..&w=.."
                String[] values = null;
                // A size is read only when "?" appears after the first character and "&" appears
                // somewhere in the content.
                if (content.indexOf("?") > 0 && content.indexOf("&") > 0) {
                    try {
                        values = content.substring(content.indexOf("?") + 1).split("&");
                    } catch (Exception e) {
                        MyLogger.getLogger().e("TaskDetailAdapter::ViewImageItemHolder", e);
                    }
                }
                // Content with no size, or without exactly two query parts, is treated as 0 by 0.
                if (values == null || values.length != 2) {
                    values = new String[2];
                    values[0] = "h=0";
                    values[1] = "w=0";
                }
                // Either key order is accepted. For "a.jpg?w=300&h=200" the parts are "w=300" and
                // "h=200": the first starts with w, so height comes from the second part as 200
                // and width from the first as 300. substring(2) skips the "h=" or "w=", and Float
                // parsing also accepts values such as "200.0".
                desData.imageHeight = values[0].startsWith("h") ? Float.valueOf(values[0].substring(2)).intValue() : Float.valueOf(values[1].substring(2)).intValue();
                desData.imageWidth = values[0].startsWith("w") ? Float.valueOf(values[0].substring(2)).intValue() : Float.valueOf(values[1].substring(2)).intValue();
                mDesDataList.add(desData);
                mTaskDesEditAdapter.putContent(desData.id, object.getString("content"));
            }

        }
        mTaskDesEditAdapter.notifyDataSetChanged();
    }

    /**
     * With no focused row the text row is appended. Otherwise it goes two places after the focused
     * row, just past the image that addImageItem has put at checkEditPosition + 1. Example: focus
     * 0, image at 1, text at 2.
     */
    private void addEditItem(int line) {
        DesData desData = new DesData();
        desData.id = ViewUtil.generateViewId();
        desData.type = 1;
        desData.editLine = line;
        if (checkEditPosition == -1) {
            mDesDataList.add(desData);
        } else {
            mDesDataList.add(checkEditPosition + 2, desData);
        }
        mTaskDesEditAdapter.notifyDataSetChanged();
    }

    private void addImageItem(String filePath) {
        int size;
        DesData desData = new DesData();
        desData.id = ViewUtil.generateViewId();
        desData.type = 0;
        // Reads only the image dimensions into options, without decoding pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int degree = BitmapUtil.readPictureDegree(filePath);
        // At 90 or 270 degrees of rotation the sides are swapped to match the shown orientation: a
        // 4000x3000 file becomes width 3000 and height 4000.
        if (degree == 90 || degree == 270) {
            desData.imageWidth = options.outHeight;
            desData.imageHeight = options.outWidth;
        } else {
            desData.imageWidth = options.outWidth;
            desData.imageHeight = options.outHeight;
        }
        // Stores the path in the same "?h=..&w=.." form that parseDesJson and the upload task
        // read.
        mTaskDesEditAdapter.putContent(desData.id, filePath + "?h=" + desData.imageHeight + "&w=" + desData.imageWidth);
        size = mDesDataList.size();
        int addEditLine = 2;
        // With no focused item the image goes after the last one, as if that item had focus, so
        // every image keeps a text item before it.
        if (checkEditPosition < 0) {
            checkEditPosition = size - 1;
        }
        // The text row the image follows is no longer the last row, so it shrinks to 2 lines.
        if (checkEditPosition >= 0 && checkEditPosition < size) {
            DesData tempData = mDesDataList.get(checkEditPosition);
            if (tempData.type == 1) {
                tempData.editLine = 2;
                mTaskDesEditAdapter.notifyDataSetChanged();
            }
        }
        // checkEditPosition is not moved, so each image from one pick goes right after the same
        // row and later ones end up above earlier ones.
        mDesDataList.add(checkEditPosition + 1, desData);
        mTaskDesEditAdapter.notifyDataSetChanged();
        // When the image follows the last row, the new text row becomes the last row and gets 10
        // lines; otherwise it gets 2. For an empty list both values are -1, so the image goes at 0
        // and the text row is appended.
        if (checkEditPosition == size - 1) {
            addEditLine = 10;
        }
        addEditItem(addEditLine);
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
        if (eventType instanceof TaskChangeEvent) {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            TaskChangeEvent taskChageEvent = (TaskChangeEvent) eventType;
            if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_UPDATE) {
                Task tempTask = (Task) taskChageEvent.getObject();
                if (tempTask.getTaskId() == taskId) {
                    finishActivity();
                }
            }
        } else if (eventType instanceof TaskDesDelEvent) {
            TaskDesDelEvent taskDesDelEvent = (TaskDesDelEvent) eventType;
            deleteImgItem(taskDesDelEvent.getDeleteId());
        }
    }

    /**
     * Removes the image row whose id matches and merges the text around it. With no match nothing
     * changes.
     */
    private void deleteImgItem(long deleteId) {
        int len = mDesDataList.size();
        int position = -1;
        DesData desData;
        for (int i = 0; i < len; i++) {
            desData = mDesDataList.get(i);
            if (desData.id == deleteId) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            // merge the text following the image into the text before it
            DesData nextData;
            DesData preData;
            String nextText = null;
            // When a row follows the image, its text is taken and the row is removed from both the
            // adapter and the list.
            if (position < len - 1) {
                nextData = mDesDataList.get(position + 1);
                nextText = mTaskDesEditAdapter.getContentStr(nextData.id);
                mTaskDesEditAdapter.removeContent(nextData.id);
                mDesDataList.remove(nextData);
            }
            // Expects a row before the image.
            preData = mDesDataList.get(position - 1);
            String preText = mTaskDesEditAdapter.getContentStr(preData.id);

            // Joins the two texts with a newline only when the following text is non-empty: "a"
            // and "b" become "a\nb", while "a" and "" stay "a".
            preText = new StringBuilder().append(TextUtils.isEmpty(preText) ? "" : preText)
                    .append(TextUtils.isEmpty(nextText) ? "" : "\n" + nextText).toString();
            mTaskDesEditAdapter.setContent(preData.id, preText);
            // The index is still right here, since the only row removed so far came after the
            // image.
            mDesDataList.remove(position);
            mTaskDesEditAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the JSON array from the rows in order. Whitespace-only content becomes "", and null
     * content stays null.
     */
    private String assemble() {
        JSONArray jsonArray = new JSONArray();
        String content;
        for (DesData desData : mDesDataList) {
            JSONObject object = new JSONObject();
            if (desData.type == 1) {
                object.put("type", "text");
            } else if (desData.type == 0) {
                object.put("type", "image");
            } else {
                continue;
            }
            content = mTaskDesEditAdapter.getContentStr(desData.id);
            if (content != null && content.length() > 0) {
                if (content.trim().length() == 0) {
                    content = "";
                }
            }
            object.put("content", content);
            jsonArray.add(object);
        }
        // Returns null when a description existed and everything was cleared down to one empty
        // entry; wantToUpdateDes treats that as clearing the description.
        return !TextUtils.isEmpty(baseDescription) && (jsonArray.size() == 1) && TextUtils.isEmpty(jsonArray.getJSONObject(0).getString("content")) ? null : jsonArray.toString();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * With needSave set, assembles the rows and saves. Otherwise, unless an upload is running, a
     * new description closes the screen and an existing one returns to read-only mode.
     */
    private void changeData(boolean needSave) {
        if (needSave) {
            wantToUpdateDes(assemble());
        } else {
            if (!isSaving) {
                if (firstCreate) {
                    finishActivity();
                } else {
                    setEditEnable(false);
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back while editing throws away the changes and consumes the key. Outside edit mode,
        // changeData(false) runs and the key still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTaskDesEditAdapter.isEdit()) {
                if (firstCreate) {
                    finishActivity();
                } else {
                    initData(baseDescription);
                }
                return true;
            }
            changeData(false);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.image_ib) {
            // Opening the chooser is limited by ViewUtil.canClick; its result comes back through
            // onActivityResult, which accepts request code 1.
            if (ViewUtil.canClick()) {
                ImageChooserActivity.startImageChooserActivitySingle(this, "\u9009\u62e9", "");
            }
        } else if (id == R.id.title_ok_btn) {
            changeData(true);
        } else if (id == R.id.title_cancel_btn) {
            if (firstCreate) {
                finishActivity();
            } else {
                initData(baseDescription);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each path in the "select_imgs" list is added in turn as an image row.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            ArrayList<String> resultArray = data.getStringArrayListExtra("select_imgs");
            if (resultArray != null && resultArray.size() > 0) {
                for (String path : resultArray) {
                    addImageItem(path);
                }
            }
        }
    }

    /**
     * A null or empty result while a description existed sends an empty description to clear it.
     * An unchanged description only leaves edit mode. Anything else goes through the upload task
     * before it is saved.
     */
    private void wantToUpdateDes(String description) {
        MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync, want parse description is " + description);
        if (TextUtils.isEmpty(description) && !TextUtils.isEmpty(baseDescription)) {
            TaskMgr.getInstance().updateTask(taskId, null, "", 0, null, -1);
        } else if (!TextUtils.isEmpty(description) && description.equals(baseDescription)) {
            changeData(false);
        } else {
            new DesImageUploadAsync(description).execute();
        }
    }

    /**
     * Parses the description once in its constructor and works on that array in the background.
     */
    private class DesImageUploadAsync extends AsyncTask<Void, Void, String> {
        JSONArray desArray = null;

        public DesImageUploadAsync(String description) {
            desArray = JSONArray.parseArray(description);
        }

        @Override
        protected void onPreExecute() {
            // Setting isSaving keeps changeData(false) from leaving edit mode until onPostExecute
            // runs.
            isSaving = true;
            // The loading dialog is created once and reused for later saves.
            if (mLoadingDialog == null) {
                mLoadingDialog = DialogFactory.getLoadingDialog(TaskEditDesActivity.this, "上传中…");
            }
            mLoadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONArray tempArray = new JSONArray();
            JSONObject object;
            UploadFileAsync.ResponseHandler responseHandler;
            String localPath;
            int len = desArray.size();
            for (int i = 0; i < len; i++) {
                object = desArray.getJSONObject(i);
                if ("image".equals(object.getString("type"))) {
                    // local images are compressed and uploaded; remote ones are kept as they are
                    localPath = object.getString("content").indexOf("?") >= 0
                            ? object.getString("content").substring(0, object.getString("content").indexOf("?")) : object.getString("content");
                    if (!localPath.startsWith("http://")) {
                        File file = new File(localPath);
                        // A compressed copy is uploaded when one is produced; otherwise the
                        // original file is used.
                        String newFile = BitmapUtil.getCompressFile(file.getAbsolutePath());
                        if (newFile != null) {
                            file = new File(newFile);
                        }
                        int[] bitmapInfo = BitmapUtil.imageCompressBack(file.getAbsolutePath());
                        responseHandler = UploadFileAsync.post("rest/uploadservices/upload", file, null);
                        MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync [" + responseHandler.statusCode + "]" + responseHandler.responseString);
                        if (responseHandler.statusCode == 200) {
                            JSONObject jsonObject = JSONObject.parseObject(responseHandler.responseString);
                            // The content becomes the returned "real_link" plus "?w=..&h=..", with
                            // width from bitmapInfo[0] and height from bitmapInfo[1]. parseDesJson
                            // reads the keys in either order.
                            object.put("content", jsonObject.getString("real_link") + "?w=" + bitmapInfo[0] + "&h=" + bitmapInfo[1]);
                            // Maps the uploaded content string to the local path in the task
                            // preferences; commit writes it before the loop goes on.
                            TaskMgr.getInstance().getTaskPreferences().edit().putString(object.getString("content"), localPath).commit();
                        } else {
                            MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync, http back error code=" + responseHandler.statusCode);
                            // One failed upload drops the whole save, and null is returned.
                            return null;
                        }
                    }

                }
                tempArray.add(object);
            }
            MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync, parse description is " + tempArray.toString());
            return tempArray.toString();
        }

        @Override
        protected void onPostExecute(String description) {
            // A null result posts an error TaskChangeEvent, which dismisses the dialog and leaves
            // the screen open.
            if (description != null) {
                TaskMgr.getInstance().updateTask(taskId, null, description, 0, null, -1);
            } else {
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_ERROR_UPDATE, null));
            }
            isSaving = false;
        }
    }
}
