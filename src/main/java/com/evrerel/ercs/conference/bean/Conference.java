/*
 * Holds the state of one phone conference: the host's number and contact, the conference id and
 * virtual number, the participants other than the host (a list plus a phone-keyed map of
 * contacts), and a phone-keyed map of per-participant status details. The state is filled in one
 * of three ways: from a conference created here (initConferenceBySelf), from a push
 * (initConferenceByPush), or from a query result JSON string (updateParticipantInfo(String)).
 * Later invites and pushes keep it current. Most updates change the list and the map together, and
 * membership checks go through the map. clear() resets everything so the object can be reused.
 */
package com.evrerel.ercs.conference.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.conference.constant.ConfConstant;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The profile field is read from AccountManager once, when the object is built, and is then used
 * by isHost and by the self-removal in initConferenceBySelf.
 */
public class Conference {

    /**
     *  主持人号码
     */
    public String hostPhone = "";
    /**
     * 会议ID
     */
    public String conferenceId = "";
    /**
     * 会议虚拟号
     */
    public String conferencePhone = "";
    /**
     * 自己
     */
    public Account profile = AccountManager.getInstance().getAccount();
    /**
     * 主持人
     */
    private Contact hostContact = null;
    /**
     * 与会人员列表 ，不包括主持人
     */
    private List<Contact> list = new ArrayList<>();
    /**
     * 参会人员对象集合(包括主持人)
     */
    private HashMap<String, Contact> map = new HashMap<String, Contact>();
    /**
     * 当前会议各参与人详细信息
     */
    private HashMap<String, ParticipantInfo> partipantMap = new HashMap<String, ParticipantInfo>();

    /**
     * Ids are reset to empty strings rather than null, so the equals calls in updateHostInfo and
     * isHost don't throw after a reset; profile is kept.
     */
    public void clear() {
        hostPhone = "";
        conferenceId = "";
        conferencePhone = "";
        hostContact = null;
        list.clear();
        map.clear();
        partipantMap.clear();
    }

    public Contact getHost() {
        return hostContact;
    }

    public List<Contact> getParticipantList() {
        return list;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * 创建会议成功，通过此初始化参会人员详情，将会议参会人员加入列表中
     * @param plist
     */
    public void initConferenceBySelf(List<Contact> plist, String hostPhone, String conferencePhone, String conferenceId) {
        // A null list returns with nothing changed. Nothing is cleared first, so map entries from
        // earlier calls stay.
        if (plist == null) return;

        // Holds the last position whose phone equals the account's own. For plist [A, self, B],
        // index becomes 1 and the list becomes [A, B], while the map keeps A, self and B.
        int index = -1;

        this.hostPhone = hostPhone;
        hostContact = ContactDaoHelper.getInstance().getContactByNum(hostPhone);
        this.conferencePhone = conferencePhone;
        this.conferenceId = conferenceId;

        for (int i = 0; i < plist.size(); i++) {
            Contact contact = plist.get(i);
            if (!map.containsKey(contact.getPhone())) {
                map.put(contact.getPhone(), contact);
            }
            //找到自己
            if (contact.getPhone().equals(profile.getPhone())) {
                index = i;
            }
        }

        //移除自己
        if (index != -1) {
            // The caller's list is changed in place and then adopted as the field, so later
            // changes through either reference are seen by both.
            plist.remove(index);
        }

        this.list = plist;
    }

    /**
     * 通过会议推送向本地通信录映射与会人员,加入列表中
     * @param plist
     */
    public void initConferenceByPush(List<ParticipantInfo> plist) {
        if (plist == null) return;
        // Everything is cleared, including hostPhone and conferenceId, which this method does not
        // set again. isHost stays false until updateHostInfo supplies a number.
        clear();
        for (ParticipantInfo partipmodel : plist) {
            Contact contactModel = null;
            contactModel = ContactDaoHelper.getInstance().getContactByNum(partipmodel.getPhoneNum());

            // A number with no local contact is left out of both the list and the map, so a later
            // push for it goes down the "new member" branch of updateParticipantInfo(List).
            if (contactModel != null) {
                // The caller becomes hostContact instead of joining the list, but it is still put
                // in the map.
                if (partipmodel.isIscaller()) {
                    hostContact = contactModel;
                } else {
                    list.add(contactModel);
                }
                map.put(partipmodel.getPhoneNum(), contactModel);
            }
        }
    }

    /**
     * 邀请用户后本地初始化参会人员
     * @param contactList 参会人员
     */
    public void addParticipantInfo(List<Contact> contactList) {
        // Deduplicates by phone through the map, so a number already present (including the own
        // number added by initConferenceBySelf) is not added twice.
        for (Contact participant : contactList) {
            if (!map.containsKey(participant.getPhone())) {
                map.put(participant.getPhone(), participant);
                list.add(participant);
            }
        }
    }

    /**
     * 更新主持人号码
     * @param hostPh
     */
    public void updateHostInfo(String hostPh) {
        // A null or empty number is ignored, and the contact lookup runs only when the number
        // actually changes.
        if (!TextUtils.isEmpty(hostPh)) { //如果主持人没有变则不更新
            if (!hostPhone.equals(hostPh)) {
                hostPhone = hostPh;
                hostContact = ContactDaoHelper.getInstance().getContactByNum(hostPhone);
            }
        }
    }

    /**
     * 通过查询接口初始化参会人员状态
     * @param members
     */
    public void updateParticipantInfo(String members) {

        // Rebuilds all three collections from a JSON array of objects carrying "number" and
        // "state". Unlike initConferenceByPush, the contact lookup result is added without a null
        // check.
        if (list != null) {
            list.clear();
        }
        map.clear();
        partipantMap.clear();
        JSONArray membersArray = JSONArray.parseArray(members);
        for (int i = 0; i < membersArray.size(); i++) {
            JSONObject memberObject = membersArray.getJSONObject(i);
            ParticipantInfo info = new ParticipantInfo(memberObject);
            String phone = memberObject.getString("number");
            // The host is skipped, so after this call the host has no entry in the list, the map
            // or the details map. hostPhone must already be set, or the host is added like any
            // other member.
            if (!phone.equals(hostPhone)) {
                Contact contact = ContactDaoHelper.getInstance().getContactByNum(phone);
                list.add(contact);
                map.put(phone, contact);
                partipantMap.put(phone, info);
            }
        }
    }

    /**
     * 通过会议推送更新参会人员详情
     * @param plist
     */
    public void updateParticipantInfo(List<ParticipantInfo> plist) {
        //update participant detail
        for (ParticipantInfo info : plist) {
            // The detail is stored for every entry, including the caller and deleted members.
            partipantMap.put(info.getPhoneNum(), info);

            //initiating members configuration is different from adding member
            if (!map.containsKey(info.getPhoneNum())) {
                if (!info.isIscaller() && !info.getStatus().equals(ConfConstant.DELETED)) {

                    Contact contact = ContactDaoHelper.getInstance().getContactByNum(info.getPhoneNum());
                    list.add(contact);
                    map.put(info.getPhoneNum(), contact);
                }
            } else if (info.getStatus().equals(ConfConstant.DELETED)) {
                Contact contact = map.get(info.getPhoneNum());
                list.remove(contact);
                map.remove(info.getPhoneNum());
            }
        }
    }

    /**
     * 查询在会人员详情
     * @param uid
     * @return
     */
    public ParticipantInfo getParticipantInfoByUid(String uid) {
        // The uid is used as the phone-number key of the details map; the result is null for
        // numbers never stored.
        return partipantMap.get(uid);
    }

    /**
     * 判断自己是不是主持人
     * @return
     */
    public boolean isHost() {
        // The empty check makes an unset host (for example after clear()) never count as the own
        // account.
        return hostPhone.equals(profile.getPhone()) && !hostPhone.equals("");
    }

    public String getConferenceId() {
        return conferenceId;
    }
}
