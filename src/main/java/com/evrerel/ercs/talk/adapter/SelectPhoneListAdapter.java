/*
 * Lets the user pick contacts by phone from a list split into letter sections. setData sorts
 * contacts by pinyin name and builds header and contact items into mDatas, which convert renders,
 * highlighting the current search text and setting each checkbox from the shared selection map.
 * Selection changes go through the callback from three paths: a checkbox click, a row click and
 * onSelectContact. Each path asks the callback for a result and refreshes when it succeeds.
 * getPositionForSection maps a section letter to its header's index for an index bar.
 */
package com.evrerel.ercs.talk.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SectionIndexer;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.adapter.ListItemUtil;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.ListItem;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.activity.SelectPhoneActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectPhoneListAdapter extends CommonAdapter<ListItem> implements IContactBaseAdapter, SectionIndexer {
    /**
     * Owns the selection: it decides whether a box is enabled, accepts or rejects selects and
     * undos, and redraws the screen.
     */
    private SelectPhoneActivity.SelectPhoneCallBack callback;
    /**
     * Phone-to-contact map of current selections; this adapter only reads it. When null, convert
     * leaves each checkbox's checked state as the recycled view had it.
     */
    private HashMap<String, Contact> mResultMap = null;
    /**
     * Text to highlight in names and phones; null or empty means no highlight.
     */
    private String currentSearchStr = null;

    public SelectPhoneListAdapter(Context context, int layoutId, HashMap<String, Contact> resultMap, SelectPhoneActivity.SelectPhoneCallBack callBack) {
        super(context, new ArrayList<ListItem>(), layoutId);
        this.callback = callBack;
        mResultMap = resultMap;
    }

    public void setData(List<Contact> datas) {

        // Sorts the caller's list in place.
        Collections.sort(datas, new Comparator<Contact>() {

            @Override
            public int compare(Contact lhs, Contact rhs) {
                return PinYinUtility.compare(lhs.getName(), rhs.getName());
            }
        });

        // Replaces mDatas but does not call notifyDataSetChanged, so the list changes on the next
        // refresh.
        mDatas = ListItemUtil.buildDataList(datas, null, false, false, false);
    }

    public void setCurrentSearchStr(String str) {
        currentSearchStr = str;
    }

    @Override
    public AdapterType getType() {
        return AdapterType.SELECT_CONTACT;
    }

    public void onSelectContact(String userNumber) {
        // Ignores an empty number and the logged-in user's own phone; numbers with no local
        // contact are also ignored.
        if (!TextUtils.isEmpty(userNumber) && !AccountManager.getInstance().getAccount().getPhone().equals(userNumber)) {
            Contact contact = ContactDaoHelper.getInstance().getContactByNum(userNumber);
            if (contact != null) {
                SelectResultType result = callback.onSelected(contact.getPhone(), contact);
                // Refreshes only on SUCCESS; any other result leaves the screen unchanged.
                if (result == SelectResultType.SUCCESS) {
                    callback.refreshView();
                }
            }
        }
    }

    /**
     * View点击事件回调函数。
     */
    private View.OnClickListener checkBoxOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The click has already toggled the box, so isChecked gives the new state. On MAX_NUM
            // the box is unchecked again because the select was refused; refreshView runs in every
            // case.
            Contact contact = (Contact) v.getTag();
            if (contact != null && callback != null) {
                if (((CheckBox) v).isChecked()) {
                    SelectResultType result = callback.onSelected(contact.getPhone(), contact);
                    if (result == SelectResultType.MAX_NUM) {
                        ((CheckBox) v).setChecked(false);
                    }
                } else {
                    callback.onUndoSelected(contact.getPhone());
                }
                callback.refreshView();
            }
        }
    };

    @Override
    public void convert(ViewHolder viewHolder, ListItem item, int position) {

        // A CHARACTER item is a section header holding a String, a CONTACT item a contact row holding a Contact.
        if (item.getType() == ListItem.CHARACTER) {
            displayCharacterItem(viewHolder);

            // A header item's data is its section label.
            viewHolder.setText(R.id.section_text, (String) item.getData());
        } else if (item.getType() == ListItem.CONTACT) {
            Contact contact = (Contact) item.getData();
            if (contact != null) {
                displayContactItem(viewHolder);

                displayDivider(viewHolder, position);

                viewHolder.setText(R.id.name_text, spanHeightColor(contact.getName(), currentSearchStr));
                viewHolder.setText(R.id.phonenumber_text, spanHeightColor(contact.getPhone(), currentSearchStr));

                RoundImageView headView = (RoundImageView) viewHolder.getView(R.id.avatar);
                // Avatar time is always passed as 0 here.
                HeadImgCreate.getAvatarBitmap(headView, contact.getUid(), 0, contact.getName());

                CheckBox checkBox = (CheckBox) viewHolder.getView(R.id.select_check);
                // One listener serves every row; the tag is reset on each bind, so a recycled box
                // points at its current contact.
                checkBox.setOnClickListener(checkBoxOnClickListener);
                checkBox.setTag(contact);

                // When the box is disabled its checked state still follows mResultMap.
                if (!callback.isCheckBoxEnable(contact.getPhone())) {
                    // Turning off both enabled and clickable keeps the user from toggling a box
                    // the callback has locked.
                    checkBox.setEnabled(false);
                    checkBox.setClickable(false);
                    if (mResultMap != null) {
                        checkBox.setChecked(mResultMap.containsKey(contact.getPhone()));
                    }
                } else {
                    checkBox.setEnabled(true);
                    checkBox.setClickable(true);

                    if (mResultMap != null) {
                        if (mResultMap.containsKey(contact.getPhone())) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * 搜索结果高亮显示
     *
     * @param oldStr    原始字符串
     * @param searchStr 搜索内容
     */
    private CharSequence spanHeightColor(String oldStr, String searchStr) {
        CharSequence text;
        // Null or empty text becomes an empty string; an empty search or no match returns the text
        // unchanged. Otherwise only the first case-sensitive match is colored, e.g. "13812" with
        // search "81" colors positions 2 to 4.
        if (TextUtils.isEmpty(oldStr)) {
            oldStr = "";
            text = oldStr;
        } else {
            if (TextUtils.isEmpty(searchStr)) {
                text = oldStr;
            } else {
                int startPos = oldStr.indexOf(searchStr);
                if (startPos >= 0) {
                    SpannableStringBuilder style = new SpannableStringBuilder(oldStr);
                    int endPos = startPos + searchStr.length();
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match
                    // uncolored.
                    style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor7)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text = style;
                } else {
                    text = oldStr;
                }
            }
        }
        return text;
    }

    /**
     * 条目点击
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position) {
        // Rows without a ViewHolder tag are ignored.
        ViewHolder vHolder = (ViewHolder) view.getTag();
        if (vHolder != null) {
            ListItem data = mDatas.get(position);

            if (data.getType() == ListItem.CONTACT) {
                Contact contact = (Contact) data.getData();

                // Header rows and contacts whose box is disabled do nothing on click.
                if (callback.isCheckBoxEnable(contact.getPhone())) {
                    CheckBox checkBox = (CheckBox) vHolder.getView(R.id.select_check);
                    if (checkBox.isChecked()) {
                        // The box is unchecked before the callback is asked, and the screen
                        // refreshes only when the undo succeeds.
                        checkBox.setChecked(false);
                        if (callback.onUndoSelected(contact.getPhone()) == SelectResultType.SUCCESS) {
                            callback.refreshView();
                        }
                    } else {
                        SelectResultType result = callback.onSelected(contact.getPhone(), contact);
                        if (result == SelectResultType.SUCCESS) {
                            callback.refreshView();
                        } else if (result == SelectResultType.CONTAIN) {
                            checkBox.setChecked(true);
                        } else if (result == SelectResultType.MAX_NUM) {
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getPositionForSection(int i) {
        // Scans from the top on every call and compares i, a character code, with the first letter
        // of each header's sort key. For example, if a header's key starts with 'B' and i is 66,
        // that header's index is returned. The fixed group-owner header is skipped. An empty sort
        // key ends the search with -1.
        for (int index = 0; index < getCount(); index++) {
            ListItem data = mDatas.get(index);
            if (data.getType() == ListItem.CHARACTER) {
                String currentStr = (String) data.getData();
                if (currentStr.equals("群主")) {
                    continue;
                }
                char firstChar = currentStr.toUpperCase().charAt(0);
                String s = String.valueOf(firstChar);
                s = PinYinUtility.getSorkKey(s);
                if (s == null || s.length() == 0) {
                    return -1;
                }

                char c = s.toUpperCase().charAt(0);
                if (c == i) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position maps to section 0 and no section objects are supplied; only
        // getPositionForSection does a real lookup.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * 显示字符条目
     *
     * @param holder
     */
    private void displayCharacterItem(ViewHolder holder) {
        // A header row hides the contact content and shows the section layout.
        holder.setViewVisibility(R.id.item_content_layout, View.GONE);
        holder.setViewVisibility(R.id.item_section_layout, View.VISIBLE);
    }

    /**
     * 显示联系人条目
     *
     * @param holder
     */
    private void displayContactItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
        holder.setViewVisibility(R.id.item_section_layout, View.GONE);
        // Also forces the checkbox visible on every contact row.
        holder.setViewVisibility(R.id.select_check, View.VISIBLE);
    }

    /**
     * 显示联系人条目下方的分割线
     *
     * @param holder
     * @param position
     */
    private void displayDivider(ViewHolder holder, int position) {

        // The last row always shows its divider. A contact followed by a header hides its divider,
        // so dividers only separate contacts within one section.
        if (position + 1 == getCount()) {//最后一项
            holder.setViewVisibility(R.id.content_divider, View.VISIBLE);//显示分割线
        } else {
            ListItem nextData = mDatas.get(position + 1);
            if (nextData.getType() == ListItem.CHARACTER) {
                holder.setViewVisibility(R.id.content_divider, View.GONE);
            } else {
                holder.setViewVisibility(R.id.content_divider, View.VISIBLE);
            }
        }
    }
}
