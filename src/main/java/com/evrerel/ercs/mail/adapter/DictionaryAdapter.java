package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.app.db.bean.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of the recipient fields: contacts with name and mail address. The screen searches
 * the contacts itself and hands the result over with {@link #setData}; the filter only shows
 * that list.
 */
public class DictionaryAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private List<Contact> mContacts = new ArrayList<Contact>();
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Contact> current = mContacts;
            FilterResults results = new FilterResults();
            results.values = current;
            results.count = current.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue instanceof Contact) {
                String mail = ((Contact) resultValue).getMail();
                return mail != null ? mail : "";
            }
            return super.convertResultToString(resultValue);
        }
    };

    public DictionaryAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<Contact> contacts) {
        mContacts = contacts != null ? contacts : new ArrayList<Contact>();
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    mContext.getResources().getDisplayMetrics());
            layout.setPadding(padding * 2, padding, padding * 2, padding);
            holder = new ViewHolder();
            holder.name = new TextView(mContext);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            holder.mail = new TextView(mContext);
            holder.mail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            layout.addView(holder.name);
            layout.addView(holder.mail);
            layout.setTag(holder);
            convertView = layout;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Contact contact = getItem(position);
        holder.name.setText(TextUtils.isEmpty(contact.getName()) ? "" : contact.getName());
        holder.mail.setText(TextUtils.isEmpty(contact.getMail()) ? "" : contact.getMail());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private static class ViewHolder {
        TextView name;
        TextView mail;
    }
}
