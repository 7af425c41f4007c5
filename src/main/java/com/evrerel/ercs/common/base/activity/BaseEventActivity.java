package com.evrerel.ercs.common.base.activity;

import android.os.Bundle;

import com.evrerel.ercs.app.event.base.IEventType;

import de.greenrobot.event.EventBus;

/**
 * Base of the screens that listen to the app's EventBus events: registered from onCreate until
 * onDestroy, events arrive on the main thread in {@link #onEventMainThread(IEventType)}.
 */
public abstract class BaseEventActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A subclass may have unregistered itself already (e.g. in onPause).
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public abstract void onEventMainThread(IEventType event);
}
