/*
 * Feeds a RecyclerView with price packages, binding each row to its duration, a struck-through old
 * price and a discounted price per person. The selected package is tracked by id in select, and
 * its row gets a highlight background. The package whose id equals bestPriceId shows a discount
 * badge. A row tap only reports the package to the listener; the adapter never changes select
 * itself. The caller must call setSelect or setBestPriceId and then refresh the adapter for the
 * rows to update.
 */
package com.evrerel.ercs.auth.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;

import java.util.List;

public class PricePackageAdapter extends RecyclerView.Adapter<PricePackageAdapter.ViewItemHolder> {

    private List<PricePackage> list;

    private Context mContext;

    private OnItemClickListener mOnItemClickListener;

    /**
     * Holds a package id, not a list position, and starts at 0, so no row is highlighted unless
     * some package has id 0.
     */
    private int select = 0;

    private int bestPriceId = 0;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    /**
     * Matches the selection by id and falls back to the first item when nothing matches. For
     * example, select = 7 with ids 1, 2, 3 returns the package with id 1. Returns null for a null
     * or empty list.
     */
    public PricePackage getSelect() {
        if (list == null || list.size() == 0) return null;

        for (PricePackage pp : list) {
            if (pp.id == select) return pp;
        }
        return list.get(0);
    }

    public PricePackageAdapter(List<PricePackage> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }

    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.autho_package_item, parent, false);
        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewItemHolder holder, int position) {
        final PricePackage pricePackage = list.get(position);
        // duration is shown as a plain number, followed by the fixed month label.
        holder.month_tv.setText(String.valueOf(pricePackage.duration));
        holder.month_title_tv.setText("个月");
        holder.old_price_tv.setText("￥" + String.valueOf(pricePackage.oldPrice) + "/人");
        // setFlags replaces the paint's whole flag set with only the strike-through flag, and this
        // is reapplied on every bind.
        holder.old_price_tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.new_price_tv.setText("￥" + String.valueOf(pricePackage.discountPrice) + "/人");
        // Both branches set visibility because holders are recycled; otherwise a badge from an
        // earlier row would stay visible.
        if (bestPriceId == pricePackage.id) {
            holder.discount_iv.setVisibility(View.VISIBLE);
        } else {
            holder.discount_iv.setVisibility(View.GONE);
        }
        holder.main_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up at click time, so it may be set after rows are bound.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(pricePackage);
                }
            }
        });
        // The background is set in both branches for the same recycling reason as the badge.
        if (pricePackage.id == select) {
            holder.content_rl.setBackgroundColor(Color.parseColor("#fff080"));
        } else {
            holder.content_rl.setBackgroundColor(Color.parseColor("#f8f8f8"));
        }
    }

    @Override
    public int getItemCount() {
        // list must be non-null here, although getSelect tolerates null.
        return list.size();
    }

    /**
     * Looks up every row view once, when the holder is created, so binding does no further
     * findViewById calls.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public TextView month_tv;

        public TextView month_title_tv;

        public TextView old_price_tv;

        public TextView new_price_tv;

        public ImageView discount_iv;

        public RelativeLayout main_rl;

        public RelativeLayout content_rl;

        public ViewItemHolder(View itemView) {
            super(itemView);
            main_rl = (RelativeLayout) itemView.findViewById(R.id.main_rl);
            content_rl = (RelativeLayout) itemView.findViewById(R.id.content_rl);
            month_tv = (TextView) itemView.findViewById(R.id.month_tv);
            month_title_tv = (TextView) itemView.findViewById(R.id.month_title_tv);
            new_price_tv = (TextView) itemView.findViewById(R.id.new_price_tv);
            old_price_tv = (TextView) itemView.findViewById(R.id.old_price_tv);
            discount_iv = (ImageView) itemView.findViewById(R.id.discount_iv);
        }
    }

    public void setBestPriceId(int bestPriceId) {
        this.bestPriceId = bestPriceId;
    }

    public interface OnItemClickListener {
        public void onItemClick(PricePackage pp);
    }

    /**
     * Prices are floats printed with String.valueOf, so 99 displays as "￥99.0/人".
     */
    public static class PricePackage {
        public int id;
        public int duration;
        public float oldPrice;
        public float discountPrice;

    }

}
