/*
 * Shows one conference member's details and lets the user mute or unmute, remove, re-invite or
 * call that member. initViewData reads everything from the launching Intent: conference number,
 * member username, the ConferenceMember parcel, access code, nick and tvName. It then draws the
 * avatar and passes the numeric status to updateState, which decides which controls are visible.
 * Later MemberStateChanged events for the same username re-run updateState, except while a mute
 * request is pending (isRefresh false). Each action calls the VoIP SDK or an async task and closes
 * the screen when it answers, except a failed mute, which keeps the screen open.
 */
package com.evrerel.ercs.talk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.talk.MemberStateChanged;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.asyncTask.InviteMsgTask;
import com.evrerel.ercs.talk.asyncTask.SetMemberactionTask;
import com.evrerel.ercs.talk.data.ConferenceMember;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.StringUtils;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.config.VoIPConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConferenceControlActivity extends BaseEventActivity {
    private static final MyLogger sLogger = MyLogger.getLogger(ConferenceControlActivity.class.getSimpleName());

    private String accessCode;
    private TextView tvMemberName, tvMemberId, tvMemberStatus, opMemberStatus;

    private ToggleButton btn_meeting_mute; //禁言
    private ImageView btn_meeting_calling;  //呼叫
    private RelativeLayout btn_triple_use;
    private RoundImageView userHead;

    private String conferNum;
    private String username;
    private Map<String, ?> appkeyMemberMap;
    private ConferenceMember member;
    private String tvName;

    private String creatorOldName = "";
    private String memberStatus;
    private String mute;
    private String nick;
    /**
     * When false, member-state events are ignored so the controls are not repainted; actionBanned
     * clears it and only its failure callback sets it back.
     */
    private boolean isRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metting_control);
        tvMemberName = (TextView) findViewById(R.id.tv_member_name);
        tvMemberId = (TextView) findViewById(R.id.tv_member_id);
        tvMemberStatus = (TextView) findViewById(R.id.tv_member_status_id);
        opMemberStatus = (TextView) findViewById(R.id.op_member_status_id);
        btn_meeting_mute = (ToggleButton) findViewById(R.id.btn_meeting_mute);
        btn_meeting_calling = (ImageView) findViewById(R.id.btn_meeting_calling);
        btn_triple_use = (RelativeLayout) findViewById(R.id.btn_trible_use);
        userHead = (RoundImageView) findViewById(R.id.user_head);
        initViewData();
    }

    private void initViewData() {
        Intent intent = getIntent();
        conferNum = intent.getStringExtra("call_number");
        username = intent.getStringExtra("username");
        member = intent.getParcelableExtra("member");
        tvName = intent.getStringExtra("tvName");
        accessCode = intent.getStringExtra("accessCode");
        // The Intent must carry a non-null "member" parcel, and its status must be a numeric
        // string because it is parsed below.
        memberStatus = member.getStatus();
        nick = intent.getStringExtra("nick");
        // Takes the part before the first underscore, e.g. "1234_56" gives "1234"; a username with
        // no underscore is used whole for the contact lookup.
        String phoneNum = username.split("_")[0];
        Contact contact = ContactDaoHelper.getInstance().getContactByNum(phoneNum);
        if (contact != null) {
            // A local contact supplies uid, avatar time and name for the avatar; otherwise an
            // empty uid, time 0 and the nick from the Intent are used.
            HeadImgCreate.getAvatarBitmap(userHead, contact.getUid(), contact.getAvatarTime(), contact.getName());
        } else {
            HeadImgCreate.getAvatarBitmap(userHead, "", 0, nick);
        }
        tvMemberId.setText(username.split("_")[0]);
        tvMemberName.setText(nick);

        // Throws NumberFormatException if the status is not an integer.
        int status = Integer.parseInt(memberStatus);
        updateState(status);
    }

    /**
     * Resolves the id sent to the server. A non-empty appKeyPhone on the member always wins.
     * Otherwise the appkey is appended only when the id contains "_" and does not start with "0".
     * Example: "1234_56" becomes "1234_56" plus VoIPConfig.appkey, while "0123_4" and "1234" are
     * returned unchanged, as are null and empty.
     */
    private String getMemberIdWithAppkey(String member) {
        if (!TextUtils.isEmpty(this.member.getAppKeyPhone())) {
            member = this.member.getAppKeyPhone();
        } else if(!TextUtils.isEmpty(member)) {
            if( !member.startsWith("0")  && member.contains("_")){
                member = member +VoIPConfig.appkey;
            }
        }
        return member;
    }

    /**
     * Requests the opposite of the member's mute flag as it was when the screen opened: mute 0
     * sends "1", any other value sends "0".
     */
    public void actionBanned(View view) {
        if (member.getMute() == 0) {
            mute = "1";
        } else {
            mute = "0";
        }
        // Blocks event-driven repaints until the request answers, so a state event cannot
        // overwrite the mute controls meanwhile.
        isRefresh = false;
        sLogger.w("accessCode:" + accessCode + " member：" + getMemberIdWithAppkey(username));
        // The creator is the user (phone_corpId, only the creator opens this screen), as in the other operate_* calls.
        SetMemberactionTask setMemberactionTask = new SetMemberactionTask(accessCode, getMemberIdWithAppkey(username),
                StringUtils.getStringWithAppkey(AccountManager.getInstance().getAccount().getPhone() + "_"
                        + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()), "", mute, new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                // The target value set above decides which label and toast are shown; the toast
                // falls back to username when nick is null.
                if (mute.equals("1")) {
                    btn_meeting_mute.setChecked(true);
                    opMemberStatus.setText("解除禁言");
                    showToast("已禁言\"" + (nick == null ? username : nick) + "\"");
                } else {
                    btn_meeting_mute.setChecked(false);
                    opMemberStatus.setText("禁言");
                    showToast("已解除禁言\"" + (nick == null ? username : nick) + "\"");
                }
                // The screen closes on success, so member.getMute() is never read again with the
                // stale value.
                finish();

            }

            @Override
            public void onFailed(int errorId, String error) {
                showToast(error);
                // Only a failure re-enables refreshes, because the screen stays open in that case.
                isRefresh = true;
            }
        });
        setMemberactionTask.execute("");
    }

    public void actionKick(View view) {
        // conferNum must parse as a long; otherwise the exception is thrown before any request is
        // sent.
        long num = Long.parseLong(conferNum);
        sLogger.w("num:" + num + " member：" + getMemberIdWithAppkey(username));
        // Removal uses the appkey-adjusted id from getMemberIdWithAppkey.
        VoIPManager.getInstance().kickMemberFromConference(num, getMemberIdWithAppkey(username), new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                showToast("此人从与会人列表中删除，不能再主动入会");
                Intent intent = new Intent();
                intent.putExtra("username", username);
                // The caller receives the kicked username so it can drop that member from its list.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailed(int errorId, String error) {
                showToast(error);
                // A failure closes the screen without setting a result, so the caller keeps the
                // member.
                finish();
            }
        });

    }

    public void actionInviteAgain(View view) {
        // The task is built with the current user's id, and the body with tvName and this member's
        // username is added before execute.
        final String me = AccountManager.getInstance().getAccount().getUserId();
        InviteMsgTask inviteMsgTask = new InviteMsgTask(me, new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                showToast("已发出邀请短信");
                finish();
            }

            @Override
            public void onFailed(int errorId, String error) {
                showToast(error);
                finish();
            }
        });
        inviteMsgTask.addEntityBody(tvName, username);
        inviteMsgTask.execute();

    }

    public void actionCall(View view) {
        List<String> memberList = new ArrayList<>();
        // A one-element list holding the raw username, not the appkey-adjusted id used by kick and
        // mute.
        memberList.add(username);
        long num = Long.parseLong(conferNum);
        VoIPManager.getInstance().inviteMembersToConference(num, memberList, new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                showToast("已发起呼叫");
                finish();
            }

            @Override
            public void onFailed(int errorId, String error) {
                showToast(error);
                finish();
            }
        });
    }

    public void finish() {
        super.finish();
    }

    public void doBack(View view) {
        finish();
    }

    /**
     * Only MemberStateChanged events are handled, and only when numPhone equals the full username,
     * including its "_" suffix.
     */
    public void onEventMainThread(IEventType event) {
      if (event instanceof MemberStateChanged) {
            MemberStateChanged eventInfo = (MemberStateChanged) event;
            if (username.equals(eventInfo.numPhone)&&isRefresh) {
                updateState(eventInfo.callState);
            }
        }
    }

    /**
     * Maps a status code to controls. Codes 1 and 2 show a disabled call button, and 3 shows the
     * mute toggle. Codes 4, 5, 7, 9 and 10 show an enabled call button, while 6 and 8 hide every
     * action. Any other code leaves the views as they were.
     */
    private void updateState(int status) {
        switch (status) {
            case 1:
            case 2:
                btn_meeting_mute.setVisibility(View.GONE);
                btn_meeting_calling.setVisibility(View.VISIBLE);
                // The call button stays visible but cannot be pressed while the member is already
                // being called.
                btn_meeting_calling.setEnabled(false);
                tvMemberStatus.setText("呼叫中");
                btn_triple_use.setVisibility(View.VISIBLE);
                opMemberStatus.setVisibility(View.VISIBLE);
                opMemberStatus.setText("呼叫");
                break;
            case 3://在会
                btn_meeting_mute.setVisibility(View.VISIBLE);
                btn_meeting_calling.setVisibility(View.GONE);
                tvMemberStatus.setText("会议中");
                btn_triple_use.setVisibility(View.VISIBLE);
                opMemberStatus.setVisibility(View.VISIBLE);
                // The toggle follows the mute flag from the launch parcel, not from the event, so
                // a later change on the server is not reflected here.
                if(member.getMute() == 0){
                    btn_meeting_mute.setChecked(false);
                    opMemberStatus.setText("禁言");
                } else {
                    btn_meeting_mute.setChecked(true);
                    opMemberStatus.setText("解除禁言");
                }

                break;
            case 4:
            case 5:
            case 7:
                btn_meeting_mute.setVisibility(View.GONE);
                btn_meeting_calling.setVisibility(View.VISIBLE);
                btn_meeting_calling.setEnabled(true);
                tvMemberStatus.setText("未接听");
                btn_triple_use.setVisibility(View.VISIBLE);
                opMemberStatus.setVisibility(View.VISIBLE);
                opMemberStatus.setText("呼叫");
                break;
            case 6://未注册
                btn_meeting_mute.setVisibility(View.GONE);
                btn_meeting_calling.setVisibility(View.GONE);
                tvMemberStatus.setText("未注册");
                // Statuses 6 and 8 hide the action row and operation label. Any other handled
                // status makes them visible again.
                btn_triple_use.setVisibility(View.GONE);
                opMemberStatus.setVisibility(View.GONE);
                break;
            case 8://未登录
                btn_meeting_mute.setVisibility(View.GONE);
                btn_meeting_calling.setVisibility(View.GONE);
                tvMemberStatus.setText("未登录");
                btn_triple_use.setVisibility(View.GONE);
                opMemberStatus.setVisibility(View.GONE);
                break;
            case 9:
            case 10:
                btn_meeting_mute.setVisibility(View.GONE);
                btn_meeting_calling.setVisibility(View.VISIBLE);
                btn_meeting_calling.setEnabled(true);
                tvMemberStatus.setText("已挂断");
                btn_triple_use.setVisibility(View.VISIBLE);
                opMemberStatus.setVisibility(View.VISIBLE);
                opMemberStatus.setText("呼叫");
                break;
        }
    }

    /**
     * Uses the application context, so the toast does not hold a reference to this Activity after
     * finish().
     */
    protected void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
