/*
 * Flattens contacts into a single sequence of ListItem rows that mixes section-title rows with
 * contact rows. The public buildDataList adds the optional marker rows, then hands the list to the
 * private overload. That overload appends each titled group from extraData (title row first, then
 * its members), then walks mDatas and emits a new title whenever the computed section changes.
 * Contacts whose uid equals ADDCONATCT fall under "+", and the rest fall under their upper-cased
 * pinyin initial or "#".
 */
package com.evrerel.ercs.contact.adapter;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.contact.adapter.base.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListItemUtil {
	public static final String ADDCONATCT = 	"a_dd_Contact";
	private static List<ListItem> buildDataList(List<Contact> mDatas, HashMap<String, List<Contact>> extraData, List<ListItem> result){
		if(result == null)result = new ArrayList<ListItem>();
		if(extraData != null){
			// HashMap iteration order is unspecified, so groups can appear in any order. A group
			// with a null or empty list or an empty title adds no rows at all.
			Iterator<Map.Entry<String, List<Contact>>> iter = extraData.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, List<Contact>> entry = iter.next();
				String title = entry.getKey();
				List<Contact> list = entry.getValue();
				if(list != null && list.size() > 0 && !TextUtils.isEmpty(title)){
					result.add(new ListItem(title));
					for(int i = 0;i < list.size();i ++){
						result.add(new ListItem(list.get(i)));
					}
				}
			}

		}
		if(mDatas != null && mDatas.size() > 0){
			// Tracks the last title emitted; a header is added only on change, so mDatas must be
			// ordered by section. For example, initials A, B, A yield three headers, with "A"
			// twice.
			String section = "";
			for(int i = 0;i < mDatas.size();i ++){
				if(ADDCONATCT.equals(mDatas.get(i).getUid())) {
					String temp = "+";
					if (!temp.equals(section)) {
						section = temp;
						result.add(new ListItem(section));
					}
				} else {
					char firstChar;
					String fc;
					if(TextUtils.isEmpty(mDatas.get(i).getPinyin())){
						firstChar = PinYinUtility.converterToPinYin(mDatas.get(i).getName()).toUpperCase().charAt(0);
						fc = PinYinUtility.getSorkKey(String.valueOf(firstChar));
					}else {
						// With stored pinyin the raw first character is used, and upper-casing
						// happens only in the check below.
						fc = String.valueOf(mDatas.get(i).getPinyin().charAt(0));
					}
					// An empty key emits no header, so the contact stays under the previous
					// section.
					if(fc.length() > 0){
						String temp = StringUtils.isLetter(fc.toUpperCase().charAt(0)) ? fc.toUpperCase() : "#";

						if(!temp.equals(section)){

							section = temp;
							result.add(new ListItem(section));
						}
					}
				}

				// Every contact is appended, whether or not a header was added before it.
				result.add(new ListItem(mDatas.get(i)));
			}
		}
		return result;
	}

	/**
	 * The ListItem markers COMPANY, GROUP and CUSTOM_COPY stand for the optional company, group
	 * and at rows, always placed first in this order.
	 */
	public static List<ListItem> buildDataList(List<Contact> mDatas, HashMap<String, List<Contact>> extraData, boolean isShowCompany, boolean isShowGroup, boolean isFormAt){
		List<ListItem> result = new ArrayList<ListItem>();
		if(isShowCompany){
			result.add(new ListItem(ListItem.COMPANY));
		}
		if(isShowGroup){
			result.add(new ListItem(ListItem.GROUP));
		}
		if(isFormAt){
			result.add(new ListItem(ListItem.CUSTOM_COPY));
		}
		
		return buildDataList(mDatas, extraData, result);
	}
}
