/*
 * Full-screen VoIP call screen that mirrors the state of the shared RCSPhoneManager singleton.
 * onCreate reads the target number, binds views, wires buttons and registers as the manager's
 * listener, then initDatas either shows an ongoing call or starts an outgoing one. Manager
 * callbacks post to a Handler that calls onRefreshView, which sets buttons and status text per
 * PhoneState. Speaker and mute state live in PhoneViewHelper.isSpeakeron and the manager's isMute,
 * so a reopened screen shows the current audio setup. finish makes sure the main tab exists and
 * brings back the floating call view that onResume hid.
 */
package com.evrerel.ercs.phone.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.base.activity.FrameworkActivityManager;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.conference.asynctask.CommonUtil;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.phone.PhoneViewHelper;
import com.evrerel.ercs.phone.RCSPhoneManager;

public class VoipPhoneActivity extends BaseEventActivity implements RCSPhoneManager.PhoneStateChangedCallback  {

    /**
     * Process-wide call manager; every refresh reads the current state and details from it.
     */
    RCSPhoneManager _manager = RCSPhoneManager.getInstance();

    /**
     * the number want to phone to, may be null when receive the phone.
     */
    String number = null;

    //button pickUp
    ImageView btPickup = null;
    //button hangUp
    ImageView btHangup = null;
    //button speaker on
    ImageView btSpeakon = null;
    //button mute
    ImageView btMute = null;
    //show description text
    TextView txDecs = null;
    //show user name
    TextView txNameCenter = null;
    //user head picture
    RoundImageView icon = null;

    /**
     * Shown while the speaker is off and hidden while it is on.
     */
    TextView speakon_toast = null;

    /**
     * Gets 45 dp side margins when dialing out and 65 dp otherwise, and is hidden on ERROR.
     */
    View btn_container;

    View muteContainer = null;
    View speakonConatainer = null;
    /**
     * frombg and tobg are swapped by updateSoundBtns; tobg is visible only for an incoming call.
     */
    View frombg = null;
    View tobg = null;

    Conversation conversation = null;

    /**
     * start a phone activity with the user address
     *
     * @param address the address, may be empty
     */
    public static void startPhoneActivity(String address) {
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; the transition
        // override only applies when the context is an Activity.
        Context c = RCSApp.getInstance();
        Intent intent = new Intent(c, VoipPhoneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without the extra, number is null in onCreate, and initDatas closes the screen unless a
        // call is already in progress.
        if (!TextUtils.isEmpty(address)) {
            intent.putExtra("number", address);
        }
        c.startActivity(intent);
        if (c instanceof Activity){
            ((Activity) c).overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * Adds no NEW_TASK flag, so the context is expected to be an Activity.
     */
    public static void startPhoneActivity(Context context, String address) {
        Context c = context;
        Intent intent = new Intent(c, VoipPhoneActivity.class);
        if (!TextUtils.isEmpty(address)) {
            intent.putExtra("number", address);
        }
        c.startActivity(intent);
        if (c instanceof Activity){
            ((Activity) c).overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * action with net checked. if no network, it will show a toast;
     *
     * @param context           the activity
     * @param destinationNumber the destination number.nullable
     */
    public static void actionWithCheckNet(Activity context, String destinationNumber) {
        RCSPhoneManager.DetailHolder holder = RCSPhoneManager.getInstance().getDetail();
        // Blocks only a different, non-null number while a call is active. Example: state Talking,
        // holder.number "a", destination "b" shows the toast and returns. A null or equal number
        // just reopens the screen for the current call.
        if (holder.state != RCSPhoneManager.PhoneState.Normal && destinationNumber != null && !destinationNumber.equals(holder.number)) {
            Toast.makeText(context,"您正在通话中,不能拨打语音通话...",Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetUtil.getNetworkState(context)) {
            VoipPhoneActivity.startPhoneActivity(context, destinationNumber);
        } else {
            Toast.makeText(context,"无网络连接...",Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the call screen can wake the screen and show over the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_voip_phone);
        // Read before initViews, because updateView inside it picks the margin from number.
        number = getIntent().getStringExtra("number");
        initViews();
        attachViews();
        // Order matters: initViews binds the fields that attachViews and initDatas dereference.
        initDatas();
    }

    private void initDatas() {
        RCSPhoneManager.PhoneState state = _manager.getDetail().state;
        // A call is already in progress, so the screen only renders it and dials nothing.
        if (state != RCSPhoneManager.PhoneState.Normal) {
            onRefreshView(state);
        } else {
            //nothing to call
            if (TextUtils.isEmpty(number)) {
                finish();
                return;
            }
            if (NetUtil.getNetworkState(this)) {
                // On mobile data the screen shows Calling first and asks for confirmation. Cancel
                // closes it and saves a redial hint message; continue dials. On Wi-Fi it dials at
                // once, and with no network it dials nothing here.
                if (!NetUtil.isWifi(this)) {
                    //设置当前状态
                    onRefreshView(RCSPhoneManager.PhoneState.Calling);
                    //提示当前Net环境
                    Dialog dialog = DialogFactory.getConfirmDialog(this, "非Wi-Fi网络环境可能会消耗一定流量 " ,
                            "取消", "继续", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            RCSPhoneManager.getInstance().saveTextMessageAndReadyToSend(true, true, VoipPhoneActivity.this.number, "已取消，点击重拨");
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RCSPhoneManager.getInstance().doCall(VoipPhoneActivity.this.number, null);
                        }
                    });
                    dialog.show();
                } else {
                    RCSPhoneManager.getInstance().doCall(number, null);
                }
            }
        }
        // Uses the intent number for outgoing calls and falls back to the manager's number for
        // incoming ones.
        if(number!=null)
            updateContact(number);
        else if(_manager.getDetail().number!=null)
            updateContact(_manager.getDetail().number);
    }
    private void updateContact(String phone){
        if(!TextUtils.isEmpty(phone)){
            // Looks up the contact by the part before the first underscore, e.g. "1001_x" gives
            // "1001"; with no match the layout's default name and avatar stay.
            Contact contact = ContactDaoHelper.getInstance().getContactByUid(phone.split("_")[0]);
            if(contact!=null) {
                txNameCenter.setText(contact.getName());
                HeadImgCreate.getAvatarBitmap(icon, contact.getUid(), 0l, contact.getName());
            }
        }
    }

    private void initViews() {
        txDecs = (TextView)findViewById(R.id.desc);
        icon = (RoundImageView) findViewById(R.id.head_iv);
        btHangup = (ImageView) findViewById(R.id.hangup);
        btPickup = (ImageView) findViewById(R.id.pickup);
        txNameCenter = (TextView) findViewById(R.id.nameCenter);
        btMute = (ImageView) findViewById(R.id.mute);
        btSpeakon = (ImageView) findViewById(R.id.speakon);
        speakon_toast = (TextView) findViewById(R.id.speakon_toast);
        btn_container = findViewById(R.id.btn_container);
        muteContainer = findViewById(R.id.mute_container);
        speakonConatainer = findViewById(R.id.speakon_container);
        frombg = findViewById(R.id.voipbg);
        tobg = findViewById(R.id.wave);
        // Runs last, because it reads the views bound above.
        updateView();
    }

    private void updateView() {
        // dip2px turns dp into pixels for the current screen density.
        if(number != null || _manager.getDetail().isCaller){
            setContainerMargin(CommonUtil.dip2px(this, 45));
        }else{
            setContainerMargin(CommonUtil.dip2px(this, 65));
        }

        // Icons come from the shared speaker and mute flags so they match the live audio state.
        btSpeakon.setImageResource(PhoneViewHelper.isSpeakeron ? R.drawable.tel_button_ampltfy_on : R.drawable.tel_button_ampltfy_off);
        btMute.setImageResource(_manager.isMute ? R.drawable.tel_button_mute_on : R.drawable.tel_button_mute_off);
        speakon_toast.setVisibility(PhoneViewHelper.isSpeakeron ? View.GONE : View.VISIBLE);
    }

    private void setContainerMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btn_container.getLayoutParams();
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        btn_container.setLayoutParams(lp);
    }

    /**
     * Talking enables speaker and mute; Calling enables only the speaker; every other state dims
     * both to 0.4 alpha and disables them.
     */
    private void updateSoundBtns() {
        RCSPhoneManager.PhoneState state = _manager.getDetail().state;
        if (state == RCSPhoneManager.PhoneState.Talking) {
            speakonConatainer.setEnabled(true);
            speakonConatainer.setAlpha(1.0f);
            btSpeakon.setEnabled(true);
            muteContainer.setEnabled(true);
            muteContainer.setAlpha(1.0f);
            btMute.setEnabled(true);
        } else {
            speakonConatainer.setEnabled(state == RCSPhoneManager.PhoneState.Calling);
            btSpeakon.setEnabled(state == RCSPhoneManager.PhoneState.Calling);
            speakonConatainer.setAlpha(state == RCSPhoneManager.PhoneState.Calling ? 1.0f : 0.4f);
            muteContainer.setEnabled(false);
            muteContainer.setClickable(false);
            btMute.setEnabled(false);
            muteContainer.setAlpha(0.4f);
        }
        if(state == RCSPhoneManager.PhoneState.CallComming){
            frombg.setVisibility(View.INVISIBLE);
            tobg.setVisibility(View.VISIBLE);
        }else{
            frombg.setVisibility(View.VISIBLE);
            tobg.setVisibility(View.GONE);
        }
    }

    private void attachViews() {
        btPickup.setOnClickListener(pickCallback);
        btHangup.setOnClickListener(hangupCallback);
        btMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the manager's mute flag and redraws the icon from the value it now holds.
                _manager.setMute(!_manager.isMute);
                btMute.setImageResource(_manager.isMute ? R.drawable.tel_button_mute_on : R.drawable.tel_button_mute_off);
            }
        });
        btSpeakon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the audio route, then redraws the icon and hint from
                // PhoneViewHelper.isSpeakeron after the change.
                PhoneViewHelper.changeAudioMode(RCSApp.getInstance(), !PhoneViewHelper.isSpeakeron);
                btSpeakon.setImageResource(PhoneViewHelper.isSpeakeron ? R.drawable.tel_button_ampltfy_on : R.drawable.tel_button_ampltfy_off);
                speakon_toast.setVisibility(PhoneViewHelper.isSpeakeron ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without hanging up; finish then shows the floating call view.
                finish();
            }
        });
        // Balanced by removeListener in onDestroy.
        _manager.addListener(this,this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        RCSPhoneManager.PhoneState state = _manager.getDetail().state;
        // Back is consumed while dialing, ringing or talking, so only the back icon or hang-up can
        // leave.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (state == RCSPhoneManager.PhoneState.Calling || state == RCSPhoneManager.PhoneState.CallComming || state == RCSPhoneManager.PhoneState.Talking) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        _manager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    /**
     * Message 0 refreshes the view from the manager's state; -1 closes the screen unless
     * _talkingDialog is showing.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://refresh
                    onRefreshView(_manager.getDetail().state);
                    break;
                case -1://finish
                    if (_talkingDialog == null || !_talkingDialog.isShowing())
                        finish();
                    break;
                default:break;
            }
        }
    };

    @Override
    public void onStateChanged(RCSPhoneManager.PhoneState newState, RCSPhoneManager.PhoneState oldState) {
        if (newState != RCSPhoneManager.PhoneState.Normal) {
            // A new non-Normal state cancels a pending auto-close, so a finish queued by an
            // earlier call end cannot close an active call.
            handler.removeMessages(-1);
        }
        handler.sendEmptyMessage(0);

    }

    @Override
    public void onTalking(int seconds) {
        // Refreshes on each tick only while talking, so the elapsed time text updates.
        if(_manager.getDetail().state == RCSPhoneManager.PhoneState.Talking)
            onRefreshView(RCSPhoneManager.PhoneState.Talking);

    }

    private void onRefreshView(RCSPhoneManager.PhoneState newState) {
        // The sound buttons and background are updated first for every state, then the
        // state-specific changes are applied.
        updateSoundBtns();
        switch (newState) {
            case CallComming:
                //come call
                btHangup.setAlpha(1.0f);
                btHangup.setEnabled(true);
                btPickup.setEnabled(true);
                btPickup.setVisibility(View.VISIBLE);
                speakonConatainer.setVisibility(View.GONE);
                muteContainer.setVisibility(View.GONE);
                txDecs.setText("来电...");
                break;
            case ERROR:
                txDecs.setText("拨号失败");
                btn_container.setVisibility(View.GONE);
                break;
            case Normal:
                //call ended
                btHangup.setEnabled(false);
                btHangup.setAlpha(0.4f);
                btPickup.setAlpha(0.4f);
                btPickup.setEnabled(false);

                // Keeps a description that already says hung up, cancelled, failed or rejected
                // (e.g. one set by hangupCallback); otherwise it reports that the other side hung
                // up.
                String des = txDecs.getText().toString();

                if (!(des.contains("挂断") ||des.contains("取消") || des.contains("失败") || des.contains("拒绝"))) {
                    txDecs.setText("对方已挂断...");
                }
                // Closes after 2000 ms unless the manager reports a HangupByOpposite state.
                if (!_manager.isHasState(RCSPhoneManager.PhoneState.HangupByOpposite)) {
                    handler.sendEmptyMessageDelayed(-1, 2000);
                }
                break;
            case Calling:
                //calling show state
                btHangup.setAlpha(1.0f);
                btHangup.setEnabled(true);
                btPickup.setVisibility(View.GONE);
                txDecs.setText("正在呼叫...");
                // Tag 2 makes the first tick compute (2+1)%3=0, so the dots cycle 1, 2, 3.
                // removeCallbacks keeps repeated Calling refreshes from starting a second chain.
                txDecs.setTag(2);
                handler.removeCallbacks(callingDesTask);
                handler.postDelayed(callingDesTask,1000);
                break;
            case Talking:
                //to talk
                btHangup.setAlpha(1.0f);
                btHangup.setEnabled(true);
                btPickup.setVisibility(View.GONE);
                speakonConatainer.setVisibility(View.VISIBLE);
                muteContainer.setVisibility(View.VISIBLE);
                // An incoming call switches to the caller layout once it is answered, so
                // updateView recomputes the margins and icons.
                if(!_manager.getDetail().isCaller)
                    updateView();
                txDecs.setText(""+_manager.getDetail().getTimeString());
                break;
            case HangupByOpposite:
                // If the call had reached Talking, hang-up is dimmed and disabled; otherwise it
                // stays active.
                boolean isPick = _manager.isHasState(RCSPhoneManager.PhoneState.Talking);
                btHangup.setAlpha(isPick ? 0.4f : 1.0f);
                btHangup.setEnabled(!isPick);
                btPickup.setVisibility(View.GONE);
                break;
            case TIMEOUT:
                txDecs.setText("已挂断");
                break;
            default:
                break;
        }
    }

    // animates the trailing dots of the calling text every second while calling
    private Runnable callingDesTask = new Runnable() {
        @Override
        public void run() {
            // The chain stops rescheduling itself once the state leaves Calling. Example: tag 0
            // becomes 1, giving two dots and one space.
            if(_manager.getDetail().state == RCSPhoneManager.PhoneState.Calling){
                int tag = (int)txDecs.getTag();
                tag = ++tag % 3;
                txDecs.setTag(tag);
                StringBuilder text = new StringBuilder("正在呼叫");
                for (int i = 0;i<3;i++){
                    if(i<=tag)
                        text.append(".");
                    else
                        text.append(" ");
                }
                txDecs.setText(text);
                handler.postDelayed(callingDesTask,1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the floating call view while this screen is in front; finish shows it again.
        _manager.updateFloatView(false);
    }

    private final View.OnClickListener hangupCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels the auto-close. A caller, or a call with time > 0, gets "hung up" and an
            // unanswered incoming call gets "rejected". Both words survive the later Normal
            // refresh. v is never read, so a null view is accepted.
            handler.removeMessages(-1);
            RCSPhoneManager.DetailHolder holder = _manager.getDetail();
            txDecs.setText((holder.isCaller || holder.time >0) ? "已挂断..." : "已拒绝...");
            RCSPhoneManager.getInstance().hangUpCall();
            btHangup.setAlpha(DISABLE_ALPHA);
        }
    };

    @Override
    public void finish() {
        // Starts MainTabActivity if it is not on the activity stack, so closing the call screen
        // still leaves the main screen.
        FrameworkActivityManager.getInstance().popActivity(this);
        if (!FrameworkActivityManager.getInstance().isExistTargetClass(MainTabActivity.class)) {
            MainTabActivity.startFromLoginActivity(this);
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        _manager.updateFloatView(true);
    }

    /**
     * Alpha for the hang-up button after it is pressed; other places use the same 0.4 as a
     * literal.
     */
    private final float DISABLE_ALPHA = 0.4f;

    Dialog _talkingDialog = null;

    Dialog dialog = null;
    private final View.OnClickListener pickCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On mobile data the pickup button asks first. Cancel runs hangupCallback to reject;
            // continue runs this same listener with the dialog's view, which answers whenever its
            // id is not R.id.pickup.
            if (!NetUtil.isWifi(VoipPhoneActivity.this) && v.getId() == R.id.pickup) {
                dialog = DialogFactory.getConfirmDialog(VoipPhoneActivity.this, "非Wi-Fi网络环境可能会消耗一定流量 " ,
                        "取消", "继续", hangupCallback, pickCallback);
                dialog.show();
            } else {
                // Cancels any pending auto-close before answering.
                handler.removeMessages(-1);
                RCSPhoneManager.getInstance().pickUpCall(null);

            }

        }
    };

    @Override
    public void onNumberChanged(final String number) {
        // Runs through the handler on its thread; the layout is refreshed only for a non-empty
        // number.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateContact(number);
                if(!TextUtils.isEmpty(number)){
                    updateView();
                }
            }
        });
    }

    @Override
    public void onNoNetWhenCalling() {
        // Losing the network mid-call takes the same path as pressing hang-up, with a null view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hangupCallback.onClick(null);
            }
        });
    }
}
