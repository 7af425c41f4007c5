/*
 * Builds the data form sent to create a group. Each setter appends one `FormField` to an ordered
 * list: room name, appkey, owner, members and invitees. `toXML` then writes an `x` element of type
 * `submit` with the fields in the order they were added. Nothing replaces a field, so calling a
 * setter twice gives two fields with the same variable name.
 */
package com.selrilin.sdk.extentions.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 创建群延申包
 */
public class CreateGroupForm implements PacketExtension {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:data";

    /**
     * Insertion order is output order; there is no removal or lookup by name.
     */
    private final List<FormField> fields = new ArrayList<>();

    /**
     * Form字段type属性
     * 仅定义 submit 类型
     */
    public static final String TYPE_SUBMIT = "submit";
    
    @Override
    public String getElementName()
    {
        return ELEMENT;
    }

    @Override
    public String getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Returns a read-only snapshot, so `toXML` loops over a copy rather than the live list.
     */
    private List<FormField> getFields(){
        return Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public void setGroupNmae(String groupNmae){
        FormField mField = new FormField("roomName");
        mField.setType("text-single");
        mField.addValue(groupNmae);
        fields.add(mField);
    }

    public void setAppkey(String appkey){
        FormField mField = new FormField("appkey");
        mField.setType("text-single");
        mField.addValue(appkey);
        fields.add(mField);
    }

    /**
     * A single owner is still typed `jid-multi`, matching the members and invitees fields.
     */
    public void setOwner(String owner){
        FormField mField = new FormField("owner");
        mField.setType("jid-multi");
        mField.addValue(owner);
        fields.add(mField);
    }

    /**
     * All given ids go into one `members` field; a second call adds another field and does not
     * merge into the first.
     */
    public void addMember(List<String> members){
        FormField mField = new FormField("members");
        mField.setType("jid-multi");
        mField.addValues(members);
        fields.add(mField);
    }

    /**
     * Same shape as `addMember`, but under the variable name `invitees`.
     */
    public void addMemberApprovalRequired(List<String> members){
        FormField mField = new FormField("invitees");
        mField.setType("jid-multi");
        mField.addValues(members);
        fields.add(mField);
    }

    @Override
    public CharSequence toXML() {
        // Building from `this` opens the element with its name and namespace, so only the
        // attribute and `>` are added here.
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute("type", TYPE_SUBMIT);
        buf.rightAngelBracket();
        for (FormField field : getFields()) {
            buf.append(field.toXML());
        }
        // Closes with the element name taken from this extension, pairing with the opening above.
        buf.closeElement(this);
        return buf;
    }
}
