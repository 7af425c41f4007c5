package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's free-form "extra" data of a message (location, cloud file, link card, JiMao ...),
 * carried as escaped text:
 * <pre>
 * &lt;x xmlns="jabber:x:message:extraData"&gt;&lt;extra&gt;{"location":...}&lt;/extra&gt;&lt;/x&gt;
 * </pre>
 */
public class ExtraMessageData implements PacketExtension {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:message:extraData";

    private final String extraData;

    public ExtraMessageData(String extraData) {
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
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
        xml.optElement("extra", extraData);
        xml.closeElement(this);
        return xml;
    }

    /**
     * Reads the text of the extra child; text written directly inside x is accepted too.
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            int depth = parser.getDepth();
            StringBuilder direct = new StringBuilder();
            String extra = null;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && "extra".equals(parser.getName())) {
                    extra = parser.nextText();
                } else if (event == XmlPullParser.TEXT && parser.getDepth() == depth) {
                    direct.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            if (extra == null && direct.toString().trim().length() > 0) {
                extra = direct.toString();
            }
            return new ExtraMessageData(extra);
        }
    }
}
