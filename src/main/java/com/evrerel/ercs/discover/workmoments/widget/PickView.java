/*
 * Grid-based picker that keeps up to nine local image paths for a post, plus an ADD_PIC sentinel
 * entry that shows as the add tile. mUrls is the single list shared by the adapter, the click
 * handler and the add and remove methods, and each change calls notify on PicAdapter so the grid
 * redraws. Tapping the sentinel opens the multi-image chooser and tapping a picture opens the
 * viewer. getPath and getPicUrls return the chosen paths without the sentinel.
 */
package com.evrerel.ercs.discover.workmoments.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentPublishActivity;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PickView extends FrameLayout implements AdapterView.OnItemClickListener {
    View mView;
    GridView mPics;
    PicAdapter mAdapter;
    /**
     * Sentinel stored in mUrls in place of a path; while present it is expected to be the last
     * entry.
     */
    public final static String ADD_PIC = "add_pic";
    public static final int MAX_SIZE = 9;
    /**
     * Holds picture paths followed by the sentinel when fewer than MAX_SIZE pictures are chosen,
     * e.g. ["/a.jpg","/b.jpg",ADD_PIC].
     */
    List<String> mUrls;
    WorkMomentPublishActivity parentActivity;

    public static final int PICTURE_CHOOSE_REQUEST = 1001;
    public static final int PICTURE_TAKE_REQUEST = 1002;
    private String mImagePath;
    Context context;
    View contentView;




    public PickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }


    public PickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PickView(Context context) {
        super(context);
        this.context = context;
        init();
    }



    private void init() {
        mView = LayoutInflater.from(getContext()).inflate(R.layout.view_pick_photo, null);
        mPics = (GridView) mView.findViewById(R.id.pic_grid);
        initUrls();
        mAdapter = new PicAdapter();
        mPics.setAdapter(mAdapter);
        mPics.setOnItemClickListener(this);

        addView(mView);
    }

    public void setContext(WorkMomentPublishActivity workMomentPublishActivity){
        this.parentActivity = workMomentPublishActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chooser limit counts the sentinel back in: with 3 pictures plus the sentinel, size
        // is 4, so 9 - 4 + 1 = 6 more pictures may be picked.
        if (mUrls.get(position).equals(ADD_PIC)) {
            MobclickAgent.onEvent(getContext(),"YiQiCirclePublishImageChooser");
            ImageChooserActivity.startImageChooserActivityMulti(getContext(),
                    "确定",
                    MAX_SIZE - mUrls.size() + 1, ""
            );
        } else {
            // Because the sentinel sits last, a picture's grid position matches its index in the
            // getPathList result.
            ImageShowActivity.showActivity(getContext(), getPathList(), null, position);
        }
    }


    public void backgroundAlpha(float bgAlpha)
    {
        // getContext() must be an Activity or this cast throws.
        WindowManager.LayoutParams lp = ((Activity)getContext()).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((Activity)getContext()).getWindow().setAttributes(lp);
    }

    private ArrayList<String> getPathList() {
        ArrayList<String> pathList = new ArrayList<>();
        for (String url : mUrls) {
            if (!url.equals(ADD_PIC)) {
                String picUrl = "file://" + url;
                pathList.add(picUrl);
            }
        }
        return pathList;
    }


    public List<String> getmUrls() {
        return mUrls;
    }


    /**
     * Returns a new list without the sentinel; getmUrls returns the live list with it.
     */
    public List<String> getPicUrls() {
        List<String> urls = new ArrayList<>();
        for (String url : mUrls) {
            if (!url.equals(ADD_PIC)) {
                urls.add(url);
            }
        }
        return urls;
    }


    /**
     * Keeps the caller's list itself, not a copy, so later add and remove calls change it. A null
     * list is replaced by a new one holding only the sentinel, while an empty one gets the
     * sentinel appended in place.
     */
    public void setmUrls(List<String> mUrls) {
        this.mUrls = mUrls;
        if (mUrls == null || mUrls.isEmpty())
            initUrls();
        mAdapter.notifyDataSetChanged();
    }

    public void add(String url) {
        // Eight pictures plus the sentinel fill all nine slots, so the sentinel is removed and the
        // new path appended, leaving nine pictures and no add tile. When there are already nine
        // pictures without the sentinel, the call does nothing.
        if (mUrls.size() == MAX_SIZE && mUrls.contains(ADD_PIC)) {
            mUrls.remove(ADD_PIC);
            mUrls.add(url);
            mAdapter.notifyDataSetChanged();
        } else if (mUrls.size() < MAX_SIZE) {
            // Inserts before the sentinel when it exists so the add tile stays last.
            mUrls.add(mUrls.contains(ADD_PIC) ? mUrls.indexOf(ADD_PIC) : mUrls.size(), url);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void add(List<String> list) {
        // The limit of 10 is nine pictures plus the sentinel. For example, 3 pictures + sentinel
        // (4) plus 6 new gives 10: the sentinel is dropped and all 6 appended. Any total above 10
        // is ignored as a whole.
        int size = mUrls.size() + list.size();
        if (size <= 10) {
            if (size == 10) {
                mUrls.remove(ADD_PIC);
                mUrls.addAll(list);
                mAdapter.notifyDataSetChanged();
            } else {
                // Inserts before the last element, which relies on that element being the
                // sentinel.
                mUrls.addAll(mUrls.size() - 1, list);
                mAdapter.notifyDataSetChanged();
            }
        }
    }




    public void removeUrl(String url) {
        // Removes only the first matching entry, then restores the sentinel when it is missing and
        // fewer than nine entries remain, so deleting from a full grid brings the add tile back.
        mUrls.remove(url);
        if (!mUrls.contains(ADD_PIC) && mUrls.size() < 9)
            mUrls.add(ADD_PIC);
        mAdapter.notifyDataSetInvalidated();
    }


    /**
     * Creates the list only when it is null; otherwise the sentinel is appended to the existing
     * list.
     */
    private void initUrls() {
        if (mUrls == null) {
            mUrls = new ArrayList<String>();

        }
        mUrls.add(ADD_PIC);
    }

    /**
     * Joins the picture paths with ";" and skips empty entries and the sentinel. For
     * ["/a.jpg","/b.jpg",ADD_PIC] it returns "/a.jpg;/b.jpg", and with only the sentinel it
     * returns "".
     */
    public String getPath() {
        String s = "";
        if (mUrls.size() > 1) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mUrls.size(); i++) {
                String url = mUrls.get(i);
                if (!TextUtils.isEmpty(url) && !url.equals(ADD_PIC))
                    sb.append(url)
                            .append(";");
            }
            // Removes the separator added after the last path.
            sb.deleteCharAt(sb.length() - 1);
            s = sb.toString();
        }
        return s;
    }

    class PicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return mUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_picture, null);
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_picture);
            ImageView ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);

            FrameLayout.LayoutParams params = (LayoutParams) iv.getLayoutParams();
            int padding = PickView.this.getResources().getDimensionPixelSize(R.dimen.fake_shadow_size);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screen_width = metrics.widthPixels;
            // Four square cells share the screen width after five padding gaps. With a width of
            // 1080 and padding 10, (1080 - 50) / 4 = 257 px by integer division.
            params.width = (screen_width - padding * 5) / 4;
            params.height = params.width;
            iv.setLayoutParams(params);
            final String url = mUrls.get(position);
            // The add tile is drawn only when the sentinel is at the last position, and it has no
            // delete button.
            if (position == mUrls.size() - 1 && url.equals(ADD_PIC)) {
                ImageLoader.getInstance().displayImage("drawable://2130838156", iv);
                ivDelete.setVisibility(GONE);
            } else {
                ImageLoader.getInstance().displayImage("file://" + url, iv);
                ivDelete.setVisibility(VISIBLE);
            }
            // A new listener is set on every bind, capturing this position's url, so a recycled
            // cell deletes the path it currently shows.
            ivDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUrl(url);
                }
            });
            return convertView;
        }
    }
}
