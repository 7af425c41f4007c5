/*
 * Shows contact search hits for the picker in a RecyclerView, colouring the matched part of the
 * name and the phone or mail. bindSearchData swaps in a list and key, and onBindViewHolder fills
 * each row and sets its check box from mResultMap. A tap on a row goes through onItemClick, which
 * asks SelectCallBack to select or undo and then calls refreshView. The adapter does not notify
 * itself after new data, so the caller must.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * clearShowList empties this list in place, so a list handed in through bindSearchData is
     * itself emptied.
     */
    private List<Contact> mSearchList = new ArrayList<>();
    /**
     * Empty key means no highlighting at all.
     */
    private String mSearchKey = "";
    private SelectContactActivity.SelectCallBack callback;
    private HashMap<String, Contact> mResultMap = null;
    // true:邮件，false：其他
    private boolean isFromMail = false;

    private Context mContext = null;

    public SelectContactSearchAdapter(Context context, HashMap<String, Contact> resultMap, SelectContactActivity.SelectCallBack callback, boolean isFromMail) {
        this.mContext = context;
        this.callback = callback;
        this.mResultMap = resultMap;
        this.isFromMail = isFromMail;
    }

    public void updateResultMap(HashMap<String, Contact> resultMap) {
        mResultMap = resultMap;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void bindSearchData(List<Contact> list, String key) {
        mSearchList = list;
        mSearchKey = key;
    }

    public void clearShowList() {
        if (null != mSearchList) {
            mSearchList.clear();
        }
    }

    public boolean isShowListEmpty() {
        return null == mSearchList || mSearchList.size() <= 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every row; viewType is ignored.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_index_list_item_new2, parent, false);
        return new ViewItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewItemHolder itemHolder = (ViewItemHolder) holder;
        final Contact info = mSearchList.get(position);
        itemHolder.nameText.setText(spanHeightColor(info.getName(), mSearchKey));

        if (TextUtils.isEmpty(info.getUid())) {
            HeadImgCreate.getAvatarBitmap(
                    ((ViewItemHolder) holder).avatarImage, info.getUid(), 0, info.getName());
        } else {
            HeadImgCreate.getAvatarBitmap(
                    ((ViewItemHolder) holder).avatarImage, info.getUid(), info.getAvatarTime(), info.getName());
        }

        if (isFromMail) {
            itemHolder.phoneText.setText(spanHeightColor(info.getMail(), mSearchKey));
            // Overwrites the text set just above; an empty mail shows the placeholder instead of a
            // blank.
            if(TextUtils.isEmpty(info.getMail())) {
                itemHolder.phoneText.setText("未绑定邮箱");
            } else {
                itemHolder.phoneText.setText(spanHeightColor(info.getMail(), mSearchKey));
            }
        } else {
            itemHolder.phoneText.setText(spanHeightColor(info.getPhone(), mSearchKey));
        }

        if (isFromMail && TextUtils.isEmpty(info.getMail())) {
            itemHolder.selCheck.setVisibility(View.GONE);
        } else {
            itemHolder.selCheck.setVisibility(View.VISIBLE);
        }

        // Rebound on every bind so a recycled holder always acts on the contact it now shows.
        itemHolder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(itemHolder, info);
            }
        });

        // The checked state is synced from mResultMap whether or not the box is enabled.
        if (!callback.isCheckBoxEnable(SelectContactActivity.getContactId(info))) {
            itemHolder.selCheck.setEnabled(false);
            // With a null map a disabled box ends up unchecked.
            itemHolder.selCheck.setChecked(mResultMap != null && mResultMap.containsKey(SelectContactActivity.getContactId(info)));
        } else {
            itemHolder.selCheck.setEnabled(true);
            // With a null map an enabled box keeps the recycled checked state.
            if (mResultMap != null) {
                if (mResultMap.containsKey(SelectContactActivity.getContactId(info))) {
                    itemHolder.selCheck.setChecked(true);
                } else {
                    itemHolder.selCheck.setChecked(false);
                }
            }
        }
    }

    /**
     * Returns early for disabled contacts and for mail contacts without an address. SUCCESS and
     * CONTAIN both tick the box and MAX_NUM clears it; unlike the list adapter, refreshView runs
     * for every outcome past the guards.
     */
    public void onItemClick(RecyclerView.ViewHolder holder, Contact contact) {
        ViewItemHolder itemHolder = (ViewItemHolder) holder;
        String uid = SelectContactActivity.getContactId(contact);
        if(!callback.isCheckBoxEnable(uid)) {
            return;
        }

        if (isFromMail && TextUtils.isEmpty(contact.getMail())) {
            return;
        }

        if (itemHolder.selCheck.isChecked()) {
            itemHolder.selCheck.setChecked(false);
            callback.onUndoSelected(SelectContactActivity.getContactId(contact));
        } else {
            SelectResultType result = callback.onSelected(SelectContactActivity.getContactId(contact), contact);
            if (result == SelectResultType.SUCCESS) {
                itemHolder.selCheck.setChecked(true);
            } else if (result == SelectResultType.CONTAIN) {
                itemHolder.selCheck.setChecked(true);
            } else if (result == SelectResultType.MAX_NUM) {
                itemHolder.selCheck.setChecked(false);
            }
        }

        callback.refreshView();
    }

    /**
     * Uses the position as id, so ids are not stable across different search results.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return mSearchList.size();
    }

    /**
     * Looks each child view up once per holder; the section header is always hidden because search
     * results have no letter groups.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {
        public RoundImageView avatarImage;
        public TextView sectionText;
        public TextView nameText;
        public TextView phoneText;
        public CheckBox selCheck;
        public RelativeLayout mCardView;

        public ViewItemHolder(View v) {
            super(v);

            mCardView = (RelativeLayout) v.findViewById(R.id.rl_contact_item);
            selCheck = (CheckBox) v.findViewById(R.id.select_check);
            sectionText = (TextView) v.findViewById(R.id.section_text);
            sectionText.setVisibility(View.GONE);
            avatarImage = (RoundImageView) v.findViewById(R.id.contact_icon_image);
            nameText = (TextView) v.findViewById(R.id.name_text);
            phoneText = (TextView) v.findViewById(R.id.phone_text);
        }
    }

    /**
     * 将搜索结果高亮
     */
    private CharSequence spanHeightColor(String target, String key) {
        // Null or empty text becomes "", and an empty key returns the text unstyled.
        if (TextUtils.isEmpty(target)) {
            return "";
        }
        if (TextUtils.isEmpty(key)) {
            return target;
        }
        int index;
        // Case-sensitive and only the first match is coloured: target "13800" with key "80" gives
        // index 2 and colours characters 2 to 4, the "80".
        if ((index = target.indexOf(key)) >= 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(target);
            ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
                    R.color.cor7)), index, index + key.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } else {
            return target;
        }
    }

}
