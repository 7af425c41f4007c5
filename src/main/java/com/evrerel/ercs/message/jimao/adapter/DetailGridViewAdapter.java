package com.evrerel.ercs.message.jimao.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;

import java.util.List;

/**
 * Grid of the members who have not read a jimao yet: avatar with the name below. Taps are
 * handled by the grid's item listener (getItem gives the Contact).
 */
public class DetailGridViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<Contact> contactList;

    public DetailGridViewAdapter(Context context, List<Contact> contactList) {
        this.context = context;
        this.contactList = contactList;
    }

    @Override
    public int getCount() {
        return contactList == null ? 0 : contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViews views;
        if (convertView == null) {
            convertView = buildItem();
            views = (ItemViews) convertView.getTag();
        } else {
            views = (ItemViews) convertView.getTag();
        }
        Contact contact = contactList.get(position);
        String name = contact == null || TextUtils.isEmpty(contact.getName()) ? "未知成员" : contact.getName();
        if (contact == null) {
            HeadImgCreate.getAvatarBitmap(views.avatar, "", 0, name);
        } else {
            long avatarTime = contact.getAvatarTime() == null ? 0 : contact.getAvatarTime();
            HeadImgCreate.getAvatarBitmap(views.avatar, contact.getUid(), avatarTime, name);
        }
        views.name.setText(name);
        return convertView;
    }

    private View buildItem() {
        int padding = ThemeUtil.dpToPx(context, 6);
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(padding, padding, padding, padding);
        item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ItemViews views = new ItemViews();
        int size = ThemeUtil.dpToPx(context, 48);
        views.avatar = new ImageView(context);
        views.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.addView(views.avatar, new LinearLayout.LayoutParams(size, size));
        views.name = new TextView(context);
        views.name.setSingleLine(true);
        views.name.setEllipsize(TextUtils.TruncateAt.END);
        views.name.setGravity(Gravity.CENTER);
        views.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        views.name.setTextColor(context.getResources().getColor(R.color.cor2));
        views.name.setPadding(0, padding / 2, 0, 0);
        item.addView(views.name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setTag(views);
        return item;
    }

    private static class ItemViews {
        ImageView avatar;
        TextView name;
    }
}
