/*
 * Html.ImageGetter that gives Html a placeholder drawable for each image at once and fills it in
 * later. The placeholder spans the TextView width at a fixed height and paints a default image
 * centred. A background task loads the real bitmap and fits it to the view width. It then posts a
 * UI-thread update that invalidates the TextView and changes its height to make room.
 */
package com.evrerel.ercs.task.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 文字中图片的处理机
 */
public class HttpImageParser implements Html.ImageGetter {

    /**
     * Placeholder height in pixels (150dp), shared by all instances and computed on the first
     * construction.
     */
    private static int BG_HEIGHT = 0;
    private Context mContext;
    private TextView container;

    public HttpImageParser(final Context context, TextView appInfoDesc) {
        mContext = context;
        container = appInfoDesc;
        if (BG_HEIGHT == 0) {
            BG_HEIGHT = ThemeUtil.dpToPx(mContext, 150);
        }
    }

    @Override
    public Drawable getDrawable(final String source) {
        // The placeholder width is read from the view at call time.
        final HttpDrawable httpDrawable = new HttpDrawable(container.getWidth());
        TaskMgr.getInstance().executeSer(new Runnable() {
            @Override
            public void run() {
                if (httpDrawable != null) {
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {

                    }
                    // Blocking load on the background thread; when it returns null the placeholder
                    // stays.
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(source);
                    if (bitmap != null) {
                        httpDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        httpDrawable.drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                        int showViewWidth = container.getWidth();
                        // A narrower image keeps its size and is centred, e.g. in a 600-wide view
                        // a 400-wide bitmap spans x 100 to 500. A wider image is scaled to the
                        // view width with its aspect ratio kept, e.g. 1200×800 in a 600-wide view
                        // becomes 600×400.
                        if (showViewWidth > bitmap.getWidth()) {
                            int bw = bitmap.getWidth();
                            int bh = bitmap.getHeight();
                            int basex = (showViewWidth - bw) / 2;
                            httpDrawable.drawable.setBounds(basex, 0, basex + bw, bh);
                            httpDrawable.height = bh;
                        } else {
                            int aw = bitmap.getWidth();
                            int ah = bitmap.getHeight();
                            int bh = showViewWidth * ah / aw;
                            int bw = showViewWidth;
                            httpDrawable.drawable.setBounds(0, 0, bw, bh);
                            httpDrawable.setBounds(0, 0, bw, bh);
                            httpDrawable.height = bh;
                        }
                        synchronized (container) {
                            // View changes are posted so they run on the UI thread.
                            container.post(new Runnable() {
                                @Override
                                public void run() {
                                    container.invalidate();
                                    // Changes the view height by the loaded image height minus the
                                    // BG_HEIGHT the placeholder reserved, e.g. 400 − BG_HEIGHT.
                                    container.setHeight(container.getHeight() + httpDrawable.height - BG_HEIGHT);
                                    container.setEllipsize(null);
                                }
                            });
                        }

                    }
                }
            }
        });
        // Reserves view width × BG_HEIGHT until the image arrives.
        httpDrawable.setBounds(0, 0, container.getWidth(), BG_HEIGHT);
        return httpDrawable;
    }


    /**
     * Drawable handed to Html; it draws the loaded drawable once set, and the default image until
     * then.
     */
    private class HttpDrawable extends BitmapDrawable {

        protected Drawable drawable;
        protected int height = 0;
        private Paint mPaint = new Paint();
        private Bitmap bgBitmap = null;
        protected int containerWidth;

        public HttpDrawable(int containerWidth) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(RCSApp.getInstance().getResources().getColor(R.color.bgcor2));
            bgBitmap = BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_image_default));
            this.containerWidth = containerWidth;
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            } else {
                // Centres the default image inside the containerWidth × BG_HEIGHT placeholder.
                int basey = (BG_HEIGHT - bgBitmap.getHeight()) / 2;
                int basex = (containerWidth - bgBitmap.getWidth()) / 2;
                canvas.drawBitmap(bgBitmap, basex, basey, null);
            }
        }
    }
}
