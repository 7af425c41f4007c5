/*
 * Renders an alphabetical contact list in a RecyclerView, where each row shows an avatar, a name,
 * an optional admin icon and, for the first contact of each initial, a section letter above it. A
 * row's initial is the first character of its stored pinyin or, when that is empty, of the pinyin
 * converted from its name, upper-cased, with characters that StringUtils.isLetter rejects grouped
 * under '#'. initLetterToPosition turns the current list into a letter-to-row map that
 * getLetterToPosition reads, so a side index can jump to a section. Rows whose uid is TYPE_COMPANY
 * or TYPE_GROUP_CHAT are fixed entries with their own avatars and no section letter. Clicks and
 * long presses pass through ViewUtil.canClick before reaching the optional listeners.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.ContactUtils;

import java.util.HashMap;
import java.util.List;

public class ContactIndexListAdapterNew extends RecyclerView.Adapter<ContactIndexListAdapterNew.ViewItemHolder>{
    /**
     * The constructor stores the caller's list reference, so rows reflect later changes to that
     * list once the adapter is notified.
     */
    private List<Contact> list = null;
    private Context mContext;
    /**
     * Maps an upper-case initial or '#' to the index of the first ordinary row with that initial;
     * only initLetterToPosition fills it, so it must be rerun after the list changes.
     */
    private HashMap<Character,Integer> letterToPosition = new HashMap<>();

    public ContactIndexListAdapterNew(List<Contact> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }

    /*
     * 初始化字母对应位置表
     */
    public void initLetterToPosition() {
        letterToPosition.clear();
        for (int i = 0; i < list.size(); i++) {
            // Fixed rows are skipped so they never claim a letter, even when the letter of their
            // name would be first.
            if(list.get(i).getUid().equals("TYPE_COMPANY") || list.get(i).getUid().equals("TYPE_GROUP_CHAT")){
                continue;
            }
            char firstchar;
            if(!TextUtils.isEmpty(list.get(i).getPinyin())){
                firstchar = list.get(i).getPinyin().toUpperCase().charAt(0);
            }else {
                firstchar = PinYinUtility.converterToPinYin(list.get(i).getName()).toUpperCase().charAt(0);
            }
            // For example, pinyin "3d" gives '3', which is stored under '#'.
            if (!StringUtils.isLetter(firstchar)) {
                String temp = "#";
                firstchar = temp.charAt(0);
            }
            // Only the first row per letter is kept, so on a list sorted by initial, rows 2 and 3
            // both starting with 'A' give 'A' → 2.
            if (letterToPosition.get(firstchar) == null)
                letterToPosition.put(firstchar, i);
        }
    }

    public int getLetterToPosition(char firstchar){
        // Returns -1 for a letter with no row, and for every letter before initLetterToPosition
        // has run.
        return letterToPosition.get(firstchar) != null? letterToPosition.get(firstchar):-1;
    }

    public interface OnItemClickListener{
        void onItemClick(Contact contact);
    }

    /**
     * Long presses are reported through a method that is also named onItemClick.
     */
    public interface OnItemLongClickListener {
        void onItemClick(Contact contact);
    }
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener;
    }
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }
   //重写了三个方法
    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout_ attributes on the item XML root are not turned
        // into layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_index_list_item_new,null);
        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewItemHolder holder, int position) {
        final Contact contact = list.get(position);
        // Both branches set visibility because holders are recycled; otherwise an admin icon would
        // stay on a row reused for another contact.
        if(ContactUtils.isCorAdmin(contact.getUid())){
            holder.manager_icon.setVisibility(View.VISIBLE);
        }else {
            holder.manager_icon.setVisibility(View.GONE);
        }
        // New listeners are attached on every bind so that each one captures the contact currently
        // shown in this row.
        holder.rl_contact_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()){
                    if(mOnItemClickListener!=null){
                        mOnItemClickListener.onItemClick(contact);
                    }
                }
            }
        });
        holder.rl_contact_item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ViewUtil.canClick()){
                    if(mOnItemLongClickListener!=null){
                        mOnItemLongClickListener.onItemClick(contact);
                    }
                }
                // The long press is consumed when a long-click listener is set, so the click
                // handler does not also fire on release.
                return mOnItemLongClickListener != null;
            }
        });
        holder.name_text.setText(contact.getName());
        // A user_state of exactly "128" gets colour cor7, and every other value, including null or
        // empty, gets cor1. Both branches are needed for the same recycling reason as the icon.
        if(!TextUtils.isEmpty(contact.getUser_state()) && contact.getUser_state().equals("128")){
            holder.name_text.setTextColor(mContext.getResources().getColor(R.color.cor7));
        }else {
            holder.name_text.setTextColor(mContext.getResources().getColor(R.color.cor1));
        }
        if (contact.getUid().equals("TYPE_COMPANY")) {
            // The fixed rows load their avatar from a drawable URI with zero avatar time and an
            // empty name.
            HeadImgCreate.getAvatarBitmap(holder.contact_icon_image,"drawable://2130837667",0L,"");
            holder.section_text.setVisibility(View.GONE);
            holder.content_divider.setVisibility(View.GONE);
        } else if (contact.getUid().equals("TYPE_GROUP_CHAT")) {
            HeadImgCreate.getAvatarBitmap(holder.contact_icon_image,"drawable://2130837669",0L,"");
            holder.section_text.setVisibility(View.GONE);
            // The group-chat row shows a divider only when a row is above it, such as a company
            // row at position 0.
            if (position >0){
                holder.content_divider.setVisibility(View.VISIBLE);
            }else {
                holder.content_divider.setVisibility(View.GONE);
            }
        } else {
            // Ordinary contacts get an avatar keyed by uid and avatar time, with the name also
            // passed to HeadImgCreate.
            HeadImgCreate.getAvatarBitmap(holder.contact_icon_image,contact.getUid(),contact.getAvatarTime(),contact.getName());
            char firstchar;
            if(TextUtils.isEmpty(contact.getPinyin())){
                // 取得拼音的第一个字母
                firstchar= PinYinUtility.converterToPinYin(contact.getName()).toUpperCase().charAt(0);
            }else {
                // 取得拼音的第一个字母
                firstchar= contact.getPinyin().toUpperCase().charAt(0);
            }
            if (!StringUtils.isLetter(firstchar)) {
                firstchar = '#';
            }
            holder.section_text.setText(String.valueOf(firstchar));
            // The first item has no predecessor to compare against
            char firstchar_before = 0;
            if (position > 0) {
                Contact contact_before = list.get(position -1);
                if(TextUtils.isEmpty(contact_before.getPinyin())){
                    // 取得拼音的第一个字母
                    firstchar_before= PinYinUtility.converterToPinYin(contact_before.getName()).toUpperCase().charAt(0);
                }else {
                    // 取得拼音的第一个字母
                    firstchar_before= contact_before.getPinyin().toUpperCase().charAt(0);
                }
                if (!StringUtils.isLetter(firstchar_before)) {
                    firstchar_before = '#';
                }
            }
            // The letter is hidden and a divider shown only when the previous row has the same
            // initial and is not the group-chat row. For example, "Li" then "Liu" both give 'L',
            // so "Liu" shows a divider, while "Li" then "Ma" shows 'M'. A contact directly after
            // the group-chat row always shows its letter.
            if (position > 0 && firstchar == firstchar_before && !list.get(position-1).getUid().equals("TYPE_GROUP_CHAT")) {
                holder.section_text.setVisibility(View.GONE);
                holder.content_divider.setVisibility(View.VISIBLE);
            } else {
                holder.section_text.setVisibility(View.VISIBLE);
                holder.content_divider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's child views once per inflated item so that binding only sets their
     * contents.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder{

        public TextView section_text;
        public RoundImageView contact_icon_image;
        public TextView name_text;
        public View content_divider;
        public RelativeLayout rl_contact_item;
        public ImageView manager_icon;

        public ViewItemHolder(View itemView) {
            super(itemView);
            section_text = (TextView) itemView.findViewById(R.id.section_text);
            contact_icon_image = (RoundImageView) itemView.findViewById(R.id.contact_icon_image);
            name_text = (TextView) itemView.findViewById(R.id.name_text);
            content_divider = itemView.findViewById(R.id.content_divider);
            rl_contact_item = (RelativeLayout) itemView.findViewById(R.id.rl_contact_item);
            manager_icon = (ImageView) itemView.findViewById(R.id.manager_icon);
        }

    }
}
