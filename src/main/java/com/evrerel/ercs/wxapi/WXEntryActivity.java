/*
 * An activity whose behavior all comes from Umeng's WeChat WXCallbackActivity parent.
 */
package com.evrerel.ercs.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

  public WXEntryActivity() {
    super();
  }
}
