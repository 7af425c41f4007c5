/*
 * Keeps the conference member state that conference event results bring in and passes it on to
 * member-update listeners. getConferenceEvent, also reached through addToTaskQueue, hands a
 * callback to ConferenceUtil. For each non-empty result, the non-null members are buffered in
 * MEETING_MEMBERS and sent by notice to every registered listener as a snapshot with the latest
 * subject. They are then merged by username into MEETING_ALL_MEMBERS on a background thread, which
 * getConferenceMemberIdsByUserName reads to map usernames to member ids. The lists and subject are
 * static, so they are shared by any instance getInstance returns; destroy empties them, drops the
 * listeners and clears the instance.
 */
package com.mobile.voip.sdk.api.utils;

import android.text.TextUtils;

import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPConferenceMemberStatusCallBack2;
import com.mobile.voip.sdk.model.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConferenceEventManager {

    private static final MyLogger LOGGER = MyLogger.getLogger("ConferenceEventManager");
    /**
     * Buffer of members not yet delivered; notice empties it only after handing a copy to at least
     * one listener, so with no listener members accumulate and go out together with the next
     * result.
     */
    private static final List<Member> MEETING_MEMBERS = new CopyOnWriteArrayList<Member>();
    private static String subject = null;
    /**
     * Merged list with one entry per username; a later result for a known username overwrites only
     * its memberId.
     */
    private final static List<Member> MEETING_ALL_MEMBERS = new CopyOnWriteArrayList<Member>();

    private ConferenceEventManager() {
        MEETING_MEMBERS.clear();
        MEETING_ALL_MEMBERS.clear();
    }

    private static ConferenceEventManager mInstance = null;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance; after destroy the next call builds a fresh one, whose constructor
     * clears the static lists again.
     */
    public static ConferenceEventManager getInstance() {
        if (mInstance == null) {
            synchronized (ConferenceEventManager.class) {
                if (mInstance == null) {
                    mInstance = new ConferenceEventManager();
                }
            }
        }
        return mInstance;
    }

    private final Collection<VoIP.OnMemberUpdatedListener> memberUpdatedListeners = new CopyOnWriteArrayList<VoIP.OnMemberUpdatedListener>();

    public void setConferenceEndListener(VoIP.OnConferenceEndListener callBack) {
        if (callBack == null) {
            throw new NullPointerException("回调接口不能为null");
        }
    }

    public void addConferenceUpdateListener(VoIP.OnMemberUpdatedListener callBack) {
        if (callBack == null) {
            throw new NullPointerException("回调接口不能为null");
        }
        // Duplicates are skipped, so a listener added twice is still called once per result.
        if (!memberUpdatedListeners.contains(callBack)) {
            memberUpdatedListeners.add(callBack);
        }
    }

    public void removeConferenceUpdateListener(VoIP.OnMemberUpdatedListener callBack) {
        memberUpdatedListeners.remove(callBack);
    }

    public void destroy() {
        LOGGER.d("destroy");
        memberUpdatedListeners.clear();
        MEETING_MEMBERS.clear();
        MEETING_ALL_MEMBERS.clear();
        mInstance = null;
    }

    public void clearMembers() {
        MEETING_ALL_MEMBERS.clear();
    }

    /**
     * Order matters: members are buffered before notice so it has something to send, and the merge
     * into the all-members list starts only after delivery; the subject is overwritten by each
     * non-empty result.
     */
    public synchronized void getConferenceEvent(String bodyParam, int eventSize) {
        ConferenceUtil.getConferenceEvent(new VoIPConferenceMemberStatusCallBack2() {
            @Override
            public void onResult(String subject, List<Member> members, int margin) {
                if (members == null || members.size() == 0) {
                    return;
                }
                for (Member meetingMember : members) {
                    if (meetingMember == null) {
                        continue;
                    }
                    MEETING_MEMBERS.add(meetingMember);
                }
                ConferenceEventManager.subject = subject;
                notice(margin);
                collectAllMembers(members);
            }
        }, bodyParam, eventSize);
    }

    public synchronized void addToTaskQueue(String bodyParam) {
        // Same request with an event size of 1.
        getConferenceEvent(bodyParam, 1);
    }

    public synchronized void onKickedOut(String conferenceId, String memberId) {
        for (VoIP.OnMemberUpdatedListener l : memberUpdatedListeners) {
            if (l != null) {
                l.onKicked(conferenceId, memberId);
            }
        }
    }

    /**
     * Listeners get a copy, so clearing the buffer afterwards leaves their list intact; e.g. two
     * buffered members and one listener give that listener a list of 2 and an empty buffer.
     */
    private synchronized void notice(int margin) {
        if (MEETING_MEMBERS == null || MEETING_MEMBERS.size() == 0) {
            return;
        }
        if (memberUpdatedListeners != null && memberUpdatedListeners.size() > 0) {
            List<Member> meetingMembers = new CopyOnWriteArrayList<Member>();
            meetingMembers.clear();
            meetingMembers.addAll(MEETING_MEMBERS);
            for (VoIP.OnMemberUpdatedListener l : memberUpdatedListeners) {
                if (l != null) {
                    l.onResult(subject, meetingMembers);
                }
            }
            MEETING_MEMBERS.clear();
        }
    }

    /**
     * Unknown usernames and members with an empty id are logged and skipped, so the result keeps
     * input order but can be shorter, and is empty for null or empty input; e.g. ["a","b"] with
     * only "a" known under id "7" gives ["7"]. It reads the merged list without its lock, so a
     * merge still running may not be visible yet.
     */
    public List<String> getConferenceMemberIdsByUserName(List<String> usernameList) {
        List<String> userIds = new ArrayList<String>();

        if (usernameList != null && usernameList.isEmpty() == false) {

            for (String username : usernameList) {
                Member m = getMemberByUsername(username);
                if (m == null) {
                    LOGGER.e("getConferenceMemberIdsByUserName:username=" + username + " not find  id" + "\n");
                    continue;
                }

                if (TextUtils.isEmpty(m.getMemberId())) {
                    LOGGER.e("getConferenceMemberIdsByUserName:username=" + username + " not find  id=" + m.getMemberId
                            () + "\n");
                    continue;
                }
                LOGGER.e("getConferenceMemberIdsByUserName:username=" + username + " memberId=" + m.getMemberId() +
                        "\n");

                userIds.add(m.getMemberId());
            }
        }

        return userIds;
    }

    /**
     * Linear scan returning the first member whose username equals the argument, or null for an
     * empty username or no match.
     */
    private Member getMemberByUsername(String username) {

        Member resultMember = null;
        if (TextUtils.isEmpty(username) == false) {
            for (Member m : MEETING_ALL_MEMBERS) {

                if (m != null && username.equals(m.getUserName())) {
                    resultMember = m;
                    break;
                }
            }
        }

        return resultMember;
    }

    private void collectAllMembers(final List<Member> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // Runs on a new thread holding the MEETING_ALL_MEMBERS lock, so merges from overlapping
        // results happen one after another; members with an empty username are ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MEETING_ALL_MEMBERS) {
                for (Member item : members) {
                    if (item == null) {
                        continue;
                    }
                    String username = item.getUserName();
                    if (TextUtils.isEmpty(username) == false) {
                        Member member = getMemberByUsername(username);
                        if (member == null) {
                            // not find, add
                            LOGGER.e("collectAllMembers:add  username=" + username + "\n");
                            MEETING_ALL_MEMBERS.add(item);
                        } else {
                            // 由于我们只需要更改memberid信息，所以，这里就只修改这个字段
                            member.setMemberId(item.getMemberId());
                            LOGGER.e("collectAllMembers:username=" + username + "is existed" + "memberId is:" + item
                                    .getMemberId() + "\n");
                        }
                    }
                }
                }

            }
        }).start();
    }

}
