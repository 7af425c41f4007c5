/*
 * Binds a grid of image file paths, in which the sentinel item "TAKE_PHOTO" becomes a camera cell.
 * Tapping the camera cell stores a new output path in the static ImageChooserActivity.pic_file and
 * starts the camera for result with request code 0. Tapping a photo cell toggles that path in the
 * static list ImageChooserActivity.mSelectedImage, which this adapter shares with the activity.
 * Each change updates the check icon and dim overlay and posts a SelectImageEvent. start_type 1
 * allows one image, which a new pick replaces. Any other start_type allows up to surplus images.
 */
package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.message.SelectImageEvent;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class ImageChooserAdapter extends CommonAdapter<String> {
    private Context context;
    /**
     * 1 means single selection. Any other value means multiple selection capped by surplus.
     */
    private int start_type;
    /**
     * Cap on selected images in multi mode. With 0, every new pick only shows the limit toast.
     */
    private int surplus;

    public ImageChooserAdapter(Context context, List<String> mDatas, int itemLayoutId, int start_type, int surplus) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
        this.start_type = start_type;
        this.surplus = surplus;
    }

    @Override
    public void convert(ViewHolder helper, final String item, int position) {
        // Items are compared with equals on the item itself, so no item may be null.
        if (item.equals("TAKE_PHOTO")) {
            //取消该view上未完成的加载任务，防止产生网格异样
            ImageLoader.getInstance().cancelDisplayTask((ImageView) helper.getView(R.id.iv_msg_image_chooser_item_image));
            final ImageView mImageView = (ImageView) helper.getView(R.id.iv_msg_image_chooser_item_image);
            // The camera cell resets the image, background, scale type and color filter, and hides
            // the select button. The same view can show a photo with a dim filter, so these are
            // all reset here.
            helper.setImageResource(R.id.iv_msg_image_chooser_item_image, R.drawable.msg_image_chooser_camera);
            helper.getView(R.id.ibtn_msg_image_chooser_item_select).setVisibility(View.GONE);
            mImageView.setBackgroundColor(Color.parseColor("#7a7a7a"));
            mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mImageView.setColorFilter(null);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewUtil.canClick()) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The output path is set on the static field before launching, so the
                        // activity can find the captured file when the result returns.
                        ImageChooserActivity.pic_file = FileUtil.getPicOutPutPath();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageChooserActivity.pic_file)));
                        ((Activity) context).startActivityForResult(intent,
                                0);
                    }
                }
            });
        } else {
            // Photo cells undo the camera cell's settings: the select button becomes visible and
            // the background and crop scaling are restored. The icon starts as off and is
            // reapplied as on at the end if the path is selected.
            helper.getView(R.id.ibtn_msg_image_chooser_item_select).setVisibility(View.VISIBLE);
            helper.getView(R.id.iv_msg_image_chooser_item_image).setBackgroundResource(R.color.bgcor1);
            ((ImageView) helper.getView(R.id.iv_msg_image_chooser_item_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            helper.setImageResource(R.id.ibtn_msg_image_chooser_item_select,R.drawable.msg_image_chooser_off);
            helper.setImageByFile(R.id.iv_msg_image_chooser_item_image, item);
            final ImageView mImageView = (ImageView) helper.getView(R.id.iv_msg_image_chooser_item_image);
            final ImageView mSelect = (ImageView) helper.getView(R.id.ibtn_msg_image_chooser_item_select);
            mImageView.setColorFilter(null);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an already selected image removes it, clears the overlay and
                    // announces the change.
                    if (ImageChooserActivity.mSelectedImage.contains(item)) {
                        ImageChooserActivity.mSelectedImage.remove(item);
                        mSelect.setImageResource(R.drawable.msg_image_chooser_off);
                        mImageView.setColorFilter(null);
                        EventBus.getDefault().post(new SelectImageEvent());
                    } else {
                        // In single mode, a new pick replaces any earlier selection.
                        if (start_type == 1) {
                            if (ImageChooserActivity.mSelectedImage.size() == 0) {
                                ImageChooserActivity.mSelectedImage.add(item);
                                mSelect.setImageResource(R.drawable.msg_image_chooser_on);
                                mImageView.setColorFilter(Color.parseColor("#77000000"));
                                EventBus.getDefault().post(new SelectImageEvent());
                            } else {
                                // The earlier selection is cleared and replaced.
                                // notifyDataSetChanged then rebinds the grid so the previously
                                // checked cell loses its icon and overlay, because that cell's
                                // views can't be reached from here.
                                ImageChooserActivity.mSelectedImage.clear();
                                ImageChooserActivity.mSelectedImage.add(item);
                                mSelect.setImageResource(R.drawable.msg_image_chooser_on);
                                mImageView.setColorFilter(Color.parseColor("#77000000"));
                                EventBus.getDefault().post(new SelectImageEvent());
                                ImageChooserAdapter.this.notifyDataSetChanged();
                            }
                        } else {
                            // In multi mode, with surplus 3 and three already selected, a fourth
                            // tap only shows the toast and leaves the selection unchanged.
                            if (ImageChooserActivity.mSelectedImage.size() < surplus) {
                                ImageChooserActivity.mSelectedImage.add(item);
                                mSelect.setImageResource(R.drawable.msg_image_chooser_on);
                                mImageView.setColorFilter(Color.parseColor("#77000000"));
                                EventBus.getDefault().post(new SelectImageEvent());
                            } else {
                                // The toast states the cap of surplus images.
                                Toast.makeText(context, "你最多只能选择" + surplus + "张图片", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // The checked state is reapplied after the resets above, so a selected path stays
            // marked when its cell is rebound.
            if (ImageChooserActivity.mSelectedImage.contains(item)) {
                mSelect.setImageResource(R.drawable.msg_image_chooser_on);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
        }
    }
}
