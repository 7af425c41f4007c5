/*
 * Shows local image files in a swipeable pager and lets the user mark each one as selected and as
 * sent in original size. The selection state lives in the static collections
 * ImageChooserActivity.mSelectedImage and mOriginImage. This activity reads and changes them
 * directly, then returns only RESULT_OK or RESULT_CANCELED. onCreate fills the fields from the
 * intent extras before building the views, and adds the listeners last. current_position tracks
 * the visible page, and every checkbox handler acts on the path at that index.
 */
package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.view.photoviewcb.HackyViewPager;
import com.evrerel.ercs.common.view.photoviewcb.PhotoView;
import com.evrerel.ercs.main.utils.AccountUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Changes to the shared selection collections take effect right away, so they stay in place even
 * when the user backs out with RESULT_CANCELED.
 */
public class ImageBrowserActivity extends Activity implements View.OnClickListener {
    private HackyViewPager mViewPager;
    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_title;
    private TextView tv_title_bar_next;

    private TextView tv_msg_image_preview_bottom_select;
    private TextView tv_msg_image_preview_bottom_origin;
    private CheckBox cb_msg_image_preview_bottom_select;
    private CheckBox cb_msg_image_preview_bottom_origin;

    private LayoutInflater mInflater;
    private ArrayList<String> img_paths = new ArrayList<>();
    private SamplePagerAdapter samplePagerAdapter;
    /**
     * Index into img_paths of the page shown now; onPageSelected keeps it up to date.
     */
    private int current_position;
    private String confirmText;
    /**
     * Boxed, but getBooleanExtra never returns null, so the unboxing in the if statements is
     * always defined.
     */
    private Boolean from_single_choose;
    /**
     * Defaults to 9 when the extra is missing.
     */
    private int surplus;

    /**
     * The context is cast to Activity, so callers must pass one; the result comes back under
     * request code 1.
     */
    public static void startImageBrowserActivityFromPreview(Context context, ArrayList<String> img_paths, int current_position, String confirmText, boolean from_Choose_single, int surplus) {
        Intent i = new Intent(context, ImageBrowserActivity.class);
        i.putStringArrayListExtra("img_paths", img_paths);
        i.putExtra("current_position", current_position);
        i.putExtra("confirm_text", confirmText);
        i.putExtra("from_single_choose", from_Choose_single);
        i.putExtra("surplus_size", surplus);
        ((Activity) context).startActivityForResult(i, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        findViews();
        initDatas();
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause report to MobclickAgent in pairs, so each visit is counted as one
        // analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * 初始化View
     */
    public void findViews() {
        mViewPager = (HackyViewPager) findViewById(R.id.vp_img_browser);
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);

        tv_msg_image_preview_bottom_select = (TextView) findViewById(R.id.tv_msg_image_preview_bottom_select);
        tv_msg_image_preview_bottom_origin = (TextView) findViewById(R.id.tv_msg_image_preview_bottom_origin);
        cb_msg_image_preview_bottom_select = (CheckBox) findViewById(R.id.cb_msg_image_preview_bottom_select);
        cb_msg_image_preview_bottom_origin = (CheckBox) findViewById(R.id.cb_msg_image_preview_bottom_origin);
    }

    /**
     * 初始化数据
     */
    public void initDatas() {
        img_paths = getIntent().getStringArrayListExtra("img_paths");
        current_position = getIntent().getIntExtra("current_position", 0);
        confirmText = getIntent().getStringExtra("confirm_text");
        from_single_choose = getIntent().getBooleanExtra("from_single_choose", false);
        surplus = getIntent().getIntExtra("surplus_size", 9);
    }

    /**
     * 初始化视图
     * 初始化viewPage状态
     */
    public void initViews() {
        tv_title_bar_next.setAlpha(1f);
        tv_title_bar_next.setVisibility(View.VISIBLE);
        tv_title_bar_next.setText(confirmText);

        // The title is 1-based: position 0 of 5 images shows "1/5".
        tv_title_bar_title.setText((current_position + 1) + "/" + img_paths.size());
        tv_msg_image_preview_bottom_origin.setText("原图");
        tv_msg_image_preview_bottom_select.setText("选择");
        tv_title_bar_next.setAlpha(1f);
        if (from_single_choose) {
            tv_title_bar_next.setText(confirmText);
        } else {
            // The first label counts the paths passed in over surplus: 4 paths with surplus 9 give
            // confirmText + "(4/9)".
            tv_title_bar_next.setText(confirmText + "(" + img_paths.size() + "/" + surplus + ")");
        }

        mInflater = LayoutInflater.from(this);
        samplePagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(samplePagerAdapter);
        mViewPager.setCurrentItem(current_position);
        // current_position must be a valid index into a non-null img_paths, or get throws.
        String path = img_paths.get(current_position);
        // The listeners are not attached yet, so these setChecked calls do not change the shared
        // collections.
        cb_msg_image_preview_bottom_select.setChecked(ImageChooserActivity.mSelectedImage.contains(path));
        if (ImageChooserActivity.mOriginImage.contains(path)) {
            cb_msg_image_preview_bottom_origin.setChecked(true);
            // AccountUtils.getFileLength formats the byte count from File.length() for the label.
            tv_msg_image_preview_bottom_origin.setText("原图(" + AccountUtils.getFileLength(new File(path).length()) + ")");
        }
    }

    /**
     * 设置监听
     */
    public void setListeners() {
        tv_title_bar_next.setOnClickListener(this);
        rl_title_bar_back.setOnClickListener(this);

        cb_msg_image_preview_bottom_origin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the box records the current path as an original-size image and shows
                // its size.
                if (isChecked) {
                    //原图
                    File file = new File(img_paths.get(current_position));
                    if (file != null) {
                        tv_msg_image_preview_bottom_origin.setText("原图(" + AccountUtils.getFileLength(file.length()) + ")");
                        ImageChooserActivity.mOriginImage.add(img_paths.get(current_position));
                    } else {
                        tv_msg_image_preview_bottom_origin.setText("原图");
                    }
                } else {
                    //压缩
                    tv_msg_image_preview_bottom_origin.setText("原图");
                    ImageChooserActivity.mOriginImage.remove(img_paths.get(current_position));
                }
            }
        });
        cb_msg_image_preview_bottom_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // The contains check stops a path from being added twice when setChecked(true)
                    // fires for an image that is already selected.
                    if (!ImageChooserActivity.mSelectedImage.contains(img_paths.get(current_position))) {
                        ImageChooserActivity.mSelectedImage.add(img_paths.get(current_position));
                        tv_title_bar_next.setAlpha(1f);
                        if (from_single_choose) {
                            tv_title_bar_next.setText(confirmText);
                        } else {
                            // The counter is shown over a fixed 9: a third selection gives
                            // confirmText + "(3/9)".
                            tv_title_bar_next.setText(confirmText + "(" + ImageChooserActivity.mSelectedImage.size() + "/9)");
                        }
                    }
                } else {
                    if (ImageChooserActivity.mSelectedImage.contains(img_paths.get(current_position))) {
                        ImageChooserActivity.mSelectedImage.remove(img_paths.get(current_position));
                        // When the last selection is removed, the button is dimmed to half alpha
                        // and the counter is dropped; it stays clickable, and onClick shows a
                        // toast instead.
                        if (ImageChooserActivity.mSelectedImage.size() == 0) {
                            tv_title_bar_next.setAlpha(0.5f);
                            tv_title_bar_next.setText(confirmText);
                        } else {
                            tv_title_bar_next.setAlpha(1f);
                            if (from_single_choose) {
                                tv_title_bar_next.setText(confirmText);
                            } else {
                                tv_title_bar_next.setText(confirmText + "(" + ImageChooserActivity.mSelectedImage.size() + "/9)");
                            }
                        }
                    }
                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // current_position is updated before the setChecked calls below, because those
                // calls fire the checkbox listeners and the listeners read the path at
                // current_position.
                current_position = i;
                tv_title_bar_title.setText((current_position + 1) + "/" + img_paths.size());
                if (ImageChooserActivity.mSelectedImage.contains(img_paths.get(i))) {
                    cb_msg_image_preview_bottom_select.setChecked(true);
                } else {
                    cb_msg_image_preview_bottom_select.setChecked(false);
                }

                if (ImageChooserActivity.mOriginImage.contains(img_paths.get(i))) {
                    cb_msg_image_preview_bottom_origin.setChecked(true);
                    File file = new File(img_paths.get(i));
                    if (file != null) {
                        tv_msg_image_preview_bottom_origin.setText("原图(" + AccountUtils.getFileLength(file.length()) + ")");
                    } else {
                        tv_msg_image_preview_bottom_origin.setText("原图");
                    }
                } else {
                    // A box that goes from checked to unchecked fires its listener, which resets
                    // the label to "原图" and removes the path, so this branch needs no text of its
                    // own.
                    cb_msg_image_preview_bottom_origin.setChecked(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_next:
                //点击发送
                if (ImageChooserActivity.mSelectedImage.size() == 0) {
                    Toast.makeText(this, "至少选择一张图片发送", Toast.LENGTH_SHORT).show();
                } else {
                    // Only RESULT_OK is returned; the caller reads the chosen images from the
                    // static collections, not from an intent.
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            case R.id.rl_title_bar_back:
                //点击返回
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * 实现viewPage适配器
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The pager has one page for each path passed in.
            return img_paths.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // A fresh view is inflated for every page and not reused; destroyItem removes it from
            // the container again.
            View view = mInflater.inflate(R.layout.activity_image_browser_item, null);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.pv_img_browser);
            view.setBackgroundColor(Color.WHITE);

            //本地图片
            ImageLoader.getInstance().displayImage("file://" + img_paths.get(position), photoView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so comparing identity is
            // enough.
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page rather than keep
            // existing ones.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(View container) {
        }

    }

}
