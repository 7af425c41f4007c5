/*
 * Lets the user pick images from the device's media store, grouped by folder, and returns the
 * chosen paths to the calling activity as a result. The static launchers write the button text, a
 * pick limit, a pass-through string and a single or multi flag, and onCreate reads them back. A
 * background thread scans the media store, and its completion message makes the handler fill the
 * grid and build the folder popup. The selection is kept in the static mSelectedImage list, and
 * the title-bar buttons are recomputed from it on each SelectImageEvent and on each non-OK
 * REQUEST_GET_PIC result. In cloud mode, confirming first asks AuthMgr for resource states and
 * returns paths only once a ResourcesStatesEvent shows enough space.
 */
package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.authentication.ResourcesStatesEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.SelectImageEvent;
import com.evrerel.ercs.auth.bean.AuthResourcesStates;
import com.evrerel.ercs.auth.manager.AuthMgr;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.message.adapter.ImageChooserAdapter;
import com.evrerel.ercs.message.bean.ImageFloder;
import com.evrerel.ercs.message.view.ListImageDirPopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImageChooserActivity extends BaseEventActivity implements ListImageDirPopupWindow.OnImageDirSelected, View.OnClickListener {
    /**
     * Intent extra keys that onCreate reads and the launchers below write; the surplus value is
     * passed on to the adapter and to the image browser.
     */
    public static final String INTENT_SURPLUS_SIZE = "surplus_size";
    public static final String INTENT_BUTTON_TEXT = "button_text";
    public static final String INTENT_CHECK_TYPE = "check_type";
    public static final String INTENT_BACK_INFO = "back_info";

    /**
     * When this boolean extra is true, confirming runs a cloud-space check before any paths are
     * returned, instead of returning them at once.
     */
    public static final String FROM_SKY_CLOUD = "from_sky_cloud";

    /**
     * Result keys: the pass-through string from INTENT_BACK_INFO comes back unchanged under
     * RESPONSE_BACK_INFO_DATA, and the picked paths come back as a string ArrayList under
     * RESPONSE_TAKE_PIC_DATA.
     */
    public static final String RESPONSE_BACK_INFO_DATA = "back_info";
    public static final String RESPONSE_TAKE_PIC_DATA = "select_imgs";

    /**
     * Request codes handled in onActivityResult; all three launchers start this activity with
     * REQUEST_GET_PIC.
     */
    public static final int REQUEST_TAKE_PIC = 0;
    public static final int REQUEST_GET_PIC = 1;

    //多选
    public static final int START_FOR_MULTI = 0;
    //单选
    public static final int START_FOR_SINGLE = 1;

    private boolean isFromSkyCloud = false;
    /**
     * Byte total last compared against the free cloud space in onEventMainThread.
     */
    private long totalLength = 0L;

    private int mScreenHeight;

    private TextView mChooseDir;

    private RelativeLayout mBottomLy;

    private GridView mGirdView;
    private ImageChooserAdapter mAdapter;

    private Dialog mLoadingDialog;

    /**
     * allImages holds every scanned path, newest first, and gets the TAKE_PHOTO marker at index 0
     * from data2View; mImgs is one reused list that selected() rebuilds for a single folder.
     */
    private List<String> mImgs = new ArrayList<String>();
    private List<String> allImages = new ArrayList<String>();

    /**
     * Folder paths already turned into ImageFloder entries during the scan; the set is set to null
     * afterwards, so getImages can run only once per instance.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();

    private Dialog mProgressDialog;

    /**
     * Holds only folders with at least one counted image; data2View prepends a synthetic
     * all-images entry at index 0.
     */
    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

    /**
     * Static, so the selection can be handed to ImageBrowserActivity directly and read by event
     * handlers; initView clears it on every creation. The (ArrayList<String>) casts below rely on
     * it still being the ArrayList created here.
     */
    public static List<String> mSelectedImage = new ArrayList<String>();
    public static List<String> mOriginImage = new ArrayList<String>();

    private ListImageDirPopupWindow mListImageDirPopupWindow;

    private ImageView iv_msg_image_chooser_title_bar_back;
    private TextView tv_msg_image_chooser_title_bar_next;
    private TextView tv_msg_image_chooser_current_preview;

    /**
     * Name of the folder now shown in the grid, handed to the popup when it is built and each time
     * it opens.
     */
    private String selectedDirName;

    /**
     * When this names an existing file, the cloud size check and upload() send that file alone
     * instead of the selection, which is why the selection paths clear it before asking for
     * resource states.
     */
    public static String pic_file;        //拍照 发送时保存图片信息

    /**
     * Created during construction on the main thread, so handleMessage runs on the main thread
     * after the scan thread finishes; the message's what value is never checked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            data2View();
            // Without folders the popup is never built and stays null, so the bottom-bar click
            // returns early.
            if (mImageFloders.size() > 0) {
                initListDirPopupWindw();
            }
        }
    };

    /**
     * Defaults only; onCreate overwrites all three from the intent, using 1 for the type and 9 for
     * the limit when an extra is absent.
     */
    String buttonText = "确定";
    int start_type = START_FOR_SINGLE;
    int surplus = 9;

    /**
     * 多选
     * @param context
     * @param buttonText
     * @param surplus
     * @param back_info
     */
    public static void startImageChooserActivityMulti(Context context, String buttonText, int surplus, String back_info) {
        // The context must be an Activity because of the cast; the result comes back to its
        // onActivityResult under REQUEST_GET_PIC.
        Intent intent = new Intent(context, ImageChooserActivity.class);
        intent.putExtra(INTENT_BUTTON_TEXT, buttonText);
        intent.putExtra(INTENT_SURPLUS_SIZE, surplus);
        intent.putExtra(INTENT_BACK_INFO, back_info);
        intent.putExtra(INTENT_CHECK_TYPE, START_FOR_MULTI);
        ((Activity) context).startActivityForResult(intent, REQUEST_GET_PIC);
    }

    /**
     * 多选，上传到云盘
     * @param context
     * @param buttonText
     * @param surplus
     * @param back_info
     */
    public static void startImageChooserActivityFromSkyCloud(Context context, String buttonText, int surplus, String back_info) {
        Intent intent = new Intent(context, ImageChooserActivity.class);
        intent.putExtra(INTENT_BUTTON_TEXT, buttonText);
        intent.putExtra(INTENT_SURPLUS_SIZE, surplus);
        intent.putExtra(INTENT_BACK_INFO, back_info);
        intent.putExtra(INTENT_CHECK_TYPE, START_FOR_MULTI);
        // Same extras as the multi launcher, plus the flag that turns on the cloud-space check.
        intent.putExtra(FROM_SKY_CLOUD, true);
        ((Activity) context).startActivityForResult(intent, REQUEST_GET_PIC);
    }

    /**
     * 单选
     * @param context
     * @param buttonText
     * @param back_info
     */
    public static void startImageChooserActivitySingle(Context context, String buttonText, String back_info) {
        // No surplus extra is written here, so onCreate falls back to a limit of 9.
        Intent intent = new Intent(context, ImageChooserActivity.class);
        intent.putExtra(INTENT_BUTTON_TEXT, buttonText);
        intent.putExtra(INTENT_BACK_INFO, back_info);
        intent.putExtra(INTENT_CHECK_TYPE, START_FOR_SINGLE);
        ((Activity) context).startActivityForResult(intent, REQUEST_GET_PIC);
    }

    /**
     * Runs on the main thread from the handler, once the scan thread has filled allImages and
     * mImageFloders.
     */
    private void data2View() {
        if (mImageFloders.size() == 0) {
            Toast.makeText(this, "未扫描的图片", Toast.LENGTH_SHORT).show();
        }else {
            selectedDirName = "所有图片";
            mChooseDir.setText("所有图片");

            //默认头布局
            ImageFloder allImageFloder = new ImageFloder();
            allImageFloder.setDir("/所有图片");
            // get(0) is safe in this branch, because a folder is added only after one of its
            // images was appended to allImages. The count is taken before the marker is inserted,
            // so 5 scanned images give a count of 5 while the grid list holds 6 entries.
            allImageFloder.setFirstImagePath(allImages.get(0));
            allImageFloder.setCount(allImages.size());
            mImageFloders.add(0, allImageFloder);
        }

        // The marker goes in even when nothing was found, so the grid always gets at least this
        // one entry, and selected() expects it at index 0.
        allImages.add(0, "TAKE_PHOTO");
        mAdapter = new ImageChooserAdapter(this, allImages, R.layout.msg_image_chooser_grid_item, start_type, surplus);
        mGirdView.setAdapter(mAdapter);
    }

    private void initListDirPopupWindw() {
        // The popup height is 70% of the screen height truncated to int, for example 1920 px gives
        // 1344 px.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7), mImageFloders,
                LayoutInflater.from(this).inflate(R.layout.msg_image_chooser_list_dir, null), selectedDirName);

        mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Sets the activity window back to full opacity each time the popup closes.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        // A folder picked in the popup is delivered to selected(ImageFloder) below.
        mListImageDirPopupWindow.setOnImageDirSelected(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_chooser);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The screen height is cached here because initListDirPopupWindw needs it later.
        mScreenHeight = outMetrics.heightPixels;

        buttonText = getIntent().getStringExtra(INTENT_BUTTON_TEXT);
        // The default 1 equals START_FOR_SINGLE.
        start_type = getIntent().getIntExtra(INTENT_CHECK_TYPE, 1);
        surplus = getIntent().getIntExtra(INTENT_SURPLUS_SIZE, 9);
        isFromSkyCloud = getIntent().getBooleanExtra(FROM_SKY_CLOUD, false);

        // initView must run before getImages, since the scan's completion path uses mChooseDir and
        // mGirdView. The handler message is only processed after onCreate returns, so the
        // listeners from initEvent are in place by then.
        initView();
        getImages();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any dialog still showing so it does not outlive the activity's window.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // pic_file must already name the captured file; if it is null or the file is missing,
            // a toast is shown and the chooser stays open.
            case REQUEST_TAKE_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    if (pic_file == null || !(new File(pic_file).exists())) {
                        Toast.makeText(this, "照片拍摄出错无法发送，请检查权限或稍后再试!", Toast.LENGTH_SHORT).show();
                    }else {
                        // Cloud mode keeps pic_file, so the space check and upload() use this
                        // photo alone; the answer arrives as a ResourcesStatesEvent, and no
                        // loading dialog is shown on this path.
                        if (isFromSkyCloud){
                            AuthMgr.getInstance().getResourcesStates();
                        }else {
                            Intent intent = new Intent();
                            ArrayList<String> picArrayList = new ArrayList<>();
                            picArrayList.add(pic_file);
                            intent.putStringArrayListExtra(RESPONSE_TAKE_PIC_DATA, picArrayList);
                            intent.putExtra(RESPONSE_BACK_INFO_DATA, getIntent().getStringExtra(INTENT_BACK_INFO));
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }
                break;
            case REQUEST_GET_PIC:
                // An OK result confirms the same way as the next button: an empty selection only
                // shows a toast.
                if (resultCode == Activity.RESULT_OK) {
                    if (mSelectedImage.size() == 0) {
                        Toast.makeText(this, "至少选择一张图片发送", Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        if (isFromSkyCloud){
                            // Clears pic_file so that a photo from an earlier capture does not
                            // replace the selection in the size check and in upload().
                            pic_file = null;
                            AuthMgr.getInstance().getResourcesStates();
                        }else{
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra(RESPONSE_TAKE_PIC_DATA, (ArrayList<String>) mSelectedImage);
                            intent.putExtra(RESPONSE_BACK_INFO_DATA, getIntent().getStringExtra(INTENT_BACK_INFO));
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                } else {
                    // Any other result may follow a change to the shared selection, so the grid is
                    // redrawn and the buttons are recomputed by the same rules as the
                    // SelectImageEvent branch.
                    mAdapter.notifyDataSetChanged();

                    if (mSelectedImage.size() == 0) {
                        tv_msg_image_chooser_title_bar_next.setAlpha(0.4f);
                        tv_msg_image_chooser_current_preview.setAlpha(0.4f);
                        tv_msg_image_chooser_current_preview.setEnabled(false);

                        tv_msg_image_chooser_title_bar_next.setText(buttonText);
                    }else {
                        tv_msg_image_chooser_title_bar_next.setAlpha(1f);
                        tv_msg_image_chooser_current_preview.setAlpha(1f);
                        tv_msg_image_chooser_current_preview.setEnabled(true);

                        if (start_type == START_FOR_SINGLE) {
                            tv_msg_image_chooser_title_bar_next.setText(buttonText);
                        }else {
                            // In multi mode the count is appended, for example a button text of
                            // "Send" with 3 picked shows "Send(3)".
                            tv_msg_image_chooser_title_bar_next.setText(buttonText + "(" + mSelectedImage.size() + ")");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached only after the space check passes; it prefers an existing pic_file over the
     * selection, adds the pass-through string and finishes with RESULT_OK.
     */
    private void upload(){
        Intent intent = new Intent();

        if (pic_file != null && (new File(pic_file).exists())){
            ArrayList<String> picArrayList = new ArrayList<>();
            picArrayList.add(pic_file);
            intent.putStringArrayListExtra(RESPONSE_TAKE_PIC_DATA, picArrayList);
        }else {
            intent.putStringArrayListExtra(RESPONSE_TAKE_PIC_DATA, (ArrayList<String>) mSelectedImage);
        }

        intent.putExtra(RESPONSE_BACK_INFO_DATA, getIntent().getStringExtra(INTENT_BACK_INFO));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 利用ContentProvider扫描手机中的图片，在子线程中完成扫描并按文件夹归类
     */
    private void getImages() {
        MyLogger.getLogger().i("get images!");

        // Without mounted external storage the scan is skipped entirely: no dialog is shown, the
        // handler never fires, and the grid never gets an adapter.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }

        // The handler dismisses this dialog once the scan thread posts its message.
        mProgressDialog = DialogFactory.getLoadingDialog(this, "正在加载图片…");
        mProgressDialog.show();

        // The thread writes allImages, mImageFloders and mDirPaths without locking; the main
        // thread reads them only after the completion message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyLogger.getLogger().i("thread run!");

                // Uses the application's ContentResolver and asks for rows whose MIME type is one
                // of three strings, newest modification first, which sets the order of allImages.
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = RCSApp.getInstance().getContentResolver();

                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png", "image/jpg"}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                String firstImage = null;
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    // Empty paths and paths containing that cache fragment are skipped before any
                    // file check.
                    if (TextUtils.isEmpty(path) || path.contains("QyFeix/cache")){
                        continue;
                    }

                    File file = new File(path);
                    // An image is added to allImages before its parent is checked, so a file in a
                    // hidden folder still shows under all images but gets no folder entry.
                    if (file == null || !file.exists() || file.isHidden()) {
                        continue;
                    }else {
                        allImages.add(path);
                    }

                    File parentFile = file.getParentFile();
                    if (parentFile == null || !parentFile.exists() || parentFile.isHidden()) {
                        continue;
                    }

                    if (firstImage == null) {
                        firstImage = path;
                    }

                    // The absolute parent path is the folder key, and because rows come newest
                    // first, the first image met in a folder becomes its cover image.
                    String dirPath = parentFile.getAbsolutePath();

                    //利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来还是相当恐怖的~~）
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    }else {
                        mDirPaths.add(dirPath);
                    }

                    //初始化imageFloder
                    ImageFloder imageFloder = new ImageFloder();
                    imageFloder.setDir(dirPath);
                    imageFloder.setFirstImagePath(path);

                    // A parent that cannot be listed is skipped, but its path stays in mDirPaths,
                    // so later images from it are not retried.
                    if (parentFile.list() == null) {
                        continue;
                    }

                    // The count comes from the directory listing, not from the query rows. The
                    // suffix test is case-sensitive, so a file named photo.JPG is not counted
                    // here.
                    int picSize = parentFile.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if ((pathname.getName().endsWith(".jpg")) || (pathname.getName().endsWith(".png")) || pathname.getName().endsWith(".jpeg")) {
                                if (pathname.isHidden() || !pathname.exists()) {
                                    return false;
                                }else {
                                    return true;
                                }
                            }
                            return false;
                        }
                    }).length;

                    // A folder with a count of zero is left out of the popup, though its images
                    // remain in allImages.
                    if (picSize > 0) {
                        imageFloder.setCount(picSize);
                        mImageFloders.add(imageFloder);
                    }
                }

                // The cursor is closed only after all rows are read; after the next line mDirPaths
                // is null.
                mCursor.close();
                mDirPaths = null;  //help gc
                //通知Handler扫描图片完成
                mHandler.sendEmptyMessage(0x110);
            }
        }).start();

    }

    private void initView() {
        mGirdView = (GridView) findViewById(R.id.gv_msg_image_chooser);
        mChooseDir = (TextView) findViewById(R.id.tv_msg_image_chooser_current_choose);

        iv_msg_image_chooser_title_bar_back = (ImageView) findViewById(R.id.iv_msg_image_chooser_title_bar_back);
        tv_msg_image_chooser_title_bar_next = (TextView) findViewById(R.id.tv_msg_image_chooser_title_bar_next);
        tv_msg_image_chooser_current_preview = (TextView) findViewById(R.id.tv_msg_image_chooser_current_preview);

        mBottomLy = (RelativeLayout) findViewById(R.id.rl_msg_image_chooser_bottom);
        // Preview stays disabled until a selection exists; the refresh code enables it again.
        tv_msg_image_chooser_current_preview.setEnabled(false);

        // Clearing the static list here makes each new chooser start with nothing selected, even
        // though the list outlives instances.
        mSelectedImage.clear();
        tv_msg_image_chooser_title_bar_next.setText(buttonText);
    }

    private void initEvent() {
        /**
         * 为底部的布局设置点击事件，弹出popWindow
         */
        mBottomLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is null until a scan that found folders has finished.
                if (mListImageDirPopupWindow == null || mImageFloders.size() == 0) {
                    return;
                }

                mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
                mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);

                // setName runs after the popup is shown, passing in the folder that is shown now.
                mListImageDirPopupWindow.setName(selectedDirName);
            }
        });

        // The library's PauseOnScrollListener pauses image loading while the grid scrolls and
        // while it flings.
        mGirdView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        tv_msg_image_chooser_current_preview.setVisibility(View.VISIBLE);
        // Starts at 0.5 alpha; the refresh code later uses 0.4 when nothing is picked and 1
        // otherwise.
        tv_msg_image_chooser_current_preview.setAlpha(0.5f);

        //Click event
        iv_msg_image_chooser_title_bar_back.setOnClickListener(this);
        tv_msg_image_chooser_title_bar_next.setOnClickListener(this);
        tv_msg_image_chooser_current_preview.setOnClickListener(this);
    }

    @Override
    public void selected(ImageFloder floder) {
        //重新选择图片文件夹
        if (floder.getDir().equals("/所有图片")){
            // The check keeps a single marker at index 0, so switching back to all images several
            // times does not add more.
            if (!allImages.get(0).equals("TAKE_PHOTO")){
                allImages.add(0, "TAKE_PHOTO");
            }

            // Each folder switch builds a new adapter instead of updating the existing one.
            mAdapter = new ImageChooserAdapter(this, allImages, R.layout.msg_image_chooser_grid_item, start_type, surplus);
            mGirdView.setAdapter(mAdapter);

            mChooseDir.setText("所有图片");
            selectedDirName = "所有图片";
            mListImageDirPopupWindow.dismiss();
        }else {
            File mImgDir = new File(floder.getDir());
            //禁忌同名文件，禁忌用Contains方法
            mImgs.clear();

            // Exact parent equality takes only direct children: for /a/b, the file /a/b/c.jpg
            // matches, while /a/bc/d.jpg and /a/b/sub/e.jpg do not. The TAKE_PHOTO marker has a
            // null parent, so folder views never include it.
            for (String imagePath : allImages) {
                String pPath = new File(imagePath).getParent();

                if (mImgDir.getAbsolutePath().equals(pPath)) {
                    mImgs.add(imagePath);
                }
            }

            mAdapter = new ImageChooserAdapter(this, mImgs, R.layout.msg_image_chooser_grid_item, start_type, surplus);
            mGirdView.setAdapter(mAdapter);

            selectedDirName = floder.getName();
            mChooseDir.setText(floder.getName());
            mListImageDirPopupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_msg_image_chooser_title_bar_back:
                // Back finishes with RESULT_CANCELED and no data.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_msg_image_chooser_title_bar_next:
                if (mSelectedImage.size() == 0) {
                    Toast.makeText(this, "至少选择一张图片发送", Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    if (isFromSkyCloud){
                        //上传之前，检查是否能够上传到云盘
                        if (mLoadingDialog == null) {
                            mLoadingDialog = DialogFactory.getLoadingDialog(this, "上传中…");
                        }
                        mLoadingDialog.show();
                        pic_file = null;
                        AuthMgr.getInstance().getResourcesStates();
                    }else {
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra(RESPONSE_TAKE_PIC_DATA, (ArrayList<String>) mSelectedImage);
                        intent.putExtra(RESPONSE_BACK_INFO_DATA, getIntent().getStringExtra(INTENT_BACK_INFO));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.tv_msg_image_chooser_current_preview:
                // Both modes pass the live static selection starting at index 0, along with the
                // pick limit; they differ only in the button label and the boolean flag.
                if (start_type == START_FOR_SINGLE) {
                    ImageBrowserActivity.startImageBrowserActivityFromPreview(this, (ArrayList<String>) mSelectedImage, 0, "发送", true, surplus);
                }else {
                    ImageBrowserActivity.startImageBrowserActivityFromPreview(this, (ArrayList<String>) mSelectedImage, 0, "完成", false, surplus);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        // Dims both buttons to 0.4 and disables preview when nothing is picked; otherwise restores
        // full opacity, enables preview and, in multi mode, appends the count.
        if (iEventType instanceof SelectImageEvent) {
            if (mSelectedImage.size() != 0) {
                tv_msg_image_chooser_title_bar_next.setAlpha(1f);
                tv_msg_image_chooser_current_preview.setAlpha(1f);
                tv_msg_image_chooser_current_preview.setEnabled(true);

                if (start_type == START_FOR_SINGLE) {
                    tv_msg_image_chooser_title_bar_next.setText(buttonText);
                }else {
                    tv_msg_image_chooser_title_bar_next.setText(buttonText + "(" + mSelectedImage.size() + ")");
                }
            }else {
                tv_msg_image_chooser_title_bar_next.setAlpha(0.4f);
                tv_msg_image_chooser_current_preview.setAlpha(0.4f);
                tv_msg_image_chooser_current_preview.setEnabled(false);

                tv_msg_image_chooser_title_bar_next.setText(buttonText);
            }
        }else if (iEventType instanceof ResourcesStatesEvent) {
            // The dialog is dismissed for any result; a result other than 1 does nothing more and
            // leaves the chooser open.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            ResourcesStatesEvent mEvent = (ResourcesStatesEvent) iEventType;
            if (mEvent.getResult() == 1) {
                AuthResourcesStates states = mEvent.getStates();
                // Missing states or resources end the chooser with RESULT_CANCELED and an
                // error_msg extra.
                if (states == null || states.getResources() == null) {
                    Intent intent = new Intent();
                    intent.putExtra("error_msg", "服务器数据错误，上传失败");
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                    return;
                }

                // Available space is free plus paid minus used; for example 1000 + 500 - 1200
                // gives 300, so a total of 250 leads to upload() while 400 leads to the cancel
                // path. The value is compared directly against byte counts from File.length.
                long canUsedSpace = states.getResources().getCloud_free() + states.getResources().getCloud_paid() - states.getResources().getCloud_used();
                // A captured photo counts alone; otherwise the whole selection is summed.
                if (pic_file != null && (new File(pic_file).exists())) {
                    totalLength = (new File(pic_file)).length();
                }else {
                    totalLength = getImagesSize(mSelectedImage);
                }

                MyLogger.getLogger().i("canUsedSpace : " + canUsedSpace + "; ImagesTotalLength : " + totalLength);
                // Equal values count as enough space.
                if (canUsedSpace >= totalLength) {
                    upload();
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("error_msg", "云盘空间不足，上传失败");
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
    }

    /**
     * File.length returns 0 for a missing path, so missing files add nothing, and an empty list
     * gives 0.
     */
    private long getImagesSize(List<String> images) {
        long result = 0;

        for (int i=0; i<images.size(); i++) {
            // Each image adds its length on disk in bytes.
            result += new File(images.get(i)).length();
        }

        return result;
    }
}
