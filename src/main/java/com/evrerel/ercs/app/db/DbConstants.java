/*
 * Holds the table names, column names and coded values used by the local database, with one nested
 * class per table or feature. Column constants are the string keys of columns, while the int and
 * string codes are the values stored in those columns or passed in notification extras, so
 * changing any value changes what existing rows and callers mean. Several groups reuse the same
 * numbers with different meanings, so a code only makes sense together with its group.
 */
package com.evrerel.ercs.app.db;

public class DbConstants {

    /**
     * Column names for the contact table; org_id and name are spelled the same way as in
     * OrganizationDbContants.
     */
    public static class ContactDbContants{
        public static final String TABLE_NAME = "Contact";
        public static final String POSITION = "position";
        public static final String ORG_ID = "org_id";
        public static final String DUTY = "duty";
        public static final String TELE = "tele";
        public static final String MAIL = "mail";
        public static final String IMACCT = "imacct";
        public static final String IMAGE = "image";
        public static final String ORG_NAME = "org_name";
        public static final String PRIORITY = "priority";
        public static final String PHONE = "phone";
        public static final String SHORT_PHONE = "shortphone";
        public static final String IS_MULTI ="isMulti";
        public static final String UID = "uid";
        public static final String NAME = "name";
        public static final String PINYIN = "pinyin";
        public static final String PINYIN_HEAD = "pinyin_head";

        /**
         * These user-state codes are strings, not ints, so they have to be compared as text
         * ("256", not 256).
         */
        public static final String USER_STATE_MAIL_CONTACT = "256"; //邮件联系人
        public static final String USER_STATE_EQTEAM = "128"; //协作组
    }

    public static class OrganizationDbContants{
        public static final String TABLE_NAME = "Organization";
        public static final String ORG_ID = "org_id";
        public static final String PARENT_ID = "parent_id";
        public static final String NAME = "name";
        public static final String PRIORITY = "priority";
    }

    /**
     * Column names and value codes for chat messages; the int codes below are what the send_recv,
     * content_type, status, read and play columns hold.
     */
    public static class MessageDbContants{
        public static final String TABLE_NAME = "Message";
        public static final String CONTENT_TYPE = "content_type";
        public static final String GUID = "guid";
        public static final String CONVERSATION_ID = "conversation_id";
        public static final String SEND_RECV = "send_recv";//1:recv 0:send
        public static final String ADDRESS = "address";
        public static final String PACKET_ID = "packet_id";//区分会话重复消息id
        public static final String STATUS = "status";
        public static final String READ = "read";
        public static final String TIME = "time";
        public static final String CONTENT = "content";
        public static final String SCALE = "scale";
        public static final String ORIGIN_URL = "origin_url";
        public static final String MIDDLE_URL = "middle_url";
        public static final String THUMB_URL = "thumb_url";
        public static final String ID = "_id";
        public static final String DURATION = "duration";
        public static final String TASK = "task";
        public static final String PLAY = "play";

        /**
         * Direction codes match the note on SEND_RECV: 0 means sent and 1 means received.
         */
        public static final int MSG_SEND=0;
        public static final int MSG_RECV=1;
        public static final int NOT_TASK = 0;
        public static final int IS_TASK = 1;

        /**
         * Special system types are negative, ordinary content runs from 0 to 12, SMS conversions
         * are 16 and 17, VoIP calls are 100 and 101, and 111 marks an unknown type; 13 to 15 are
         * not assigned here.
         */
        public static final int TYPE_JIMAO = -2;
        public static final int TYPE_TIMEING = -4;
        public static final int TYPE_APPROVE = -3;
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_PIC = 1;
        public static final int TYPE_VOICE = 2;
        public static final int TYPE_VIDEO = 3;
        public static final int TYPE_NOTIFY = 4;
        public static final int TYPE_FILE = 5;
        public static final int TYPE_AUDIO = 6;
        public static final int TYPE_MAIL = 7;
        public static final int TYPE_TEXT_AND_PIC = 8;
        public static final int TYPE_ADMIN = 9;
        public static final int TYPE_LOCATION = 10;
        public static final int TYPE_ATMSG = 11;
        /**富文本*/
        public static final int TYPE_RICH_TEXT = 12;
        public static final int TYPE_VOIP = 100;
        public static final int TYPE_VOIP_VIDEO = 101;
        /**消息转短信*/
        public static final int TYPE_MSG_TO_SMS = 16;
        /**短信转消息发送成功*/
        public static final int TYPE_SMS_TO_MSG = 17;
        public static final int TYPE_UNKNOW = 111;

        /**
         * A draft is -1, outgoing messages use states 0 to 3 and incoming messages use states 4 to
         * 6, with the last value of each range marking failure.
         */
        public static final int STATUS_DRAFT = -1; //草稿
        public static final int STATUS_READY = 0;
        public static final int STATUS_SENDING = 1;
        public static final int STATUS_SENT = 2;
        public static final int STATUS_SEND_FAIL = 3;
        public static final int STATUS_RECVING = 4;
        public static final int STATUS_RECVED = 5;
        public static final int STATUS_RECV_FAIL = 6;

        /**
         * Here 0 means read and 1 means unread, the reverse of DynamicDbContants.READ.
         */
        public static final int READED = 0;
        public static final int UNREAD = 1;

        /**
         * Same polarity as the read flag: 0 for played and 1 for not played.
         */
        public static final int VOICE_PLAY = 0;
        public static final int VOICE_UNPLAY = 1;
    }

    /**
     * Columns marked 不保存 are not saved to the table.
     */
    public static class ConversationDbContants{
        public static final String TABLE_NAME = "Conversation";
        public static final String MSG_SEND_RECV = "msg_send_recv";
        public static final String MSG_CONTENT_TYPE = "msg_content_type";
        public static final String LAST_MSG_ADDRESS = "last_msg_address";
        public static final String MSG_CONTENT = "msg_content";
        public static final String DATE = "date";
        public static final String RECIPIENT_ADDRESS = "recipient_address";//不保存
        public static final String TYPE = "type";
        public static final String UNREAD_COUNT = "unread_count";
        public static final String TOTAL_COUNT = "total_count";//不保存
        public static final String EDIT_DATE = "edit_date";//不保存
        public static final String MSG_STATUS = "msg_status";
        public static final String ID = "_id";
        public static final String _TOP = "top";
        public static final String GUID = "guid";

        /**
         * The hide flag is 1 for hidden and 0 for shown.
         */
        public static final int HIDE = 1;
        public static final int NOT_HIDE = 0;

        /**
         * Mail conversations use negative type codes, and 3 is not assigned.
         */
        public static final int TYPE_RCS = 0;
        public static final int TYPE_GROUP = 1;
        public static final int TYPE_GROUPTEAM = 2;
        public static final int TYPE_MAIL_GROUP = -1;
        public static final int TYPE_MAIL_SINGLE = -2;
        public static final int TYPE_APPROVE = 4;
        /**群发短信*/
        public static final int TYPE_MASS_TEXTING = 5;

        public static final int TOP = 1;
        public static final int NOT_TOP = 0;
    }

    /**
     * Group is an SQL keyword, so raw SQL that uses this table name has to quote it.
     */
    public static class GroupDbContants{
        public static final String TABLE_NAME = "Group";
        public static final String ID = "_id";
        public static final String GROUP_ID = "group_id";
        public static final String SUBJECT = "subject";
        public static final String _SAVE = "save";
        public static final String PORTRAIT = "portrait";
        public static final String CHAIRMAN = "chairman";
        public static final String MEMBERS = "members";

        /**
         * The group type codes below differ from the conversation types; for example, mass texting
         * is 2 here but 5 in ConversationDbContants.
         */
        public static final int SAVE = 1;
        public static final int NOT_SAVE = 0;

        /**普通群聊*/
        public static final int TYPE_NORMAL = 0;
        /**@所有成员*/
        public static final int TYPE_ALL_MEMBER = 1;
        /**群发短信*/
        public static final int TYPE_MASS_TEXTING = 2;
        /**邮箱*/
        public static final int TYPE_MAIL = 3;
    }

    public static class TaskDbContants{
        public static final String TABLE_NAME = "Task";

        /**
         * Each category is a single bit (1, 2, 4), so a combination such as 1 | 4 = 5 can still be
         * told apart.
         */
        public static final int CATEGORY_STAR = 1;
        public static final int CATEGORY_MUTE = 2;
        public static final int CATEGORY_COMPLETE = 4;
    }

    public static class CorporationDbContants{
        /**
         * The constant names do not match the stored strings, since STATUT_NORMAL holds "FREE" and
         * STATUT_ACTIVE is the trial state, so always compare by value.
         */
        public static final String STATUT_EXPIRED = "EXPIRED";//过期
        public static final String STATUT_ACTIVE = "ACTIVE";//试用
        public static final String STATUT_NORMAL = "FREE";//正常使用

        /**
         * Limit on the number of completed tasks kept, as the inline note says.
         */
        public static final int TASK_COMPLETE_SIZE = 1000; //已完任务保存数量
    }

    public static class DynamicDbContants{
        public static final String TABLE_NAME = "Dynamic";

        /**
         * System event codes are the strings "0" to "9", not ints.
         */
        public static final String SYSTEM_EDIT_CONTENT = "0";
        public static final String SYSTEM_ADD_DESCRIPTION = "1";
        public static final String SYSTEM_EDIT_DESCRIPTION = "2";
        public static final String SYSTEM_EDIT_MEMBER = "3";
        public static final String SYSTEM_EXIT_TASK = "4";
        public static final String SYSTEM_EDIT_DEADTIME = "5";
        public static final String SYSTEM_COMPLETE = "6";
        public static final String SYSTEM_ADD_DEADTIME = "7";
        public static final String SYSTEM_ADD_ATTACHMENT = "8";
        public static final String SYSTEM_DEL_ATTACHMENT = "9";

        /**
         * Here 1 means read and 0 means unread, the reverse of MessageDbContants; -1 stands for
         * all.
         */
        public static final int READ = 1;
        public static final int READ_NOT = 0;
        public static final int READ_ALL = -1;

        /**
         * -1 marks the sender side, and 0 to 3 are the send states, with 3 as the failure state.
         */
        public static final int ACTION_SENDER = -1;//发送方
        public static final int ACTION_SEND = 0;
        public static final int ACTION_SENDING = 1;
        public static final int ACTION_SENDED = 2;
        public static final int ACTION_SENDRS = 3;//发送失败

        public static final int VOICE_READ = 1;
        public static final int VOICE_READ_NOT = 0;

        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_SYSTEM = 1;

        /**
         * Each category has an int code and a string name that must stay paired: 0 text, 1 audio,
         * 2 picture, 3 file.
         */
        public static final int CATEGORY_TEXT = 0;
        public static final String CATEGORY_TEXT_STR="text";
        public static final int CATEGORY_AUDIO = 1;
        public static final String CATEGORY_AUDIO_STR="audio";
        public static final int CATEGORY_PICTURE= 2;
        public static final String CATEGORY_PICTURE_STR="picture";
        public static final int CATEGORY_FILE = 3;
        public static final String CATEGORY_FILE_STR="file";
    }

    public static class NotificationContants{
        /**
         * DEFAULT_CODE lies outside both code ranges below, so it cannot be confused with a real
         * request code or kind.
         */
        public static final int DEFAULT_CODE = -1;
        public static final String NOTIFICATION_TYPE = "notification_type";

        /**
         * Request codes run from 100 to 105, one per source, which keeps them apart from the
         * notification kinds 0 to 9 below.
         */
        public static final int REQUEST_CODE_APPROVE = 100;//审批
        public static final int REQUEST_CODE_CONFERENCE = 101;//会议
        public static final int REQUEST_CODE_TASKFLOW = 102;//工作圈
        public static final int REQUEST_CODE_MAIL = 103;//邮件
        public static final int REQUEST_CODE_VOIP = 104;//VOIP
        public static final int REQUEST_CODE_CHAT = 105;//会话

        public static final int TASKFLOW = 0;
        public static final int VIEWCHATLIST = 1;
        public static final int STARTCHAT = 2;
        public static final int STARTGROUPCHAT = 3;
        public static final int ADMIN = 4;
        public static final int GROUPTEAM = 5;
        public static final int CONFERENCE = 6;
        public static final int VOIP = 7;
        public static final int MAIL = 8;

        public static final int SIGN = 9;
    }

    public static class Notification{
        /**
         * Unlike the other table names, this one is not final.
         */
        public static String TABLE_NAME="Notification";
        public static final String _ID = "_id";
        public static final String _ADDRESS = "_address";
        public static final String _NOTIFY = "_notify";
        public static final String _NOTIFY_DETAIL = "_notify_detail";

        /**
         * Both switches use 0 for on and 1 for off.
         */
        public static final int NOTIFY = 0;
        public static final int NOT_NOTIFY = 1;

        public static final int NOTIFY_DETAIL = 0;
        public static final int NOT_NOTIFY_DETAIL = 1;
    }
}
