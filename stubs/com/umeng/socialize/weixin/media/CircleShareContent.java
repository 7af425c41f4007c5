/*
 * Stand-in for com.umeng.socialize.weixin.media.CircleShareContent of the Umeng social share SDK
 * (not served): content shared to WeChat moments.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
