package com.evrerel.ercs.location;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ThemeUtil;

import java.util.List;

/**
 * Rows of the location picker: title over address. In the nearby list (mode 2) the selected row
 * carries a check mark; in the search result list (mode 1) the typed key is highlighted in the
 * titles. Taps are reported by position.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

    public static final int MODE_SEARCH = 1;
    public static final int MODE_NEARBY = 2;

    public interface MyLocationClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<GaoDeLocationActivity.LocationItem> items;
    private final int mode;
    private MyLocationClickListener listener;
    private String key;

    public LocationAdapter(Context context, List<GaoDeLocationActivity.LocationItem> items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    public void setListener(MyLocationClickListener listener) {
        this.listener = listener;
    }

    /** The search text to highlight in the titles (search mode). */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int dp12 = ThemeUtil.dpToPx(context, 12);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp12 + dp12 / 3, dp12, dp12, dp12);
        row.setBackgroundColor(Color.WHITE);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTextColor(context.getResources().getColor(R.color.cor1));
        texts.addView(title);
        TextView subTitle = new TextView(context);
        subTitle.setSingleLine(true);
        subTitle.setEllipsize(TextUtils.TruncateAt.END);
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subTitle.setTextColor(context.getResources().getColor(R.color.cor3));
        texts.addView(subTitle);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView check = new ImageView(context);
        check.setImageResource(R.drawable.cloud_select);
        int checkSize = ThemeUtil.dpToPx(context, 20);
        row.addView(check, new LinearLayout.LayoutParams(checkSize, checkSize));
        return new LocationHolder(row, title, subTitle, check);
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, final int position) {
        GaoDeLocationActivity.LocationItem item = items.get(position);
        String title = item.getTitle() == null ? "" : item.getTitle();
        if (mode == MODE_SEARCH && !TextUtils.isEmpty(key) && title.contains(key)) {
            SpannableString span = new SpannableString(title);
            int start = title.indexOf(key);
            span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.cor4)),
                    start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(span);
        } else {
            holder.title.setText(title);
        }
        String subTitle = item.getSubTitle();
        holder.subTitle.setText(subTitle == null ? "" : subTitle);
        holder.subTitle.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
        holder.check.setVisibility(mode == MODE_NEARBY && item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    static class LocationHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subTitle;
        final ImageView check;

        LocationHolder(View itemView, TextView title, TextView subTitle, ImageView check) {
            super(itemView);
            this.title = title;
            this.subTitle = subTitle;
            this.check = check;
        }
    }
}
