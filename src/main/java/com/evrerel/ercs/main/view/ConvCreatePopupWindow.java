/*
 * Shows a full-screen popup over a blurred, scaled-down snapshot of the host activity, offering a
 * chat action and a conference action. `showAsDropDown` positions the window below the status bar,
 * sets the blur as the root background and plays an overshoot entrance animation. The blurred
 * bitmap is cached in `overlay` while the popup is showing. Dismissal recycles it, so the next
 * show blurs the current screen again. Tapping the hide control or the background dismisses the
 * popup. Each action logs an analytics event, opens SelectContactActivity and dismisses 500 ms
 * later.
 */
package com.evrerel.ercs.main.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.PopupWindow;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.umeng.analytics.MobclickAgent;

public class ConvCreatePopupWindow extends PopupWindow implements View.OnClickListener {

    private Activity context;

    private View start_chat;

    private View start_conf;

    private View hide;

    private View view;

    private View start_chat_iv;

    private View start_conf_iv;

    /**
     * Holds the decor view's drawing cache only while `blur()` runs.
     */
    private Bitmap mBitmap = null;

    /**
     * The blurred bitmap, reused by `blur()` until the dismiss listener recycles it and sets it
     * back to null.
     */
    private Bitmap overlay = null;

    private int statusbarHeight = 0;

    /**
     * The final `true` makes the popup focusable. `ststusbarHeight` becomes the vertical offset
     * used in `showAsDropDown`.
     */
    public ConvCreatePopupWindow(Activity context, View view, int ststusbarHeight) {
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        this.context = context;
        this.view = view;
        start_chat = view.findViewById(R.id.start_chat);
        start_conf = view.findViewById(R.id.start_teleconf);
        hide = view.findViewById(R.id.hide);
        start_chat_iv = view.findViewById(R.id.start_chat_iv);
        start_conf_iv = view.findViewById(R.id.start_teleconf_iv);
        start_chat.setOnClickListener(this);
        start_conf.setOnClickListener(this);
        // Taps on the root view outside the buttons reach the default branch of `onClick` and
        // dismiss the popup.
        view.setOnClickListener(this);
        hide.setOnClickListener(this);
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Releasing the bitmap and clearing the background on dismiss forces the next
                // `showAsDropDown` to capture a fresh snapshot.
                if (overlay != null) {
                    overlay.recycle();
                    overlay = null;
                    view.setBackgroundDrawable(null);
                }
            }
        });
        statusbarHeight = ststusbarHeight;
    }

    private void startAnimation() {
        // All nine animators run together for 500 ms. The hide control rotates back from 225
        // degrees, the buttons grow from half size, and their icons shrink from 1.2x. The
        // overshoot interpolator pushes each value slightly past its target before it settles.
        ObjectAnimator object1 = ObjectAnimator.ofFloat(hide, "rotation", 225, 0);
        ObjectAnimator object2 = ObjectAnimator.ofFloat(start_chat, "scaleX", 0.5f, 1);
        ObjectAnimator object3 = ObjectAnimator.ofFloat(start_chat, "scaleY", 0.5f, 1);
        ObjectAnimator object4 = ObjectAnimator.ofFloat(start_conf, "scaleX", 0.5f, 1);
        ObjectAnimator object5 = ObjectAnimator.ofFloat(start_conf, "scaleY", 0.5f, 1);
        ObjectAnimator object6 = ObjectAnimator.ofFloat(start_chat_iv, "scaleX", 1.2f, 1);
        ObjectAnimator object7 = ObjectAnimator.ofFloat(start_chat_iv, "scaleY", 1.2f, 1);
        ObjectAnimator object8 = ObjectAnimator.ofFloat(start_conf_iv, "scaleX", 1.2f, 1);
        ObjectAnimator object9 = ObjectAnimator.ofFloat(start_conf_iv, "scaleY", 1.2f, 1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(object1, object2, object3, object4, object5, object6, object7,
                object8, object9);
        set.setDuration(500);
        set.setInterpolator(new OvershootInterpolator());
        set.start();
    }

    @Override
    public void showAsDropDown(View button) {
        // Offsets the popup by the status bar height instead of using the caller's offsets.
        showAsDropDown(button, 0, statusbarHeight);
        view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), blur()));
        startAnimation();
    }

    private Bitmap blur() {
        if (null != overlay) {
            return overlay;
        }
        // This local shadows the `view` field. It is the activity's decor view, so the snapshot
        // shows the activity beneath the popup.
        View view = context.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        mBitmap = view.getDrawingCache();
        // Downscaling by 8 means a 1080x1920 screen becomes a 135x240 bitmap. The radius-13 blur
        // is applied at that small size, so it covers a far wider area once stretched back.
        // RGB_565 drops alpha and uses 2 bytes per pixel.
        float scaleFactor = 8;
        float radius = 13;

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        overlay = Bitmap.createBitmap((int) (width / scaleFactor), (int) (height / scaleFactor),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(overlay);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the 1/8 downscale so it does not just drop pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(mBitmap, 0, 0, paint);
        // The drawing cache is turned off once the pixels are copied into `overlay`, and the
        // reference to it is released.
        view.setDrawingCacheEnabled(false);
        mBitmap = null;
        overlay = BitmapUtil.doBlur(overlay, (int) radius, true);
        return overlay;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide:
                dismiss();
                break;
            case R.id.start_chat:
                // When `ViewUtil.canClick()` returns false, the tap is ignored and the popup stays
                // open.
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(context, "CreateChat");
                    // This call differs from the conference branch only in its second argument:
                    // 100 here, 103 there.
                    SelectContactActivity.startSelectContactActivityByList(context,
                            100, null, null, null, null, false);
                    // The popup and its blurred background stay visible for 500 ms after the
                    // launch is requested, then dismiss on the main thread.
                    RCSApp.getInstance().getMainThreadHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 500);
                }
                break;
            case R.id.start_teleconf:
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(context, "CreateConference");
                    SelectContactActivity.startSelectContactActivityByList(context,
                            103, null, null, null, null, false);
                    RCSApp.getInstance().getMainThreadHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 500);
                }
                break;
            // Reached for the root view itself and for any other registered view without its own
            // case.
            default:
                dismiss();
                break;
        }
    }
}
