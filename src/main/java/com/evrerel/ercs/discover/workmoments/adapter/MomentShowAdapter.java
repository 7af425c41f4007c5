package com.evrerel.ercs.discover.workmoments.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.discover.workmoments.bean.ImageBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * The thumbnail grid of a work moment with several pictures: square cells of the small links,
 * at most {@code max} of them. Taps go to the grid's item listener (the position of the picture).
 */
public class MomentShowAdapter extends BaseAdapter {

    /** Side of one cell, in dp; the moment adapters size the grid for cells of this width. */
    public static final int CELL_DP = 90;

    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.image_loading_default)
            .showImageForEmptyUri(R.drawable.public_image_default)
            .showImageOnFail(R.drawable.public_image_default)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final Activity activity;
    private final List<ImageBean> list;
    private final int max;

    public MomentShowAdapter(Activity activity, List<ImageBean> list, int max) {
        this.activity = activity;
        this.list = list;
        this.max = max;
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }
        return max > 0 ? Math.min(list.size(), max) : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            int size = ThemeUtil.dpToPx(activity, CELL_DP);
            imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        ImageBean bean = list.get(position);
        String url = bean.getSmall_link() != null ? bean.getSmall_link() : bean.getReal_link();
        ImageLoader.getInstance().displayImage(url, imageView, OPTIONS);
        return imageView;
    }
}
