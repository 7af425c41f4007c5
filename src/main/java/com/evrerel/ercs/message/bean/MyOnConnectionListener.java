/*
 * A connection listener whose handlers all do nothing. As with the message callback, equals and
 * hashCode use only the constant flag "same", so all instances compare equal and hash alike.
 */
package com.evrerel.ercs.message.bean;

import com.selrilin.sdk.utils.CMChatListener;

public class MyOnConnectionListener implements CMChatListener.OnConnectionListener {
    private String flag="same";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MyOnConnectionListener that = (MyOnConnectionListener) o;

        // True when the flags are both null or equal, which always holds here.
        return !(flag != null ? !flag.equals(that.flag) : that.flag != null);

    }

    @Override
    public int hashCode() {
        return flag != null ? flag.hashCode() : 0;
    }

    @Override
    public void onReConnected() {

    }

    @Override
    public void onDisConnected() {

    }

    @Override
    public void onAccountConflict() {

    }

    @Override
    public void onAccountDestroyed(String s) {

    }

    @Override
    public void onAccountReconnectNotAuthorized() {

    }

    @Override
    public void onAccountReconnectAccountDisabled() {

    }
}
