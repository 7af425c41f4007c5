/*
 * Builds the XML payload that reports a change to a group's membership. A `CMGroupManager.Type` is
 * fixed at construction, and the other fields are filled through setters. `toXML` then writes an
 * `x` element with the type and one child for each field that is not null. Added ids are joined
 * into one string, and members are encoded as a JSON array inside the `members` child.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMGroupManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group member update message extension
 */
public class MemberUpdatedMessageExtention implements PacketExtension {

    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "jabber:x:MemberUpdatedMessageExtention";
    public static final String GROUPID = "groupId";
    public static final String MEMBER_UPDATED_TYPE = "member_updated_type";
    public static final String OBJID = "objid";
    public static final String ADDEDIDS = "addedIds";
    public static final String MEMBERS = "members";
    public static final String GROUPNAME = "groupName";

    /**
     * Set only through the constructor and always written, even when null.
     */
    private CMGroupManager.Type type;
    private String groupId;
    private String groupName;
    private String objId;
    /**
     * Written as one `addedIds` child with ids separated by `;`, not as one element per id.
     */
    private ArrayList<String> addedIds;

    /**
     * Only `memberId` and `memberNick` of each member reach the XML.
     */
    private List<CMMember> members;


    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public ArrayList<String> getAddedIds() {
        return addedIds;
    }

    public void setAddedIds(ArrayList<String> addedIds) {
        this.addedIds = addedIds;
    }


    public List<CMMember> getMembers() {
        return members;
    }

    public void setMembers(List<CMMember> members) {
        this.members = members;
    }

    /**
     * The type is required here; the other fields stay null until set, and null fields are left
     * out of the XML.
     */
    public MemberUpdatedMessageExtention(CMGroupManager.Type type){
        this.type = type;
    }

    public CMGroupManager.Type getType(){
        return this.type;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // The enum is written through its `toString` without XML escaping.
        buf.append("<" + MEMBER_UPDATED_TYPE + ">" + type + "</" + MEMBER_UPDATED_TYPE + ">");
        if(groupId!=null){
            buf.append("<" + GROUPID + ">" + StringUtils.escapeForXML(groupId) + "</" + GROUPID + ">");
        }

        if(groupName!=null){
            buf.append("<" + GROUPNAME + ">" + StringUtils.escapeForXML(groupName) + "</" + GROUPNAME + ">");
        }

        if(objId!=null){
            buf.append("<" + OBJID + ">" + StringUtils.escapeForXML(objId) + "</" + OBJID + ">");
        }

        // For the list ["a","b"] the loop builds "a;b;" and the last separator is removed, giving
        // "a;b". An empty list still writes an empty `addedIds` element.
        if(addedIds!=null) {
            // ids joined with ';', trailing separator removed
            StringBuilder sb = new StringBuilder();
            for (String id : addedIds) {
                sb.append(id);
                sb.append(";");
            }
            // Guards the empty-list case, where there is no trailing separator to delete.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            buf.append("<" + ADDEDIDS + ">" + StringUtils.escapeForXML(sb.toString()) + "</" + ADDEDIDS + ">");
        }

        if(members!=null){
            JSONArray array = new JSONArray();
            for (CMMember member: members) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("memberId", member.getMemberId());
                    // The nickname is XML-escaped before it goes into the JSON, because the JSON
                    // text below is appended without further escaping.
                    obj.put("memberNick",
                            StringUtils.escapeForXML(member.getMemberNick()));
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Unlike `addedIds`, an empty member list, or one whose entries all failed, writes no
            // `members` element at all.
            if(array.length()>0){
                buf.append("<" + MEMBERS + ">" + array.toString() + "</" + MEMBERS + ">");
            }
        }
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }

}
