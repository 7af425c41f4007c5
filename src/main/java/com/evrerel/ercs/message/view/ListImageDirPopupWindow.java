package com.evrerel.ercs.message.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrerel.ercs.message.bean.ImageFloder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The popup of the image chooser that lists the picture folders (cover, name, number of
 * pictures, a tick on the folder shown now). Choosing one calls OnImageDirSelected.selected.
 * The list goes into the first ListView of the given view, or into a new one added to it.
 */
public class ListImageDirPopupWindow extends PopupWindow {

    public interface OnImageDirSelected {
        void selected(ImageFloder floder);
    }

    private final List<ImageFloder> mDatas;
    private final DirAdapter mAdapter = new DirAdapter();
    private String mSelectedName;
    private OnImageDirSelected mListener;

    public ListImageDirPopupWindow(int width, int height, List<ImageFloder> datas, View convertView, String selectedName) {
        super(convertView, width, height, true);
        mDatas = datas;
        mSelectedName = selectedName;
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setTouchable(true);
        setOutsideTouchable(true);

        ListView listView = findListView(convertView);
        if (listView == null) {
            listView = new ListView(convertView.getContext());
            if (convertView instanceof ViewGroup) {
                ((ViewGroup) convertView).addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                setContentView(listView);
            }
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.selected(mDatas.get(position));
                }
            }
        });
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setOnImageDirSelected(OnImageDirSelected listener) {
        mListener = listener;
    }

    /**
     * Marks the folder with this name as the one shown.
     */
    public void setName(String name) {
        mSelectedName = name;
        mAdapter.notifyDataSetChanged();
    }

    private class DirAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            RowHolder holder;
            if (convertView == null) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                holder = new RowHolder();
                holder.cover = new ImageView(context);
                holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(holder.cover, new LinearLayout.LayoutParams(padding * 6, padding * 6));
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(padding, 0, padding, 0);
                holder.name = new TextView(context);
                holder.name.setTextColor(Color.BLACK);
                texts.addView(holder.name);
                holder.count = new TextView(context);
                holder.count.setTextColor(Color.GRAY);
                texts.addView(holder.count);
                row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                holder.tick = new TextView(context);
                holder.tick.setText("✓");
                holder.tick.setTextColor(0xFF3399FF);
                row.addView(holder.tick);
                row.setTag(holder);
                convertView = row;
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            ImageFloder floder = mDatas.get(position);
            holder.name.setText(floder.getName());
            holder.count.setText(floder.getCount() + "张");
            holder.tick.setVisibility(floder.getName() != null && floder.getName().equals(mSelectedName) ? View.VISIBLE : View.INVISIBLE);
            ImageLoader.getInstance().displayImage("file://" + floder.getFirstImagePath(), holder.cover);
            return convertView;
        }
    }

    private static class RowHolder {
        ImageView cover;
        TextView name;
        TextView count;
        TextView tick;
    }
}
