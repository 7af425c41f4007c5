/*
 * Renders phone contacts and letter headers as rows, and tracks each add request through the state
 * of the row's add button. setData turns contacts into ListItem rows through
 * ListItemUtil.buildDataList. convert then styles each row by its type: contact, letter header,
 * hidden company row or group option. The SelectCallBack2 given to the constructor decides whether
 * a phone number can still be added, and it receives onInvite when a button is tapped. The caller
 * reports the outcome back through notifyInviteResult with the same button view, and the stored
 * search string is highlighted in names and numbers on the next bind.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SectionIndexer;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.AddPhoneContactActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.ListItem;

import java.util.ArrayList;
import java.util.List;

public class AddPhoneMemberAdapter extends CommonAdapter<ListItem> implements IContactBaseAdapter, SectionIndexer {


    /**
     * Answers whether a number can still be added and handles add requests. When it is null,
     * convert leaves the button's text and enabled state as they were, and a tap only changes the
     * label.
     */
    private AddPhoneContactActivity.SelectCallBack2 callback;


    public AddPhoneMemberAdapter(Context context, int itmeLayoutId, AddPhoneContactActivity.SelectCallBack2 callback) {
        super(context, new ArrayList<ListItem>(), itmeLayoutId);
        this.callback = callback;
    }

    /**
     * Replaces all rows at once. Nothing here redraws the list, so the caller must trigger a
     * refresh after calling it.
     */
    public void setData(List<Contact> list) {
        this.mDatas = ListItemUtil.buildDataList(list, null, false, false, false);
    }

    private String currentSearchStr=null;

    /**
     * Only stores the value, so highlighting changes the next time rows are bound. A null or empty
     * value turns highlighting off.
     */
    public void setCurrentSearchStr(String currentSearchStr){
        this.currentSearchStr=currentSearchStr;
    }

    @Override
    public void convert(ViewHolder helper, ListItem item, int position) {
        if (item.getType() == ListItem.CONTACT) {
                /*contact item*/
            Contact contact = (Contact) item.getData();
            if (contact != null) {
                // Visibility is set on every bind because row views are reused across item types.
                displayContactItem(helper);
                displayDivider(helper, position);
                // The uid "a_dd_Contact" marks a "新建" entry row. Its name line is hidden and its
                // avatar is drawn with that label instead of a contact name.
                if("a_dd_Contact".equals(contact.getUid())){
                    helper.setViewVisibility(R.id.name_text,View.GONE);
                    HeadImgCreate.getAvatarBitmap((RoundImageView) helper.getView(R.id.avatar), contact.getUid(),0,"新建");
                }else {
                    helper.setViewVisibility(R.id.name_text,View.VISIBLE);
                    helper.setText(R.id.name_text, spanHeightColor(contact.getName(), this.currentSearchStr));
                    HeadImgCreate.getAvatarBitmap((RoundImageView) helper.getView(R.id.avatar), contact.getUid(), 0,contact.getName());
                }
                // Cleared on purpose so a reused view does not keep text from an earlier row.
                helper.setText(R.id.position_text, "");
                helper.setText(R.id.phonenumber_text, spanHeightColor(contact.getPhone(), this.currentSearchStr));
                Button button = (Button) helper.getView(R.id.btn_invite);
                // The contact is stored on the button so the one shared buttonOnClickListener can
                // tell which row was tapped.
                button.setTag(contact);

                if (callback != null) {
                    // Eligibility is checked by phone number. Eligible rows show "添加" in cor0; the
                    // rest show "已添加" in cor4 and are disabled.
                    if (callback.isCheckBoxEnable(contact.getPhone())) {
                        button.setTextColor(mContext.getResources().getColor(R.color.cor0));
                        button.setText("添加");
                        button.setEnabled(true);
                    } else {
                        button.setTextColor(mContext.getResources().getColor(R.color.cor4));
                        button.setText("已添加");
                        button.setEnabled(false);
                    }
                }

                button.setOnClickListener(buttonOnClickListener);
            }
        } else if (item.getType() == ListItem.CHARACTER) {
                /* section type */
            displayCharacterItem(helper);
            helper.setText(R.id.section_text, (String) item.getData());
        } else if (item.getType() == ListItem.COMPANY) {
            /* hidden item */
            helper.setViewVisibility(R.id.item_content_layout, View.GONE);
            helper.setViewVisibility(R.id.item_section_layout, View.GONE);
        }else if(item.getType() == ListItem.GROUP){
            /*option item type*/
            displayOptionItem(helper);
            // Group option rows reuse the content layout without the add button, show the group
            // string resource, and use a fixed drawable with an empty label as their avatar.
            helper.setViewVisibility(R.id.name_text, View.VISIBLE);
            displayDivider(helper, position);
            helper.setText(R.id.name_text, mContext.getString(R.string.group));
            HeadImgCreate.getAvatarBitmap((RoundImageView) helper.getView(R.id.contact_icon_image),"drawable://2130837669", 0,"");
        }
    }

    /**
     * Colours only the first case-sensitive match of searchStr with cor7. For example, text
     * "13800138000" with search "800" gives index 2, so characters 2 to 4 are coloured. Empty text
     * becomes "", and an empty search or no match returns the text unchanged.
     */
    private CharSequence spanHeightColor(String text, String searchStr){
        if(TextUtils.isEmpty(text)){
           return "";
        }
        if(TextUtils.isEmpty(searchStr)){
            return text;
        }
        int index=text.indexOf(searchStr);
        if(index>=0){
            SpannableStringBuilder builder=new SpannableStringBuilder(text);
            builder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor7)),index,index+searchStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }
        return text;
    }

    /**
     * item click listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        ListItem item = mDatas.get(position);
        if (item.getType() == ListItem.CONTACT) {
            Contact contact = (Contact) item.getData();
                callback.isCheckBoxEnable(contact.getUid());
        }

    }

    @Override
    public AdapterType getType() {
        return AdapterType.INDEX;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * sectionIndex is compared with a char, so callers pass a character code, e.g. 66 for 'B'. For
     * each letter header except "群主", the first character is uppercased and passed through
     * PinYinUtility.getSorkKey, and the first uppercased character of that key is compared. The
     * row index of the first match is returned, or -1 if nothing matches.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            ListItem listItem = mDatas.get(i);
            if (listItem.getType() != ListItem.CONTACT) {
                if (listItem.getType() == ListItem.CHARACTER) {
                    String itemStr = (String) listItem.getData();
                    if("群主".equals(itemStr)){
                        continue;
                    }
                    char sectionChar = itemStr.toUpperCase().charAt(0);
                    String section = String.valueOf(sectionChar);
                    section = PinYinUtility.getSorkKey(section);
                    // An empty key ends the whole search with -1 instead of moving on to later
                    // headers.
                    if (section.length() == 0) {
                        return -1;
                    }
                    sectionChar = section.toUpperCase().charAt(0);
                    if (sectionChar == sectionIndex) {
                        return i;
                    }
                }

            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /***
     * option menu item type  view mangment.
     */
    private void displayOptionItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
        holder.setViewVisibility(R.id.item_section_layout, View.GONE);
        holder.setViewVisibility(R.id.btn_invite, View.GONE);
    }

    /*******
     * section type.
     */
    private void displayCharacterItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.GONE);
        holder.setViewVisibility(R.id.item_section_layout, View.VISIBLE);
    }

    /*******
     * contact item view visable.
     */
    private void displayContactItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
        holder.setViewVisibility(R.id.item_section_layout, View.GONE);
        holder.setViewVisibility(R.id.btn_invite, View.VISIBLE);
    }

    /**
     * Shows the divider under the last row and under any row not directly followed by a letter
     * header. For rows [header A, c1, c2, header B, c3], c1 shows it, c2 hides it, and c3 shows it
     * as the last row. It reads mDatas at position + 1, so position must be a valid index.
     */
    private void displayDivider(ViewHolder helper, int position) {

        if (position + 1 == getCount()) {
            helper.setViewVisibility(R.id.content_divider, View.VISIBLE);
        } else {
            if (mDatas.get(position + 1).getType() == ListItem.CHARACTER) {
                helper.setViewVisibility(R.id.content_divider, View.GONE);
            } else {
                helper.setViewVisibility(R.id.content_divider, View.VISIBLE);
            }
        }
    }

    /**
     * Shared by every add button. It labels the button "添加中" at once, then passes the tagged
     * contact and the button view to callback.onInvite. That request must later be answered
     * through notifyInviteResult with the same view.
     */
    private View.OnClickListener buttonOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button button = (Button)view;
            button.setText("添加中");
            Contact c = (Contact) view.getTag();
            if (c != null) {
                if (callback != null) {
                    callback.onInvite(c, view);
                }
            }
        }
    };

    /**
     * Completes an add started by buttonOnClickListener; v must be the Button that was passed to
     * onInvite. On success the button is disabled, loses its click listener and shows "已添加" in
     * cor4. On failure it is re-enabled with "添加" in cor0, and its listener is kept so the user
     * can try again.
     */
    public void notifyInviteResult(boolean result, View v) {
        if(result){
            v.setEnabled(false);
            v.setOnClickListener(null);
            ((Button)v).setText("已添加");
            ((Button)v).setTextColor(mContext.getResources().getColor(R.color.cor4));
        } else {
            v.setEnabled(true);
            ((Button)v).setTextColor(mContext.getResources().getColor(R.color.cor0));
            ((Button)v).setText("添加");
        }

    }
}
