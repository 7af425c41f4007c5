/*
 * Shows contact search results as checkable rows on the contact selection screen and keeps each
 * checkbox in step with a selection map that the caller owns. The caller passes results in through
 * bindSearchData or empties them with clearShowList. Both calls only swap the list, so the list
 * view shows the change only after notifyDataSetChanged. Ticking a checkbox and clicking a row
 * both go through the SelectCallBack: onSelected or onUndoSelected, then refreshView. getView
 * reads the shared map by uid to decide which boxes appear ticked.
 */
package com.evrerel.ercs.contact.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.contact.activity.SelectContactActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactSearchAdapter extends BaseAdapter implements IContactBaseAdapter {

    /**
     * Backs getCount, getItem and onItemClick by position; bindSearchData stores the caller's list
     * reference here rather than a copy.
     */
    private List<Contact> mSearchList = new ArrayList<Contact>();

    /**
     * Empty list that clearShowList swaps in, so getCount returns 0 without building a new list.
     */
    private List<Contact> emptyList = new ArrayList<Contact>();

    private LayoutInflater layoutInflater;

    private SelectContactActivity.SelectCallBack callback;

    private String mSearchKey = "";

    /**
     * Selected contacts keyed by uid, supplied by the caller; this adapter only reads it. It may
     * be null, and getView checks for that.
     */
    private HashMap<String, Contact> mResultMap = null;

    private Context mContext;

    /**
     * When true, each row also shows the contact's mail address; otherwise the mail line is
     * hidden.
     */
    private boolean isFromMail = false;

    public SelectContactSearchAdapter(Context context, HashMap<String, Contact> resultMap, SelectContactActivity.SelectCallBack callback, boolean iFormMail) {
        this.mContext = context;
        this.callback = callback;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResultMap = resultMap;
        this.isFromMail = iFormMail;
    }

    /**
     * Replaces the list and key without notifying the view, so the caller must refresh the list
     * afterwards.
     */
    public void bindSearchData(List<Contact> searchList, String searchKey) {
        mSearchList = searchList;
        mSearchKey = searchKey;
    }

    @Override
    public int getCount() {
        return mSearchList.size();
    }

    @Override
    public Object getItem(int i) {
        return mSearchList.get(i);
    }

    /**
     * A null list stays null; only a non-null list is replaced by the shared empty one.
     */
    public void clearShowList() {
        if (mSearchList != null) {
            mSearchList = emptyList;
        }
    }

    /**
     * Null and empty lists both count as empty.
     */
    public boolean isShowListEmpty() {
        if (mSearchList == null || mSearchList.size() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids change whenever the bound list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates and wires a row only when there is no recycled view. The checkbox listener is
        // attached once, and each later bind changes only the tag it reads.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.select_contact_list_item, null);
            holder.selCheck = (CheckBox) convertView.findViewById(R.id.select_check);
            holder.selCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//点击处理checkbox
                    // The tag holds the contact set by the latest bind, so a recycled row acts on
                    // the contact it currently shows.
                    Contact bean = (Contact) view.getTag();
                    if (bean != null) {
                        if (callback != null) {
                            // By the time onClick runs, the box already shows its new state, so
                            // checked here means the user is adding the contact.
                            if (((CheckBox) view).isChecked()) {
                                SelectResultType result = callback.onSelected(bean.getUid(), bean);
                                // If the selection limit is reached, onSelected returns MAX_NUM
                                // and the box is unticked again to match the map.
                                if (result == SelectResultType.MAX_NUM) {
                                    ((CheckBox) view).setChecked(false);
                                }
                            } else {
                                callback.onUndoSelected(bean.getUid());
                            }
                            callback.refreshView();
                        }
                    }
                }
            });


            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.positionText = (TextView) convertView.findViewById(R.id.position_text);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            holder.mailText = (TextView) convertView.findViewById(R.id.mail_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Contact info = (Contact) getItem(position);
        if (info != null) {
            holder.nameText.setText(info.getName());
            HeadImgCreate.getAvatarBitmap(holder.avatarImage, info.getUid(), info.getAvatarTime(), info.getName());
            if (isFromMail) {
                holder.mailText.setVisibility(View.VISIBLE);
                holder.mailText.setText(info.getMail());
            } else {
                holder.mailText.setVisibility(View.GONE);
            }

            holder.selCheck.setVisibility(View.VISIBLE);

            // A disabled contact's box cannot be toggled, but it still shows ticked when the map
            // already holds its uid.
            if (!callback.isCheckBoxEnable(info.getUid())) {
                //联系人不可用时不能选中
                holder.selCheck.setEnabled(false);
                holder.selCheck.setClickable(false);
                holder.selCheck.setChecked(mResultMap != null && mResultMap.containsKey(info.getUid()));
            } else {
                //可用联系人处理选中
                holder.selCheck.setEnabled(true);
                holder.selCheck.setClickable(true);
                // With a null map, the checked state of an enabled row is left as the recycled
                // view had it.
                if (mResultMap != null) {
                    if (mResultMap.containsKey(info.getUid())) {
                        holder.selCheck.setChecked(true);
                    } else {
                        holder.selCheck.setChecked(false);
                    }
                }
            }
            // Tags the checkbox with this row's contact so the click listener above acts on the
            // right one.
            holder.selCheck.setTag(info);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            String uid = mSearchList.get(position).getUid();
            if (callback.isCheckBoxEnable(uid)) {
                // An already ticked row is unticked before onUndoSelected runs.
                if (holder.selCheck.isChecked()) {
                    holder.selCheck.setChecked(false);
                    SelectResultType result = callback.onUndoSelected(mSearchList.get(position).getUid());
                    if (result == SelectResultType.SUCCESS) {

                    }
                } else {
                    // SUCCESS and CONTAIN (already selected) both leave the box ticked; MAX_NUM
                    // leaves it unticked.
                    SelectResultType result = callback.onSelected(mSearchList.get(position).getUid(), mSearchList.get(position));
                    if (result == SelectResultType.SUCCESS) {
                        holder.selCheck.setChecked(true);
                    } else if (result == SelectResultType.CONTAIN) {
                        holder.selCheck.setChecked(true);
                    } else if (result == SelectResultType.MAX_NUM) {
                        holder.selCheck.setChecked(false);
                    }
                }
                callback.refreshView();
            }
        }
    }

    @Override
    public AdapterType getType() {
        // Marks this adapter as the search-results kind for code that handles several adapter
        // types.
        return AdapterType.SEARCH_CONTACT;
    }

    /**
     * Caches the row's child views so that getView looks each one up only once per inflated row.
     */
    public static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView positionText;
        CheckBox selCheck;
        TextView mailText;
    }
}
