/*
 * Binds a list of Corporation entries to a RecyclerView, one TextView per row, and styles each row
 * one of three ways. A row whose corp id is -1 is centered in another color with a 10 dp top
 * margin. The row matching the logged-in account's corporation gets a check drawable, and any
 * other row is plain and left-aligned. Clicks pass the bound Corporation to an optional
 * OnItemClickListener.
 */
package com.evrerel.ercs.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;

import java.util.List;

public class CorporationAdapter extends RecyclerView.Adapter<CorporationAdapter.ViewTextItemHolder> {
    private Context mContext;
    /**
     * Kept as passed in; getItemCount and every bind read it directly, so changes made by the
     * caller show after the usual notify calls.
     */
    private List<Corporation> list = null;
    private OnItemClickListener onItemClickListener;


    public CorporationAdapter(List<Corporation> list, Context context) {
        this.list = list;
        this.mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewTextItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_team_text_item, parent, false);
        return new ViewTextItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewTextItemHolder holder, int position) {
        final Corporation corporation = list.get(position);
        holder.mTeamTv.setText(corporation.getCorp_name());
        holder.mTeamTv.setBackgroundColor(mContext.getResources().getColor(R.color.bgcor1));
        // Each branch sets color, drawable, gravity and margins in full, because holders are
        // recycled: a holder first bound to the -1 row would otherwise keep its centering and 10
        // dp top margin when rebound to a normal row.
        if(corporation.getCorp_id() == -1) {
            holder.mTeamTv.setTextColor(mContext.getResources().getColor(R.color.bgcor3));
            holder.mTeamTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.mTeamTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.mTeamTv.getLayoutParams();
            params.setMargins(0,ThemeUtil.dpToPx(mContext,10),0,0);
            holder.mTeamTv.setLayoutParams(params);
        }else{
            // If there is no account or no login corporation, every row other than the -1 row
            // falls to the plain style.
            if(AccountManager.getInstance().getAccount() != null && AccountManager.getInstance().getAccount().getLoginCorporation() != null
                    && corporation.getCorp_id() == AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()){
                holder.mTeamTv.setTextColor(mContext.getResources().getColor(R.color.cor1));
                holder.mTeamTv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.task_des_ok,0);
                holder.mTeamTv.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.mTeamTv.getLayoutParams();
                params.setMargins(0,0,0,0);
                holder.mTeamTv.setLayoutParams(params);
            }else{
                holder.mTeamTv.setTextColor(mContext.getResources().getColor(R.color.cor1));
                holder.mTeamTv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                holder.mTeamTv.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.mTeamTv.getLayoutParams();
                params.setMargins(0,0,0,0);
                holder.mTeamTv.setLayoutParams(params);
            }
        }

        // The listener field is read at click time, so setting it after binding still works, and a
        // null listener makes clicks do nothing; each bind installs a new click handler that
        // captures this row's corporation.
        holder.mTeamTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.itemClick(corporation);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewTextItemHolder extends RecyclerView.ViewHolder {
        public TextView mTeamTv;

        public ViewTextItemHolder(View view) {
            super(view);
            mTeamTv = (TextView) view.findViewById(R.id.team_text);
        }
    }

    /**
     * Receives the Corporation of the tapped row.
     */
    public interface OnItemClickListener {
        public void itemClick(Corporation corporation);

    }
}
