/*
 * Static helpers for the chat screens. They format message times, find or create conversation and
 * notification rows, build the one-line preview shown for a conversation, and turn ";"-separated
 * member strings into contact lists, ID strings and group titles.
 * getConvertionIdByAddressIfNoExits and createConvertionIfNoExitsByMap store conversation IDs in
 * one static map keyed by address, which clearConvertionId and removeConvertionId empty. Member
 * entries are split on ";" and, for contact lookups, cut to the text before the first "_". The two
 * draft-saving methods delete a conversation's earlier draft before inserting a new message with
 * status -1.
 */
package com.evrerel.ercs.message.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.bean.Notification;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.NotificationDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.ConversationManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.utils.MD5;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.jivesoftware.smack.packet.Packet;

/**
 * Every member is static; the one mutable field is conversationIdMap, so all callers in the
 * process share the same address-to-ID cache.
 */
public class MsgUtils {

    /**
     * Decides whether a chat row shows its time header. The first row always shows it. Any later
     * row shows it only when its message is at least five minutes newer than the previous one.
     * Example: previous at 10:00:00, this at 10:04:59 gives 299000 ms, which is under 300000, so
     * the header is hidden; at 10:05:00 it is shown. Assumes the list is ordered by time and every
     * message has a non-null time.
     */
    public static void setDateElement(Context context, int position, List<Message> msgList, TextView tvTime) {
        if (position != 0) {
            long previous_time = msgList.get(position - 1).getTime().getTime();
            // 5 * 60 * 1000 is 300000 ms. A negative gap, from an out-of-order list, also counts
            // as under the limit and hides the header.
            if (msgList.get(position).getTime().getTime() - previous_time < 5 * 60 * 1000) {
                tvTime.setVisibility(View.GONE);
            } else {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(getDetailFormattedTime(context, msgList.get(position).getTime().getTime()));
            }
        } else {
            // Row 0 has no predecessor to compare against, so it gets a header unconditionally.
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(getDetailFormattedTime(context, msgList.get(position).getTime().getTime()));
        }

    }

    /**
     * Chooses a pattern by comparing the message's calendar day with today in the default time
     * zone. The same day gives "HH:mm"; one day earlier in the same year and month adds the word
     * for yesterday; two days earlier adds the word for the day before yesterday; anything else
     * gives "MM-dd HH:mm". The context argument is not read. Example: today is the 10th and the
     * message is from 14:05 on the 8th of the same month, which yields "前天 14:05".
     */
    public static String getDetailFormattedTime(Context context, long milliseconds) {
        String result;
        // Zero means "no time" and gives an empty string instead of formatting the 1970 epoch.
        if (milliseconds == 0) {
            result = "";
        } else {
            Time msgTime = new Time();
            msgTime.set(milliseconds);
            Time nowTime = new Time();
            nowTime.setToNow();
            Locale locale = Locale.getDefault();
            SimpleDateFormat sdf;
            // Both Time objects use the default zone, so the comparison is between local calendar
            // fields, not elapsed milliseconds; a message from 23:59 yesterday still counts as
            // yesterday.
            if (nowTime.year == msgTime.year && nowTime.month == msgTime.month && nowTime.monthDay == msgTime.monthDay) {
                //当天
                sdf = new SimpleDateFormat("HH:mm", locale);
            } else if (nowTime.year == msgTime.year && nowTime.month == msgTime.month && (nowTime.monthDay - 1) == msgTime.monthDay) {
                //昨天
                sdf = new SimpleDateFormat( "昨天 HH:mm",locale);
            } else if (nowTime.year == msgTime.year && nowTime.month == msgTime.month && (nowTime.monthDay - 2) == msgTime.monthDay) {
                //前天
                sdf = new SimpleDateFormat( "前天 HH:mm",locale);
            } else {
                // 不是当天的格式为 11-18 11:11
                sdf = new SimpleDateFormat("MM-dd HH:mm",locale);

            }
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between threads.
            result = sdf.format(new Date(milliseconds));
        }
        return result;
    }

    /**
     * Long form without relative words. Month, day and time are always shown, and the four-digit
     * year is added only when the message year differs from the current year.
     */
    public static String getDetailFormattedTime(long milliseconds) {
        String result;
        if (milliseconds == 0) {
            result = "";
        } else {
            Time msgTime = new Time();
            msgTime.set(milliseconds);
            Time nowTime = new Time();
            nowTime.setToNow();
            Locale locale = Locale.getDefault();
            SimpleDateFormat sdf;
            if (nowTime.year == msgTime.year) {
                //当年
                sdf = new SimpleDateFormat("MM月dd日HH:mm",locale);
            } else {
                // 不是当年的带上年份
                sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm",locale);

            }
            result = sdf.format(new Date(milliseconds));
        }
        return result;
    }

    /**
     * 判断触摸点是否在控件范围内
     */
    public static boolean isTouchInsideView(float x, float y, int viewWidth, int viewHeight, int[] locations) {

        // locations[0] and locations[1] must be the view's left and top in the same coordinate
        // space as x and y. Bounds are strict, so a touch exactly on an edge counts as outside.
        // Example: left 100 and width 50 make x = 100 and x = 150 outside, and x = 120 inside.
        if ((x > locations[0] && x < locations[0] + viewWidth) && (y > locations[1] && y < locations[1] + viewHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the text before the last "@", or the input unchanged when there is none. With two
     * "@" characters, only the part after the final one is dropped. A null argument throws.
     */
    public static String getUsernameFromMail(String mAddress) {
        int hostIdx = mAddress.lastIndexOf("@");
        // mAddress has correct format
        if (hostIdx != -1) {
            return mAddress.substring(0, hostIdx);
        }
        return mAddress;
    }


    /**
     * Sorting first makes the digest independent of member order, so "b;a" and "a;b" hash the
     * same. An empty or null string skips sorting and is hashed as given.
     */
    public static String getMD5FromMebers(String members){
        String sorted = reSortMerbers(members);
        MyLogger.getLogger().d("MsgUtil resort result:"+sorted);
        return MD5.Md5(sorted);
    }

    /**
     * 将members 中的账号进行排序
     */
    private static String reSortMerbers(String members){
        // Arrays.sort orders the entries lexicographically. The List overload of
        // getGroupMembersUid rejoins them with ";", unlike the String overload, which builds JSON.
        // Duplicates are kept, and split drops trailing empty segments, so "b;a;" becomes "a;b".
        if(!TextUtils.isEmpty(members)) {
            String[] memberArray = members.split(";");
            Arrays.sort(memberArray);
            members = getGroupMembersUid(Arrays.asList(memberArray));
        }
        return members;
    }

    /**
     * 清空会话缓存
     */
    public static void clearConvertionId() {
        // After this, every getConvertionIdByAddressIfNoExits call goes back to
        // createConvertionIfNoExits until the address is cached again.
        conversationIdMap.clear();
    }

    /**
     * 移除会话map中的某个元素
     */
    public static void removeConvertionId(String address) {
        // A null or empty address is ignored, which also keeps ConcurrentHashMap.remove from
        // throwing on null.
        if(!TextUtils.isEmpty(address)){
            conversationIdMap.remove(address);
        }
    }

    // Address->ConverId
    private static final ConcurrentHashMap<String, Long> conversationIdMap = new ConcurrentHashMap<String, Long>();

    /**
     * No date is passed, so a conversation created on a cache miss gets the current time.
     */
    public static Long getConvertionIdByAddressIfNoExits(String address, int type) {
        return getConvertionIdByAddressIfNoExits(address, type, null);
    }

    /**
     * Checks the cache first and returns without touching the database on a hit. On a miss it asks
     * createConvertionIfNoExits for an existing or new row and caches that row's ID. The key is
     * the address alone, so type and date matter only on a miss. ConcurrentHashMap rejects null
     * keys, so the address must not be null.
     */
    public static Long getConvertionIdByAddressIfNoExits(String address, int type, Date date) {
        Long conversationId = conversationIdMap.get(address);
        if (conversationId == null) {
            Conversation c = createConvertionIfNoExits(address, type, date);
            conversationId = c.getId();
            conversationIdMap.put(address, conversationId);
        }
        return conversationId;
    }


    /**
     * 创建会话
     */
    public static Conversation createConvertionIfNoExits(String address, int type) {
        return createConvertionIfNoExits(address, type, null);
    }

    /**
     * 创建会话
     */
    public static Conversation createConvertionIfNoExits(String address, int type, Date date) {
        // Type 2 is looked up by type alone, so any stored type-2 row is reused whatever address
        // is passed; other types are looked up by address. An existing row is unhidden if hidden
        // and returned. Otherwise a row is built per type: 2 uses the fixed address "group_team";
        // -1 and -2 keep their own type; 8 is stored as type 1 and hidden; any other type is
        // stored as 0 when it is 0 and as 1 otherwise. Example: type 3 is stored as 1.
        Conversation conversation;
        Conversation conver;
        if (type == 2) {
            conversation = ConversationDaoHelper.getInstance().getConversationByType(type);
        } else {
            conversation = ConversationDaoHelper.getInstance().getConversationByAddress(address, false);
        }


        if (conversation != null) {
            //会话已被创建，若被隐藏则恢复显示
            if(conversation.getHide()!=null&&conversation.getHide()==1){
                conversation.setHide(0);
                // The row is saved visible first, and then ConversationManager receives status 1
                // for its address.
                ConversationDaoHelper.getInstance().updateData(conversation);
                MyLogger.getLogger().d("MsgUtil createConvertionIfNoExits conver is hide, updateConversationStatus AVAILABLE,"+conversation.getRecipient_address());
                ConversationManager.getInstance().updateConversationStatus(conversation.getRecipient_address(), 1);
            }

            conver = conversation;
        } else {
            if (type == 2) {
                // 团队群会话
                Conversation conv = new Conversation();
                conv.setDate(new Date());
                conv.setEdit_date(new Date());
                // The team conversation ignores both the address and date arguments and uses
                // "group_team" and the current time.
                conv.setRecipient_address("group_team");
                conv.setTop(0);
                conv.setHide(0);
                conv.setTotal_count(0);
                conv.setType(2);
                conv.setUnread_count(0);
                ConversationDaoHelper.getInstance().addData(conv);
                MyLogger.getLogger().d("MsgUtil createConvertionIfNoExits conver is null updateConversationStatus AVAILABLE,"+conv.getRecipient_address());
                ConversationManager.getInstance().updateConversationStatus(conv.getRecipient_address(), 1);
                conver = conv;
            } else if (type == -2 || type == -1) {
                Conversation conv = new Conversation();
                // A non-null date stamps both date and edit_date; otherwise both get the current
                // time. The same rule repeats in the two branches below.
                if (date != null) {
                    conv.setDate(date);
                } else {
                    conv.setDate(new Date());
                }
                if (date != null) {
                    conv.setEdit_date(date);
                } else {
                    conv.setEdit_date(new Date());
                }
                conv.setRecipient_address(address);
                conv.setTop(0);
                conv.setHide(0);
                conv.setTotal_count(0);
                conv.setType(type);
                conv.setUnread_count(0);
                ConversationDaoHelper.getInstance().addData(conv);
                conver = conv;
            } else if (type == 8) {
                Conversation conv = new Conversation();
                if (date != null) {
                    conv.setDate(date);
                } else {
                    conv.setDate(new Date());
                }
                if (date != null) {
                    conv.setEdit_date(date);
                } else {
                    conv.setEdit_date(new Date());
                }
                conv.setRecipient_address(address);
                conv.setTop(0);
                //默认隐藏
                conv.setHide(1);
                conv.setTotal_count(0);
                conv.setType(1);
                conv.setUnread_count(0);
                ConversationDaoHelper.getInstance().addData(conv);
                conver = conv;
            } else {
                Conversation conv = new Conversation();
                if (date != null) {
                    conv.setDate(date);
                } else {
                    conv.setDate(new Date());
                }
                if (date != null) {
                    conv.setEdit_date(date);
                } else {
                    conv.setEdit_date(new Date());
                }
                conv.setRecipient_address(address);
                conv.setTop(0);
                conv.setHide(0);
                conv.setTotal_count(0);
                // Every remaining non-zero type collapses to 1. For example, type 5 passed here is
                // stored as 1, while createMassConvertionIfNoExits stores 5.
                conv.setType(type == 0 ? 0 : 1);
                conv.setUnread_count(0);
                ConversationDaoHelper.getInstance().addData(conv);
                MyLogger.getLogger().d("MsgUtil createConvertionIfNoExits conver is null updateConversationStatus AVAILABLE,"+conv.getRecipient_address());
                ConversationManager.getInstance().updateConversationStatus(conv.getRecipient_address(), 1);
                conver = conv;
            }
        }
        return conver;
    }

    /**
     * 创建群发短信会话
     */
    public static Conversation createMassConvertionIfNoExits(String address) {
        // Same find-or-create pattern, with a dedicated lookup and stored type 5, and always the
        // current time for new rows. Neither the unhide path nor the create path calls
        // ConversationManager.updateConversationStatus, and the ID is not cached.
        Conversation conversation = ConversationDaoHelper.getInstance().getMassTextingConversationByAddress(address);
        Conversation conver;
        if (conversation != null) {
            //会话已被创建，若被隐藏则恢复显示
            if(conversation.getHide()!=null&&conversation.getHide()==1){
                conversation.setHide(0);
                ConversationDaoHelper.getInstance().updateData(conversation);
                MyLogger.getLogger().d("MsgUtil createMassConvertionIfNoExits conver is hide, updateConversationStatus AVAILABLE,"+conversation.getRecipient_address());

            }

            conver = conversation;
        } else {
            Conversation conv = new Conversation();
            conv.setDate(new Date());
            conv.setEdit_date(new Date());
            conv.setRecipient_address(address);
            conv.setTop(0);
            conv.setHide(0);
            conv.setTotal_count(0);
            conv.setType(5);
            conv.setUnread_count(0);
            ConversationDaoHelper.getInstance().addData(conv);
            MyLogger.getLogger().d("MsgUtil createMassConvertionIfNoExits conver is null updateConversationStatus AVAILABLE,"+conv.getRecipient_address());
            conver = conv;
        }
        return conver;
    }

    /**
     * 按会话Map中的数据创建或更新会话，并缓存会话id
     * @param tempMap  会话Map
     */
    public static void createConvertionIfNoExitsByMap(String address, int type, Map<String, Conversation> tempMap) {
        // Does nothing unless tempMap has an entry for the address. It copies hide and top from
        // that entry onto the stored row, or creates a row from the entry's dates, hide and top
        // with zero counts. It then caches the row's ID. The second argument false passed to
        // updateData and addData differs from the other creation methods.
        Conversation temp = tempMap.get(address);
        if (temp != null) {
            Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(address, false);
            if(conversation!=null){
                // The stored row is written only when this check finds hide or top changed;
                // otherwise it is left untouched.
                if(temp.getHide()!=conversation.getHide()||temp.getTop()!=conversation.getTop()){
                    conversation.setHide(temp.getHide());
                    conversation.setTop(temp.getTop());
                    ConversationDaoHelper.getInstance().updateData(conversation, false);
                }

            }else{
                conversation = new Conversation();
                conversation.setDate(temp.getDate());
                conversation.setEdit_date(temp.getEdit_date());
                conversation.setRecipient_address(address);
                conversation.setHide(temp.getHide());
                conversation.setTop(temp.getTop());
                conversation.setTotal_count(0);
                // Only 0 and 1 result here: 0 stays 0 and any other type becomes 1. There is no
                // special handling for type 2 or type 8.
                conversation.setType(type == 0 ? 0 : 1);
                conversation.setUnread_count(0);
                ConversationDaoHelper.getInstance().addData(conversation, false);
            }
            // Both paths cache the ID, so later getConvertionIdByAddressIfNoExits calls for this
            // address skip the database.
            conversationIdMap.put(address, conversation.getId());
        }
    }


    /**
     * 将消息按单聊发送方、群聊群id排序
     */
    public static void sortMessage(List<CMMessage> list){
        // Sorts the list in place. Any exception from a comparison, such as a null sender or null
        // group info, or from Collections.sort itself, is logged, and the method returns normally.
        try {
            Collections.sort(list, new Comparator<CMMessage>() {
                @Override
                public int compare(CMMessage o1, CMMessage o2) {
                    // Ordering is descending: single chats by sender and group chats by group id.
                    // A group message sorts before a single-chat message, and unknown chat types
                    // sort last and compare as equal among themselves.
                    int exc = 1;
                    if (o1.getChatType() == 0) {
                        //单聊
                        if (o2.getChatType() == 0) {
                            // Passing o2 first reverses the natural order: a message from "b"
                            // sorts before one from "a".
                            exc = o2.getFrom().compareTo(o1.getFrom());
                        } else if (o2.getChatType() != 1) {
                            // When o2 is a group message this branch is skipped and exc keeps its
                            // initial 1, which is what places the group message ahead.
                            exc = -1;
                        }
                    } else if (o1.getChatType() == 1) {
                        //群聊
                        if (o2.getChatType() == 1) {
                            exc = o2.getGroupInfo().getGroupId().compareTo(o1.getGroupInfo().getGroupId());
                        } else {
                            exc = -1;
                        }
                    } else {
                        //未知消息类型,不排序
                        exc = (o2.getChatType() == 0 || o2.getChatType() == 1) ? 1 : 0;
                    }
                    return exc;
                }

            });
            MyLogger.getLogger().d("syncMessages，sortMessage done");
        } catch (Exception e) {
            MyLogger.getLogger().e("syncMessages，sortMessage error", e);
        }
    }


    /**
     * 创建一个临时会话
     */
    public static Conversation returnTempleConvertion(String address, int type) {
        // Read-only counterpart of createConvertionIfNoExits. It returns the stored row if one
        // exists, or an unsaved Conversation built in memory. Nothing is written, hidden rows stay
        // hidden, no status is reported and nothing is cached. Types other than 0 and 2 become
        // type 1, including -1, -2 and 8.
        Conversation conversation;
        Conversation conver;
        if (type == 2) {
            conversation = ConversationDaoHelper.getInstance().getConversationByType(type);
        } else {
            conversation = ConversationDaoHelper.getInstance().getConversationByAddress(address);
        }

        if (conversation != null) {
            //会话已被创建
            conver = conversation;
        } else {
            if (type == 2) {
                Conversation conv = new Conversation();
                conv.setDate(new Date());
                conv.setEdit_date(new Date());
                conv.setRecipient_address("group_team");
                conv.setTop(0);
                conv.setHide(0);
                conv.setTotal_count(0);
                conv.setType(2);
                conv.setUnread_count(0);
                conver = conv;
            } else {
                Conversation conv = new Conversation();
                conv.setDate(new Date());
                conv.setEdit_date(new Date());
                conv.setRecipient_address(address);
                conv.setTop(0);
                conv.setHide(0);
                conv.setTotal_count(0);
                conv.setType(type == 0 ? 0 : 1);
                conv.setUnread_count(0);

                conver = conv;
            }
        }
        return conver;
    }
    /**
     * 获取会话列表中显示的会话内容
     */
    public static CharSequence getConversationContentWithType(Conversation conversation, float textSize) {
        // Builds the preview text in a fixed order: unread count, mention tag, sender name,
        // send-status tag, then content by type. The builder is passed to
        // EmojiManager.getSmileySpan with textSize. Example: a group conversation with 3 unread,
        // notify 1, a mention of me, sender "X", status 3 and content type 1 gives
        // "[3条][有人@我]X:[发送失败][图片]". When the content type or status is empty, the raw content, or
        // "", is returned with no prefixes.
        StringBuilder builder = new StringBuilder();

        String address = ConversationDaoHelper.getInstance().getAddressByConversation(String.valueOf(conversation.getId()));
        String name ;
        Contact temp = null;

        if(address != null) {
            // The contact is found by the part of the stored address before the first "_". A null
            // address leaves the name empty, so no sender prefix is added later.
            temp = ContactDaoHelper.getInstance().getContactByUid(address.split("_")[0]);
        }

        if(temp == null){
            name = "";
        } else {
            name = temp.getName();
        }

        if(TextUtils.isEmpty(conversation.getMsg_content_type())||TextUtils.isEmpty(conversation.getMsg_status())){
            //会话默认内容
            return conversation.getMsg_content()==null?"":conversation.getMsg_content();
        }
        // 提示新消息
        Notification notification = MsgUtils.createNotificationIfNotExits(conversation.getRecipient_address());

        if (notification.get_notify() == 1) {
            // The count appears only above 1: one unread message adds nothing, and five add
            // "[5条]". This is shown only when the notification's notify flag is 1.
            builder.append(conversation.getUnread_count() > 1 ? "[" + conversation.getUnread_count() + "条]" : "");
        }
        // 是否被@
        if(conversation.getType() == 1 && conversation.getUnread_count() > 0){
            // Checked only for type-1 conversations with unread messages. Result 1 appends the tag
            // for "someone mentioned me", 2 appends the tag for a mention of everyone, and any
            // other value appends nothing.
            String contactID = AccountManager.getInstance().getAccount().getUserId();
            int hasAtMe = MessageDaoHelper.getInstance().getAtMeMessage(conversation.getId(),contactID);
            if (hasAtMe == 1) {
                builder.append("[有人@我]");
            } else if(hasAtMe == 2){
                builder.append("[@所有人]");
            }
        }


        // 消息内容 = （当前登陆者不等于FROM）？名字+消息内容，消息内容
        if(conversation.getType() == 1 || conversation.getType() == 5){
            Account account = AccountManager.getInstance().getAccount();
            String id = account.getUserId();
             // The sender prefix needs a found contact, one that is not the logged-in user, and a
             // non-empty name.
             if(temp!=null&&!id.equals(temp.getUid())&&!TextUtils.isEmpty(name)){
                builder.append(name+":");
             }
        }
        // 消息状态
        switch (Integer.parseInt(conversation.getMsg_status())) {
            case 1:
                builder.append("[发送中…]");
                break;

            case 3:
                builder.append("[发送失败]");
                break;

            case -1:
                builder.append("[草稿]");
                break;

            default:
                break;
        }

        // Types 0, 16, 17 and 4 show the stored content as is. A content type not listed here adds
        // nothing after the prefixes.
        switch(Integer.parseInt(conversation.getMsg_content_type()))
        {
            case 0:
            case 16:
            case 17:
                builder.append(conversation.getMsg_content());
                break;
            case 1:
                builder.append("[图片]");
                break;
            case 2:
                builder.append("[语音]");
                break;
            case 4:
                builder.append(conversation.getMsg_content());
                break;
            case 5:
                builder.append("[文件]");
                break;
            case 10:
                builder.append("[位置]");
                break;
            case 7:
                builder.append("[邮件]");
                // A null mail subject is shown as the text for "no subject".
                if (conversation.getMsg_content() == null) {
                    builder.append("无主题");
                } else {
                    builder.append(conversation.getMsg_content());
                }

                break;
            case 8:
                builder.append("[图文]");
                break;
            case -3:
                builder.append("[审批]");
                // The content must be a JSON object. A parse failure is not caught here, unlike
                // case 12, so it leaves the method. A missing key is concatenated as "null".
                JSONObject jsonObject = JSONObject.parseObject(conversation.getMsg_content());
                builder.append(jsonObject.getString("approveTypeName") + "申请" + jsonObject.getString("stateMsg"));
                break;
            case 111:
                builder.append("你收到一条消息，当前版本无法支持，请升级至最新版本查看");
                break;

            case 101:
                builder.append("[视频通话]");
                break;
            case 100:
                builder.append("[语音通话]");
                break;

            case 12:
                String title = conversation.getMsg_content();
                // Uses the first non-empty value among subject, preview and source. The "[链接]"
                // prefix is added only after a successful parse; if parsing throws, the raw
                // content is shown without it.
                try {
                    JSONObject object = JSONObject.parseObject(title);
                    if(!TextUtils.isEmpty(object.getString("subject"))){
                        title = object.getString("subject");
                    }else if(!TextUtils.isEmpty(object.getString("preview"))){
                        title = object.getString("preview");
                    }else{
                        title = object.getString("source");
                    }

                    title = "[链接]" +title;
                }catch (Exception e){
                    e.printStackTrace();
                }
                builder.append(title);
                break;
            case -2:
                builder.append("[鸡毛信]");
                break;
            case -4:
                // The timed-SMS tag needs a positive guid; the content follows either way.
                if(conversation.getGuid()>0l){
                    builder.append("[定时短信]");
                }

                builder.append(conversation.getMsg_content());
                break;
        }
        return EmojiManager.getSmileySpan(builder, textSize);
    }




    /**
     * 根据传入群中成员，制作前三名群成员的图片名字和id
     */
    public static List<HeadImgCreate.ImgInfo> getImgInfoByMembersIgnoreSelf(String members) {
        // Returns null when members is empty or the account has no contact. Otherwise it returns
        // up to three ImgInfo entries, skipping the logged-in user and entries with no contact.
        // Entries containing "@" are looked up whole and get an empty display name; others are
        // looked up by the part before "_". An exception for one entry is swallowed so that the
        // rest continue. Example: "me_1;a_1;b_1;c_1;d_1" yields images for a, b and c when those
        // contacts exist.
        List<HeadImgCreate.ImgInfo> ls = null;
        if(!TextUtils.isEmpty(members)) {
            ls = new ArrayList<>();
            Account account = AccountManager.getInstance().getAccount();
            if(account.getContact() != null) {
                String[] member_array = members.split(";");
                for(String uid:member_array){
                    // The size check runs before each lookup, so scanning stops once three images
                    // are collected.
                    if(ls.size() == 3) {
                        return ls;
                    }
                    try {
                        Contact contact = ContactDaoHelper.getInstance().getContactByUid((uid.contains("@")) ? uid:uid.split("_")[0]);
                        if (contact != null && !contact.getUid().equals(account.getUserId())) {
                            ls.add(new HeadImgCreate.ImgInfo((uid.contains("@"))?"": contact.getName(), contact.getUid(),contact.getAvatarTime()));
                        }
                    }catch (Exception e){}
                }
            } else {
                ls = null;
            }
        }
        return ls;
    }


    /**
     * 复制消息到剪切板
     */
    public static void copyMessage(Context context, Message message) {

        // Puts the message content on the clipboard as plain text labelled "clip_text", replacing
        // the current primary clip.
        ClipData clipData = ClipData.newPlainText("clip_text", message.getContent());
        if (clipData == null) {
            return;
        } else {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(clipData);
        }

    }

    /**
     * 复制消息到剪切板
     */
    public static void copyMessage(Context context, String content) {

        ClipData clipData = ClipData.newPlainText("clip_text", content);
        if (clipData != null) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(clipData);
        }
    }

    /**
     * 将群组成员转换成联系人列表
     */
    public static ArrayList<Contact> getContacListFromGroup(GroupEQ group, String myId) {
        ArrayList<Contact> list = new ArrayList<Contact>();
        if (group != null) {
            // A null group gives an empty list, but a group with null members throws. Entries
            // containing "@" are looked up whole and others by the part before "_"; unknown
            // contacts and myId are left out.
            String[] memberIdArray = group.getMembers().split(";");
            for (String id : memberIdArray) {
                Contact contact = ContactDaoHelper.getInstance().getContactByUid(id.contains("@")? id:id.split("_")[0]);
                if (contact != null && !contact.getUid().equals(myId)) {
                    list.add(contact);
                }
            }
        }
        return list;
    }

    /**
     * 获取到群成员ID，剔除自己
     */
    public static ArrayList<String> getContacIdListFromGroup(GroupEQ group, String myId) {
        ArrayList<String> list = new ArrayList<String>();
        if (group != null) {
            String[] memberIdArray = group.getMembers().split(";");
            for (String id : memberIdArray) {
                // Unlike getContacListFromGroup, this does no contact lookup and no "@" handling:
                // each entry is cut at "_" and kept even without a contact. Example: "u1_c;u2_c"
                // with myId "u1" gives ["u2"].
                String id_s = id.split("_")[0];
                if (!id_s.equals(myId)) {
                    list.add(id_s);
                }
            }
        }
        return list;
    }

    /**
     * 将群组成员的UID转化成json
     */
    public static String getGroupMembersUid(String members) {
        // Returns a JSON array string of contact UIDs, such as ["u2","u3"]. Only entries
        // containing "_" are considered, each must resolve to a contact, and the logged-in user is
        // left out. With no matches the result is "[]".
        JSONArray jsonArray = new JSONArray();
        String[] memberArray = members.split(";");
        for (String member : memberArray) {
            if (member != null && member.contains("_")) {
                Contact contact = ContactDaoHelper.getInstance().getContactByUid(member.split("_")[0]);
                if (contact != null && !contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                    jsonArray.add(contact.getUid());
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * 将群组成员的名字
     */
    public static String getGroupMembersName(String members) {
        return getGroupMembersName(members, "");
    }

    /**
     * 将群组成员的名字
     */
    public static String getGroupMembersName(String members, String exceptUid) {
        // exceptUid is compared with the whole entry, suffix included, while the logged-in user is
        // excluded by the part before "_". Entries without "_" and entries with no contact add
        // nothing. Example: "me_c;a_c;b_c" gives the names of a and b joined by "、".
        StringBuilder builder = new StringBuilder();
        String[] memberArray = members.split(";");
        for (String member : memberArray) {
            if (member != null && member.contains("_")) {
                if (!member.equals(exceptUid)) {
                    if (AccountManager.getInstance().getAccount() != null && AccountManager.getInstance().getAccount().getUserId().equals(member.split("_")[0])) {
                        continue;
                    }
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(member.split("_")[0]);
                    if (contact != null) {
                        builder.append(contact.getName() + "、");
                    }
                }
            }
        }
        // 去掉末尾的分隔符，没有名字时返回空串
        int end = builder.lastIndexOf("、");
        // Every append ends with "、", so the last separator is always the trailing one. For
        // "A、B、", end is 3 and the result is "A、B"; an empty builder gives "".
        String result = end >= 0 ? builder.substring(0, end) : builder.toString();
        MyLogger.getLogger().d("MsgUtil getGroupMembersName return ："+result);
        return result;
    }


    /**
     * 将添加群组成员的名字拼接成群组名字
     */
    public static String getGroupMembersName(String members, List<CMMember> addedCMMembers) {
        // The logged-in user is shown as "你" ("you"). A member with no contact falls back to the
        // nick of the matching CMMember in addedCMMembers; indexOf relies on CMMember.equals
        // matching a CMMember built from the entry. Example: "me_c;a_c" gives "你、" followed by a's
        // name.
        StringBuilder builder = new StringBuilder();
        String[] memberArray = members.split(";");
        int location = 1;
        for (String member : memberArray) {
            if (member != null && member.contains("_")) {
                if (AccountManager.getInstance().getAccount().getUserId().equals(member.split("_")[0])) {
                    builder.append("你");
                } else {
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(member.split("_")[0]);
                    if (contact != null) {
                        builder.append(contact.getName());
                    }else{
                        MyLogger.getLogger().e("MsgUtil getGroupMembersName contact is null ");
                        int result = addedCMMembers.indexOf(new CMMember(member));
                        if(result>=0){
                            CMMember cmm = addedCMMembers.get(result);
                            builder.append(cmm.getMemberNick());
                        }
                    }
                }
                // Separators depend on array position, not on what was appended: every "_" entry
                // except the last array element gets one, even when no name was found for it.
                if (location != memberArray.length) {
                    builder.append("、");
                }
            }
            location++;
        }
        MyLogger.getLogger().d("MsgUtil getGroupMembersName return ："+builder.toString());
        return builder.toString();
    }
    /**
     * 将群组成员排除自己,以 ；符号分隔
     */
    public static String getGroupMembersExcept(String members, String myId) {
        // Entries equal to myId (whole-entry comparison) and entries without "_" are dropped.
        // Example: "me_c;a_c;b_c" with myId "me_c" gives "a_c;b_c".
        StringBuilder builder = new StringBuilder();
        String[] memberArray = members.split(";");
        int location = 1;
        for (String member : memberArray) {
            if (member != null && member.contains("_")) {
                if (!member.equals(myId)) {
                    if (location != memberArray.length) {
                        builder.append(member + ";");
                    }else{
                        builder.append(member);
                    }

                }
            }
            location++;
        }

        return builder.toString();
    }

    /**
     * 将群组成员排除指定成员,以 ；符号分隔
     */
    public static String getGroupMembersExcept(String members, List<CMMember> except) {
        StringBuilder builder = new StringBuilder();
        String[] memberArray = members.split(";");

        for (String member : memberArray) {
            if (member != null && member.contains("_")) {
                if (!except.contains(new CMMember(member))) {
                        // Each kept entry is prefixed with ";", and the single leading one is
                        // removed below. Example: "a_c;b_c" excluding a_c gives ";b_c", then
                        // "b_c"; with nothing kept the result is "".
                        builder.append(";"+member);
                }
            }
        }
        if(builder.toString().startsWith(";"))
            builder.deleteCharAt(0);
        return builder.toString();
    }

    /**
     * 获取到群成员的UID并拼接成字符串
     */
    public static String getGroupMembersUid(List<CMMember> members, String myId) {
        // With a null myId every member ID is joined; otherwise IDs containing myId as a substring
        // are skipped. Example: members a and b with a null myId give "a;b". A null or empty list
        // gives "".
        String membersStr = "";
        // 某些情况下可能会有size为0的情况 此时返回membersStr
        if (members != null && members.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Iterator iterator = members.iterator();
            CMMember cmMember;
            while (iterator.hasNext()) {
                cmMember = (CMMember) iterator.next();
                if (myId == null) {
                    builder.append(cmMember.getMemberId());
                } else if (!cmMember.getMemberId().contains(myId)) {
                    builder.append(cmMember.getMemberId());
                }
                builder.append(";");
            }
            // The size check above guarantees at least one ";" exists, so removing the final
            // character drops the trailing separator.
            builder.deleteCharAt(builder.length() - 1);
            membersStr = builder.toString();
        }
        return membersStr;
    }
        /**
         * 获取到群成员的UID并拼接成字符串
         */
    public static String getGroupMembersUid(List<String> list){
        // Plain join in list order; a null element is appended as "null". Example: ["a","b"] gives
        // "a;b", and a null or empty list gives "".
        String membersStr = "";
        // 某些情况下可能会有size为0的情况 此时返回membersStr
        if (list != null && list.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Iterator iterator = list.iterator();
            String cmMember;
            while (iterator.hasNext()) {
                cmMember = (String) iterator.next();
                    builder.append(cmMember);
                builder.append(";");
            }
            builder.deleteCharAt(builder.length() - 1);
            membersStr = builder.toString();
        }
        return membersStr;
    }

    /**
     * 先将原有群成员放进去，如果再被添加一次，直接忽略
     */
    public static String getGroupMembersUidAdded(String memberstring, List<CMMember> added) {
        // Uses substring containment against the whole existing string to skip IDs already
        // present. Example: "a_c" plus a_c and b_c gives "a_c;b_c".
        StringBuilder builder = new StringBuilder(memberstring);
        for (CMMember cmMember : added) {
            if (!memberstring.contains(cmMember.getMemberId())) {

                builder.append(";" + cmMember.getMemberId());
            }
        }
        // 解决members前面多一个";"
        if (TextUtils.isEmpty(memberstring)) {
            // When the original string is empty, the first appended entry leaves a leading ";",
            // which is removed here. Example: "" plus b_c gives "b_c".
            builder.deleteCharAt(0);
        }

        return builder.toString();
    }

    /**
     * 创建消息通知
     */
    public static Notification createNotificationIfNotExits(String address) {
        // Find-or-create with notify and notify_detail both 0. getConversationContentWithType
        // reads the notify flag to decide whether to show the unread count.
        Notification notify = NotificationDaoHelper.getInstance().getNotifyByAddress(address);
        if (notify == null) {
            Notification notification = new Notification();
            notification.set_address(address);
            notification.set_notify(0);
            notification.set_notify_detail(0);
            NotificationDaoHelper.getInstance().addData(notification);
            notify = notification;
        }
        return notify;
    }

    /**
     * 拼接member
     */
    public static String getMembersFromHashMap(HashMap<String, String> membersMap) {
        // Joins only the keys, each prefixed with ";", so the result starts with ";" (for example
        // ";a;b"). Order follows HashMap iteration; an empty map gives "".
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = membersMap.keySet().iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            builder.append(";" + id);
        }
        return builder.toString();
    }

    /**
     * 拼接member
     */
    public static String getMembersFromList(List<CMMember> membersMap) {
        // Same ";"-prefixed format as getMembersFromHashMap, in list order; an empty list gives
        // "".
        StringBuilder builder = new StringBuilder();

        for (CMMember member : membersMap) {
            builder.append(";" + member.getMemberId());
        }
        return builder.toString();
    }

    /**
     * 保存消息草稿
     */
    public static void saveDraftMessage(String msg_content, long conver_id) {
        // 保存草稿之前先删除之前的草稿消息
        MessageDaoHelper.getInstance().deleteDraftMessageByConversation(conver_id);
        // Deleting first means this method leaves one draft per conversation. The draft gets a
        // Smack packet ID, the logged-in userId_corpId as address, send_recv 0, status -1 (shown
        // as "[草稿]", draft, in the preview) and text content type 0. A logged-in account with a
        // login corporation is required.
        Message message = new Message();
        message.setPacket_id(Packet.nextID());
        message.setConversation_id(conver_id + "");
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_"
                + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setSend_recv(0);
        message.setTime(new Date());
        // -1：草稿
        message.setStatus(-1);
        message.setContent_type(0);
        message.setContent(msg_content);
        message.setTask(0);

        MessageDaoHelper.getInstance().addData(message);
    }

    /**
     * 获取群的名字
     */
    public static String getGroupName(ArrayList<Contact> members) {
        StringBuilder builder = new StringBuilder();
        int location = 1;
        // The title starts with the logged-in user's name. The first two other members follow, and
        // "等" ("and others") is added after the second when the list has at least 3 entries.
        // Example: [me, A, B, C] gives "Me，A，B等".
        builder.append(AccountManager.getInstance().getAccount().getName() + "，");
        for (Contact contact : members) {
            if (!contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())) {
                if (location == 1) {
                    builder.append(contact.getName() + "，");
                } else if (location == 2) {
                    builder.append(contact.getName() + (members.size() >= 3 ? "等" : ""));
                } else {
                    break;
                }
                location++;
            }
        }
        return builder.toString();
    }

    /**
     * 获取邮件群的名字
     */
    public static String getMailGroupName(List<CMMember> members) {
        // Takes at most three labels. A label is the nick, unless the nick is empty or equal to
        // the member ID, in which case it is getUsernameFromMail of the ID. The first two labels
        // are followed by "，", and the third by "等" when there are more than three members.
        StringBuilder builder = new StringBuilder();
        int length = members.size();
        int location = 1;

        for (CMMember cmMember : members) {
            if (location < 3) {
                builder.append((TextUtils.isEmpty(cmMember.getMemberNick()) || cmMember.getMemberNick()
                        .equals(cmMember.getMemberId())) ?
                        getUsernameFromMail(cmMember.getMemberId()) : cmMember.getMemberNick()).append("，");
            } else if (location == 3) {
                builder.append((TextUtils.isEmpty(cmMember.getMemberNick()) || cmMember.getMemberNick()
                        .equals(cmMember.getMemberId())) ?
                        getUsernameFromMail(cmMember.getMemberId()) : cmMember.getMemberNick());
                builder.append((members.size() > 3) ? "等" : "");
            } else {
                break;
            }
            location++;
        }

        // With one or two members the last label ends with "，", which is removed here. Example:
        // two members give "A，B". With three or more the third label has no comma, so nothing is
        // removed.
        if (length <= 2) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * 获取群发短信的名字
     */
    public static String getMassGroupName(ArrayList<Contact> members) {
        StringBuilder builder = new StringBuilder();
        int length = members.size();
        int location = 1;

        for (Contact contact : members) {
            if (location < 3) {
                builder.append(contact.getName() + "，");
            } else if (location == 3) {
                // After the third name, "等N人" ("N people in all") is added when there are more
                // than three, where N is the full list size. Example: five contacts give
                // "A，B，C等5人".
                builder.append(contact.getName() + (members.size() > 3 ? "等" + length + "人" : ""));
            } else {
                break;
            }
            location++;
        }

        if (length <= 2) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * 获取群的人数
     */
    public static int getMemberSize(GroupEQ group) {
        if (group != null && (!TextUtils.isEmpty(group.getMembers()))) {
            // Counts ";"-separated entries. Trailing empty segments are dropped by split, so
            // "a;b;" counts 2. A null group or empty members gives 0.
            return group.getMembers().split(";").length;
        } else {
            return 0;
        }
    }

    /**
     * 保存定时短信草稿
     */
    public static void saveMassTimingDraftMessage(String msg_content, long conver_id, Long timing_time) {
        // 保存草稿之前先删除之前的草稿消息
        MessageDaoHelper.getInstance().deleteDraftMessageByConversation(conver_id);
        // Same as saveDraftMessage, but the timing time goes into guid. The content type is -4,
        // the timed-SMS type that getConversationContentWithType tags, only for a positive
        // timing_time; null or non-positive gives plain text 0.
        Message message = new Message();
        message.setPacket_id(Packet.nextID());
        message.setConversation_id(conver_id + "");
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_"
                + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setSend_recv(0);
        message.setTime(new Date());
        message.setGuid(timing_time);
        // -1：草稿
        message.setStatus(-1);
        // -4：定时短信，0：文本
        message.setContent_type(timing_time!=null&&timing_time.longValue()>0?-4:0);
        message.setContent(msg_content);
        message.setTask(0);
        MessageDaoHelper.getInstance().addData(message);
    }

    /**
     * 判断某些特殊的string 如labName 是否符合语法特征的url
     * @param text 包含url的某些文字
     */
    public static boolean isUrlContent(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // matches() requires the whole text to fit Patterns.WEB_URL, unlike find(). A URL
        // surrounded by other words returns false, and empty or null text returns false before
        // matching.
        Matcher m = Patterns.WEB_URL.matcher(text);
        return m.matches();
    }

    public static final String[] PREFIXES_WEB_URL = {"http://", "https://", "rtsp://"};

    public static final String makeUrl(String _url) {
        boolean hasPrefix = false;
        for (int i = 0; i < PREFIXES_WEB_URL.length; i++) {
            if (_url.regionMatches(true, 0, PREFIXES_WEB_URL[i], 0, PREFIXES_WEB_URL[i]
                    .length())) {
                hasPrefix = true;
                // 前缀大小写不一致时替换为小写前缀
                if (!_url.regionMatches(false, 0, PREFIXES_WEB_URL[i], 0,
                        PREFIXES_WEB_URL[i].length())) {
                    _url = PREFIXES_WEB_URL[i] + _url.substring(PREFIXES_WEB_URL[i].length());
                }
                break;
            }
        }
        if (!hasPrefix) {
            _url = PREFIXES_WEB_URL[0] + _url;
        }
        return _url;
    }
}
