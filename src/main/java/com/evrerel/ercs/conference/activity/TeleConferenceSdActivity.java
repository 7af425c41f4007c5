/*
 * Shows the screen of a telephone conference held by the TeleConferenceManager singleton: the
 * host's avatar and name, a five-column grid of participants with an add tile at the end, the
 * elapsed time and a network-error banner. The activity registers itself as the manager's listener
 * in onCreate and unregisters in onDestroy. In between, manager callbacks drive the view.
 * onViewChange redraws it, while onTimeUpdate and onDestroyView pass the timer text and a delayed
 * close through a main-thread Handler. New members are picked in SelectContactActivity and come
 * back through onActivityResult to requestAddParticipant, and the host can remove a member from a
 * confirm dialog.
 */
package com.evrerel.ercs.conference.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.conference.bean.ParticipantInfo;
import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;
import com.evrerel.ercs.conference.constant.ConferenceStatus;
import com.evrerel.ercs.conference.listener.IConferenceListener;
import com.evrerel.ercs.conference.manager.TeleConferenceManager;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.NotificationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TeleConferenceSdActivity extends BaseEventActivity implements IConferenceListener, View.OnClickListener {

    /**
     * Request code sent by the add tile's startActivityForResult and checked again in
     * onActivityResult; both sides must read the same value for picked contacts to be added.
     */
    public static int REQ_ADD_MEMBER = 1983;

    private static final int ITEM_TYPE_HOST = 0;
    /**
     * getItemViewType returns ITEM_TYPE_PARTICIPANT for positions below the participant count and
     * ITEM_TYPE_ADD for the one extra last position.
     */
    private static final int ITEM_TYPE_PARTICIPANT = 1;
    private static final int ITEM_TYPE_ADD = 2;

    private RecyclerView recyclerView;
    private TextView backTv, statusTv, timeTv, hostName, connectErrorTv,endTv;
    private ImageView hostImage;
    private MyAdapter adapter;
    private Contact host;
    /**
     * Holds the list reference taken from the manager in initData and updateParticipants. The
     * adapter reads it for both its size and its binding, so it must be assigned before the
     * RecyclerView first asks for the item count.
     */
    private List<Contact> participants;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private Vibrator vibrator;
    private NetBroadcastReceiver netReceiver;
    /**
     * Message codes that onTimeUpdate and onDestroyView post to the handler below.
     */
    public final int UPDATE_TIME = 2;

    public final int DESTROY_VIEW = 3;

    /**
     * Built as a field while the activity is constructed on the main thread, so handleMessage runs
     * there. Routing manager callbacks through it puts the view updates on the main thread,
     * whichever thread the manager calls back on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME:
                    String currentTime = msg.getData().getString("time");
                    if (null != timeTv) {
                        // The timer view can still be hidden when the first tick arrives, because
                        // setViewVisbibility hides it in the WAITING and NULL states, so the first
                        // update makes it visible.
                        if (timeTv.getVisibility() != View.VISIBLE) {
                            timeTv.setVisibility(View.VISIBLE);
                        }
                        timeTv.setText(currentTime);
                    }
                    break;
                case DESTROY_VIEW:
                    // The flag is read when the delayed message arrives, not when it was posted.
                    // If the manager's timer started during the delay, the screen stays open.
                    if (!TeleConferenceManager.getInstance().hasStartTimer) {
                        finish();
                    }
                    break;
            }
        }
    };

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, TeleConferenceSdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_tele_conference);
        // The order matters: initData creates the adapter and the participant list before initView
        // attaches the adapter. Listeners are bound only once the views exist, so callbacks find
        // them non-null, and visibility is set last because it needs statusTv, recyclerView and
        // timeTv.
        initData();
        initView();
        bindListener();
        setViewVisbibility();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The manager's status may have changed while the activity was in the background, so
        // visibility is worked out again when the activity is brought back with a new intent.
        setViewVisbibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the manager and the network receiver from calling into a
        // finished activity.
        unbindListener();
    }

    public void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.tele_participant_rv);
        backTv = (TextView) findViewById(R.id.tele_back_tv);
        statusTv = (TextView) findViewById(R.id.tele_wait_tips_tv);
        endTv = (TextView)findViewById(R.id.tele_end_tv);
        backTv.setOnClickListener(this);
        statusTv.setOnClickListener(this);
        endTv.setOnClickListener(this);
        recyclerView.setAdapter(adapter);
        // Five avatars per row. For example, seven participants plus the add tile fill one full
        // row and three cells of a second row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        hostImage = (ImageView) findViewById(R.id.tele_host_avatar);
        hostName = (TextView) findViewById(R.id.tele_host_name);
        timeTv = (TextView) findViewById(R.id.tele_time);
        connectErrorTv = (TextView) findViewById(R.id.tele_connect_error_tv);
        updateHost();
    }

    private void setViewVisbibility() {
        // WAITING and NULL show only the waiting tip. CALLING and every other status hide the tip
        // and show the grid and the timer.
        if (TeleConferenceManager.getInstance().getStatus() == ConferenceStatus.WAITING || TeleConferenceManager.getInstance().getStatus() == ConferenceStatus.NULL) {
            statusTv.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            timeTv.setVisibility(View.GONE);
        } else if (TeleConferenceManager.getInstance().getStatus() == ConferenceStatus.CALLING) {
            statusTv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            timeTv.setVisibility(View.VISIBLE);
        } else {
            statusTv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            timeTv.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        netReceiver = new NetBroadcastReceiver();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        participants = TeleConferenceManager.getInstance().getParticipantList();
        host = TeleConferenceManager.getInstance().getHost();
        adapter = new MyAdapter();
    }

    private void bindListener() {
        TeleConferenceManager.getInstance().registerListener(this);
        registerReceiver(netReceiver, new IntentFilter(NetBroadcastReceiver.NET_CHANGE_ACTION), "Permission", null);
    }

    private void unbindListener() {
        // The null check and the reset let this run a second time without unregistering the
        // receiver twice.
        if (null != netReceiver) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
        TeleConferenceManager.getInstance().unRegisterListener(this);
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    @Override
    public void onNotify() {

    }

    @Override
    public void onRelease() {
        // The back button and the manager both come through here. While the call is still CALLING,
        // a notification is posted so the user can come back to it, and the screen is closed in
        // every case.
        if (TeleConferenceManager.getInstance().getStatus() == ConferenceStatus.CALLING) {
            NotificationManager.getInstance().showConferenceNotification();
        }
        finish();
    }

    @Override
    public void onAdd(ConferenceRequestStatus status) {
        // Any result other than SUCCESS shows a failure toast. The pending-add flag is cleared on
        // every outcome, so a failed request does not leave it stuck.
        if (status != ConferenceRequestStatus.SUCCESS) {
            Toast.makeText(this, "添加成员失败！", Toast.LENGTH_SHORT).show();
        }
        isAddContactEnable = true;
    }

    @Override
    public void onKick(ConferenceRequestStatus status) {
        if (status != ConferenceRequestStatus.SUCCESS) {
            Toast.makeText(this, "移除成员失败！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReCall(ConferenceRequestStatus status) {
    }

    @Override
    public void onViewChange() {
        setViewVisbibility();
        updateView();
    }

    @Override
    public void onTimeUpdate(String currentTime) {
        // The time string is put in a Bundle under the key "time", which handleMessage reads back
        // on the main thread.
        Message msg = handler.obtainMessage();
        msg.what = UPDATE_TIME;
        Bundle bundle = new Bundle();
        bundle.putString("time", currentTime);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onDestroyView(int time){
        // time is the delay in milliseconds before DESTROY_VIEW is handled, and the handler then
        // checks hasStartTimer before finishing.
        handler.sendEmptyMessageDelayed(DESTROY_VIEW, time);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tele_back_tv:
                onRelease();
                break;
            case R.id.tele_end_tv:
                onEnd(view);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == REQ_ADD_MEMBER){
            // The picker returns its selection under key_result_to_conference. A missing or empty
            // list sends no request.
            ArrayList<Contact> temp = (ArrayList<Contact>)data.getSerializableExtra("key_result_to_conference");
            if (null != temp && temp.size() > 0){
                TeleConferenceManager.getInstance().requestAddParticipant(temp);
                // Cleared while the add request is pending; onAdd sets it back.
                isAddContactEnable = false;
            }
        }
    }

    /**
     * Gets the hidden ITelephony object by calling TelephonyManager's private getITelephony
     * through reflection, then calls its endCall. Any exception along the way is logged and
     * swallowed, so the incoming number is reset and the activity finishes whether or not the call
     * was ended.
     */
    public void onEnd(View v) {
        TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method mthEndCall= null;
        try {
            mthEndCall = c.getDeclaredMethod("getITelephony", (Class[])null);
            mthEndCall.setAccessible(true);
            ITelephony iTel = (ITelephony) mthEndCall.invoke(telMag, (Object[])null);
            iTel.getClass().getMethod("endCall").invoke(iTel);

        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        TeleConferenceManager.getInstance().resetIncomingNumber();
        finish();
    }

    private void updateView() {
        updateHost();
        updateParticipants();
    }

    private void updateHost() {
        // The host may not be known when the activity is created, for example while the conference
        // is still WAITING. It is fetched again on each redraw until the manager has one.
        if (host == null){
            host = TeleConferenceManager.getInstance().getHost();
        }
        if (host != null) {
            HeadImgCreate.getAvatarBitmap(hostImage, host != null ? host.getUid() : "", host != null ? host.getAvatarTime() : 0, host != null ? host.getName() : "");
            // An empty name leaves the label's text as it was, not replaced with the bare prefix.
            if (!TextUtils.isEmpty(host.getName())) {
                hostName.setText("主持人：" + host.getName());
            }
        }else{
            hostName.setText("主持人");
        }

    }

    private void updateParticipants() {
        // The reference is fetched again before notifyDataSetChanged, so the item count and the
        // binding both use the manager's current list even if it has been replaced.
        participants = TeleConferenceManager.getInstance().getParticipantList();
        adapter.notifyDataSetChanged();
    }

    private boolean isAddContactEnable = true;


    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Both view types inflate the same item layout; only the holder class differs.
            // onBindViewHolder tells them apart with instanceof, and every type other than
            // participant becomes the add tile.
            if (viewType == ITEM_TYPE_PARTICIPANT) {
                View v = LayoutInflater.from(TeleConferenceSdActivity.this).inflate(R.layout.tele_conference_sd_rv_item, parent, false);
                holder = new PersonViewHolder(v);
            } else {
                View v = LayoutInflater.from(TeleConferenceSdActivity.this).inflate(R.layout.tele_conference_sd_rv_item, parent, false);
                holder = new AddViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PersonViewHolder) {
                final PersonViewHolder personViewHolder = (PersonViewHolder) holder;
                final Contact contact = participants.get(position);
                if (null != contact) {
                    // The info is looked up by phone number. Status "2" or "3", or no info at all,
                    // shows the placeholder drawable, and "1" shows the contact's own avatar. Any
                    // other status sets no image, so a recycled view keeps whatever image it had
                    // before.
                    ParticipantInfo ptInfo = TeleConferenceManager.getInstance().getParicipantInfoByUid(contact.getPhone());
                    if (null != ptInfo) {
                        if (ptInfo.getStatus().equals("2") || ptInfo.getStatus().equals("3")) {//呼叫状态
                            HeadImgCreate.getAvatarBitmap(personViewHolder.headIv, "drawable://2130837656", 0, "");
                        } else if (ptInfo.getStatus().equals("1")) {//在线
                            HeadImgCreate.getAvatarBitmap(personViewHolder.headIv, contact.getUid(), contact.getAvatarTime(), contact.getName());
                        }
                    }else{
                        HeadImgCreate.getAvatarBitmap(personViewHolder.headIv, "drawable://2130837656", 0, "");
                    }

                    personViewHolder.nameTv.setText(contact.getName());
                    personViewHolder.headIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removal is offered only when the host's phone matches the logged-in
                            // account's phone; other members tapping an avatar get nothing.
                            if (host != null && host.getPhone().equals(AccountManager.getInstance().getAccount().getPhone())) {//作为主持人
                                DialogFactory.getConfirmDialog(TeleConferenceSdActivity.this,
                                        "是否将该成员移出电话会议？", "取消", "确认", null,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // contact is captured when the row is bound, so the
                                                // dialog removes the member shown at that moment.
                                                // The outcome comes back through onKick.
                                                TeleConferenceManager.getInstance().kickParticipant(contact.getPhone());
                                            }
                                        }).show();
                            }
                        }
                    });
                }
            } else if (holder instanceof AddViewHolder) {
                AddViewHolder addViewHolder = (AddViewHolder) holder;
                // The add tile reuses the participant layout and hides the name field.
                addViewHolder.addView.setImageResource(R.drawable.conference_add_member);
                addViewHolder.nameTv.setVisibility(View.GONE);
                addViewHolder.addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewUtil.canClick()){
                            // Collects the uids of the current participants plus the host, if
                            // there is one, and passes them under key_selected_uid_list along with
                            // the request-source code and the picker title.
                            ArrayList<String> list = new ArrayList<String>();
                            List<Contact> contactList = TeleConferenceManager.getInstance().getParticipantList();
                            for (Contact contact : contactList){
                                list.add(contact.getUid());
                            }

                            if (TeleConferenceManager.getInstance().getHost() != null){
                                list.add(TeleConferenceManager.getInstance().getHost().getUid());
                            }

                            Intent intent = new Intent(TeleConferenceSdActivity.this, SelectContactActivity.class);
                            intent.putExtra("key_request_from", 105);
                            intent.putExtra("title_name","添加会议成员");
                            intent.putStringArrayListExtra("key_selected_uid_list", list);
                            startActivityForResult(intent, REQ_ADD_MEMBER);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the add tile. With three participants the count is 4: positions 0
            // to 2 are participants and position 3 is the add tile.
            return participants.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < participants.size() ? ITEM_TYPE_PARTICIPANT : ITEM_TYPE_ADD;
        }

        class AddViewHolder extends RecyclerView.ViewHolder {

            private ImageView addView;

            public TextView nameTv;

            public AddViewHolder(View itemView) {
                super(itemView);
                addView = (ImageView) itemView.findViewById(R.id.tele_conference_avatar);
                nameTv = (TextView) itemView.findViewById(R.id.tele_conference_name);
            }
        }

        class PersonViewHolder extends RecyclerView.ViewHolder {

            public ImageView headIv;

            public TextView nameTv;

            public PersonViewHolder(View itemView) {
                super(itemView);
                headIv = (ImageView) itemView.findViewById(R.id.tele_conference_avatar);
                nameTv = (TextView) itemView.findViewById(R.id.tele_conference_name);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back press during CALLING posts the conference notification first. The default key
        // handling then carries on and leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击了返回键
            if (TeleConferenceManager.getInstance().getStatus() == ConferenceStatus.CALLING) {
                NotificationManager.getInstance().showConferenceNotification();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    class NetBroadcastReceiver extends BroadcastReceiver {
        public static final String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The error banner is updated only for connectivity-change broadcasts, using the
            // activity's context for the check.
            if (action.equals(NET_CHANGE_ACTION)) {
                if (isNetWorkAvaiable(TeleConferenceSdActivity.this)) {
                    connectErrorTv.setVisibility(View.GONE);
                } else {
                    connectErrorTv.setVisibility(View.VISIBLE);
                }

            }
        }

        private boolean isNetWorkAvaiable(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = manager.getActiveNetworkInfo();
            // The network counts as available whenever getActiveNetworkInfo returns an object;
            // null shows the error banner.
            return null != activeInfo ? true : false;
        }
    }
}
