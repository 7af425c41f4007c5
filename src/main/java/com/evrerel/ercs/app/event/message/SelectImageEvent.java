package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 选取图片 页面选择图片 发回之前页面跳转到点击界面
 */
public class SelectImageEvent implements IEventType {
}
