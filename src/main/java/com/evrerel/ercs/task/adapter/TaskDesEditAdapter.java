/*
 * Shows a task description as an editable list of rows that are either pictures or text boxes.
 * Each DesData row is tied by its id to one string in a shared map: a file path or URL for picture
 * rows, the typed text for text rows. getView reads that map to fill each row, and text rows write
 * changes back into it. The edit flag decides whether text can be typed, whether delete buttons
 * show and how wide pictures may grow. The index field remembers the last touched text row so
 * focus can be restored when rows are rebuilt.
 */
package com.evrerel.ercs.task.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.task.TaskDesDelEvent;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class TaskDesEditAdapter extends BaseAdapter {

    /**
     * Told when a text row gains or loses focus; may stay null, in which case focus changes are
     * not reported.
     */
    private OnTaskEditListener mListener;
    private Context mContext;
    /**
     * Pixel width from which the margins are subtracted to get the room available for a picture.
     */
    private int screenWidth = 0;
    private List<DesData> list = null;
    /**
     * Read on every getView call, so a change shows only in rows built after it.
     */
    private boolean edit = false;
    /**
     * Position of the text row last released by a touch; stays -1 until the first touch.
     */
    private int index = -1;
    /**
     * Keyed by DesData.id. Picture rows need an entry before they are shown, because getView reads
     * its value without a null check.
     */
    private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();

    public static final int ITEM_TYPE_IMAGE = 0;
    public static final int ITEM_TYPE_EDIT = 1;

    /**
     * The same placeholder covers loading, empty URI and failure; RGB_565 stores no alpha and uses
     * two bytes per pixel.
     */
    private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.public_image_default)
            .showImageForEmptyUri(R.drawable.public_image_default).showImageOnFail(R.drawable.public_image_default)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * type picks the row layout, editLine is the text box's minimum line count, and
     * imageWidth/imageHeight are the picture's pixel size, with zero meaning unknown.
     */
    public static class DesData {
        public int id = 0;
        public int type = TaskDesEditAdapter.ITEM_TYPE_EDIT;
        public int editLine = 0;
        public int imageWidth = 0;
        public int imageHeight = 0;
    }

    public TaskDesEditAdapter(List<DesData> list, Context context, int screenWidth) {
        this.list = list;
        mContext = context;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Returns null for an id that was never stored or was removed.
     */
    public String getContentStr(Integer id) {
        return hashMap.get(id);
    }

    /**
     * Stores only when the id has no value yet, so an initial value does not overwrite text
     * already typed; setContent below always overwrites.
     */
    public void putContent(Integer id, String content) {
        if (hashMap.get(id) == null) {
            hashMap.put(id, content);
        }
    }

    public void setContent(Integer id, String content) {
        hashMap.put(id, content);
    }

    public void removeContent(Integer id) {
        hashMap.remove(id);
    }

    @Override
    public DesData getItem(int position) {
        return list.get(position);
    }

    /**
     * Every row reports id 0, so rows cannot be told apart by item id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        View rootView = null;
        RecyclerView.ViewHolder holder = null;
        final DesData desData = list.get(position);
        if (desData.type == ITEM_TYPE_IMAGE) {
            rootView = LayoutInflater.from(mContext).inflate(R.layout.task_desedit_image_item, null);
            holder = new ViewImageHolder(rootView);
            // set tag
            rootView.setTag(holder);
        } else {
            rootView = LayoutInflater.from(mContext).inflate(R.layout.task_desedit_edit_item, null);
            holder = new ViewEditHolder(rootView);
            // set tag
            rootView.setTag(holder);
        }

        if (holder instanceof ViewImageHolder) {
            int screen = this.screenWidth;
            // -20dp
            screen -= ThemeUtil.dpToPx(mContext, 20);
            final ViewImageHolder imageHolder = (ViewImageHolder) holder;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageHolder.mMainRl.getLayoutParams();
            boolean scale = false;
            if (edit) {
                // Deletion only posts the row's id on the default EventBus; this adapter removes
                // neither the row nor its map entry.
                imageHolder.mDeleteIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new TaskDesDelEvent(desData.id));
                    }
                });
                screen -= ThemeUtil.dpToPx(mContext, 20);
                imageHolder.mDeleteIv.setVisibility(View.VISIBLE);
                imageHolder.mMainRl.setBackgroundResource(R.drawable.task_grey_solid_bg);
                // A 2dp padding leaves a thin grey frame of the background around the picture in
                // edit mode.
                int margin = ThemeUtil.dpToPx(mContext, 2);
                imageHolder.mMainRl.setPadding(margin, margin, margin, margin);
            } else {
                // 去掉点击事件
                imageHolder.mDeleteIv.setOnClickListener(null);
                // -10dp
                screen -= ThemeUtil.dpToPx(mContext, 10);
                imageHolder.mMainRl.setBackgroundResource(0);
                imageHolder.mDeleteIv.setVisibility(View.GONE);
                imageHolder.mMainRl.setPadding(0, 0, 0, 0);
            }
            // Width rule with screen as available width: image at least as wide is shrunk to
            // screen width keeping aspect ratio, e.g. screen 1000, image 2000x1500 gives 1000x750.
            // An unknown (zero) size keeps the layout's own width and height.
            if (desData.imageWidth <= 0 || desData.imageHeight <= 0) {
            } else if (screen <= desData.imageWidth) {
                scale = false;
                params.width = screen;
                params.height = screen * desData.imageHeight / desData.imageWidth;
            } else {
                // bs is how many times the picture would fit across the room. With 960 of room, a
                // 600x300 picture (bs 1.6) is stretched to 960x480, a 400x300 one (bs 2.4) is
                // doubled to 800x600, and a 200x100 one (bs 4.8) is quadrupled to 800x400.
                float bs = screen * 1.0f / desData.imageWidth;
                if (bs <= 2.1) {
                    scale = false;
                    params.width = screen;
                    params.height = (int) (bs * desData.imageHeight);
                } else if (bs > 2.1 && bs <= 4.0f) {
                    scale = true;
                    params.width = desData.imageWidth * 2;
                    params.height = desData.imageHeight * 2;
                } else {
                    scale = true;
                    params.width = desData.imageWidth * 4;
                    params.height = desData.imageHeight * 4;
                }
            }
            // Doubled or quadrupled pictures, and every picture outside edit mode, are centred; a
            // full-width picture in edit mode is left-aligned. Passing 0 as the anchor removes the
            // opposite rule.
            if (scale || !edit) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_LEFT, 0);
            } else {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                params.addRule(RelativeLayout.ALIGN_LEFT);
            }
            imageHolder.mMainRl.setLayoutParams(params);
            String urlStr = hashMap.get(desData.id);
            // Everything before the first "?" is used as the path; a string without "?" is used
            // whole.
            String path = urlStr.indexOf("?") >= 0 ? urlStr.substring(0, urlStr.indexOf("?")) : urlStr;
            if (path.startsWith("http")) {
                // The local copy is looked up by the full string, query included, while the
                // network fallback uses the path without the query.
                String localPath = TaskMgr.getInstance().getTaskPreferences().getString(urlStr, "");
                File file = new File(localPath);
                ImageLoader.getInstance().displayImage(file.exists() ? "file://" + localPath : path, imageHolder.mContentIv, IMG_LOAD_OPTIONS,
                        loadingListener);
            } else {
                // Any string not starting with "http" is treated as a local file path.
                ImageLoader.getInstance().displayImage("file://" + path, imageHolder.mContentIv, IMG_LOAD_OPTIONS, loadingListener);
            }
        } else {
            final ViewEditHolder editHolder = (ViewEditHolder) holder;
            // Outside edit mode the text cannot be changed.
            editHolder.mContentEt.setEnabled(edit);
            editHolder.mContentEt.setMinLines(desData.editLine);
            // Each change is written back under the row's id, so the text survives rebuilding the
            // row and getContentStr returns what is on screen.
            editHolder.mContentEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    hashMap.put(desData.id, s.toString());
                }
            });
            editHolder.mContentEt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the EditText still handle the touch for cursor
                    // placement and the keyboard.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        index = position;
                    }
                    return false;
                }
            });
            editHolder.mContentEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (mListener != null) {
                        mListener.onContentEdit(hasFocus, editHolder.mContentEt, position);
                    }
                }
            });
            // setText runs after the watcher is attached, so the watcher stores the same text back
            // into the map.
            if (hashMap.get(desData.id) != null) {
                editHolder.mContentEt.setText(hashMap.get(desData.id));
            }
            editHolder.mContentEt.clearFocus();
            // Focus goes to the last touched row, or, before any touch and only in edit mode, to
            // position 0, which gets here only if it is a text row. The cursor is placed after the
            // last character.
            if ((index != -1 && index == position) || (index == -1 && position == 0 && edit)) {
                editHolder.mContentEt.requestFocus();
                editHolder.mContentEt.setSelection(editHolder.mContentEt.getText().length());
            }
        }
        return rootView;
    }

    /**
     * Shared by every picture row. CENTER_INSIDE keeps the placeholder uncropped while loading, on
     * failure and on cancel; CENTER_CROP makes a loaded bitmap fill the sized frame.
     */
    ImageLoadingListener loadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = ((ImageView) view);
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = ((ImageView) view);
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = ((ImageView) view);
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView imageView = ((ImageView) view);
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    };

    public void setOnTaskEditListener(OnTaskEditListener listener) {
        mListener = listener;
    }

    /**
     * Does not refresh the list by itself; rows already built keep the old mode until rebuilt.
     */
    public void setEditEnable(boolean edit) {
        this.edit = edit;
    }

    public boolean isEdit() {
        return edit;
    }

    /**
     * Holds the frame whose size and alignment getView sets, the picture and the delete button.
     */
    public static class ViewImageHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mMainRl;
        public ImageView mContentIv;
        public ImageView mDeleteIv;

        public ViewImageHolder(View itemView) {
            super(itemView);
            mMainRl = (RelativeLayout) itemView.findViewById(R.id.main_rl);
            mContentIv = (ImageView) itemView.findViewById(R.id.content_iv);
            mDeleteIv = (ImageView) itemView.findViewById(R.id.delete_iv);
        }
    }

    /**
     * mMainRl is looked up here but getView uses only mContentEt.
     */
    public static class ViewEditHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mMainRl;
        public EditText mContentEt;

        public ViewEditHolder(View itemView) {
            super(itemView);
            mMainRl = (RelativeLayout) itemView.findViewById(R.id.main_rl);
            mContentEt = (EditText) itemView.findViewById(R.id.content_et);
        }
    }

    /**
     * position is the adapter position of the text row whose focus changed.
     */
    public interface OnTaskEditListener {
        void onContentEdit(boolean haveFocus, EditText et, int position);
    }
}
