/*
 * Shows contacts in a RecyclerView, each row with an avatar, name and phone number. A letter
 * header appears only where a contact's initial differs from the previous row's. The list passed
 * in is used directly and read by position, so it needs to be ordered by initial for the headers
 * to group correctly. Row taps are forwarded with the row's contact to the OnItemClickListener.
 * The string set through setCurrentSearchStr is highlighted in names and numbers on the next bind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;

import java.util.List;

public class ContactChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Empty by default, which leaves highlighting off until setCurrentSearchStr supplies a value.
     */
    private String currentSearchStr="";
    private List<Contact> list;
    private Context mContext;

    private OnItemClickListener mOnItemClickListener;

    private boolean needContent=true;

    private int contactSize = 0;

    public ContactChoiceAdapter(List<Contact> list, Context mContext,boolean needContent) {
        this.list = list;
        this.mContext = mContext;
        this.needContent=needContent;
        this.contactSize = list.isEmpty() ? 0 : list.size() - 1;
    }

    public void setCurrentSearchStr(String str){
        this.currentSearchStr=str;
    }

    public interface OnItemClickListener {
        public void onItemClick(Contact contact);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }


    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mCardView;
        public RoundImageView mHeadIv;
        public TextView mTitleTv;
        public TextView phone_text;
        public TextView section_text;
        public View content_divider;

        public ViewItemHolder(View itemView) {
            super(itemView);
            mCardView = (RelativeLayout) itemView.findViewById(R.id.rl_contact_item);
            mHeadIv = (RoundImageView) itemView.findViewById(R.id.contact_icon_image);
            mTitleTv = (TextView) itemView.findViewById(R.id.name_text);
            phone_text= (TextView) itemView.findViewById(R.id.phone_text);
            section_text = (TextView) itemView.findViewById(R.id.section_text);
            content_divider = itemView.findViewById(R.id.content_divider);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_index_list_item_new2, viewGroup, false);
        return new ViewItemHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        final Contact contact = list.get(i);
        ViewItemHolder view = (ViewItemHolder) viewholder;
        // Visibility and title colour are reset on every bind because holders are recycled between
        // contacts.
        view.phone_text.setVisibility(View.VISIBLE);
        view.mHeadIv.setVisibility(View.VISIBLE);
        view.phone_text.setText(spanHeightColor(contact.getPhone(),this.currentSearchStr));
        view.mTitleTv.setText(spanHeightColor(contact.getName(),this.currentSearchStr));
        HeadImgCreate.getAvatarBitmap(view.mHeadIv, contact.getUid(), contact.getAvatarTime(), contact.getName());
        // A contact whose user_state is exactly "128" gets a cor7 title. Every other contact goes
        // back to cor1, so a recycled row does not keep that colour.
        if (!TextUtils.isEmpty(contact.getUser_state()) && contact.getUser_state().equals("128")) {
            view.mTitleTv.setTextColor(mContext.getResources().getColor(R.color.cor7));
        }else{
            view.mTitleTv.setTextColor(mContext.getResources().getColor(R.color.cor1));
        }
        // A new listener is attached on each bind so it captures this row's contact. A tap reaches
        // the listener only when ViewUtil.canClick() returns true and a listener has been set.
        view.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewUtil.canClick())
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(contact);
                    }
            }
        });

        // The initial is the uppercased first character of the stored pinyin. When no pinyin is
        // stored, the name is converted to pinyin first. Any non-letter initial, such as a leading
        // digit, is grouped under '#'.
        char sectionChar;
        if (TextUtils.isEmpty(contact.getPinyin())) {
            sectionChar = PinYinUtility.converterToPinYin(contact.getName()).toUpperCase().charAt(0);
        } else {
            sectionChar = contact.getPinyin().toUpperCase().charAt(0);
        }
        if (!StringUtils.isLetter(sectionChar)) {
            sectionChar = '#';
        }
        view.section_text.setText(String.valueOf(sectionChar));
        // The first row opens a section with its header shown and no divider. The one exception is
        // the "at_all_flag_in_group" entry, which gets no header either.
        if(i==0){

            if(contact.getUid().equals("at_all_flag_in_group")){
                view.section_text.setVisibility(View.GONE);
                view.content_divider.setVisibility(View.GONE);
            }else {
                view.section_text.setVisibility(View.VISIBLE);
                view.content_divider.setVisibility(View.GONE);
            }
        }else {
            // Later rows work out the previous contact's initial the same way. A matching initial
            // ('L' after 'L') hides the header and shows the divider; a new initial shows the
            // header and hides the divider.
            char preSection;
            Contact prevContact = list.get(i -1);
            if (TextUtils.isEmpty(prevContact.getPinyin())) {
                preSection = PinYinUtility.converterToPinYin(prevContact.getName()).toUpperCase().charAt(0);
            } else {
                preSection = prevContact.getPinyin().toUpperCase().charAt(0);
            }
            if (!StringUtils.isLetter(preSection)) {
                preSection = '#';
            }
            if (sectionChar == preSection) {
                view.section_text.setVisibility(View.GONE);
                view.content_divider.setVisibility(View.VISIBLE);
            } else {
                view.section_text.setVisibility(View.VISIBLE);
                view.content_divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours only the first case-sensitive match of searchStr with bgcor3. Null or empty text, an
     * empty search, or no match return the text exactly as given.
     */
    private CharSequence spanHeightColor(String text, String searchStr){
        if(TextUtils.isEmpty(text)){
            return text;
        }
        if(TextUtils.isEmpty(searchStr)){
            return text;
        }
        int index=text.indexOf(searchStr);
        if(index>=0){
            SpannableStringBuilder builder=new SpannableStringBuilder(text);
            builder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.bgcor3)),index,index+searchStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }
        return text;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
