/*
 * Stand-in for com.mobile.voip.sdk.mediaengine.NativeMediaengineContextRegistry, which hands the
 * application Context to the native media engine (libvoipengine) over JNI. Here it only keeps it.
 */
package com.mobile.voip.sdk.mediaengine;

import android.content.Context;

public class NativeMediaengineContextRegistry {

    private Context context;

    public void register(Context context) {
        this.context = context;
    }

    public void unRegister() {
        context = null;
    }

    public boolean isRegistered() {
        return context != null;
    }
}
