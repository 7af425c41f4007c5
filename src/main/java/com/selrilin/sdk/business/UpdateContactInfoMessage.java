/*
 * Listens on an XMPP connection for normal-type messages carrying an Instruction extension and
 * turns them into contact-info callbacks. addPresenceListener registers the packet listener. The
 * listener reads the extension's type and content and calls onContactInfoUpdated with the sender's
 * address and either a new phone number or a new nickname. It then sends a delivery receipt to the
 * service name stored in ServerConfig.xmppServiceName.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.CMChatConfig.ServerConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.extentions.MessageDeliveryReceipt;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class UpdateContactInfoMessage {
	/**
     * addListener
     */
    public static void addPresenceListener(XMPPConnection connection) {
        if(connection !=null){
            // The OrFilter wraps a single filter, so it matches exactly what the normal-type
            // filter matches; other message types never reach this listener.
            PacketFilter messageFilter = new OrFilter(new MessageTypeFilter(Message.Type.normal));
            connection.addPacketListener(new UpdateContactInfoListener(), messageFilter);
        }   
    }
    
    /**
     * 处理联系人信息更新指令
     */
    private static class UpdateContactInfoListener implements PacketListener{

        @Override
        public void processPacket(Packet packet) throws NotConnectedException {
            if (packet != null) {
                if (packet instanceof Message) {
                	Message message = (Message) packet;

                	// Messages without this element in this namespace are ignored and get no
                	// receipt.
                	PacketExtension instructionMessage = message.getExtension(
                			"Instruction", "http://jabber.org/protocol/Instruction");
                	if(instructionMessage != null){
                		handleExtentionInstruction(instructionMessage, message);
                	}

                }
            }
            
        }
        
        
        /**
         * Does nothing, and sends no receipt, when no contact listener is registered. The cast
         * expects the extension to have been parsed as a DefaultPacketExtension. Type matching is
         * case-sensitive; any other non-null type still gets a receipt, while a null type gets
         * none.
         */
        private void handleExtentionInstruction(PacketExtension instructionMessage , Message message){
        	if(CMIMHelper.getCmContactManager().getCMContactListener() != null){
        		DefaultPacketExtension dpe = (DefaultPacketExtension) instructionMessage;
        		String type = dpe.getValue("type");
        		if(type != null){
        			if(type.equals("ContactnewPhone")){
                        String content = dpe.getValue("content");
        				// The new phone number goes in the second argument and the nickname in the
        				// third; each branch passes null for the value it does not carry.
        				String jid = SdkUtils.getAddressFromString(message.getFrom(), false);
        				
        				// 回调
        				CMIMHelper.getCmContactManager().getCMContactListener().onContactInfoUpdated(jid, content, null);
        				
        			}else if(type.equals("contactNewNickName")){
                        String content = dpe.getValue("content");        				
        				String jid = SdkUtils.getAddressFromString(message.getFrom(), false);

        				// 回调
        				CMIMHelper.getCmContactManager().getCMContactListener().onContactInfoUpdated(jid, null, content);
        			}
        			
        			responseDeliverReceipt(message);
        		}

        	}
        }
        
    }
    
    /**
     * A packet without an ID cannot be acknowledged, so nothing is sent. The receipt carries the
     * original ID and goes out on XMPPConnectionManager's current connection; a
     * NotConnectedException is only printed.
     */
    private static void responseDeliverReceipt(Packet packet) {
        if(packet.getPacketID() == null)
            return;
	    Message aMessage = new Message(ServerConfig.xmppServiceName);   
	    MessageDeliveryReceipt aReceipt = new MessageDeliveryReceipt(packet.getPacketID());  
	    aMessage.addExtension(aReceipt);  
	    
	    try {
			// 发送处理结果
			XMPPConnectionManager.getInstance().getConnection().sendPacket(aMessage);	
		} catch (NotConnectedException e) {		
			e.printStackTrace();
		}    	
    }

}
