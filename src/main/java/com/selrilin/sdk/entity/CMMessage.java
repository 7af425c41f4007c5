/*
 * Represents one chat message as it moves between the UI, the database and Android components. A
 * message is built in one of four ways: for sending, where the body's runtime type picks the
 * content type code; from stored database columns; from a packet id alone; or from a recipient
 * list joined into one space-separated to value. Identity for equals and hashCode is the packet id
 * only. The Parcelable methods write and read fields in one fixed order, so a field added on one
 * side must be added on the other at the same position.
 */
package com.selrilin.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;

import java.util.Hashtable;
import java.util.List;

public class CMMessage implements Parcelable {
    public static final int PREPARED = -1;// 消息准备中状态，此状态的消息不显示在界面
    private int id = -1; // 消息持久化数据库用到的id（如果是新建的消息，此值会是-1）
    private int sendOrRecv = 0; // 发送接收消息的类型0：发送，1：接收
    private int chatType = -1;
    private int contentType;// 消息类型0文字，1图片，2音频，4视频，6文件，8SMS消息，9语音留言，10地理位置信息，11文本@，12超文本消息，13富文本消息
    private String from;
    private String to; // 和to对应，单人消息（表示与对方的聊天记录）群组消息（表示群id）
    /**
     * A newly built message starts with status 3; the database constructor and setStatus replace
     * it.
     */
    private int status = 3;

    /**
     * Despite the transient keyword, writeToParcel still writes progress, so the value survives
     * parceling.
     */
    private transient int progress = 0;// 消息进度（文件传输之类的），这个不持久化，默认为0
    private long time;// 作为短消息时的存在时间，作为数据库记录时的消息记录时间
    // additional attributes
    private Hashtable<String, Object> attributes = null;
    private String extra;

    /**
     * 设置扩展字段，用户自己可以设定
     * 
     * @param extra
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * 获取附加字段
     */
    public String getExtra() {
        return extra;
    }

    /**
     * A numeric id carried alongside packetId; it is parceled but plays no part in equality.
     */
    private long guid;

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    private String fromNick;
    private GroupInfo groupInfo;// destination-group消息，可能不携带此，一般看下消息没有destination，from就不要设置了
    private MessageBody messageBody;
    private String packetId; // 每条消息都有的packetId

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo info) {
        groupInfo = info;
    }

    /**
     * Sets additional attribute for message.
     * 
     * @param key
     *            the attribute key.
     * @param value
     *            the attribute value.
     */
    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(key, value);
    }

    /**
     * Returns the value for this additional attribute or <tt>null</tt> if none
     * has been set.
     * 
     * @param key
     *            the attribute key.
     * @return the property value or <tt>null</tt> if doesn't exist.
     */
    public Object getAttribute(String key) {
        if (attributes == null) {
            return null;
        } else {
            return attributes.get(key);
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Caps the stored value at 99, so setProgress(100) and setProgress(150) both store 99;
        // values below 100, negatives included, are stored as given.
        if (progress >= 100)
            this.progress = 99;
        else
            this.progress = progress;
    }

    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    public CMMessage(int chatType, String to, MessageBody body) {
        // Used for outgoing messages: id stays -1, sendOrRecv 0 and status 3 from the field
        // defaults, and the content type comes from the body.
        super();
        this.chatType = chatType;
        this.to = to;
        initContentType(body);
    }

    private void initContentType(MessageBody body) {
        // The body is stored before type matching, so a null or unmatched body is kept and
        // contentType stays at its default 0. Branches are tested in order and the first
        // instanceof match wins, so a class that matches several checks gets the earliest code.
        this.messageBody = body;
        if (body instanceof TextMessageBody || body instanceof BizMessageBody) {
            this.contentType = 0;
        } else if (body instanceof RichTextMessageBody) {
            this.contentType = 13;
        } else if (body instanceof AtTextMessageBody) {
            this.contentType = 11;
        } else if (body instanceof SMSMessageBody) {
            this.contentType = 8;
        } else if (body instanceof AudioMessageBody) {
            this.contentType = 2;
        } else if (body instanceof ImageMessageBody) {
            this.contentType = 1;
        } else if (body instanceof VideoMessageBody) {
            this.contentType = 4;
        } else if (body instanceof VoiceMailMessageBody) {
            this.contentType = 9;
        } else if (body instanceof LocationMessageBody) {
            this.contentType = 10;
        } else if (body instanceof FileMessageBody) {
            this.contentType = 6;
        }

    }

    public static CMMessage buildBizMessage(String to, String bizType, String text) {
        // Biz messages get chat type 2 and content type 0, the same as plain text, through
        // initContentType.
        return new CMMessage(2, to, new BizMessageBody(bizType,
                text));
    }

    /**
     * 仅供数据库查询用
     * 
     * @param chatType
     * @param to
     * @param body
     * @param id
     * @param sendOrRecv
     * @param contentType
     * @param status
     * @param time
     */
    public CMMessage(int chatType, String to, MessageBody body, int id, int sendOrRecv,
            int contentType, int status, long time) {
        // Takes contentType as stored instead of deriving it from the body, so the database value
        // wins even when the body class would map to another code.
        super();
        this.chatType = chatType;
        this.to = to;
        this.messageBody = body;
        this.id = id;
        this.sendOrRecv = sendOrRecv;
        this.contentType = contentType;
        this.status = status;
        this.time = time;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public int getSendOrRecv() {
        return sendOrRecv;
    }

    public void setSendOrRecv(int sendOrRecv) {
        this.sendOrRecv = sendOrRecv;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 成短消息对方收到消息的时间，短消息有效期描述时间
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public MessageBody getMessageBody() {
        // Never returns null. With no body set it returns a new placeholder whose getContent is
        // null and which writes nothing to a Parcel. The placeholder is not stored, so each call
        // makes a fresh object.
        MessageBody _msgBody = messageBody == null ? new MessageBody() {
            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public String getContent() {
                return null;
            }
        } : messageBody;
        return _msgBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * 告诉android系统，你的类是可序列化的 方法一：通过继承Serializable接口！
     * 方法二：通过实现Parcelable接口，两种方法都行！
     * 
     * @param dest
     *            序列化对象
     * @param flags
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, packetId, from, fromNick, to, four ints, time, guid, progress, extra,
        // body, groupInfo and attributes; the Parcel constructor reads back in exactly this order.
        dest.writeInt(this.id);
        dest.writeString(this.packetId);
        dest.writeString(this.from);
        dest.writeString(this.fromNick);
        dest.writeString(this.to);
        dest.writeInt(this.sendOrRecv);
        dest.writeInt(this.contentType);
        dest.writeInt(this.chatType);
        dest.writeInt(this.status);
        dest.writeLong(this.time);
        dest.writeLong(this.guid);
        dest.writeInt(this.progress);
        dest.writeString(this.extra);
        dest.writeParcelable(this.messageBody, flags);
        dest.writeParcelable(groupInfo, flags);
        dest.writeMap(attributes);
    }

    private CMMessage(Parcel source) {
        this.id = source.readInt();
        this.packetId = source.readString();
        this.from = source.readString();
        this.fromNick = source.readString();
        this.to = source.readString();
        this.sendOrRecv = source.readInt();
        this.contentType = source.readInt();
        this.chatType = source.readInt();
        this.status = source.readInt();
        this.time = source.readLong();
        this.guid = source.readLong();
        this.progress = source.readInt();
        this.extra = source.readString();
        // The body is read with this class's loader, so Parcel can load the concrete MessageBody
        // subclass that was written.
        this.messageBody = source.readParcelable(CMMessage.class.getClassLoader());
        this.groupInfo = source.readParcelable(GroupInfo.class.getClassLoader());
        // The table is always created here, so an unparceled message has a non-null attributes map
        // even if the original had none.
        this.attributes = new Hashtable<String, Object>();
        source.readMap(attributes, null);
    }

    /**
     * Parcelable中定义一个Parcelable.Creator接口，用来定义如果返回这个需要序列化的对象
     */
    public static final Creator<CMMessage> CREATOR = new Creator<CMMessage>() {
        /** 重写的接口方法，从parcel容器读取序列化对象 */
        public CMMessage createFromParcel(Parcel source) {
            return new CMMessage(source);
        }

        /** 接口方法，创建一个指定长度的序列化该对象数组 */
        public CMMessage[] newArray(int size) {
            return new CMMessage[size];
        }
    };

    /**
     * 描述了包含在被序列化的对象中的Parcelable对象类型 ，如果有其他特殊对象需要定义，比如FileDescriptor对象。
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CMMessage cmMessage = (CMMessage) o;

        // Two messages with null packet ids are equal. Otherwise the packet ids must match, and
        // every other field is ignored.
        return getPacketId() != null ? getPacketId().equals(cmMessage.getPacketId())
                : cmMessage.getPacketId() == null;

    }

    @Override
    public int hashCode() {
        return getPacketId() != null ? getPacketId().hashCode() : 0;
    }

    /**
     * 初始化一个cmmessage，类似于初始化一个匿名内部类，重要的是设置packetID这个标识符
     * 
     * @param packetID
     */
    public CMMessage(String packetID) {
        // Only packetId is set and the other fields keep their defaults. That is enough for equals
        // and hashCode, which read only packetId.
        this.packetId = packetID;
    }

    /**
     * 同步消息构造方法
     * 
     * @param list
     *            自定义要接收者list
     * @param messageBody
     *            消息内容
     */
    public CMMessage(List<String> list, MessageBody messageBody) {
        // Null or empty recipient lists are rejected before any other work.
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("接收者不能为空");
        }

        StringBuilder sb = new StringBuilder();
        for (String username : list) {// 如果list里面存在空对象，则抛异常，不处理
            // TextUtils.isEmpty also catches empty strings, so "" throws NullPointerException here
            // just as a null entry does.
            if (TextUtils.isEmpty(username)) {
                throw new NullPointerException("接收者中存在为空的对象");
            }
            sb.append(username + " ");
        }
        // Removes the space left after the last name, so the list [a, b] becomes to = "a b";
        // chatType is then fixed at 2.
        sb.deleteCharAt(sb.length() - 1);
        this.chatType = 2;
        this.to = sb.toString();
        initContentType(messageBody);
    }
}
