package com.evrerel.ercs.contact.adapter.base;

/**
 * 新通讯录适配器类型
 * 
 * @param INDEX  首页列表
 * @param SELECT_CONTACT 选择联系人
 * @param SEARCH_CONTACT 搜索已展开联系人列表
 * @param MY_DEPARTMENT 我的同事
 */
public enum AdapterType {
	/**
	 * Constants are listed in this order; ordinal-based code would break if reordered.
	 */
	INDEX, // 首页列表
	SELECT_CONTACT, // 选择联系人
	SEARCH_CONTACT, // 搜索已展开联系人列表
	MY_DEPARTMENT, // 我的同事
	ORGANIZATION, // 组织结构
	GROUP_CHAT_LIST, // 群组聊天首页列表，显示已加入的群组
	COMMON, // “统一列表适配器”，当其他适配器都无法满足要求，可使用此适配器
}
