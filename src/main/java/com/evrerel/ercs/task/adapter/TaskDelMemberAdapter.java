/*
 * Supplies the rows for the member-removal list: a creator header and the creator, followed by the
 * other contacts sorted by name under letter headers. Each row's ListItem type picks its layout in
 * convert: 0 is a contact, 1 a section header text, 2 a hidden row, and 3 a group option row.
 * Every contact row except the creator's gets a remove button that sends a task update. The rows
 * change only when the activity calls setData again. getPositionForSection lets the side bar jump
 * to a letter header.
 */
package com.evrerel.ercs.task.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SectionIndexer;

import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.adapter.ListItemUtil;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.ListItem;
import com.evrerel.ercs.task.manager.TaskMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskDelMemberAdapter extends CommonAdapter<ListItem> implements IContactBaseAdapter, SectionIndexer {
    private Task task = null;

    public TaskDelMemberAdapter(Context context, int itmeLayoutId,Task task) {
        super(context, new ArrayList<ListItem>(), itmeLayoutId);
        this.task = task;
    }

    /**
     * Sorts the given list in place with PinYinUtility.compare on names, so the caller's list
     * order changes too.
     */
    public void setData(List<Contact> contactList,Contact creater) {
        Collections.sort(contactList, new Comparator<Contact>() {

            @Override
            public int compare(Contact lhs, Contact rhs) {
                return PinYinUtility.compare(lhs.getName(), rhs.getName());
            }
        });
        // Replaces all existing rows with the ones built from the sorted list.
        mDatas = ListItemUtil.buildDataList(contactList, null, false, false, false);

        // With a creator, the rows become [creator header, creator, ...sorted rows]; without one,
        // the header is left out as well.
        if(creater != null){
            mDatas.add(0, new ListItem("创建者"));
            mDatas.add(1, new ListItem(creater));
        }
    }

    @Override
    public void convert(final ViewHolder viewHolder, ListItem listItem, final int position) {
        if (listItem.getType() == 0) {
            final Contact c= (Contact) listItem.getData();
            if(c == null){
                return;
            }
            displayContactItem(viewHolder);
            displayDivider(viewHolder, position);
            viewHolder.setText(R.id.name_text, c.getName());
            HeadImgCreate.getAvatarBitmap((RoundImageView)viewHolder.getView(R.id.avatar),c.getUid(),0, c.getName());

            final ImageButton button = (ImageButton)viewHolder.getView(R.id.btn_invite);
            button.setTag(c);

            // Rows are recycled, so the creator's row must both hide the button and clear any
            // listener left over from a contact row.
            if(c.getUid().equals(task.getCreator())){
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            }else{
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Sends a one-element JSON array holding this contact's uid to updateTask
                        // for this task; the list itself is rebuilt only when the activity
                        // reloads.
                        JSONArray array = new JSONArray();
                        array.add(c.getUid());
                        TaskMgr.getInstance().updateTask(task.getTaskId(),null,null,0,array.toString(), -1);
                    }
                });
            }
        } else if (listItem.getType() == 1) {
            displayCharacterItem(viewHolder);
            viewHolder.setText(R.id.section_text, (String) listItem.getData());
        } else if (listItem.getType() == 2) {
            // Type 2 shows neither the content layout nor the section layout.
            viewHolder.setViewVisibility(R.id.item_content_layout, View.GONE);
            viewHolder.setViewVisibility(R.id.item_section_layout, View.GONE);
        } else if (listItem.getType() == 3) {
            displayOptionItem(viewHolder);
            displayDivider(viewHolder, position);
            viewHolder.setText(R.id.name_text, mContext.getString(R.string.group));
            HeadImgCreate.getAvatarBitmap((RoundImageView) viewHolder.getView(R.id.contact_icon_image),
                    "drawable://2130837619", 0, "");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v,int position) {

    }

    @Override
    public AdapterType getType() {
        return AdapterType.INDEX;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans the rows in order and returns the first letter header that matches, skipping
        // option rows and contact rows. For a header, its first character is uppercased, passed
        // through PinYinUtility.getSorkKey, and the key's uppercased first character is compared
        // with sectionIndex; for example, 67 matches a key starting with 'C'. An empty key ends
        // the search with -1.
        for (int i = 0; i < getCount(); i++) {
            ListItem item = mDatas.get(i);
            if (item.getType() == 3) {
                continue;
            } else if (item.getType() == 1) {
                String character = (String) item.getData();
                // The creator header is not a letter section, so the side bar never jumps to it.
                if(character.equals("创建者")){
                    continue;
                }
                char firstChar = character.toUpperCase().charAt(0);
                String fc = String.valueOf(firstChar);
                fc = PinYinUtility.getSorkKey(fc);
                if (fc.length() == 0) {
                    return -1;
                }
                if (fc.toUpperCase().charAt(0) == sectionIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    private void displayOptionItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
        holder.setViewVisibility(R.id.item_section_layout, View.GONE);
        // Option rows never show the remove button.
        holder.setViewVisibility(R.id.btn_invite, View.GONE);
    }

    private void displayCharacterItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.GONE);
        holder.setViewVisibility(R.id.item_section_layout, View.VISIBLE);
    }

    private void displayContactItem(ViewHolder holder) {
        holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
        holder.setViewVisibility(R.id.item_section_layout, View.GONE);
        // Contact rows show the button by default; convert hides it again for the creator.
        holder.setViewVisibility(R.id.btn_invite, View.VISIBLE);
    }

    private void displayDivider(ViewHolder holder, int position) {
        // The last row always shows its divider; any other contact or option row hides its divider
        // only when the next row is a letter header.
        if (position + 1 == getCount()) {
            holder.setViewVisibility(R.id.content_divider, View.VISIBLE);
        } else {
            if (mDatas.get(position + 1).getType() == 1) {
                holder.setViewVisibility(R.id.content_divider, View.GONE);
            } else {
                holder.setViewVisibility(R.id.content_divider, View.VISIBLE);
            }
        }
    }
}
