/*
 * Stand-in for org.jivesoftware.smack.util.PacketParserUtils of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It offers the members of the stock 4.0.7 class
 * that Smack and the SDK call. What the modified parser does beyond the stock one:
 * - message: reads the forward, guid, timestamp and smsType attributes into Message;
 * - iq: reads the guid attribute into IQ;
 * - roster items: remembers their phone attribute for RosterEntry.getPhone();
 * - stream errors: several condition elements join into one code with spaces, e.g.
 *   <reconect/><not-authorized/> gives "reconect not-authorized".
 * Written from the callers, not from Smack's sources.
 */
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism.SASLFailure;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns XMPP stream XML into packets. Every parse method expects the parser on the start tag of
 * its element and leaves it on the matching end tag.
 */
public class PacketParserUtils {

    private static final Logger LOGGER = Logger.getLogger(PacketParserUtils.class.getName());

    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    private static final String STANZA_ERROR_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String STREAM_ERROR_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-streams";

    /**
     * A new namespace-aware pull parser: xpp3's MXParser (Smack's own dependency, which reports a
     * stream cut off in the middle as an error) when it is there, else the platform's.
     */
    public static XmlPullParser newXmppParser() throws XmlPullParserException {
        XmlPullParser parser;
        try {
            parser = (XmlPullParser) Class.forName("org.xmlpull.mxp1.MXParser").newInstance();
        } catch (Exception e) {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (LinkageError e) {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        }
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        return parser;
    }

    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        String id = parser.getAttributeValue("", "id");
        message.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        message.setTo(parser.getAttributeValue("", "to"));
        message.setFrom(parser.getAttributeValue("", "from"));
        String typeString = parser.getAttributeValue("", "type");
        if (typeString != null) {
            message.setType(Message.Type.fromString(typeString));
        }
        message.setForward(parser.getAttributeValue("", "forward"));
        message.setGuid(parseLong(parser.getAttributeValue("", "guid"), 0));
        message.setTimeStamp(parseLong(parser.getAttributeValue("", "timestamp"), 0));
        message.setSmsType((int) parseLong(parser.getAttributeValue("", "smsType"), 0));

        String language = getLanguageAttribute(parser);
        String defaultLanguage;
        if (language != null && !"".equals(language.trim())) {
            message.setLanguage(language);
            defaultLanguage = language;
        } else {
            defaultLanguage = Packet.getDefaultLanguage();
        }

        int depth = parser.getDepth();
        String thread = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if ("subject".equals(elementName)) {
                    String xmlLang = getLanguageAttribute(parser);
                    if (xmlLang == null) {
                        xmlLang = defaultLanguage;
                    }
                    String subject = readText(parser);
                    if (message.getSubject(xmlLang) == null) {
                        message.addSubject(xmlLang, subject);
                    }
                } else if ("body".equals(elementName)) {
                    String xmlLang = getLanguageAttribute(parser);
                    if (xmlLang == null) {
                        xmlLang = defaultLanguage;
                    }
                    String body = readText(parser);
                    if (message.getBody(xmlLang) == null) {
                        message.addBody(xmlLang, body);
                    }
                } else if ("thread".equals(elementName)) {
                    String text = readText(parser);
                    if (thread == null) {
                        thread = text;
                    }
                } else if ("error".equals(elementName)) {
                    message.setError(parseError(parser));
                } else {
                    message.addExtension(parsePacketExtension(elementName, namespace, parser));
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        message.setThread(thread);
        return message;
    }

    /**
     * The text of the current element ("" when empty).
     */
    public static String parseElementText(XmlPullParser parser) throws XmlPullParserException, IOException {
        return readText(parser);
    }

    /**
     * The current element, with its tags, as XML text.
     */
    public static String parseElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        return parseElement(parser, false);
    }

    public static String parseElement(XmlPullParser parser, boolean fullNamespaces)
            throws XmlPullParserException, IOException {
        return parseContentDepth(parser, parser.getDepth(), fullNamespaces);
    }

    /**
     * What is inside the current element: its text when it holds only text, otherwise the XML of
     * everything between its tags.
     */
    public static String parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event == XmlPullParser.TEXT) {
            text.append(parser.getText());
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
            return text.toString();
        }
        StringBuilder xml = new StringBuilder(StringUtils.escapeForXML(text.toString()));
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                xml.append(parseContentDepth(parser, parser.getDepth(), false));
            } else if (event == XmlPullParser.TEXT) {
                xml.append(StringUtils.escapeForXML(parser.getText()));
            }
            event = parser.next();
        }
        return xml.toString();
    }

    public static String parseContentDepth(XmlPullParser parser, int depth)
            throws XmlPullParserException, IOException {
        return parseContentDepth(parser, depth, false);
    }

    /**
     * Writes out as XML everything from the parser's position up to and including the end tag at
     * the given depth. Namespaces are written where they change from the enclosing element, or on
     * every element when fullNamespaces is set.
     */
    public static String parseContentDepth(XmlPullParser parser, int depth, boolean fullNamespaces)
            throws XmlPullParserException, IOException {
        StringBuilder xml = new StringBuilder();
        List<String> namespaces = new ArrayList<String>();
        int event = parser.getEventType();
        while (true) {
            if (event == XmlPullParser.START_TAG) {
                String namespace = parser.getNamespace();
                String parent = namespaces.isEmpty() ? null : namespaces.get(namespaces.size() - 1);
                xml.append('<').append(parser.getName());
                if (namespace != null && namespace.length() > 0
                        && (fullNamespaces || !namespace.equals(parent))) {
                    xml.append(" xmlns=\"").append(StringUtils.escapeForXML(namespace)).append('"');
                }
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String prefix = parser.getAttributePrefix(i);
                    String name = parser.getAttributeName(i);
                    if (prefix != null && prefix.length() > 0) {
                        name = prefix + ":" + name;
                    }
                    xml.append(' ').append(name).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                xml.append('>');
                namespaces.add(namespace);
            } else if (event == XmlPullParser.END_TAG) {
                xml.append("</").append(parser.getName()).append('>');
                if (!namespaces.isEmpty()) {
                    namespaces.remove(namespaces.size() - 1);
                }
                if (parser.getDepth() <= depth) {
                    break;
                }
            } else if (event == XmlPullParser.TEXT) {
                xml.append(StringUtils.escapeForXML(parser.getText()));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            event = parser.next();
        }
        return xml.toString();
    }

    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        Presence.Type type = Presence.Type.available;
        String typeString = parser.getAttributeValue("", "type");
        if (typeString != null && !typeString.equals("")) {
            try {
                type = Presence.Type.valueOf(typeString);
            } catch (IllegalArgumentException iae) {
                LOGGER.warning("Found invalid presence type " + typeString);
            }
        }
        Presence presence = new Presence(type);
        presence.setTo(parser.getAttributeValue("", "to"));
        presence.setFrom(parser.getAttributeValue("", "from"));
        String id = parser.getAttributeValue("", "id");
        presence.setPacketID(id == null ? Packet.ID_NOT_AVAILABLE : id);
        String language = getLanguageAttribute(parser);
        if (language != null && !"".equals(language.trim())) {
            presence.setLanguage(language);
        }

        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if ("status".equals(elementName)) {
                    presence.setStatus(readText(parser));
                } else if ("priority".equals(elementName)) {
                    String text = readText(parser);
                    try {
                        presence.setPriority(Integer.parseInt(text.trim()));
                    } catch (NumberFormatException nfe) {
                        // the priority stays at its default
                    } catch (IllegalArgumentException iae) {
                        // out of -128..127: the priority stays at its default
                    }
                } else if ("show".equals(elementName)) {
                    String modeText = readText(parser).trim();
                    try {
                        presence.setMode(Presence.Mode.valueOf(modeText));
                    } catch (IllegalArgumentException iae) {
                        LOGGER.warning("Found invalid presence mode " + modeText);
                    }
                } else if ("error".equals(elementName)) {
                    presence.setError(parseError(parser));
                } else {
                    try {
                        presence.addExtension(parsePacketExtension(elementName, namespace, parser));
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Failed to parse extension packet in Presence packet.", e);
                        skipElement(parser);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return presence;
    }

    /**
     * Parses an IQ. A get or set that no provider understands is answered with
     * feature-not-implemented on the connection, and null is returned.
     */
    public static IQ parseIQ(XmlPullParser parser, XMPPConnection connection) throws Exception {
        IQ iqPacket = null;
        XMPPError error = null;

        final String id = parser.getAttributeValue("", "id");
        final String to = parser.getAttributeValue("", "to");
        final String from = parser.getAttributeValue("", "from");
        final IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        final long guid = parseLong(parser.getAttributeValue("", "guid"), 0);

        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                if ("error".equals(elementName)) {
                    error = parseError(parser);
                } else if ("query".equals(elementName) && "jabber:iq:roster".equals(namespace)) {
                    iqPacket = parseRoster(parser);
                } else if ("query".equals(elementName) && "jabber:iq:register".equals(namespace)) {
                    iqPacket = parseRegistration(parser);
                } else if ("bind".equals(elementName)
                        && "urn:ietf:params:xml:ns:xmpp-bind".equals(namespace)) {
                    iqPacket = parseResourceBinding(parser);
                } else {
                    Object provider = ProviderManager.getIQProvider(elementName, namespace);
                    if (provider instanceof IQProvider) {
                        iqPacket = ((IQProvider) provider).parseIQ(parser);
                    } else if (provider instanceof Class) {
                        iqPacket = (IQ) parseWithIntrospection(elementName, (Class<?>) provider, parser);
                    } else {
                        skipElement(parser);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        if (iqPacket == null) {
            if (IQ.Type.GET == type || IQ.Type.SET == type) {
                IQ errorIq = new IQ() {
                    @Override
                    public CharSequence getChildElementXML() {
                        return null;
                    }
                };
                errorIq.setPacketID(id);
                errorIq.setTo(from);
                errorIq.setFrom(to);
                errorIq.setType(IQ.Type.ERROR);
                errorIq.setError(new XMPPError(XMPPError.Condition.feature_not_implemented));
                if (connection != null) {
                    try {
                        connection.sendPacket(errorIq);
                    } catch (SmackException.NotConnectedException e) {
                        LOGGER.log(Level.FINE, "Could not answer unknown IQ", e);
                    }
                }
                return null;
            }
            iqPacket = new IQ() {
                @Override
                public CharSequence getChildElementXML() {
                    return null;
                }
            };
        }

        iqPacket.setPacketID(id);
        iqPacket.setTo(to);
        iqPacket.setFrom(from);
        iqPacket.setType(type);
        iqPacket.setError(error);
        iqPacket.setGuid(guid);
        return iqPacket;
    }

    private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        roster.setVersion(parser.getAttributeValue("", "ver"));
        int depth = parser.getDepth();
        RosterPacket.Item item = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("item".equals(parser.getName())) {
                    String jid = parser.getAttributeValue("", "jid");
                    item = new RosterPacket.Item(jid, parser.getAttributeValue("", "name"));
                    String ask = parser.getAttributeValue("", "ask");
                    item.setItemStatus(RosterPacket.ItemStatus.fromString(ask));
                    String subscription = parser.getAttributeValue("", "subscription");
                    RosterPacket.ItemType itemType = RosterPacket.ItemType.none;
                    if (subscription != null) {
                        try {
                            itemType = RosterPacket.ItemType.valueOf(subscription);
                        } catch (IllegalArgumentException e) {
                            itemType = RosterPacket.ItemType.none;
                        }
                    }
                    item.setItemType(itemType);
                    RosterEntry.setPhone(jid, parser.getAttributeValue("", "phone"));
                } else if ("group".equals(parser.getName()) && item != null) {
                    String groupName = readText(parser).trim();
                    if (groupName.length() > 0) {
                        item.addGroupName(groupName);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("item".equals(parser.getName()) && item != null) {
                    roster.addRosterItem(item);
                    item = null;
                }
                if (parser.getDepth() == depth) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return roster;
    }

    private static Registration parseRegistration(XmlPullParser parser) throws Exception {
        Registration registration = new Registration();
        Map<String, String> fields = null;
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("jabber:iq:register".equals(namespace)) {
                    String value = readText(parser);
                    if ("instructions".equals(name)) {
                        registration.setInstructions(value);
                    } else {
                        if (fields == null) {
                            fields = new HashMap<String, String>();
                        }
                        fields.put(name, value);
                    }
                } else {
                    registration.addExtension(parsePacketExtension(name, namespace, parser));
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        registration.setAttributes(fields);
        return registration;
    }

    private static Bind parseResourceBinding(XmlPullParser parser) throws Exception {
        Bind bind = new Bind();
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if ("resource".equals(parser.getName())) {
                    bind.setResource(readText(parser));
                } else if ("jid".equals(parser.getName())) {
                    bind.setJid(readText(parser));
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return bind;
    }

    /**
     * The SASL mechanisms the server offers.
     */
    public static Collection<String> parseMechanisms(XmlPullParser parser) throws Exception {
        return readChildTexts(parser, "mechanism");
    }

    /**
     * The stream compression methods the server offers.
     */
    public static Collection<String> parseCompressionMethods(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        return readChildTexts(parser, "method");
    }

    private static List<String> readChildTexts(XmlPullParser parser, String childName)
            throws IOException, XmlPullParserException {
        List<String> values = new ArrayList<String>();
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (childName.equals(parser.getName())) {
                    values.add(readText(parser).trim());
                } else {
                    skipElement(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return values;
    }

    /**
     * A SASL failure; its condition is the name of the first child that is not text.
     */
    public static SASLFailure parseSASLFailure(XmlPullParser parser) throws Exception {
        String condition = null;
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (!"text".equals(parser.getName()) && condition == null) {
                    condition = parser.getName();
                }
                skipElement(parser);
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return new SASLFailure(condition);
    }

    /**
     * A stream error. Its code is the name of the condition element; when the server gives several
     * condition elements their names are joined with a space, in document order.
     */
    public static StreamError parseStreamError(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder code = new StringBuilder();
        String text = null;
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("text".equals(name)) {
                    text = readText(parser);
                } else {
                    if (namespace == null || namespace.length() == 0 || STREAM_ERROR_NAMESPACE.equals(namespace)) {
                        if (code.length() > 0) {
                            code.append(' ');
                        }
                        code.append(name);
                    }
                    skipElement(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return new StreamError(code.length() == 0 ? null : code.toString(), text);
    }

    /**
     * A stanza error: type attribute, condition, optional text and application extensions.
     */
    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        String type = parser.getAttributeValue("", "type");
        String condition = null;
        String message = null;
        List<PacketExtension> extensions = new ArrayList<PacketExtension>();
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (STANZA_ERROR_NAMESPACE.equals(namespace)) {
                    if ("text".equals(name)) {
                        message = readText(parser);
                    } else {
                        condition = name;
                        skipElement(parser);
                    }
                } else {
                    extensions.add(parsePacketExtension(name, namespace, parser));
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        XMPPError.Type errorType = XMPPError.Type.CANCEL;
        if (type != null) {
            try {
                errorType = XMPPError.Type.valueOf(type.toUpperCase(Locale.US));
            } catch (IllegalArgumentException iae) {
                LOGGER.warning("Found invalid error type " + type);
            }
        }
        return new XMPPError(errorType, condition, message, extensions);
    }

    /**
     * Parses a packet extension with the provider registered for it. Without one, the result is
     * a DefaultPacketExtension holding the text of each child element by name.
     */
    public static PacketExtension parsePacketExtension(String elementName, String namespace, XmlPullParser parser)
            throws Exception {
        Object provider = ProviderManager.getExtensionProvider(elementName, namespace);
        if (provider instanceof PacketExtensionProvider) {
            return ((PacketExtensionProvider) provider).parseExtension(parser);
        } else if (provider instanceof Class) {
            return (PacketExtension) parseWithIntrospection(elementName, (Class<?>) provider, parser);
        }
        DefaultPacketExtension extension = new DefaultPacketExtension(elementName, namespace);
        int depth = parser.getDepth();
        String currentName = null;
        StringBuilder currentText = new StringBuilder();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentName = parser.getName();
                currentText.setLength(0);
                extension.setValue(currentName, "");
            } else if (eventType == XmlPullParser.TEXT) {
                if (currentName != null && parser.getDepth() > depth) {
                    currentText.append(parser.getText());
                    extension.setValue(currentName, currentText.toString());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getDepth() == depth) {
                    break;
                }
                currentName = null;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return extension;
    }

    /**
     * Builds an object of the class from the child elements of the current element: each child
     * &lt;name&gt;text&lt;/name&gt; goes to setName(...) typed like getName().
     */
    public static Object parseWithIntrospection(String elementName, Class<?> objectClass, XmlPullParser parser)
            throws Exception {
        Object object = objectClass.newInstance();
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String stringValue = readText(parser);
                String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Class<?> propertyType = object.getClass().getMethod("get" + property).getReturnType();
                Object value = decode(propertyType, stringValue);
                Method setter = object.getClass().getMethod("set" + property, propertyType);
                setter.invoke(object, value);
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return object;
    }

    private static Object decode(Class<?> type, String value) throws Exception {
        if (type.getName().equals("java.lang.String")) {
            return value;
        }
        if (type.getName().equals("boolean")) {
            return Boolean.valueOf(value);
        }
        if (type.getName().equals("int")) {
            return Integer.valueOf(value);
        }
        if (type.getName().equals("long")) {
            return Long.valueOf(value);
        }
        if (type.getName().equals("float")) {
            return Float.valueOf(value);
        }
        if (type.getName().equals("double")) {
            return Double.valueOf(value);
        }
        if (type.getName().equals("java.lang.Class")) {
            return Class.forName(value);
        }
        return null;
    }

    /**
     * The xml:lang attribute of the current element, or null.
     */
    private static String getLanguageAttribute(XmlPullParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            if ("xml:lang".equals(name)) {
                return parser.getAttributeValue(i);
            }
            if ("lang".equals(name) && ("xml".equals(parser.getAttributePrefix(i))
                    || XML_NAMESPACE.equals(parser.getAttributeNamespace(i)))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * The text inside the current element, child elements left out; ends on its end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                if (parser.getDepth() == depth) {
                    text.append(parser.getText());
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString();
    }

    /**
     * Moves to the end tag of the current element.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return;
        }
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    private static long parseLong(String value, long defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
