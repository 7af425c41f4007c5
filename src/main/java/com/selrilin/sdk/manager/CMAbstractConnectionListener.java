package com.selrilin.sdk.manager;

import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.AbstractConnectionListener;

/**
 * Base of the SDK's connection listeners: it keeps the app's OnConnectionListener and reports to
 * it what subclasses do not handle themselves. When Smack gives up reconnecting, the session goes
 * to standby and the app hears onDisConnected.
 */
public abstract class CMAbstractConnectionListener extends AbstractConnectionListener {

    private static final MyLogger sLogger = MyLogger.getLogger("CMAbstractConnectionListener");

    protected final CMChatListener.OnConnectionListener onConnectionListener;

    public CMAbstractConnectionListener(CMChatListener.OnConnectionListener onConnectionListener) {
        this.onConnectionListener = onConnectionListener;
    }

    @Override
    public void reconnectingIn(int seconds) {
        sLogger.d("reconnectingIn " + seconds + "s");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        sLogger.e("reconnectionFailed: " + e);
        CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_STANDBY);
        if (onConnectionListener != null) {
            onConnectionListener.onDisConnected();
        }
    }
}
