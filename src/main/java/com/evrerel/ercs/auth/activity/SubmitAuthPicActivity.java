/*
 * Shows either a photo or a scanned QR code for team authentication and submits it. In photo mode,
 * FileUploadAsync compresses and uploads the image. Its UploadAuthorizationPicEvent brings the
 * returned links to onEventMainThread, which passes them to AuthMgr.authorization. In QR mode the
 * code goes straight to AuthMgr.authorization. The resulting AuthorizeEvent sets the login
 * corporation's authed flag to 2 and opens the result page, while tv_button lets the user pick
 * another image or rescan.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.authentication.AuthorizeEvent;
import com.evrerel.ercs.app.event.authentication.UploadAuthorizationPicEvent;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.manager.AuthMgr;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 *
 Title: SubmitAuthPicActivity.java
 Description: 认证提交界面
 */
public class SubmitAuthPicActivity extends BaseEventActivity implements View.OnClickListener {
    Button    btnSubmit;
    ImageView imgPreview;
    ImageView imgSeal;
    TextView  tvQRCode;
    TextView  tvButton;

    /**
     * Mode taken from the isPic extra; only one of picFile and QRCode is filled from the intent.
     */
    private boolean isPic = true;
    private String  picFile;
    private String  QRCode;
    /**
     * Created on the first submit and used through the whole upload and authorize chain.
     * hideDialog dismisses it when an event arrives or the activity is destroyed.
     */
    private Dialog  mLoadingDialog;

    private final String TAG = "SubmitAuthPicActivity";

    /**
     * @param context
     * @param obj     图片路径或二维码内容
     * @param isPic   是否是图片模式
     */
    public static void showActivity(Context context, String obj, boolean isPic) {
        // Stores obj under picFile or QRCode depending on the mode, plus the mode flag; initData
        // reads them back with the same keys.
        Intent intent = new Intent(context, SubmitAuthPicActivity.class);
        if (isPic) {
            intent.putExtra("picFile", obj);
        } else {
            intent.putExtra("QRCode", obj);
        }
        intent.putExtra("isPic", isPic);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading dialog still showing, so it does not outlive the activity.
        hideDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_auth_pic);
        initData();
        initView();
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        // Any upload event dismisses the dialog. Only result 1 goes further, and after a failed
        // upload onPostExecute has already shown a toast.
        if (iEventType instanceof UploadAuthorizationPicEvent) {
            hideDialog();
            UploadAuthorizationPicEvent mEvent = (UploadAuthorizationPicEvent) iEventType;
            if (mEvent.getResult() == 1) {
                // The upload counts as empty only when both links are empty; one link is enough to
                // go on.
                if (TextUtils.isEmpty(mEvent.getOriginal_link()) && TextUtils.isEmpty(mEvent.getSmall_link())) {
                    Toast.makeText(this, "图片为空，请重试!", Toast.LENGTH_SHORT).show();
                } else {
                    AuthMgr.getInstance().authorization(mEvent.getOriginal_link(), mEvent.getSmall_link(), null);
                }
            }
        } else if (iEventType instanceof AuthorizeEvent) {
            hideDialog();
            AuthorizeEvent mEvent = (AuthorizeEvent) iEventType;
            if (mEvent.getResult() == 1) {
                // A successful authorize opens the result page with the picture path in photo mode
                // or the QR text otherwise; nothing opens if that value is empty.
                AccountManager.getInstance().getAccount().getLoginCorporation().setAuthed(2);
                if (isPic && !TextUtils.isEmpty(picFile)) {
                    SubmitResultActivity.showActivity(this, picFile, true);
                } else if (!TextUtils.isEmpty(QRCode)) {
                    SubmitResultActivity.showActivity(this, QRCode, false);
                }
            } else {
                Toast.makeText(this, "提交失败!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initView() {
        setTitle("认证团队");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imgPreview = (ImageView) findViewById(R.id.imageView);
        imgSeal = (ImageView) findViewById(R.id.seal);
        tvQRCode = (TextView) findViewById(R.id.tv_qrcode);
        tvButton = (TextView) findViewById(R.id.tv_button);
        if (isPic) {
            imgPreview.setVisibility(View.VISIBLE);
            imgSeal.setVisibility(View.VISIBLE);
            tvQRCode.setVisibility(View.GONE);
            tvButton.setText("重新拍照上传");
            ImageLoader.getInstance().displayImage("file://" + picFile, imgPreview);
        } else {
            imgPreview.setVisibility(View.GONE);
            imgSeal.setVisibility(View.GONE);
            tvQRCode.setVisibility(View.VISIBLE);
            tvButton.setText("重新扫一扫");
            tvQRCode.setText(QRCode);
        }

        btnSubmit = (Button) findViewById(R.id.button);
        btnSubmit.setOnClickListener(this);
        tvButton = (TextView) findViewById(R.id.tv_button);
        tvButton.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing isPic extra means QR mode.
        isPic = intent.getBooleanExtra("isPic", false);
        if (isPic) {
            picFile = intent.getStringExtra("picFile");
        } else {
            QRCode = intent.getStringExtra("QRCode");
        }
    }

    @Override
    public void onClick(View view) {
        // Every tap is throttled by ViewUtil.canClick before any branch runs.
        if (ViewUtil.canClick()) {
            switch (view.getId()) {
                case R.id.button:
                    // The dialog is shown before validation, so each rejected case below must
                    // dismiss it again.
                    if (mLoadingDialog == null) {
                        mLoadingDialog = DialogFactory.getLoadingDialog(this, "正在提交…");
                    }
                    mLoadingDialog.show();
                    // QR mode submits the code directly. An empty code shows a toast and dismisses
                    // the dialog at once.
                    if (!isPic) {
                        if (!TextUtils.isEmpty(QRCode)) {
                            AuthMgr.getInstance().authorization(null, null, QRCode);
                        } else {
                            Toast.makeText(this, "二维码为空，请重试!", Toast.LENGTH_SHORT).show();
                            hideDialog();
                        }
                    } else {
                        // In photo mode with an empty path, nothing is sent and the dialog is
                        // dismissed.
                        if (isPic && !TextUtils.isEmpty(picFile)) {
                            upLoadPic();
                        } else {
                            Toast.makeText(this, "图片为空，请重试!", Toast.LENGTH_SHORT).show();
                            hideDialog();
                        }
                    }
                    break;

                case R.id.tv_button:
                    if (isPic) {
                        // Photo mode opens a single-image chooser; QR mode starts a new scan.
                        ImageChooserActivity.startImageChooserActivitySingle(this, "确定", "");
                    } else {
                        CaptureActivity.startActivityForResult(this);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 0:
                // Request code 0 only shows picFile again if that file exists; picFile itself is
                // not changed here.
                if (picFile == null || !new File(picFile).exists()) {
                    Toast.makeText(this, "照片拍摄出错无法发送，请检查权限或稍后再试!", Toast.LENGTH_SHORT).show();
                } else {
                    ImageLoader.getInstance().displayImage("file://" + picFile, imgPreview);
                }

                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        // Takes the first selected image as the new picFile. A missing list keeps
                        // the old path, and any exception is only printed.
                        ArrayList<String> select_imgs = data.getStringArrayListExtra("select_imgs");
                        if (select_imgs != null) {

                            picFile = select_imgs.get(0);
                            ImageLoader.getInstance().displayImage("file://" + picFile, imgPreview);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 10001:
                // A successful scan replaces both the shown text and QRCode with the "result"
                // extra, so the next submit sends the new code.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    tvQRCode.setText(bundle.getString("result"));
                    QRCode = bundle.getString("result");
                }
                break;
        }

    }

    private void upLoadPic() {
        // Runs the upload off the main thread; the outcome comes back as an
        // UploadAuthorizationPicEvent.
        new FileUploadAsync(picFile).execute();
    }

    /**
     * 发送文件的异步类
     */
    private class FileUploadAsync extends AsyncTask<Void, Void, Boolean> {
        private String picPath;

        public FileUploadAsync(String picPath) {
            this.picPath = picPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uploads the compressed copy when BitmapUtil returns a path, otherwise the original
            // file.
            File sendFile = new File(picPath);
            String newFile = BitmapUtil.getCompressFile(sendFile.getAbsolutePath());
            if (newFile != null) {
                sendFile = new File(newFile);
            }
            MyLogger.getLogger().d(TAG + " start upload pic");
            UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync.post("rest/uploadservices/upload", sendFile, null);

            MyLogger.getLogger().d(TAG + ": FileUploadAsync [" + responseHandler.statusCode + "]; responseString: " + responseHandler.responseString);

            // Only HTTP 200 counts as success. A missing original_link or small_link key leaves
            // that link as an empty string.
            if (responseHandler.statusCode == 200) {
                JSONObject jsonObject = JSONObject.parseObject(responseHandler.responseString);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the image bounds into options, without loading pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sendFile.getAbsolutePath(), options);

                String original_link = "";
                String small_link = "";
                if (jsonObject.containsKey("original_link")) {
                    original_link = jsonObject.getString("original_link");
                }
                if (jsonObject.containsKey("small_link")) {
                    small_link = jsonObject.getString("small_link");
                }

                UploadAuthorizationPicEvent mEvent = new UploadAuthorizationPicEvent();
                mEvent.setResult(1);
                mEvent.setOriginal_link(original_link);
                mEvent.setSmall_link(small_link);
                // Posted from this background thread; onEventMainThread receives it on the main
                // thread.
                EventBus.getDefault().post(mEvent);

                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On failure, a toast is shown and a result-0 event is posted, so the event handler
            // dismisses the dialog.
            if (!success) {
                Toast.makeText(SubmitAuthPicActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                UploadAuthorizationPicEvent mEvent = new UploadAuthorizationPicEvent();
                mEvent.setResult(0);
                EventBus.getDefault().post(mEvent);
            }

        }

    }

    private void hideDialog() {
        // Dismisses only a dialog that exists and is showing, so it can be called when none is
        // open.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
