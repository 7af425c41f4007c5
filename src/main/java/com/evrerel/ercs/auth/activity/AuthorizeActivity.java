/*
 * Shows the team-verification screen with two buttons: one opens the image chooser in
 * single-selection mode, the other starts CaptureActivity for a result. onActivityResult passes
 * the outcome to SubmitAuthPicActivity: an image path with true, or the scanner's "result" string
 * with false. Results under request code 1 are read as an image-chooser selection, and request
 * code 0 reuses the stored picFile path.
 */
package com.evrerel.ercs.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.message.activity.ImageChooserActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 认证团队页面
 */
public class AuthorizeActivity extends BaseEventActivity implements View.OnClickListener {
    private final String TAG = "AuthorizeActivity";
    Button btnTakePhoto;
    Button btnScanQRCode;

    ImageView imgPreview;
    /**
     * Request code for the scanner; it differs from 0 and 1, the other codes handled in
     * onActivityResult.
     */
    private static final int SCANNIN_GREQUEST_CODE = 11;

    /**
     * Path of the last selected image; it is set under request code 1 and checked under request
     * code 0.
     */
    private String picFile;

    public static void showActivity(Context context){
        Intent intent = new Intent(context, AuthorizeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);
        initView();
    }

    private void initView(){
        // The generic view ids button and button2 are the take-photo and scan buttons, matched
        // again in onClick.
        btnTakePhoto = (Button) findViewById(R.id.button);
        btnScanQRCode = (Button) findViewById(R.id.button2);
        imgPreview = (ImageView) findViewById(R.id.imageView);

        btnTakePhoto.setOnClickListener(this);
        btnScanQRCode.setOnClickListener(this);

        setTitle("认证团队");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
    }

    @Override
    public void onClick(View view) {
        // Clicks are handled only when ViewUtil.canClick() returns true.
        if(ViewUtil.canClick()){
            switch (view.getId()){
                case R.id.button:
                    takePhoto();
                    break;
                case R.id.button2:
                    jumpToQRScaner();
                    break;
            }
        }
    }

    private void takePhoto() {
        ImageChooserActivity.startImageChooserActivitySingle(this, "确定", "");
    }

    private void jumpToQRScaner(){
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing CaptureActivity in the task is brought to the
        // front and the activities above it are closed, rather than a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 0:
                // Proceeds only if picFile names a file that still exists on disk; otherwise the
                // user is shown an error toast.
                if(picFile != null && new File(picFile).exists()){
                    SubmitAuthPicActivity.showActivity(this, picFile, true);
                } else {
                    Toast.makeText(this, "照片拍摄出错无法发送，请检查权限或稍后再试!", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                if(resultCode == RESULT_OK){
                    try {
                        // Failures here, such as a null data intent or an empty list on get(0),
                        // are caught and printed, leaving the user on this screen.
                        ArrayList<String> select_imgs = data.getStringArrayListExtra("select_imgs");
                        if(select_imgs != null){
                            // Only the first selected path is used, and true marks it as a picture
                            // for SubmitAuthPicActivity.
                            picFile = select_imgs.get(0);
                            SubmitAuthPicActivity.showActivity(this, picFile, true);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            case SCANNIN_GREQUEST_CODE:
                if(resultCode == RESULT_OK){
                    // Expects the scanner to return extras containing "result"; false marks the
                    // value as scanned content rather than an image path.
                    SubmitAuthPicActivity.showActivity(this, data.getExtras().getString("result"), false);
                }
                break;
        }
    }
}
