/*
 * Backs a sectioned contact-picker list whose rows are contacts, letter headers, an optional
 * custom-option row and a group entry, built from contacts by ListItemUtil in setData and drawn
 * per row type in convert. Selection state is held outside the adapter: mResultMap, supplied by
 * the caller and swapped with updateResultMap, decides which check boxes are ticked when a row is
 * bound. Row clicks, check-box clicks and onSelectContact all report changes through
 * SelectCallBack.onSelected or onUndoSelected and then call refreshView. getPositionForSection
 * lets a side index jump to the matching letter header.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SectionIndexer;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.base.adapter.CommonAdapter;
import com.evrerel.ercs.common.base.adapter.ViewHolder;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.IContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.ListItem;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.GroupListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactListAdapter extends CommonAdapter<ListItem> implements IContactBaseAdapter, SectionIndexer {

	/**
	 * Decides whether a contact's box is enabled, records selections and undos, and repaints the
	 * screen afterwards.
	 */
	private SelectContactActivity.SelectCallBack callback;
	private Context context;
	/**
	 * Keyed by SelectContactActivity.getContactId; may be null, in which case enabled boxes keep
	 * whatever checked state the recycled view already had.
	 */
	private HashMap<String, Contact> mResultMap = null;

	/**
	 * When true, contacts without a mail address show a placeholder text, have no check box and
	 * ignore row clicks.
	 */
	private boolean isFromMail = false;

	/**
	 * Label of the custom-option row; whether it is non-empty is also passed to buildDataList.
	 */
	private String customCopy;
	
	public SelectContactListAdapter(Context context, int mLayoutId, HashMap<String, Contact> resultMap, SelectContactActivity.SelectCallBack callback) {
		// Starts with an empty row list; rows appear only after setData.
		super(context, new ArrayList<ListItem>(), mLayoutId);
		this.callback = callback;
		this.mResultMap = resultMap;
		this.context = context;		
	}

	public void updateResultMap(HashMap<String, Contact> resultMap) {
		mResultMap = resultMap;
	}
	
	/**
	 * Replaces mDatas wholesale and does not notify the list itself, so the caller refreshes after
	 * calling it.
	 */
	public void setData(List<Contact> list, String customCopy, boolean isFromMail, boolean isShowCompany, boolean isShowGroup) {
		this.customCopy = customCopy;
		this.isFromMail = isFromMail;
		mDatas = ListItemUtil.buildDataList(list,null, isShowCompany,isShowGroup,!TextUtils.isEmpty(customCopy));
	}

	/**
	 * For request codes 103, 105 and 188 the id is treated as a phone number, otherwise as a
	 * database id; an empty id, the account's own phone or a failed lookup returns without any
	 * callback.
	 */
	public void onSelectContact(String id) {
		Contact contact = null;
		if (!TextUtils.isEmpty(id)) {
			// 判断来源，以此选择是根据ID查询还是根据电话查询
			if(SelectContactActivity.mRequestFrom == 103 || SelectContactActivity.mRequestFrom == 105
					|| SelectContactActivity.mRequestFrom == 188){
				if(AccountManager.getInstance().getAccount().getPhone().equals(id)){
					return;
				}else{
					contact = ContactDaoHelper.getInstance().getContactByNum(id);
					if(contact == null){
						return;
					}
				}
			}else{
				contact = ContactDaoHelper.getInstance().getDataById(id);
				if(contact == null){
					return;
				}
			}
			// Only a SUCCESS result triggers a repaint; other results leave the view as is.
			SelectResultType result = callback.onSelected(SelectContactActivity.getContactId(contact),contact);
			if(result == SelectResultType.SUCCESS){
				callback.refreshView();
			}
		}
	}
	
	/**
	 * Position indexes mDatas directly; a view without a ViewHolder tag is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if(holder != null){
			final ListItem item = mDatas.get(position);
			if(item.getType() == ListItem.CONTACT){ // 联系人
				Contact contact = (Contact) item.getData();
				if (isFromMail && TextUtils.isEmpty(contact.getMail())) {
					return;
				}

				if (!callback.isCheckBoxEnable(SelectContactActivity.getContactId(contact))){
					return;
				}

				// The box is toggled by hand here, because the row click does not pass through the
				// check box.
				CheckBox cb = (CheckBox) holder.getView(R.id.select_check);
				// Unticks before undoing, so the box already shows the new state whatever the
				// callback returns.
				if(cb.isChecked()){
					cb.setChecked(false);
					SelectResultType result = callback.onUndoSelected(SelectContactActivity.getContactId(contact));
					if(result == SelectResultType.SUCCESS){
						callback.refreshView();
					}
				}else{
					// The box is not ticked here on SUCCESS, only refreshView is called; CONTAIN
					// means the contact was already chosen, so it is forced on, and MAX_NUM forces
					// it off.
					SelectResultType result = callback.onSelected(SelectContactActivity.getContactId(contact),contact);
					if(result == SelectResultType.SUCCESS){
						callback.refreshView();
					}else if(result == SelectResultType.CONTAIN){
						cb.setChecked(true);
					}else if(result == SelectResultType.MAX_NUM){
						cb.setChecked(false);
					}
				}
			}else if(item.getType() == ListItem.CUSTOM_COPY){ // 自定义选项
				callback.onCustomCopyClick();
			}else if(item.getType() == ListItem.GROUP){ // 群组
				// These branches cast context to SelectContactActivity, so the adapter must be
				// created with that activity for codes 102 and 189; code 102 opens the group list
				// only when a reply message exists.
				if(SelectContactActivity.mRequestFrom == 102){
					Message msg = ((SelectContactActivity)context).getReplyMessage();
					if(msg != null){
						GroupListActivity.startGroupListActivityToTransmit((SelectContactActivity)context, msg);
					}
				}else if(SelectContactActivity.mRequestFrom == 189){
					GroupListActivity.startGroupListActivityFromMassTexting((SelectContactActivity)context);
				}else{
					GroupListActivity.startGroupListActivityFromSelected(context);
				}
			}
		}
	}
	
	@Override
	public AdapterType getType() {
		return AdapterType.SELECT_CONTACT;
	}
	
	/**
	 * Every branch sets the visibility of the shared views itself, because a recycled row may last
	 * have shown a different item type.
	 */
	@Override
	public void convert(ViewHolder holder, ListItem item, int position) {
		if (item.getType() == ListItem.CONTACT) // 联系人
		{	
			holder.setViewVisibility(R.id.avatar, View.VISIBLE);
			Contact contact = (Contact) item.getData();			
			displayContactItem(holder);
			displayDivider(holder, position);
			holder.setText(R.id.name_text, contact.getName());
			// A contact without a uid is passed avatar time 0 instead of its stored avatar time.
			if (TextUtils.isEmpty(contact.getUid())) {
				HeadImgCreate.getAvatarBitmap((RoundImageView) holder
						.getView(R.id.avatar), contact.getUid(),0, contact
						.getName());
			} else {
				HeadImgCreate.getAvatarBitmap((RoundImageView) holder
						.getView(R.id.avatar), contact.getUid(),
						contact.getAvatarTime(), contact.getName());
			}

			if (isFromMail) {
				if (TextUtils.isEmpty(contact.getMail())) {
					holder.setText(R.id.mail_text, "未绑定邮箱");
				} else {
					holder.setText(R.id.mail_text, contact.getMail());
				}
				holder.setViewVisibility(R.id.mail_text, View.VISIBLE);
				holder.setViewVisibility(R.id.phonenumber_text, View.GONE);
			} else {
				holder.setText(R.id.phonenumber_text, contact.getPhone());
				holder.setViewVisibility(R.id.mail_text, View.GONE);
				holder.setViewVisibility(R.id.phonenumber_text, View.VISIBLE);
			}

			CheckBox cb = (CheckBox) holder.getView(R.id.select_check);

			// Mirrors the guard in onItemClick, so a mail contact without an address can be
			// neither clicked nor ticked.
			if (isFromMail && TextUtils.isEmpty(contact.getMail())) {
				cb.setVisibility(View.GONE);
			} else {
				cb.setVisibility(View.VISIBLE);
				cb.setOnClickListener(checkBoxOnClickListener);
				cb.setTag(contact);
				// Checked state is synced from mResultMap whether or not the box is enabled.
				if (!callback.isCheckBoxEnable(SelectContactActivity.getContactId(contact))) {
					cb.setEnabled(false);
					cb.setClickable(false);
					// With a null map a disabled box ends up unchecked.
					cb.setChecked(mResultMap != null && mResultMap.containsKey(SelectContactActivity.getContactId(contact)));
				}else{
					cb.setEnabled(true);
					cb.setClickable(true);
					// Unlike the disabled branch, a null map leaves the recycled checked state
					// untouched.
					if(mResultMap != null){
						if(mResultMap.containsKey(SelectContactActivity.getContactId(contact))){
							cb.setChecked(true);
						}else{
							cb.setChecked(false);
						}
					}
				}
			}
		}else if(item.getType() == ListItem.CHARACTER) // 分组标题
		{	
			holder.setViewVisibility(R.id.avatar, View.GONE);
			holder.setViewVisibility(R.id.mail_text, View.GONE);
			holder.setViewVisibility(R.id.phonenumber_text, View.GONE);	
			
			displayCharacterItem(holder);
			holder.setText(R.id.section_text, (String)item.getData());
		}else if(item.getType() == ListItem.CUSTOM_COPY){ // 自定义选项
			holder.setViewVisibility(R.id.mail_text, View.GONE);
			holder.setViewVisibility(R.id.phonenumber_text, View.GONE);	
			holder.setViewVisibility(R.id.avatar, View.GONE);
			
			displayOptionItem(holder);
			displayDivider(holder, position);
			holder.setText(R.id.name_text, customCopy);	
		}else if(item.getType() == ListItem.GROUP){ // 群组
			holder.setViewVisibility(R.id.avatar, View.VISIBLE);
			holder.setViewVisibility(R.id.mail_text, View.GONE);
			holder.setViewVisibility(R.id.phonenumber_text, View.GONE);			
			
			displayOptionItem(holder);
			displayDivider(holder, position);
			holder.setText(R.id.name_text, mContext.getString(R.string.group));
			HeadImgCreate.getAvatarBitmap((RoundImageView) holder
					.getView(R.id.avatar), "drawable://" + R.drawable.icon_default_group,0, "");
		}else{
			// Unknown row types only hide the avatar; the other views keep their previous
			// visibility.
			holder.setViewVisibility(R.id.avatar, View.GONE);
		}
	}
	
	/**
	 * Scans rows in order and checks only headers: the header's first character is uppercased,
	 * mapped through PinYinUtility.getSorkKey, and the first character of that key is compared
	 * with the section code, so section 'B' (66) returns the index of the first header whose key
	 * starts with B. The "群主" header is skipped, and the scan stops with -1 as soon as any header
	 * yields an empty or null key.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			ListItem item = mDatas.get(i);
			if(item.getType() == ListItem.CHARACTER)
			{
				String key = (String) item.getData();
				if(key.equals("群主")) continue;
				
				char firstChar = key.toUpperCase().charAt(0);
				String fixedKey = String.valueOf(firstChar);
				fixedKey = PinYinUtility.getSorkKey(fixedKey);
	
				if (fixedKey == null || fixedKey.length() == 0) {
					return -1;
				}
	
				char lockUp = fixedKey.toUpperCase().charAt(0);
				if (lockUp == section) {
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

	@Override
	public Object[] getSections() {
		return null;
	}
	
	private void displayOptionItem(ViewHolder holder)
	{
		 holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
		 holder.setViewVisibility(R.id.item_section_layout, View.GONE);
		 holder.setViewVisibility(R.id.select_check, View.GONE);
	}
	
	private void displayCharacterItem(ViewHolder holder)
	{
		 holder.setViewVisibility(R.id.item_content_layout, View.GONE);
		 holder.setViewVisibility(R.id.item_section_layout, View.VISIBLE);
	}
	
	private void displayContactItem(ViewHolder holder)
	{
		 holder.setViewVisibility(R.id.item_content_layout, View.VISIBLE);
		 holder.setViewVisibility(R.id.item_section_layout, View.GONE);
		 holder.setViewVisibility(R.id.select_check, View.VISIBLE);
	}
	
	/**
	 * The divider is hidden only when the next row is a letter header; the last row and rows
	 * followed by another item keep it, so with 5 rows position 4 shows it.
	 */
	private void displayDivider(ViewHolder holder, int position)
	{
		if(position+1 == getCount()){
			holder.setViewVisibility(R.id.content_divider, View.VISIBLE);
		}else if(mDatas.get(position+1).getType() == ListItem.CHARACTER){
			 holder.setViewVisibility(R.id.content_divider, View.GONE);
		}else{
			 holder.setViewVisibility(R.id.content_divider, View.VISIBLE);
		}
	}
	
	/**
	 * Android toggles a CheckBox before onClick runs, so isChecked() is already the state the user
	 * just chose. A MAX_NUM result rolls the tick back. Unlike a row click, refreshView runs
	 * whatever the result. The contact comes from the tag set in convert.
	 */
	private View.OnClickListener checkBoxOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Contact contact = (Contact) v.getTag();
			if (contact != null && callback != null) {
				if (((CheckBox) v).isChecked()) {
					SelectResultType result =  callback.onSelected(SelectContactActivity. getContactId(contact),contact);
					if(result == SelectResultType.MAX_NUM){
						((CheckBox) v).setChecked(false);
					}
				}
				else {
					callback.onUndoSelected(SelectContactActivity.getContactId(contact));
				}
				callback.refreshView();
			}
		}
	};
}
