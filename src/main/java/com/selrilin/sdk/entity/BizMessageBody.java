package com.selrilin.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.selrilin.sdk.entity.messagebody.MessageBody;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A business message to a public account (for example a reply to a team notice sent to
 * msggw1@pubacct.&lt;service&gt;). It is both the body of the CMMessage and the packet extension
 * that carries it, in the same shape as the notices public accounts send:
 * <pre>
 * &lt;x xmlns="jabber:x:bizMessageExtention"&gt;
 *   &lt;msgbiztype&gt;EEC_DEVTEAM_NOTIFY_PUSH&lt;/msgbiztype&gt;
 *   &lt;msg_content&gt;escaped text&lt;/msg_content&gt;
 * &lt;/x&gt;
 * </pre>
 */
public class BizMessageBody extends MessageBody implements PacketExtension {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:bizMessageExtention";

    private final String bizType;
    private final String text;

    public BizMessageBody(String bizType, String text) {
        this.bizType = bizType;
        this.text = text;
    }

    private BizMessageBody(Parcel in) {
        bizType = in.readString();
        text = in.readString();
    }

    public static final Parcelable.Creator<BizMessageBody> CREATOR = new Parcelable.Creator<BizMessageBody>() {
        @Override
        public BizMessageBody createFromParcel(Parcel in) {
            return new BizMessageBody(in);
        }

        @Override
        public BizMessageBody[] newArray(int size) {
            return new BizMessageBody[size];
        }
    };

    public String getBizType() {
        return bizType;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getContent() {
        return text;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngelBracket();
        xml.optElement("msgbiztype", bizType);
        xml.optElement("msg_content", text);
        xml.closeElement(this);
        return xml;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bizType);
        dest.writeString(text);
    }
}
