/*
 * Turns incoming subscription presences into friend-request callbacks on the CMContactListener
 * held by CMIMHelper's contact manager. addPresenceListener registers a filter that passes only
 * subscribe, subscribed, unsubscribe and unsubscribed presences, together with a listener that
 * maps each of these types to callbacks named by the sender's user name. An unsubscribed presence
 * is reported as a refusal or a deletion, depending on its status text and the roster. An
 * unsubscribe presence is reported only when the sender's roster entry has type none.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * 联系人的状态处理
 */
public  class DoPresenceMessage {

    private static MyLogger xyjLogger = MyLogger.getLogger("xyj");

    /**
     * A null connection is ignored. Each call adds a new listener instance, so calling this twice
     * on one connection delivers every matching presence twice.
     */
    public static void addPresenceListener(XMPPConnection connection) {
        if(null != connection){
            /**
             * 只接收订阅相关的Presence
             */
            PacketTypeFilter filter = new PacketTypeFilter(Presence.class) {
                // Adds a check of the presence type on top of the class check, so other presence
                // types such as available never reach the listener.
                @Override
                public boolean accept(Packet packet) {
                    if(packet instanceof Presence){
                        Presence presence =(Presence) packet;
                        if(presence.getType().equals(Presence.Type.subscribed) || presence.getType().equals(Presence.Type.subscribe) || presence.getType().equals(Presence.Type.unsubscribed) || presence.getType().equals(Presence.Type.unsubscribe)   ){
                            return true;
                        }
                    }
                    return false;
                }
            };

            connection.addPacketListener(new SingleInvitationListener(), filter);
        }
    }

    private static class SingleInvitationListener implements PacketListener {

        @Override
        public void processPacket(Packet packet) {
            /**
             * 获得发送方的状态
             */
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                processRosterPresence(presence);
            }

        }

        /**
         * The contact listener is looked up for each packet, so one set after registration still
         * gets callbacks; while none is set, nothing is reported.
         */
        void processRosterPresence(Presence presence) {
            CMContactListener contactListener = CMIMHelper.getCmContactManager().getCMContactListener();
            Presence.Type type = presence.getType();
            // Roster lookups use the manager's current connection, not the connection this
            // listener was added to.
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if(null != type){
                switch (type) {
                    case subscribed:
                        //对方同意我加它为好友
                        xyjLogger.d(presence.getFrom()+"同意你的加好友请求");
                        // A single subscribed presence fires two callbacks in order: first agreed,
                        // then added.
                        if(contactListener != null){
                            //回调-对方同意加好友
                            contactListener.onContactAgreed(SdkUtils.getUserNameFromUserId(presence.getFrom()));
                            //回调-加好友成功
                            contactListener.onContactAdded(SdkUtils.getUserNameFromUserId(presence.getFrom()));
                        }
                        break;
                    case subscribe:
                        //对方请求加我为好友
                        xyjLogger.d(presence.getFrom()+"请求加你为好友");
                        if(contactListener != null){
                            //回调-有人请求加你为好友
                            contactListener.onContactInvited(SdkUtils.getUserNameFromUserId(presence.getFrom()),presence.getStatus());
                        }
                        break;
                    // Only the exact status "[REFUSE]" counts as a refusal. Any other status, or
                    // none, is reported as a deletion, but only if the sender is still in the
                    // roster.
                    case unsubscribed:
                        //对方拒绝好友请求或删除了我
                        if(null != presence.getStatus() && presence.getStatus().equals("[REFUSE]")){
                            xyjLogger.d(presence.getFrom()+"拒绝你的好友请求");
                            if(null != contactListener){
                                //回调-对方拒绝了你的好友请求
                                contactListener.onContactRefused(SdkUtils.getUserNameFromUserId(presence.getFrom()));
                            }
                        }else{
                            RosterEntry rosterEntry = connection.getRoster().getEntry(presence.getFrom());
                            if(rosterEntry != null){
                                if(null != contactListener){
                                    //回调-你被别人删除了
                                    xyjLogger.d("删除了我");
                                    contactListener.onContactDeleted(SdkUtils.getUserNameFromUserId(presence.getFrom()));
                                }
                            }
                        }
                        break;
                    // A removal request counts as this user being deleted only when the sender's
                    // roster entry has subscription type none.
                    case unsubscribe:
                        //删除好友
                        RosterEntry rosterEntry = connection.getRoster().getEntry(presence.getFrom());
                        //检测是否删除了自己
                        if(rosterEntry != null && rosterEntry.getType()== RosterPacket.ItemType.none){
                            //监听自己被好友删除
                            if(null != contactListener){
                                xyjLogger.d("删除了我！");
                                contactListener.onContactDeleted(SdkUtils.getUserNameFromUserId(presence.getFrom()));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
