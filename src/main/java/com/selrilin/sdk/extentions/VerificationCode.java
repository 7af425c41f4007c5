/*
 * Submits a graphic verification code as a data form. It is a `p` element of type `submit` in the
 * `jabber:x:data` namespace, holding one `phonecode` text field whose value is the code given at
 * construction.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 图形验证码实现类
 */
public class VerificationCode implements PacketExtension {

    public static final String ELEMENT = "p";
    private String code;

    public VerificationCode(String code) {
        this.code = code;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return "jabber:x:data";
    }

    @Override
    public CharSequence toXML()  {
        StringBuilder buf = new StringBuilder();
        // The element name is `p`, not `x`, but it carries the data-form namespace and the
        // `submit` type.
        buf.append("<" + ELEMENT + " xmlns=\"" + getNamespace() + "\"" + " type=\"submit\">");
        // A new field is built on each call, so changing nothing between calls gives the same XML.
        FormField field = new FormField("phonecode");
        field.setType("text-single");
        field.setLabel("Phone Code");
        //添加验证码
        field.addValue(code);
        buf.append(field.toXML());
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }
}
