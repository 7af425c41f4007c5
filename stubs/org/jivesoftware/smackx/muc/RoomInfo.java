/*
 * Stand-in for org.jivesoftware.smackx.muc.RoomInfo of the modified Smack 4.0.x that the vendored
 * com.selrilin.sdk was written against. It keeps the stock 4.0.7 members (built from a disco#info
 * answer) and adds what the IM server's group property query answers (see
 * MultiUserChat.getGroupInfo/getGroupName): group name, type, member limit, creation date and
 * members. Written from the SDK's callers.
 */
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

import com.selrilin.sdk.entity.CMMember;

/**
 * What is known about a group.
 */
public class RoomInfo {

    private String room;
    private String description = "";
    private String subject = "";
    private int occupantsCount = -1;
    private boolean membersOnly;
    private boolean moderated;
    private boolean nonanonymous;
    private boolean passwordProtected;
    private boolean persistent;

    private String roomName;
    private String roomType;
    private int maxNum = -1;
    private String createDate;
    private List<CMMember> memberList = new ArrayList<CMMember>();

    RoomInfo(DiscoverInfo info) {
        this.room = info.getFrom();
        this.membersOnly = info.containsFeature("muc_membersonly");
        this.moderated = info.containsFeature("muc_moderated");
        this.nonanonymous = info.containsFeature("muc_nonanonymous");
        this.passwordProtected = info.containsFeature("muc_passwordprotected");
        this.persistent = info.containsFeature("muc_persistent");
        Form form = Form.getFormFrom(info);
        if (form != null) {
            description = firstValue(form, "muc#roominfo_description", description);
            subject = firstValue(form, "muc#roominfo_subject", subject);
            String occupants = firstValue(form, "muc#roominfo_occupants", null);
            if (occupants != null) {
                try {
                    occupantsCount = Integer.parseInt(occupants.trim());
                } catch (NumberFormatException e) {
                    occupantsCount = -1;
                }
            }
        }
        for (DiscoverInfo.Identity identity : info.getIdentities()) {
            if (identity.getName() != null) {
                roomName = identity.getName();
                break;
            }
        }
    }

    RoomInfo(String room, String roomName, String roomType, int maxNum, String createDate,
            List<CMMember> members) {
        this.room = room;
        this.roomName = roomName;
        this.roomType = roomType;
        this.maxNum = maxNum;
        this.createDate = createDate;
        if (members != null) {
            this.memberList = new ArrayList<CMMember>(members);
        }
    }

    private static String firstValue(Form form, String variable, String defValue) {
        FormField field = form.getField(variable);
        if (field == null || field.getValues().isEmpty()) {
            return defValue;
        }
        return field.getValues().get(0);
    }

    public String getRoom() {
        return room;
    }

    public String getDescription() {
        return description;
    }

    public String getSubject() {
        return subject;
    }

    public int getOccupantsCount() {
        return occupantsCount;
    }

    public boolean isMembersOnly() {
        return membersOnly;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean isNonanonymous() {
        return nonanonymous;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * The group's name, or null when unknown.
     */
    public String getRoomName() {
        return roomName;
    }

    public String getRoomType() {
        return roomType;
    }

    /**
     * The member limit, or -1 when unknown.
     */
    public int getMaxNum() {
        return maxNum;
    }

    public String getCreateDate() {
        return createDate;
    }

    /**
     * The members with their affiliation as membership (a copy); empty when unknown.
     */
    public List<CMMember> getMemberList() {
        return new ArrayList<CMMember>(memberList);
    }
}
