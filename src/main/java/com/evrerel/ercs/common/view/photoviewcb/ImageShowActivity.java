package com.evrerel.ercs.common.view.photoviewcb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Full-screen viewer for one or more pictures, swiped left and right. Each page first shows the
 * picture's url and then, when a big url is given for it, replaces it with the big picture. A tap
 * closes the viewer.
 */
public class ImageShowActivity extends Activity {

    private static final String EXTRA_URLS = "image_urls";
    private static final String EXTRA_BIG_URLS = "big_image_urls";
    private static final String EXTRA_POSITION = "position";

    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    private ArrayList<String> mUrls;
    private ArrayList<String> mBigUrls;
    private TextView mIndexText;

    public static void showActivity(Context context, String url, String bigUrl) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        ArrayList<String> bigUrls = new ArrayList<>();
        bigUrls.add(bigUrl);
        showActivity(context, urls, bigUrls, 0);
    }

    /**
     * @param urls     the pictures to show (http:// or file:// uris)
     * @param bigUrls  larger versions in the same order, or null; empty entries mean none
     * @param position the picture shown first
     */
    public static void showActivity(Context context, ArrayList<String> urls, ArrayList<String> bigUrls, int position) {
        Intent intent = new Intent(context, ImageShowActivity.class);
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        intent.putStringArrayListExtra(EXTRA_BIG_URLS, bigUrls);
        intent.putExtra(EXTRA_POSITION, position);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mUrls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        mBigUrls = getIntent().getStringArrayListExtra(EXTRA_BIG_URLS);
        if (mUrls == null || mUrls.isEmpty()) {
            finish();
            return;
        }
        int position = Math.max(0, Math.min(mUrls.size() - 1, getIntent().getIntExtra(EXTRA_POSITION, 0)));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        HackyViewPager pager = new HackyViewPager(this);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndexText = new TextView(this);
        mIndexText.setTextColor(Color.WHITE);
        mIndexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indexParams.bottomMargin = margin;
        mIndexText.setVisibility(mUrls.size() > 1 ? View.VISIBLE : View.GONE);
        root.addView(mIndexText, indexParams);
        setContentView(root);

        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        pager.setCurrentItem(position);
        showIndex(position);
    }

    private void showIndex(int position) {
        mIndexText.setText((position + 1) + "/" + mUrls.size());
    }

    private static String toUri(String path) {
        return path != null && path.startsWith("/") ? "file://" + path : path;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(ImageShowActivity.this);
            final PhotoView photoView = new PhotoView(ImageShowActivity.this);
            page.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ProgressBar progressBar = new ProgressBar(ImageShowActivity.this);
            page.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    finish();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });

            final String bigUrl = mBigUrls != null && position < mBigUrls.size() ? toUri(mBigUrls.get(position)) : null;
            final SimpleImageLoadingListener bigListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }
            };
            ImageLoader.getInstance().displayImage(toUri(mUrls.get(position)), photoView, OPTIONS, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    next();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    next();
                }

                private void next() {
                    if (TextUtils.isEmpty(bigUrl)) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        ImageLoader.getInstance().displayImage(bigUrl, photoView, OPTIONS, bigListener);
                    }
                }
            });
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
