/*
 * Shows one contact's avatar at full screen width, taken from a Serializable extra, and closes on
 * any touch release. The generated avatar is drawn first, and when the contact has a positive
 * avatar time the server image is then loaded into the same view. Opening and closing both use the
 * same fly-in and fly-out transition pair.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BigAvatarActivity extends Activity {
    public static final String CONTACT_INFO = "contactInfo";
    private Contact contact;
    private RoundImageView imageView;
    private ImageView avatar;
    float lastX = 0;
    float firstX = 0;
    private Activity mContext;
    private int screenWidth;
    private int screenHeight;
    TranslateAnimation animation;

    /**
     * The context must be an Activity, because it is cast to one to apply the opening transition.
     */
    public static void showBigAvatarActivity(Context mContext, Contact contact) {
        Intent intent = new Intent(mContext, BigAvatarActivity.class);
        intent.putExtra(CONTACT_INFO, contact);
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.bigimage_flyin, R.anim.bigimage_flyout);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_head);
        if (getIntent() != null)
            contact = (Contact) getIntent().getSerializableExtra(CONTACT_INFO);
        mContext = this;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        imageView = new RoundImageView(this);

        imageView.setRectAdius(screenWidth);//定义矩形的弧度大小

        LinearLayout ll = (LinearLayout) findViewById(R.id.llayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        ll.setLayoutParams(lp);

        // The avatar is a square of screen-width sides inside a container sized to the whole
        // screen.
        ll.addView(imageView, screenWidth, screenWidth);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The contact is read directly from the extras, so the intent must carry one.
        HeadImgCreate.getAvatarBitmap(imageView, contact.getUid(), contact.getAvatarTime(), contact.getName(), false, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The server image replaces the generated one only when avatar time is positive;
                // contacts built with avatar time 0 keep the generated avatar.
                if (contact.getAvatarTime() > 0) {
                    ImageLoader.getInstance().displayImage(HttpEqClient.Account.getUerHeadUrl(contact.getUid(), contact.getAvatarTime(), true), imageView);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        }, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the touch stream coming, so lifting a finger
        // anywhere on screen closes the view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
        }
        return true;
    }

    /**
     * Overridden so every way of closing plays the same transition pair used when opening.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bigimage_flyin, R.anim.bigimage_flyout);
    }
}
