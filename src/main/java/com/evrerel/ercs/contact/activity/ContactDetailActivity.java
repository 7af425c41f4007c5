/*
 * Shows one contact's details and starts calls, mail, VoIP calls and chats with that contact.
 * Callers start it through either static starter, which stores a request-type flag and, under one
 * shared key, either a serialized Contact or a uid string. onCreate sets the layout, then runs
 * toolbar setup, view lookup and data loading in that order, because bindData writes into the
 * views that initView finds. Row and button visibility comes from the contact's phone, short
 * phone, mail, user state, admin flag and leave state. Every click goes through onClick, which
 * does nothing until a contact has been resolved.
 */
package com.evrerel.ercs.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.contact.ContactUtils;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.ComposeMailActivity;
import com.evrerel.ercs.mail.activity.MailLoginActivity;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.umeng.analytics.MobclickAgent;

public class ContactDetailActivity extends BaseEventActivity implements View.OnClickListener {
    private TextView nameTv;
    private TextView positionTv;
    private TextView orgTv;
    private TextView phoneTv;
    private TextView mailTv;
    private ImageView avatar;
    private ImageView phoneBtn;
    private ImageView mailBtn;
    private Button startMessageBtn;
    private Button startTaskBtn;
    private TextView stateTv;
    private TextView shortPhoneTv;
    private ImageView shortPhoneBtn;
    private ImageView managerIcon;
    private ImageView deleteIcon;
    private TextView txMakeAudio;
    private TextView txMakeVideo;
    private LinearLayout llSingleCall;

    /**
     * Resolved in initData from the intent extras and read by every click handler; it stays null
     * when the request type matches neither constant, so the screen keeps its layout defaults and
     * clicks are ignored.
     */
    private Contact contact;
    public static final String REQUEST_TYPE = "request_type";
    /**
     * One key holds either a Contact or a uid String, and the REQUEST_TYPE value tells initData
     * which of the two to read back.
     */
    public static final String CONTACT_INFO = "contactInfo";
    public static final int REQUEST_TYPE_BEAN = 0X01;
    public static final int REQUEST_TYPE_ID = 0X02;

    public static void showDetailActivity(Context mContext, Contact contact) {
        Intent intent = new Intent(mContext, ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(REQUEST_TYPE,REQUEST_TYPE_BEAN);
        bundle.putSerializable(CONTACT_INFO, contact);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * The uid goes in through putSerializable but is read back with getString; this works because
     * String is Serializable and the Bundle returns the stored object.
     */
    public static void showDetailActivity(Context mContext, String uid) {
        Intent intent = new Intent(mContext, ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(REQUEST_TYPE,REQUEST_TYPE_ID);
        bundle.putSerializable(CONTACT_INFO, uid);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        init();
    }

    /**
     * The order matters: initView must assign the view fields before initData calls bindData, or
     * bindData would write to null fields.
     */
    private void init() {
        initToolBar();
        initView();
        initData();
    }

    private void initView() {
        nameTv = (TextView) findViewById(R.id.contact_name);
        stateTv = (TextView) findViewById(R.id.text_state);
        positionTv = (TextView) findViewById(R.id.contact_position);
        orgTv = (TextView) findViewById(R.id.contact_org);
        phoneTv = (TextView) findViewById(R.id.contact_phone);
        mailTv = (TextView) findViewById(R.id.contact_mail);
        avatar = (ImageView) findViewById(R.id.contact_avatar);
        phoneBtn = (ImageView) findViewById(R.id.contact_phone_btn);
        mailBtn = (ImageView) findViewById(R.id.contact_mail_btn);
        startMessageBtn = (Button) findViewById(R.id.btn_send_message);
        startTaskBtn = (Button) findViewById(R.id.btn_start_task);
        shortPhoneTv = (TextView) findViewById(R.id.contact_short_phone);
        shortPhoneBtn = (ImageView) findViewById(R.id.contact_short_phone_btn);
        managerIcon = (ImageView) findViewById(R.id.manager_icon);
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        txMakeAudio = (TextView) findViewById(R.id.tx_make_audio);
        txMakeVideo = (TextView) findViewById(R.id.tx_make_video);
        llSingleCall = (LinearLayout)findViewById(R.id.ll_single_call);
        txMakeAudio.setOnClickListener(this);
        txMakeVideo.setOnClickListener(this);
        phoneBtn.setOnClickListener(this);
        mailBtn.setOnClickListener(this);
        startMessageBtn.setOnClickListener(this);
        startTaskBtn.setOnClickListener(this);
        avatar.setOnClickListener(this);
        shortPhoneBtn.setOnClickListener(this);
    }

    private void initToolBar() {
        setTitle(getResources().getString(R.string.detail));
        // The navigation click only finishes this activity, so the user returns to whichever
        // screen started it.
        initNavigation(0,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the flag is missing, which matches neither REQUEST_TYPE_ID nor
        // REQUEST_TYPE_BEAN, so contact stays null and bindData does nothing.
        int type = bundle.getInt(REQUEST_TYPE);
        if(type == REQUEST_TYPE_ID){
            String contactUid = bundle.getString(CONTACT_INFO);
            contact = ContactDaoHelper.getInstance().getDataById(contactUid);
        }else if(type == REQUEST_TYPE_BEAN){
            contact = (Contact) bundle.getSerializable(CONTACT_INFO);
        }
        bindData();
    }

    private void bindData() {
        if (contact != null) {
            nameTv.setText(contact.getName());

            // The phone row is removed entirely when the number is empty, rather than shown blank.
            if (TextUtils.isEmpty(contact.getPhone())) {
                findViewById(R.id.contact_phone_layout).setVisibility(View.GONE);
            } else {
                phoneTv.setText(contact.getPhone());
            }

            // The short-phone row is shown only for a non-empty value other than "0"; otherwise it
            // keeps the visibility set in the layout.
            if (TextUtils.isEmpty(contact.getShortphone())||contact.getShortphone().equals("0")) {
            } else {
                findViewById(R.id.contact_short_phone_layout).setVisibility(View.VISIBLE);
                shortPhoneTv.setText(contact.getShortphone());
            }

            // Because of the trim, a mail address made only of spaces also hides the mail row.
            if (TextUtils.isEmpty(contact.getMail().trim())) {
                findViewById(R.id.contact_mail_layout).setVisibility(View.GONE);
            } else {
                mailTv.setText(contact.getMail());
            }
            // For user state "2" or "256", the message button and the call row are hidden. The
            // delete icon then appears only if a phone number exists. Every other state shows both
            // buttons and hides the delete icon.
            if (contact.getUser_state().equals("2") || contact.getUser_state().equals("256")) {
                startMessageBtn.setVisibility(View.GONE);
                llSingleCall.setVisibility(View.GONE);
                if(TextUtils.isEmpty(contact.getPhone())){
                    deleteIcon.setVisibility(View.GONE);
                }else{
                    deleteIcon.setVisibility(View.VISIBLE);
                }
            }else{
                llSingleCall.setVisibility(View.VISIBLE);
                startMessageBtn.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.GONE);
            }
            if (ContactUtils.isCorAdmin(contact.getUid())) {
                managerIcon.setVisibility(View.VISIBLE);
            } else {
                managerIcon.setVisibility(View.GONE);
            }
            HeadImgCreate.getAvatarBitmap(avatar, contact.getUid(), contact.getAvatarTime(), contact.getName());
            // States 1 and 2 show one of two fixed labels and state 0 hides the label; any other
            // value leaves the label as it was.
            switch (AttendanceMgr.getInstance().getLeaveState(contact.getUid())) {
                case 0:
                    stateTv.setVisibility(View.GONE);
                    break;
                case 1:
                    stateTv.setVisibility(View.VISIBLE);
                    stateTv.setText("请假中");
                    break;
                case 2:
                    stateTv.setVisibility(View.VISIBLE);
                    stateTv.setText("出差中");
                    break;
            }

            // This runs after the user-state block above, so it overrides it. For example, the
            // user's own entry with state "1" first has its call row shown, and then hidden here.
            // State "128" hides the call row as well.
            if(contact.getUser_state().equals("128")||contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId())){
                llSingleCall.setVisibility(View.GONE);
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Covers the case where initData found no contact, such as a uid with no stored record, so
        // none of the handlers below can dereference a null contact.
        if (contact == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.contact_avatar:
                // Opening the large avatar screen and writing mail both run only when
                // ViewUtil.canClick() allows it.
                if (ViewUtil.canClick()) {
                    BigAvatarActivity.showBigAvatarActivity(this, contact);
                }
                break;
            case R.id.contact_phone_btn:
                // Only the main phone button logs an analytics event; the short-phone button below
                // calls without one.
                MobclickAgent.onEvent(this, "ContactDoCall");
                doCall(contact.getPhone());
                break;
            case R.id.contact_short_phone_btn:
                doCall(contact.getShortphone());
                break;
            case R.id.contact_mail_btn:
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(this, "ContactWriteMail");
                    // email is the address bound to the app account, and mailAccount is the stored
                    // default mail login. The two are compared to decide between composing
                    // directly and logging in again.
                    String email = AccountManager.getInstance().getAccount().getEmail();
                    MailAccount mailAccount = Preferences.getIntance(this).getDefaultAccount();
                    // With no bound address, a stored mail login is cleared and the login screen
                    // opens with a blank address. Without a stored login, a confirmation dialog
                    // opens the same screen only when confirmed. In both cases the return skips
                    // composing.
                    if (TextUtils.isEmpty(email)) {
                        if (mailAccount != null) {
                            Preferences.getIntance(this).clearMailData();
                            MailLoginActivity.showMailLoginActivity(this, "", "登录邮箱", "", contact.getMail());
                        } else {
                            DialogFactory.getConfirmDialog(this, "你尚未登录邮箱，是否立刻登录？", "取消", "登录", null, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MailLoginActivity.showMailLoginActivity(ContactDetailActivity.this, "", "登录邮箱", "", contact.getMail());
                                }
                            }).show();
                        }
                        return;
                    }
                    // Composing goes straight to the contact's mail only when a stored login
                    // exists and its address equals the bound one.
                    if (mailAccount != null && mailAccount.getEmail().equals(email)) {
                        ComposeMailActivity.actionCompose(this, mailAccount, contact.getMail());
                    } else {
                        // Stored mail account differs from the user's bound e-mail: log in again
                        Preferences.getIntance(this).clearMailData();
                        MailLoginActivity.showMailLoginActivity(this, "", "登录邮箱", email, contact.getMail());
                    }
                }
                break;
            case R.id.tx_make_audio:
                // The VoIP target is the contact's phone joined to the current corporation id with
                // an underscore; phone "123" in corporation "9" gives "123_9". Chat addresses
                // below use the uid instead of the phone.
                if(contact != null) {
                        VoIPUtil.makeOneVOneAudio(contact.getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(),contact.getName());
                }
                break;
            case R.id.tx_make_video:
                if(contact != null) {
                        VoIPUtil.makeOneVOneVideo(contact.getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(),contact.getName());
                }
                break;
            case R.id.btn_send_message:
                if (ViewUtil.canClick()) {
                    // Contacts in user state "128" open the shared group-team conversation, looked
                    // up by conversation type 2; -1L is passed when none exists yet.
                    if (contact.getUser_state().equals("128")) {
                        MobclickAgent.onEvent(this, "ContactSMYiqiTeam");
                        Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(2);
                        if(conversation == null){
                            MessageActivity2.startMessageActivityFromGroupTeam(this, -1L);
                        }else{
                            MessageActivity2.startMessageActivityFromGroupTeam(this, conversation.getId());
                        }
                    } else {
                        MobclickAgent.onEvent(this, "ContactSMPerson");
                        // A person's conversation is looked up by "uid_corpId". An existing
                        // conversation is reopened by its id; otherwise the message screen is
                        // built from the contact itself.
                        Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                        if (conversation != null) {
                            MessageActivity2.startMessageActivityFromConversation(this, conversation.getId());
                        } else {
                            MessageActivity2.startMessageActivityFromContactDetail(this, contact);
                        }
                    }
                }
                break;
        }
    }

    /**
     * An empty number does nothing and shows no message. A number rejected by
     * StringUtils.isNumeric shows a toast instead of dialing.
     */
    private void doCall(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            if (StringUtils.isNumeric(phone)) {
                try {
                    Intent phoneIntent = new Intent();
                    // ACTION_CALL dials at once instead of opening the dialer, which needs the
                    // call-phone permission. A SecurityException from a missing grant is caught
                    // and shown as a permission toast.
                    phoneIntent.setAction(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(phoneIntent);
                } catch (SecurityException e) {
                    Toast.makeText(this, R.string.permission_denial, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.data_is_not_number, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onEventMainThread(IEventType event) {
    }

}
