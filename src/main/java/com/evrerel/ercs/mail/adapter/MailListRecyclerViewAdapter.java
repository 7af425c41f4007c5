/*
 * Feeds a RecyclerView with mail rows from a list that the adapter owns and renders each message
 * into an ItemViewHolder. The item count adds one slot each for customHeaderView and
 * customLoadMoreView when they are set, and getItem shifts positions down by one when a header
 * exists. getItemViewType is not overridden, so the default type 0 (NORMAL) applies to every
 * position and each row is inflated from mail_list_item. Binding shows the unread, attachment and
 * star icons from the message fields and caps the sender width using the space those icons take.
 * Clicks and long presses are passed to an OnItemClickListener together with the holder's current
 * position.
 */
package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.view.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class MailListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<MailMessages> mDatas;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Cached once in the constructor; its widthPixels is the starting point for the sender width
     * cap in onBindViewHolder.
     */
    private DisplayMetrics densityMetrics;

    /**
     * Codes for row types; NORMAL equals the default value of getItemViewType, which this adapter
     * keeps.
     */
    protected class VIEW_TYPES {
        public static final int NORMAL = 0;
        public static final int HEADER = 1;
        public static final int FOOTER = 2;
    }

    /**
     * 自定义底部加载布局
     */
    protected View customLoadMoreView = null;
    /**
     * 自定义头部布局
     */
    protected View customHeaderView = null;

    /**
     * Starts with an empty list, so getItemCount returns only the header and footer slots until
     * setmDatas supplies messages.
     */
    public MailListRecyclerViewAdapter(Context mContext) {
        this.mContext = mContext;
        mDatas = new ArrayList<>();
        this.densityMetrics = mContext.getResources().getDisplayMetrics();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only NORMAL inflates a layout; for any other view type the holder stays null.
        ItemViewHolder holder = null;
        if (viewType == VIEW_TYPES.NORMAL) {
            final View contentView = LayoutInflater.from(mContext).inflate(R.layout.mail_list_item, parent, false);
            holder = new ItemViewHolder(contentView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position) {
       // getItem can return null for a slot past the end of the list; the message is used only in
       // the ItemViewHolder branch.
       final MailMessages message = getItem(position);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder viewHolder = (ItemViewHolder)holder;

            // tempdp adds up the dp taken by the icons shown next to the sender: 14 when the
            // unread marker is visible and 21 when the attachment icon is visible.
            int tempdp = 0;
            if (message.getRead().intValue() > 0) {
                viewHolder.unreadIv.setVisibility(View.GONE);
            }else {
                viewHolder.unreadIv.setVisibility(View.VISIBLE);
                tempdp += 14;
            }
            if (!TextUtils.isEmpty(message.getSubject())) {
                viewHolder.subjectTv.setText(message.getSubject());
            } else {
                // Used when the subject is null or empty, so the row never shows a blank subject
                // line.
                viewHolder.subjectTv.setText("无主题");
            }
            viewHolder.previewTv.setText(message.getPreview());
            if (message.getAttachment_count().intValue() > 0) {
                viewHolder.attachmentIv.setVisibility(View.VISIBLE);
                tempdp += 21;
            } else {
                viewHolder.attachmentIv.setVisibility(View.GONE);
            }

            if (message.getFlagged().intValue() > 0) {
                viewHolder.starIv.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the star's space in the layout, so rows with
                // and without a star line up the same way.
                viewHolder.starIv.setVisibility(View.INVISIBLE);
            }
            viewHolder.timeTv.setText(DateUtils.getRelativeTimeSpanString(message.getDate()));
            // Subtracts tempdp + 151 dp, converted to pixels by ThemeUtil, from the screen width;
            // for example, an unread message with an attachment subtracts 14 + 21 + 111 + 40 = 186
            // dp, and a read message without one subtracts 151 dp.
            viewHolder.fromTv.setMaxWidth(densityMetrics.widthPixels - ThemeUtil.dpToPx(mContext, tempdp + 111 + 40));
            // Listeners are attached only if a listener is set when the row is bound, so a
            // listener set later takes effect when the row is bound again.
            if (mOnItemClickListener != null) {
                ((ItemViewHolder) holder).wholeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than captured at bind
                        // time, so it follows the holder; it is an adapter position and includes
                        // the header slot.
                        int pos = holder.getPosition();
                        mOnItemClickListener.onItemClick(v, pos);
                    }
                });
                if (mOnItemClickListener != null) {
                    // The long-press listener goes on the root itemView while the click listener
                    // goes on wholeItem; returning false reports the long press as not consumed.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int pos = holder.getPosition();
                            mOnItemClickListener.onItemLongClick(v, pos);
                            return false;
                        }
                    });
                }
            }
        }else if (holder instanceof FooterViewHolder) {
            // Footer rows have no data to bind.
            return;
        } else if (holder instanceof HeaderViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        // Counts the extra slots: one for a header and one for a load-more footer when each view
        // is set.
        int headerOrFooter = 0;
        if (customHeaderView != null) {
            ++headerOrFooter;
        }

        if (customLoadMoreView != null) {
            ++headerOrFooter;
        }
        // For example, 5 messages with both a header and a footer give 7 slots; a null list gives
        // 0 even when the header and footer are set.
        return mDatas == null ? 0 : mDatas.size() + headerOrFooter;

    }

    /**
     * Converts an adapter position into a list index: with a header, position 3 becomes index 2; a
     * position at or past the end of the list, such as the footer slot, returns null.
     */
    public MailMessages getItem(int position) {
        if (customHeaderView != null) {
            --position;
        }

        return position < mDatas.size() ? mDatas.get(position) : null;
    }

    /**
     * Each view is looked up once when the row is inflated; onBindViewHolder reads the unread,
     * attachment, star, sender, subject, preview and date views.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView unreadIv;
        public View wholeItem;
        public RoundImageView headIv;
        public RoundImageView selectedIv;
        public ImageView attachmentIv;
        public ImageView taskIv;
        public ImageView starIv;
        public TextView fromTv;
        public TextView subjectTv;
        public TextView previewTv;
        public TextView timeTv;

        public ItemViewHolder(View itemView) {
            super(itemView);
            unreadIv = (ImageView) itemView.findViewById(R.id.iv_mail_unread);
            wholeItem = itemView.findViewById(R.id.rl_mail_list_item);
            headIv = (RoundImageView) itemView.findViewById(R.id.riv_mail_portrait);
            selectedIv = (RoundImageView) itemView.findViewById(R.id.riv_mail_select);
            attachmentIv = (ImageView) itemView.findViewById(R.id.iv_mail_attachment);
            taskIv = (ImageView) itemView.findViewById(R.id.iv_mail_task);
            starIv = (ImageView) itemView.findViewById(R.id.iv_mail_star);
            fromTv = (TextView) itemView.findViewById(R.id.tv_mail_sender);
            subjectTv = (TextView) itemView.findViewById(R.id.tv_mail_subject);
            previewTv = (TextView) itemView.findViewById(R.id.tv_mail_preview);
            timeTv = (TextView) itemView.findViewById(R.id.tv_mail_date);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * item的点击和长按监听器
     */
    public interface OnItemClickListener {
        /**
         * The position passed here is the adapter position, so when a header is set it is one
         * higher than the index in mDatas.
         */
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it change what
     * getItemCount and getItem see.
     */
    public List<MailMessages> getmDatas() {
        return mDatas;
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so rows already shown change
     * only after a notify call or a rebind.
     */
    public void setmDatas(List<MailMessages> mDatas) {
        this.mDatas = mDatas;
    }
}
