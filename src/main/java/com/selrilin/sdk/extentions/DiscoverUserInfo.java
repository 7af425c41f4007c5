package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The account data the IM server keeps for a user. Sent as a request it is an empty query; the
 * server's answer lists the fields, which DiscoverUserInfoProvider reads:
 * <pre>
 * &lt;query xmlns="http://jabber.org/protocol/disco#userinfo"&gt;
 *   &lt;username/&gt;&lt;name/&gt;&lt;email/&gt;&lt;appid/&gt;&lt;phone/&gt;&lt;creationDate/&gt;&lt;modificationDate/&gt;
 * &lt;/query&gt;
 * </pre>
 * Fields the server leaves out are "".
 */
public class DiscoverUserInfo extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "http://jabber.org/protocol/disco#userinfo";

    private String username = "";
    private String name = "";
    private String email = "";
    private String appid = "";
    private String phone = "";
    private String creationDate = "";
    private String modificationDate = "";

    public DiscoverUserInfo() {
        setType(Type.GET);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = nonNull(username);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = nonNull(name);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = nonNull(email);
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = nonNull(appid);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = nonNull(phone);
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = nonNull(creationDate);
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = nonNull(modificationDate);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public CharSequence getChildElementXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE);
        if (getType() == Type.GET) {
            xml.closeEmptyElement();
            return xml;
        }
        xml.rightAngelBracket();
        xml.element("username", username);
        xml.element("name", name);
        xml.element("email", email);
        xml.element("appid", appid);
        xml.element("phone", phone);
        xml.element("creationDate", creationDate);
        xml.element("modificationDate", modificationDate);
        xml.closeElement(ELEMENT);
        return xml;
    }
}
