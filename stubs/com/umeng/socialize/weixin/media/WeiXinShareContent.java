/*
 * Stand-in for com.umeng.socialize.weixin.media.WeiXinShareContent of the Umeng social share SDK
 * (not served): content shared to a WeChat friend.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
