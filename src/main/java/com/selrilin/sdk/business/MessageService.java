package com.selrilin.sdk.business;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.extentions.MessageDelivery;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Session-level requests of the messaging service.
 */
public class MessageService {

    private static final MyLogger sLogger = MyLogger.getLogger("MessageService");

    private MessageService() {
    }

    /**
     * Tells the server that this session acknowledges every message it gets (MessageDelivery,
     * urn:cmcc:xmpp:receipts), so the server can drop what was delivered and keep what was not.
     * Needed after every login and reconnection; does nothing while not logged in.
     */
    public static void enableDeliverReceiptPacket() {
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            sLogger.w("enableDeliverReceiptPacket: not logged in");
            return;
        }
        try {
            connection.sendPacket(new MessageDelivery());
        } catch (SmackException.NotConnectedException e) {
            sLogger.w("enableDeliverReceiptPacket: not connected");
        }
    }
}
