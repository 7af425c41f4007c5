/*
 * Shows a fixed guide layout with a title and a back arrow that closes the screen. The event
 * handler is overridden with an empty body, so bus events leave this screen as it is.
 */
package com.evrerel.ercs.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;

public class MailGuideActivity extends BaseEventActivity {
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, MailGuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_start);
        setTitle("IMAP开启步骤");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onEventMainThread(IEventType type) {

    }
}
