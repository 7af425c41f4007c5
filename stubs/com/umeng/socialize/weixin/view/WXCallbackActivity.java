/*
 * Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity of the Umeng social share SDK
 * (not served): the screen WeChat opens to return a share result. No WeChat response can arrive
 * here, so it just closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        finish();
    }
}
