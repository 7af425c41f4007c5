package com.evrerel.ercs.contact.adapter.base;

/**
 * 选择联系人结果
 * 
 * @param SUCCESS 成功
 * @param MAX_NUM 超过最大可选择数量
 * @param CONTAIN 包含已选择的，不能重复选择
 * @param NOT_CONTAIN 不包含，不能取消选择
 */
public enum SelectResultType {
	/**
	 * Outcome of a select or deselect attempt; only SUCCESS means the selection changed.
	 */
	SUCCESS,//成功
	MAX_NUM,//超过最大可选择数量
	CONTAIN,//包含已选择的，不能重复选择
	NOT_CONTAIN,//不包含，不能取消选择
	
}
