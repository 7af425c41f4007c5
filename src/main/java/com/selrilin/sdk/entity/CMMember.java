/*
 * Holds one group member's id, nickname and membership details. Id and nickname are set only by
 * the constructors. Equality and hashing use the id alone, which lets CMGroup.removeMember find a
 * member by id.
 */
package com.selrilin.sdk.entity;

public class CMMember {
    public static final String MEMBERID = "memberId";
    public static final String MEMBERNICK = "memberNick";
    private String memberId;
    private String memberNick;
    private String creationDate;
    private boolean needApprovalRequired;
    private String membership;

    public CMMember(String _memberId) {
        memberId = _memberId;
    }

    public CMMember(String _memberId, String _memberNick) {
        memberId = _memberId;
        memberNick = _memberNick;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMemberNick() {
        return memberNick;
    }

    public boolean isNeedApprovalRequired() {
        return needApprovalRequired;
    }

    public void setNeedApprovalRequired(boolean needApprovalRequired) {
        this.needApprovalRequired = needApprovalRequired;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setMemberShip(String membership) {
        this.membership = membership;
    }

    public String getMemberShip() {
        return membership;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same scheme as CMGroup: the hash depends on memberId only, so a null id hashes to 31.
        result = prime * result + ((memberId == null) ? 0 : memberId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CMMember other = (CMMember) obj;
        // Two members built with null ids compare equal. Nickname, date and membership are
        // ignored, so members with the same id but different nicknames are equal.
        if (memberId == null) {
            if (other.memberId != null)
                return false;
        } else if (!memberId.equals(other.memberId))
            return false;
        return true;
    }

}
