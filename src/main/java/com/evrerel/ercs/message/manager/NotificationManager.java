/*
 * Posts and cancels Android status-bar notices for tasks, one-to-one and group chats, a team
 * group, admin approvals, mail, a conference and outgoing mail, all through the system
 * notification service obtained from the RCSApp singleton. The task, team, approval and chat
 * methods return at once when RCSApp.NOTIFY_RECEVICE is false. Where they set defaults, they start
 * from default lights and add sound and vibration from global flags. Tappable notices carry a
 * PendingIntent that broadcasts one shared action, and a notification_type extra tells the
 * receiver which kind was tapped. Task notices are tracked in an in-memory list so a repeated task
 * reuses its id, chat and team notices use the conversation id plus 105, and mail, conference and
 * sending-mail notices use fixed ids, so each new one replaces the last of its kind.
 */
package com.evrerel.ercs.message.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.task.adapter.TaskTabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton, so the task bookkeeping and the mail-screen flag persist between calls
 * from any caller.
 */
public class NotificationManager {

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static NotificationManager mNotificationManager;

    /**
     * One entry per task notice posted since the last clearTaskNotification, in order of creation,
     * so the last entry always holds the highest notifyId.
     */
    private List<NotifyItem> notifItemList = new ArrayList<>();

    /**
     * While true, showMailNotification posts nothing; only setInMailListActivity changes it.
     */
    private boolean isInMailListActivity = false; // 是否在邮件列表界面

    private NotificationManager() {
    }

    /**
     * Double-checked creation: the second null check inside the lock stops two threads that both
     * saw null from each building an instance.
     */
    public static NotificationManager getInstance() {
        if (mNotificationManager == null) {
            synchronized (NotificationManager.class) {
                if (mNotificationManager == null) {
                    mNotificationManager = new NotificationManager();
                }
            }
        }
        return mNotificationManager;
    }

    /**
     * Cancels every task notice this instance recorded, then empties the list, so the next new
     * task starts again at id 1000.
     */
    public void clearTaskNotification() {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        for(NotifyItem notifyItem:notifItemList) {
            notificationManager.cancel(notifyItem.notifyId);
        }
        notifItemList.clear();
    }

    /**
     * currentUpdateSize becomes the count shown in the text; lastestDynamic supplies the detail
     * line when detail display is on.
     */
    public void showTaskNotification(Task task, int currentUpdateSize, Dynamic lastestDynamic) {
        if (!RCSApp.NOTIFY_RECEVICE)
            return;

        // Looks for an entry with the same task id, compared as strings, so repeated updates for
        // one task reuse its notice and keep the newest count.
        NotifyItem notifyItem = null;
        // 是否已存在
        for(NotifyItem temp: notifItemList) {
            if(temp.changeId.equals(String.valueOf(task.getTaskId()))) {
                temp.size = currentUpdateSize;
                notifyItem = temp;
                break;
            }
        }
        if(notifyItem == null) {
            notifyItem = new NotifyItem();
            // A new id is the last entry's id plus one, or 1000 for an empty list. Example: tasks
            // A and B get 1000 and 1001, and after clearTaskNotification the next task gets 1000
            // again.
            notifyItem.notifyId = notifItemList.size() > 0?notifItemList.get(notifItemList.size() - 1).notifyId + 1:1000;
            notifyItem.size = currentUpdateSize;
            notifyItem.changeId = String.valueOf(task.getTaskId());
            notifItemList.add(notifyItem);
        }

        // A count of 1 adds no prefix; a count of 3 adds "[3条]". With detail off, a fixed label
        // replaces the explained dynamic, and the title below likewise hides the task content.
        CharSequence text = (notifyItem.size == 1 ? "" : ("[" + notifyItem.size + "条]"))
                + (RCSApp.NOTIFY_SHOW_DETAIL ? TaskTabAdapter.explainDynamic(RCSApp.getInstance(), lastestDynamic)
                : "事儿消息");

        // No auto-cancel is set here, unlike the chat notices, so tapping does not dismiss it;
        // clearTaskNotification or a later post under the same id removes or replaces it.
        Notification.Builder builder = new Notification.Builder(RCSApp.getInstance())
                .setWhen(System.currentTimeMillis()).setLargeIcon(BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_task_notify_big)))
                .setSmallIcon(R.drawable.public_notify_small)
                .setContentTitle(RCSApp.NOTIFY_SHOW_DETAIL ? task.getContent() : "事儿")
                .setContentText(text).setTicker(text).setOngoing(false)
                .setPriority(Notification.PRIORITY_HIGH);

        // Lights are always on. Example: with voice on and vibrate off, the result is
        // DEFAULT_LIGHTS | DEFAULT_SOUND.
        int num = Notification.DEFAULT_LIGHTS;
        if (RCSApp.NOTIFY_VOICE) {
            num = num | Notification.DEFAULT_SOUND;
        }
        if (RCSApp.NOTIFY_VIBRATE) {
            num = num | Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(num);

        // 跳转到对应的task page
        Intent resultIntent = new Intent("com.evrerel.ercs.qiye.receiver_notif_task");
        // Every intent this class builds attaches the same fixed i_permission value.
        resultIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        resultIntent.putExtra("task_id", task.getTaskId());
        // Type 0 marks a task tap; the other methods use 2, 3, 4, 5, 6 and 8.
        resultIntent.putExtra("notification_type", 0);
        // The request code is the task's notifyId, so each task keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its task_id extra.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), notifyItem.notifyId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        // Posting under an existing id updates that task's notice instead of adding another.
        notificationManager.notify(notifyItem.notifyId, builder.build());
    }

    /**
     * Shows the latest message of the team group conversation with an unread count, replacing the
     * previous notice for that conversation.
     */
    public void showGroupTeamNotification(Conversation conversation) {
        if (!RCSApp.NOTIFY_RECEVICE)
            return;

        String contentMsg = conversation.getMsg_content();
        // msg_content_type must hold an integer string; Integer.parseInt throws otherwise and
        // nothing is posted. Media and special types become a bracketed label instead of raw
        // content.
        switch (Integer.parseInt(conversation.getMsg_content_type())) {
            case 8:// 图文
                contentMsg = "[图文]";
                break;
            case 5:// 文件
                contentMsg = "[文件]";
                break;
            case 1:// 图片
                contentMsg = "[图片]";
                break;
            case 2:// 音频
                contentMsg = "[语音]";
                break;
            case -2:// 鸡毛信
                contentMsg = "[鸡毛信]";
                break;
            case 10:// 定位
                contentMsg = "[位置]";
                break;
            case -3:// 审批
                contentMsg = "[审批]";
                break;
            case 12:// 链接
                // Link content is JSON; the title is subject, else preview, else source. Example:
                // {"subject":"","preview":"Hi"} gives "[链接]Hi". If parsing fails, the raw content
                // is kept as the title.
                String title = conversation.getMsg_content();
                try {
                    JSONObject jsonObject = JSONObject.parseObject(title);
                    if(!TextUtils.isEmpty(jsonObject.getString("subject"))) {
                        title = jsonObject.getString("subject");
                    } else if(!TextUtils.isEmpty(jsonObject.getString("preview"))) {
                        title = jsonObject.getString("preview");
                    } else {
                        title = jsonObject.getString("source");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                contentMsg = "[链接]" + title;
                break;
            default:
                // Plain text is cut to its first 100 characters to keep the notice short.
                if(contentMsg.length() > 100) {
                    contentMsg = contentMsg.substring(0, 100);
                }
                break;
        }

        // The name falls back to a string resource when no team contact is stored.
        Contact contact = ContactDaoHelper.getInstance().getGroupTeam();
        String groupName = "";
        if (contact == null) {
            groupName = RCSApp.getInstance().getString(R.string.yiqi_group);
        } else {
            groupName = contact.getName();
        }
        String text;
        // An unread count of 1 or less gives "name:msg"; a count of 4 gives "[4条]name:msg".
        if (conversation.getUnread_count().intValue() <= 1) {
            text = groupName + ":" + contentMsg;
        } else {
            text = "[" + conversation.getUnread_count() + "条]" + groupName + ":" + contentMsg;
        }

        Notification.Builder builder = new Notification.Builder(RCSApp.getInstance())
                .setWhen(System.currentTimeMillis()).setLargeIcon(BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_msg_notify_big)))
                .setSmallIcon(R.drawable.public_notify_small)
                .setContentText(text).setContentTitle(groupName).setTicker(text).setOngoing(false)
                .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH);

        int num = Notification.DEFAULT_LIGHTS;
        if (RCSApp.NOTIFY_VOICE) {
            num = num | Notification.DEFAULT_SOUND;
        }
        if (RCSApp.NOTIFY_VIBRATE) {
            num = num | Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(num);

        Intent resultIntent = new Intent("com.evrerel.ercs.qiye.receiver_notif_task");
        resultIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        resultIntent.putExtra("conv_id", conversation.getId());
        resultIntent.putExtra("notification_type", 5);
        // The request code is the negated conversation id, and the notice id is the id plus 105.
        // Example: conversation 7 uses request code -7 and notice id 112, the same notice id that
        // showChatNotification uses for that conversation.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), -conversation.getId().intValue(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        // Cancelling first removes the old notice, so the new one is posted afresh rather than
        // updated in place.
        notificationManager.cancel(conversation.getId().intValue() + 105);
        notificationManager.notify(conversation.getId().intValue() + 105, builder.build());
    }

    /**
     * Announces pending new members; content comes straight from the conversation, with no type
     * mapping.
     */
    public void showAdminApproveNotification(Conversation conversation) {
        if (!RCSApp.NOTIFY_RECEVICE)
            return;

        // An unread count above 1 adds a "[n条]" prefix, as in the other chat notices.
        String text;
        if (conversation.getUnread_count().intValue() <= 1) {
            text = "新成员:" + conversation.getMsg_content();
        } else {
            text = "[" + conversation.getUnread_count() + "条]新成员:" + conversation.getMsg_content();
        }

        Notification.Builder builder = new Notification.Builder(RCSApp.getInstance())
                .setWhen(System.currentTimeMillis()).setLargeIcon(BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_msg_notify_big)))
                .setSmallIcon(R.drawable.public_notify_small)
                .setContentText(text).setContentTitle("新成员").setTicker(text).setOngoing(false)
                .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH);

        int num = Notification.DEFAULT_LIGHTS;
        if (RCSApp.NOTIFY_VOICE) {
            num = num | Notification.DEFAULT_SOUND;
        }
        if (RCSApp.NOTIFY_VIBRATE) {
            num = num | Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(num);

        Intent resultIntent = new Intent("com.evrerel.ercs.qiye.receiver_notif_task");
        resultIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        // Type 4 carries no conv_id extra, so a tap only tells the receiver that the notice kind
        // was an approval.
        resultIntent.putExtra("notification_type", 4);
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), -conversation.getId().intValue(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        // Every admin-approval notice shares fixed id 100, so only the latest one is visible. Its
        // request code still comes from the conversation id, negated as for chat notices.
        notificationManager.cancel(100);
        notificationManager.notify(100, builder.build());
    }

    /**
     * A null group_id means a one-to-one chat keyed by mAddress; otherwise the conversation and
     * settings are keyed by group_id. The method returns without a notice when no conversation
     * exists for that key.
     */
    public void showChatNotification(String group_id, String mAddress, String contentMsg, int contentType) {
        if (!RCSApp.NOTIFY_RECEVICE)
            return;

        Conversation conversation = null;
        com.evrerel.ercs.app.db.bean.Notification notefication = null;
        if (group_id == null) {
            conversation = ConversationDaoHelper.getInstance().getConversationByAddress(mAddress, false);
            if(conversation == null) return;
            // Ensures a per-conversation settings record exists; its notify and notify_detail
            // values decide below whether to show the notice and its detail.
            notefication = MsgUtils.createNotificationIfNotExits(mAddress);
        } else {
            conversation = ConversationDaoHelper.getInstance().getConversationByAddress(group_id, false);
            if(conversation == null) return;
            notefication = MsgUtils.createNotificationIfNotExits(group_id);
        }
        // The group is looked up only for group chats; it may still be null, which later switches
        // the title to a fixed fallback.
        GroupEQ group = null;
        if (group_id != null) {
            group = GroupDaoHelper.getInstance().getGroupByGroupId(group_id);
        }


        String from = "";
        // Types 100 and 101 leave the sender empty. An address containing "@" is used whole;
        // otherwise the part before the first underscore is the uid. Example: "12345_x" gives
        // "12345". An unknown contact shows the raw address.
        if (contentType != 100 && contentType != 101) {
            String fromUid = mAddress.contains("@")?mAddress:mAddress.split("_")[0];
            Contact fromContact = ContactDaoHelper.getInstance().getContactByUid(fromUid);
            if (fromContact == null) {
                from = mAddress;
            } else {
                from = fromContact.getName();
            }
        }

        // Type 4 never produces a notice, even after the lookups above.
        if (contentType == 4)
            return;

        // 设置了新消息不提示时不显示通知，鸡毛信(-2)和类型11的消息除外
        if (!((notefication.get_notify().intValue() == 1 && contentType != -2 && contentType != 11))) {
            switch (contentType) {
                case 5:// 文件
                    contentMsg = "[文件]";
                    break;
                case 1:// 图片
                    contentMsg = "[图片]";
                    break;
                case 2:// 音频
                    contentMsg = "[语音]";
                    break;
                case 7:// 邮件
                    contentMsg = "[邮件]";
                    break;
                case -2:// 鸡毛信
                    contentMsg = "[鸡毛信]";
                    break;
                case 10:// 定位
                    contentMsg = "[位置]";
                    break;
                case 111:// 当前版本不支持的消息
                    contentMsg = "\u4f60\u6536\u5230\u4e00\u6761\u6d88\u606f\uff0c\u5f53\u524d\u7248\u672c\u65e0\u6cd5\u652f\u6301\uff0c\u8bf7\u5347\u7ea7\u81f3\u6700\u65b0\u7248\u672c\u67e5\u770b";
                    break;
                case -3:// 审批
                    contentMsg = "[审批]";
                    // Approval details come from the stored conversation content, not from
                    // contentMsg, and this parse has no try block, so malformed JSON propagates
                    // out and no notice is posted.
                    JSONObject approveJSON = JSONObject.parseObject(conversation.getMsg_content());
                    contentMsg = contentMsg + approveJSON.getString("approveTypeName") + "申请" + approveJSON.getString("stateMsg");
                    break;
                case 12:// 链接
                    // Here the title starts empty, so a parse failure leaves only the "[链接]"
                    // label, unlike the team version, which keeps the raw content.
                    String title = "";
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(contentMsg);
                        if(!TextUtils.isEmpty(jsonObject.getString("subject"))) {
                            title = jsonObject.getString("subject");
                        } else if(!TextUtils.isEmpty(jsonObject.getString("preview"))) {
                            title = jsonObject.getString("preview");
                        } else {
                            title = jsonObject.getString("source");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    contentMsg = "[链接]" + title;
                    break;
                default:
                    if(contentMsg.length() > 100) {
                        contentMsg = contentMsg.substring(0, 100);
                    }
                    break;
            }

            // 如果接收到的是消息要提示，是群聊，就判断是否有@我和@所有人。
            StringBuilder sb = new StringBuilder();
            if (group != null) {
                // A result of 1 adds the @me tag and 2 adds the @all tag; any other value adds
                // nothing. Only group chats are checked.
                int hasAtMe = MessageDaoHelper.getInstance().getAtMeMessage(conversation.getId(), AccountManager.getInstance().getAccount().getUserId());
                if (hasAtMe == 1) {
                    sb.append("[有人@我]");
                } else if (hasAtMe == 2) {
                    sb.append("[@所有人]");
                }
            }

            String text;
            // Detail text appears only when the global NOTIFY_SHOW_DETAIL flag is on and this
            // conversation's notify_detail is not 1; otherwise a generic string resource replaces
            // it. Example: unread 3, @all, detail on gives "[3条][@所有人]sender:hello".
            if (conversation.getUnread_count().intValue() <= 1) {
                if (RCSApp.NOTIFY_SHOW_DETAIL && notefication.get_notify_detail().intValue() != 1) { // 当设置了不接收详情时不提示新消息摘要
                    text = sb.toString() + from + ":" + contentMsg;
                } else {
                    text = sb.toString() + from + ":" + RCSApp.getInstance().getString(R.string.a_new_msg_notify);
                }
            } else {
                if (RCSApp.NOTIFY_SHOW_DETAIL && notefication.get_notify_detail().intValue() != 1) { // 当设置了不接收详情时不提示新消息摘要
                    text = "[" + conversation.getUnread_count() + "条]" + sb.toString() + from + ":" + contentMsg;
                } else {
                    text = "[" + conversation.getUnread_count() + "条]" + sb.toString() + from + ":" + RCSApp.getInstance().getString(R.string.a_new_msg_notify);
                }
            }

            Notification.Builder builder = new Notification.Builder(RCSApp.getInstance())
                    .setWhen(System.currentTimeMillis()).setLargeIcon(BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_msg_notify_big)))
                    .setSmallIcon(R.drawable.public_notify_small)
                    .setContentText(text).setTicker(text).setOngoing(false)
                    .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH);

            // One-to-one notices are titled with the sender; group notices with the group subject
            // or a fixed fallback.
            if (group_id == null) {
                builder.setContentTitle(from);
            } else {
                builder.setContentTitle(group == null ? "群消息" : group.getSubject());
            }

            int num = Notification.DEFAULT_LIGHTS;
            if (RCSApp.NOTIFY_VOICE) {
                num = num | Notification.DEFAULT_SOUND;
            }
            if (RCSApp.NOTIFY_VIBRATE) {
                num = num | Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(num);

            Intent resultIntent = new Intent("com.evrerel.ercs.qiye.receiver_notif_task");
            resultIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
            resultIntent.putExtra("conv_id", conversation.getId());
            // Type 2 marks a one-to-one tap and type 3 a group tap, so the receiver can open the
            // right screen for conv_id.
            if (group_id == null) {
                resultIntent.putExtra("notification_type", 2);
            } else {
                resultIntent.putExtra("notification_type", 3);
            }
            // The request code is the negated conversation id, so each conversation keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes conv_id and notification_type.
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), -conversation.getId().intValue(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                    .getSystemService(RCSApp.NOTIFICATION_SERVICE);
            // Same id scheme as the team notice: conversation id plus 105, cancelled and then
            // posted again.
            notificationManager.cancel(conversation.getId().intValue() + 105);
            notificationManager.notify(conversation.getId().intValue() + 105, builder.build());
        }
    }

    /**
     * Bookkeeping for one task notice: notifyId is its notice and request code, changeId is the
     * task id as a string, and size is the latest update count shown.
     */
    private class NotifyItem {
        public int notifyId = 0;
        public String changeId;// taskId
        public int size = 0;
    }

    public void setInMailListActivity(boolean isInMailListActivity) {
        this.isInMailListActivity = isInMailListActivity;
    }

    /**
     * Unlike the chat notices, this ignores NOTIFY_RECEVICE and is suppressed only while the mail
     * list screen is marked active.
     */
    public void showMailNotification(int noreadNum, String lastMailSender, String lastMailTitle) {
        if (!isInMailListActivity) {
            MyLogger.getLogger().d("PollService, showMailNotification");

            // A fixed id of 103 serves as both notice id and request code, so only the newest mail
            // summary is ever shown.
            int notifyId = 103;
            // The title gets a "[n封]" prefix only when more than one mail is unread, and
            // auto-cancel is off, so tapping keeps the notice.
            Notification.Builder builder = new Notification.Builder(RCSApp.getInstance())
                    .setWhen(System.currentTimeMillis()).setLargeIcon(BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_mail_notify_big)))
                    .setSmallIcon(R.drawable.public_notify_small)
                    .setContentText("来自：" + lastMailSender).setContentTitle((noreadNum > 1 ? ("[" + noreadNum + "封]") : "") + lastMailTitle).setTicker("来自：" + lastMailSender).setOngoing(false)
                    .setAutoCancel(false).setPriority(Notification.PRIORITY_HIGH);

            int num = Notification.DEFAULT_LIGHTS;
            if (RCSApp.NOTIFY_VOICE) {
                num = num | Notification.DEFAULT_SOUND;
            }
            if (RCSApp.NOTIFY_VIBRATE) {
                num = num | Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(num);

            // 跳转到对应的mail page
            Intent resultIntent = new Intent("com.evrerel.ercs.qiye.receiver_notif_task");
            resultIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
            // Type 8 tells the receiver to open the mail page.
            resultIntent.putExtra("notification_type", 8);
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(),
                    notifyId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                    .getSystemService(RCSApp.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyId);
            notificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * Shows a conference notice under fixed id 101; setDefaults is not called, so the flags for
     * sound and vibration do not apply here.
     */
    public void showConferenceNotification() {
        String text = RCSApp.getInstance().getString(R.string.enter_conference);
        Notification.Builder builder = new Notification.Builder(RCSApp.getInstance())
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapUtil.drawableToBitmap(RCSApp.getInstance().getResources().getDrawable(R.drawable.public_msg_notify_big)))
                .setSmallIcon(R.drawable.public_notify_small)
                .setContentText(text).setContentTitle(RCSApp.getInstance().getString(R.string.conference_title))
                .setTicker(RCSApp.getInstance().getString(R.string.conference_tick))
                .setOngoing(false).setAutoCancel(false).setPriority(Notification.PRIORITY_HIGH);

        Intent resultIntent = new Intent("com.evrerel.ercs.qiye.receiver_notif_task");
        resultIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        resultIntent.putExtra("notification_type", 6);
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(),
                101, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notice through a clear-all, so clearConferenceNotification is
        // the way to remove it.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(101, notification);
    }

    /**
     * Cancels the conference notice posted under id 101.
     */
    public void clearConferenceNotification(){
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
    }

    /**
     * The sending, failed and succeeded notices share id 888, so each replaces the previous stage;
     * ongoing keeps it from being swiped away until clearMailSengdingNotification or a later stage
     * replaces it.
     */
    public void showSendingMailNotify(){
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(RCSApp.getInstance());
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);
        mBuilder.setTicker("正在发送邮件...");
        mBuilder.setContentTitle("邮件");
        mBuilder.setContentText("正在发送邮件");
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        // The content intent is null, so tapping opens nothing.
        PendingIntent resultPendingIntent = null;
        mBuilder.setContentIntent(resultPendingIntent);
        int mId = 888;
        notificationManager.cancel(mId);
        notificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Replaces the sending notice under id 888 with a failure message; still ongoing and not
     * tappable.
     */
    public void showSendingMailFailNotify(){
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(RCSApp.getInstance());
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);
        mBuilder.setTicker("邮件发送失败！");
        mBuilder.setContentTitle("邮件");
        mBuilder.setContentText("邮件发送失败！");
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        PendingIntent resultPendingIntent = null;
        mBuilder.setContentIntent(resultPendingIntent);
        int mId = 888;
        notificationManager.cancel(mId);
        notificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Replaces the sending notice under id 888 with a success message; it stays until
     * clearMailSengdingNotification cancels it.
     */
    public void showSendingMailSuccessNotify(){
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(RCSApp.getInstance());
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);
        mBuilder.setTicker("邮件发送成功！");
        mBuilder.setContentTitle("邮件");
        mBuilder.setContentText("邮件发送成功！");
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        PendingIntent resultPendingIntent = null;
        mBuilder.setContentIntent(resultPendingIntent);
        int mId = 888;
        notificationManager.cancel(mId);
        notificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Removes whichever of the three mail-sending stages is showing under id 888.
     */
    public void clearMailSengdingNotification() {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) RCSApp.getInstance()
                .getSystemService(RCSApp.NOTIFICATION_SERVICE);
        notificationManager.cancel(888);
    }

}
