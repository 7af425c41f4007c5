/*
 * Singleton that hands out the message sender and receiver singletons and matches mail addresses
 * to local contacts. createContactIfNotExist returns -2 for a mail-only contact, new or already
 * stored. It returns 0 for an existing contact that has both a uid and a phone, and then rewrites
 * the builder to that contact's uid_corpId form.
 */
package com.evrerel.ercs.message.manager;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.service.MessageReceiver;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;

public class MessageManager {
    private static MessageManager mMessageManager ;

    private MessageManager() {

    }

    /**
     * :获取实例
     */
    public static MessageManager getInstance() {
        // The double check keeps concurrent first calls from creating two instances.
        if (mMessageManager == null) {
            synchronized (MessageManager.class) {
                if (mMessageManager == null) {
                    mMessageManager = new MessageManager();
                }
            }
        }
        return mMessageManager;
    }

    /**
     * :获取消息发送类
     */
    public MessageSender getMessageSender() {
        return MessageSender.getInstance();
    }

    /**
     * :获取消息接收类
     */
    public MessageReceiver getMessageReceiver() {
        return  MessageReceiver.getInstance() ;
    }

    /**
     * 创建联系人对象，保存在本地数据库，联系人的uid保存在sb中
     * @param addr
     * @param sb 保存uid
     */
    public int createContactIfNotExist(final Address addr, final StringBuilder sb) {
        // Only the branch for a contact with both uid and phone changes this to 0.
        int result = -2 ;
        Contact contact = ContactDaoHelper.getInstance().getAllContactByMail(addr.getAddress()); // 按邮件地址查本地联系人
        if (contact == null) {
            String name = "";
            // The display name is the personal part unless it is empty or equal to the address.
            // Otherwise getUsernameFromMail derives it from the address.
            if (!TextUtils.isEmpty(addr.getPersonal()) && !addr.getPersonal().equals(addr.getAddress())) {
                name = addr.getPersonal();
            } else {
                name = MsgUtils.getUsernameFromMail(addr.getAddress());
            }
            String pinyin = PinYinUtility.converterToPinYin(name);
            contact = new Contact();
            contact.setAvatarTime(0L);
            // Both uid and mail of a new contact come from what the caller put in sb, not from
            // addr.
            contact.setUid(sb.toString());
            contact.setPinyin(pinyin);
            contact.setUser_state("256");
            contact.setMail(sb.toString());
            contact.setName(name);

            MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, add contact Data，" + addr.toString());
            ContactDaoHelper.getInstance().addData(contact);

        } else {
            // A contact missing either uid or phone is treated as a mail contact. Its name and
            // pinyin are refreshed, sb is unchanged and the result stays -2.
            if (TextUtils.isEmpty(contact.getUid()) || TextUtils.isEmpty(contact.getPhone())) { // 1.邮件联系人
                MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, get local contact.uid isnull, " + addr.toString());
                String name = "";
                if (!TextUtils.isEmpty(addr.getPersonal()) && !contact.getMail().equals(addr.getPersonal())) {
                    name = addr.getPersonal();
                } else {
                    name = MsgUtils.getUsernameFromMail(contact.getMail());
                }
                String pinyin = PinYinUtility.converterToPinYin(name);

                contact.setName(name);
                contact.setPinyin(pinyin);

                ContactDaoHelper.getInstance().updateData(contact);
            } else { // 非邮件
                // sb is replaced with "uid_corpId". For uid "u1" and corporation "c9" it becomes
                // "u1_c9" and the result is 0.
                sb.delete(0, sb.length());
                sb.append(contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                result = 0 ;
            }
        }
        return result;
    }
}
