/*
 * Binds mail rows for a CommonAdapter list and tracks a multi-selection by row position. convert
 * fills in the sender, subject, preview and relative date. It then paints the row from
 * selectedSet: gray with the check image shown when the row is selected, white with it hidden when
 * it is not. Tapping the portrait or the check image toggles that position in selectedSet and
 * repaints the row at once. Because the state is keyed by position, a selection stays with an
 * index rather than with a message.
 */
package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.DateUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MailListAdapter extends CommonAdapter<MailMessages> {
    private Context context;

    private HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

    /**
     * Holds the positions currently selected; each position appears at most once, so toggling
     * works by membership alone.
     */
    private Set<Integer> selectedSet = new HashSet<>();


    public MailListAdapter(Context context, List<MailMessages> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
        this.context = context;
    }

    @Override
    public void convert(final ViewHolder holder, MailMessages item, final int position) {
        holder.setText(R.id.tv_mail_sender,item.getSender_list());
        holder.setText(R.id.tv_mail_subject,item.getSubject());
        holder.setText(R.id.tv_mail_preview,item.getPreview());
        holder.setText(R.id.tv_mail_date,DateUtils.getRelativeTimeSpanString(item.getDate()));
        // Both branches set the background and the check visibility, so a row's look depends only
        // on whether its position is in selectedSet, whatever state the views were in before.
        if (selectedSet.contains(position)) {
            holder.getView(R.id.rl_mail_list_item).setBackgroundColor(Color.GRAY);
            holder.getView(R.id.riv_mail_select).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.rl_mail_list_item).setBackgroundColor(Color.WHITE);
            holder.getView(R.id.riv_mail_select).setVisibility(View.GONE);
        }
        // The listener captures the final position from this convert call; for example, the first
        // tap on row 3 adds 3 and turns the row gray, and the next tap removes 3 and turns it
        // white.
        holder.getView(R.id.riv_mail_portrait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSet.contains(position)) {
                    // Set has only remove(Object), so the int is boxed and removed as a value, not
                    // used as an index.
                    selectedSet.remove(position);
                    holder.getView(R.id.rl_mail_list_item).setBackgroundColor(Color.WHITE);
                    holder.getView(R.id.riv_mail_select).setVisibility(View.GONE);
                } else {
                    selectedSet.add(position);
                    holder.getView(R.id.rl_mail_list_item).setBackgroundColor(Color.GRAY);
                    holder.getView(R.id.riv_mail_select).setVisibility(View.VISIBLE);
                }
            }
        });
        // Runs the same toggle as the portrait listener, so either view flips the same entry in
        // selectedSet.
        holder.getView(R.id.riv_mail_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSet.contains(position)) {
                    selectedSet.remove(position);
                    holder.getView(R.id.rl_mail_list_item).setBackgroundColor(Color.WHITE);
                    holder.getView(R.id.riv_mail_select).setVisibility(View.GONE);
                } else {
                    selectedSet.add(position);
                    holder.getView(R.id.rl_mail_list_item).setBackgroundColor(Color.GRAY);
                    holder.getView(R.id.riv_mail_select).setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
