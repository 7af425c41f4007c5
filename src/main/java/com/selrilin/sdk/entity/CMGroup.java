/*
 * Models a chat group: its id, name, mute flag, descriptive fields and a member list that is
 * created on first use. Members are added, removed and counted through that list, and
 * getMembersString joins their display names into one string. Equality and hashing use only the
 * group id, so two instances with the same id match in sets and maps whatever their names or
 * members. The class also acts as a Smack packet extension with element x in the roomcreated
 * namespace.
 */
package com.selrilin.sdk.entity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class CMGroup implements PacketExtension {
    private String groupId;
    private String groupName;
    private String creationDate;
    private String actor;
    private boolean isMute;
    /**
     * Stays null until addMember or setMembers runs; getMembersCount, getMembersString and
     * removeMember treat null as an empty group.
     */
    private List<CMMember> memberList;
    private String groupDesc;
    private String groupType;
    /**
     * The capacity value defaults to 100 until setMaxNumbers replaces it; addMember does not read
     * it.
     */
    private int maxNumbers = 100;

    /**
     * 构造内置群的实例
     * 
     * @param groupId
     *            群id
     * @param groupName
     *            群名字
     */
    public CMGroup(String groupId, String groupName) {
        super();
        this.groupId = groupId;
        this.groupName = groupName;
    }

    /**
     * 构造内置群的实例
     * 
     * @param groupId
     * @param groupName
     * @param isMute
     *            是否是免打扰群
     */
    public CMGroup(String groupId, String groupName, boolean isMute) {
        super();
        this.groupId = groupId;
        this.groupName = groupName;
        this.isMute = isMute;
    }

    public CMGroup() {
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @param groupId
     *            the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @param groupName
     *            the groupName to set
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * @return the isMute
     */
    public boolean isMute() {
        return isMute;
    }

    /**
     * @param isMute
     *            the isMute to set
     */
    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    /**
     * @return the groupDesc
     */
    public String getGroupDesc() {
        return groupDesc;
    }

    /**
     * @param groupDesc
     *            the groupDesc to set
     */
    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    /**
     * @return the maxNumbers
     */
    public int getMaxNumbers() {
        return maxNumbers;
    }

    /**
     * @param maxNumbers
     *            the maxNumbers to set
     */
    public void setMaxNumbers(int maxNumbers) {
        this.maxNumbers = maxNumbers;
    }

    /**
     * @return the groupType
     */
    public String getGroupType() {
        return groupType;
    }

    /**
     * @param groupType
     *            the groupType to set
     */
    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * @return the members
     */
    public List<CMMember> getMembers() {
        // Returns the live list itself, or null when no member was ever added or set, so callers
        // must handle null.
        return memberList;
    }

    /**
     * 返回群成员个数
     */
    public int getMembersCount() {
        return memberList == null ? 0 : memberList.size();
    }

    /**
     * @param members
     *            the members to set
     */
    public void setMembers(List<CMMember> members) {
        // Stores the caller's list by reference, so later addMember calls append to that same list
        // object.
        this.memberList = members;
    }

    /**
     * 获取群成员nick，sep为各个nick间的分隔符
     * 
     * @param sep
     */
    public String getMembersString(String sep) {
        // Returns an empty string for a null or empty list. Otherwise each member adds a display
        // name followed by sep, and deleteCharAt drops the last character, which is the trailing
        // separator when sep is one character: members a and b with sep "," give "a,b".
        String result = "";
        if (memberList != null && memberList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (CMMember member : memberList) {
                // 内置账号使用固定显示名
                if (member.getMemberId().equals("default_user_1")) {
                    sb.append("小小");
                } else if (member.getMemberId().equals("default_user_2")) {
                    sb.append("溪溪");
                } else {
                    sb.append(member.getMemberNick());
                }
                sb.append(sep);
            }
            sb.deleteCharAt(sb.length() - 1);
            result = sb.toString();
        }

        return result;
    }

    /**
     * 添加成员
     * 
     * @param cMember
     */
    public void addMember(CMMember cMember) {
        // The list is created on the first add. There is no duplicate check, so adding an equal
        // member twice keeps both entries.
        if (memberList == null) {
            memberList = new ArrayList<CMMember>();
        }
        memberList.add(cMember);
    }

    /**
     * 添加成员
     * 
     * @param cMembers
     *            要添加的成员列表
     */
    public void addMembers(List<CMMember> cMembers) {
        // A null or empty list is ignored. Otherwise each element goes through addMember, so the
        // list is still created on first use.
        if (cMembers == null || cMembers.size() < 1) {
            return;
        }
        for (CMMember cm : cMembers) {
            addMember(cm);
        }
    }

    public void removeMember(CMMember cMember) {
        if (memberList != null) {
            // List.remove uses equals, which compares member ids only, so it removes the first
            // entry with the same id even if nicknames differ.
            memberList.remove(cMember);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only groupId, in step with equals; a null id gives 31 * 1 + 0 = 31.
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison means a subclass instance never equals a plain CMGroup with
        // the same id.
        if (getClass() != obj.getClass())
            return false;
        CMGroup other = (CMGroup) obj;
        if (groupId == null) {
            if (other.groupId != null)
                return false;
        } else if (!groupId.equals(other.groupId))
            return false;
        return true;
    }

    /**
     * getElementName and getNamespace return these two constants to identify the extension to
     * Smack.
     */
    public static final String NAMESPACE = "roomcreated";
    public static final String ELEMENT = "x";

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
        return null;
    }

}
