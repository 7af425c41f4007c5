/*
 * Drives the mail compose screen. Static launchers build intents tagged with an action (compose,
 * reply, reply-all, forward, edit draft) and an account uuid or message reference, and onCreate
 * turns those extras into mAction, mAccount and mMessageReference before building the views. For
 * reply, forward and draft actions it asks MessagingController to load the source message; the
 * Listener receives the body, and processSourceMessage fills the subject, recipient maps, quoted
 * content and attachments. Recipients live in two insertion-ordered maps (address to display name)
 * mirrored by chip views in wrap layouts, and attachments live in the index-aligned lists mDatas
 * and attachmentList. Send and save-draft both build a MimeMessage through createMessageBuilder on
 * an AsyncTask and close the screen through mHandler.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailListChangeEvent;
import com.evrerel.ercs.app.event.mail.MailModifyPasswordEvent;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.SizeFormatter;
import com.evrerel.ercs.common.utils.UriToPathUtil;
import com.evrerel.ercs.common.view.widget.CustomAutoCompleteTextView;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.Message;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.Multipart;
import com.evrerel.ercs.k9mail_library.Part;
import com.evrerel.ercs.k9mail_library.internet.MimeMessage;
import com.evrerel.ercs.k9mail_library.internet.MimeUtility;
import com.evrerel.ercs.mail.account.Identity;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.misc.Attachment;
import com.evrerel.ercs.mail.activity.misc.RelatedPic;
import com.evrerel.ercs.mail.adapter.DictionaryAdapter;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.controller.MessagingListener;
import com.evrerel.ercs.mail.helper.HtmlConverter;
import com.evrerel.ercs.mail.mailstore.FileBackedBody;
import com.evrerel.ercs.mail.mailstore.LocalMessage;
import com.evrerel.ercs.mail.message.InsertableHtmlContent;
import com.evrerel.ercs.mail.message.MessageBuilder;
import com.evrerel.ercs.mail.message.QuotedTextMode;
import com.evrerel.ercs.mail.message.SimpleMessageFormat;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.ui.CustomMailTextView;
import com.evrerel.ercs.mail.utils.MailUtils;
import com.evrerel.ercs.mail.view.MessageWebView;
import com.evrerel.ercs.mail.view.WrapLinearLayout;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

public class ComposeMailActivity extends BaseEventActivity implements View.OnClickListener {

    private static final String TAG = "ComposeMailActivity";
    private static final int REPLY_WRAP_LINE_WIDTH = 72;
    private static final String ACTION_COMPOSE = "com.evrerel.ercs.intent.action.COMPOSE";
    private static final String EXTRA_ACCOUNT = "account";
    private static final int REQUEST_CODE_SIGN_ENCRYPT = 12;
    private static final String ACTION_REPLY = "com.evrerel.ercs.intent.action.REPLY";
    private static final String ACTION_REPLY_ALL = "com.evrerel.ercs.intent.action.REPLY_ALL";
    private static final String ACTION_FORWARD = "com.evrerel.ercs.intent.action.FORWARD";
    private static final String ACTION_EDIT_DRAFT = "com.evrerel.ercs.intent.action.EDIT_DRAFT";
    private static final String EXTRA_MESSAGE_BODY = "messageBody";
    private static final String EXTRA_GROUP_MAILS = "group_mails";
    private static final String EXTRA_RECEIVER = "receiver";
    private static final String EXTRA_MESSAGE_REFERENCE = "message_reference";
    private static final String EXTRA_MAIL_ID = "mail_id";
    private static final String IS_MESSAGE_SEND = "IS_MESSAGE_SEND";
    /**
     * Strips a leading "AW:" prefix from subjects.
     */
    private static final Pattern PREFIX = Pattern.compile("^AW[:\\s]\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Message codes for mHandler. Only MSG_SAVED_DRAFT has an effect there: it broadcasts a list
     * change and finishes the screen.
     */
    private static final int MSG_PROGRESS_ON = 1;
    private static final int MSG_PROGRESS_OFF = 2;
    private static final int MSG_SKIPPED_ATTACHMENTS = 3;
    private static final int MSG_SAVED_DRAFT = 4;
    private static final int MSG_DISCARDED_DRAFT = 5;
    private static final int MSG_PERFORM_STALLED_ACTION = 6;
    /**
     * onActivityResult treats this request code as a list of chosen image paths delivered in the
     * "select_imgs" extra.
     */
    private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT = 1;
    private static final int CONTACT_PICKER_TO = 4;
    private static final int CONTACT_PICKER_CC = 5;
    private static final int CONTACT_PICKER_BCC = 6;
    private static final int CONTACT_PICKER_TO2 = 7;
    private static final int CONTACT_PICKER_CC2 = 8;
    private static final int CONTACT_PICKER_BCC2 = 9;
    public static int FILE_SELECT_CODE = 12863;
    public static int CAMMER_SELECT_COEDE = 23423;
    /**
     * Sentinel for mDraftId meaning no stored draft exists yet. SendMessageTask deletes a draft
     * only when the id differs from this value.
     */
    private static final long INVALID_DRAFT_ID = -1L;

    /**
     * Created during activity construction, so it is bound to the main looper. The finish() calls
     * here therefore run on the main thread even when a background task posts the message.
     * MSG_SAVED_DRAFT comes from SaveMessageTask, and 11111 comes from
     * SendMessageTask.onPostExecute.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS_ON:
                    break;
                case MSG_PROGRESS_OFF:
                    break;
                case MSG_SKIPPED_ATTACHMENTS:
                    break;
                case MSG_SAVED_DRAFT:
                    // Tells list screens that the drafts changed before closing, because
                    // SaveMessageTask has just stored the draft.
                    EventBus.getDefault().post(new MailListChangeEvent());
                    finish();
                    break;
                case MSG_DISCARDED_DRAFT:
                    break;
                case MSG_PERFORM_STALLED_ACTION:
                    break;
                case 11111:
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Holds the latest search result from TextChangeListener.afterTextChanged. To and Cc share it,
     * so each field's item-click handler indexes into whichever list the last text change
     * produced.
     */
    private List<Contact> contactList = null;

    /**
     * Resolves an account uuid, falling back to the default account when none is given; with no
     * usable uuid it opens ChooseMailActivity instead of this screen. A non-empty receiver becomes
     * EXTRA_RECEIVER, which processMessageCompose turns into one To chip.
     */
    public static void actionCompose(Context context, MailAccount account, String receiver) {
        String accountUuid;
        if (account == null) {
            MailAccount defaultAccount = Preferences.getIntance(context).getDefaultAccount();
            accountUuid = defaultAccount != null ? defaultAccount.getUuid() : null;
        } else {
            accountUuid = account.getUuid();
        }
        if (TextUtils.isEmpty(accountUuid)) {
            Intent intent = new Intent(context, ChooseMailActivity.class);
            context.startActivity(intent);
        } else {
            Intent i = new Intent(context, ComposeMailActivity.class);
            i.putExtra(EXTRA_ACCOUNT, accountUuid);
            if(!TextUtils.isEmpty(receiver)){
                i.putExtra(EXTRA_RECEIVER, receiver);
            }
            i.setAction(ACTION_COMPOSE);
            context.startActivity(i);
        }
    }

    /**
     * Starts a compose prefilled with the given contacts as To recipients. Without a default mail
     * account it opens ChooseMailActivity when the app account has no email, and MailLoginActivity
     * prefilled with that email otherwise. An empty contact list adds no EXTRA_GROUP_MAILS, so the
     * screen opens with no recipients.
     */
    public static void actionGroupMail(Context context, ArrayList<Contact> contacts) {
        MailAccount mailAccount = Preferences.getIntance(context).getDefaultAccount();
        if (mailAccount == null) {//邮箱未登录
            if (TextUtils.isEmpty(AccountManager.getInstance().getAccount().getEmail())) {//email为空
                Intent intent = new Intent(context, ChooseMailActivity.class);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, MailLoginActivity.class);
                intent.putExtra("field", "");
                intent.putExtra("mailname", "登录邮箱");
                intent.putExtra("username", AccountManager.getInstance().getAccount().getEmail());
                intent.putExtra("jump_to_compose_receiver", "");
                context.startActivity(intent);
            }
        } else {
            Intent i = new Intent(context, ComposeMailActivity.class);
            i.putExtra(EXTRA_ACCOUNT, mailAccount.getUuid());
            if (contacts.size() > 0) {
                i.putExtra(EXTRA_GROUP_MAILS, contacts);
            }
            i.setAction(ACTION_COMPOSE);
            context.startActivity(i);
        }
    }

    /**
     * Open the given draft for editing.
     */
    public static void actionEditDraft(Context context, MessageReference messageReference) {
        // EDIT_DRAFT makes loadLocalMessage fetch this message and processDraftMessage fill the
        // form from it.
        Intent i = new Intent(context, ComposeMailActivity.class);
        i.putExtra(EXTRA_MESSAGE_REFERENCE, messageReference);
        i.setAction(ACTION_EDIT_DRAFT);
        context.startActivity(i);
    }

    /**
     * Thin wrapper over getActionReplyIntent; the source is identified by the reference built from
     * the local message.
     */
    public static void actionReply(Context context, LocalMessage message, boolean replyAll,
                                   String messageBody) {
        context.startActivity(getActionReplyIntent(context, message, replyAll, messageBody));
    }

    /**
     * For callers that only know the mail uid. getIntentData builds the MessageReference from
     * mailId, using the account's sent folder when isMessageSend is true and "INBOX" otherwise.
     * isMessageSend also stops processMessageToReplyTo from adding the original sender as a
     * recipient.
     */
    public static void actionReplyFromMessage(Context context, String mailId,
                                              boolean replyAll,
                                              String messageBody,
                                              boolean isMessageSend) {
        Intent i = new Intent(context, ComposeMailActivity.class);
        i.putExtra(EXTRA_MAIL_ID, mailId);
        i.putExtra(EXTRA_MESSAGE_BODY, messageBody);
        i.putExtra(IS_MESSAGE_SEND, isMessageSend);

        if (replyAll) {
            i.setAction(ACTION_REPLY_ALL);
        } else {
            i.setAction(ACTION_REPLY);
        }
        context.startActivity(i);
    }

    /**
     * Forward counterpart of actionReplyFromMessage; the folder is chosen by the same
     * isMessageSend rule.
     */
    public static void actionForwardFromMessage(Context context, String mailId, String messageBody, boolean isMessageSend) {
        Intent i = new Intent(context, ComposeMailActivity.class);
        i.putExtra(EXTRA_MAIL_ID, mailId);
        i.putExtra(EXTRA_MESSAGE_BODY, messageBody);
        i.putExtra(IS_MESSAGE_SEND, isMessageSend);

        i.setAction(ACTION_FORWARD);

        context.startActivity(i);
    }

    /**
     * Forwards an already loaded LocalMessage. processMessageToForward later copies its named
     * file-backed parts into the new mail as attachments.
     */
    public static void actionForward(Context context, LocalMessage message, String messageBody) {
        Intent i = new Intent(context, ComposeMailActivity.class);
        i.putExtra(EXTRA_MESSAGE_BODY, messageBody);
        i.putExtra(EXTRA_MESSAGE_REFERENCE, message.makeMessageReference());

        i.setAction(ACTION_FORWARD);

        context.startActivity(i);
    }

    /**
     * Returns the intent without starting it, so callers can start or wrap it themselves. replyAll
     * only switches the action string, which getIntentData maps to Action.REPLY_ALL.
     */
    public static Intent getActionReplyIntent(Context context,
                                              LocalMessage message, boolean replyAll, String messageBody) {
        Intent i = new Intent(context, ComposeMailActivity.class);
        i.putExtra(EXTRA_MESSAGE_BODY, messageBody);
        i.putExtra(EXTRA_MESSAGE_REFERENCE, message.makeMessageReference());
        if (replyAll) {
            i.setAction(ACTION_REPLY_ALL);
        } else {
            i.setAction(ACTION_REPLY);
        }
        return i;
    }

    /**
     * The identity used when building the message.
     */
    private Identity mIdentity = null;

    /**
     * The action mode (e.g., {@link Action#REPLY}).
     */
    private Action mAction;

    /**
     * In Reply to message if any
     */
    private String mInReplyTo;

    /**
     * References for message if it is a reply
     */
    private String mReferences;


    /**
     * Set once the loaded source message has been handled; later edits count as changes.
     */
    private boolean mSourceProcessed = false;

    private String accountUuid;
    /**
     * Uid of the source mail when the screen was started through actionReplyFromMessage or
     * actionForwardFromMessage; null otherwise.
     */
    private String mailId;
    /**
     * Signature EditText
     */
    private EditText mSignatureView;

    private EditText mSubjectView;

    private CustomAutoCompleteTextView mToEdit;

    private CustomAutoCompleteTextView mCcEdit;

    private EditText mMessageContentView;

    private MailAccount mAccount;
    private Message mSourceMessage;

    /**
     * Tags that pick the To or Cc target in addMailAddress. Their string forms are passed to
     * SelectContactActivity, and onActivityResult parses the "back_temp" extra back into one of
     * them.
     */
    private final int ADDRESS_TO_TAG = 1;
    private final int ADDRESS_CC_TAG = 2;

    /**
     * A list of attachments
     */
    private List<Attachment> attachmentList = new ArrayList<Attachment>();
    /**
     * Inline images referenced by Content-ID in a forwarded or draft source. loadAttachments fills
     * this list and createMessageBuilder passes it to setRelatedPic.
     */
    private List<RelatedPic> relatedPicList = new ArrayList<RelatedPic>();

    /**
     * Quote the source message as plain text instead of HTML.
     */
    private boolean mForcePlainText = false;

    /**
     * Set to true when the source message has been processed.
     */
    private boolean mSourceMessageProcessed = false;
    private WaitingAction mWaitingForAttachments = WaitingAction.NONE;
    /**
     * When non-null, populateUIWithQuotedMessage quotes this text instead of extracting the body
     * from mSourceMessage.
     */
    private String mSourceMessageBody = null;
    private Listener mListener = new Listener();
    /**
     * Local id of the draft being edited. processDraftMessage and SaveMessageTask set it, and
     * SendMessageTask resets it to INVALID_DRAFT_ID before deleting that draft.
     */
    private long mDraftId = INVALID_DRAFT_ID;
    /**
     * Whether the quoted text is shown.
     */
    private QuotedTextMode mQuotedTextMode = QuotedTextMode.NONE;
    /**
     * Points at the source message by account, folder and uid. After initFlags it also carries the
     * flag that performSend sets on the source once the mail is sent.
     */
    private MessageReference mMessageReference;
    private RelativeLayout mCcBccWrapper;
    /**
     * Built by populateUIWithQuotedMessage and handed to MessageBuilder as the quoted HTML part.
     */
    private InsertableHtmlContent mQuotedHtmlContent; // HTML (quoted inline)
    private MessageWebView mQuotedHTML;

    /**
     * The format of the quoted text.
     */
    private SimpleMessageFormat mQuotedTextFormat;

    private WrapLinearLayout toWrapLayout;
    /**
     * To recipients keyed by address, with the display name as value. LinkedHashMap keeps
     * insertion order, which must match the chip order in toWrapLayout, because delStrInHashMap
     * deletes by position.
     */
    private LinkedHashMap<String, String> toAddresses;
    DictionaryAdapter toEditDictionaryAdapter;
    private WrapLinearLayout ccWrapLayout;
    /**
     * Cc counterpart of toAddresses, mirrored by the chips in ccWrapLayout under the same ordering
     * rule.
     */
    private LinkedHashMap<String, String> ccAddresses;
    DictionaryAdapter ccEditDictionaryAdapter;
    private ImageView mailAddContactIcon;
    private ImageView mailCopyContactIcon;
    private ImageView attachmentIcon;

    private LinearLayout attachmentLl;
    private RecyclerView attachmentRecyclerView;
    private ImageView picIv;
    private ImageView cammerIv;
    private ImageView fileIv;
    private String picFile;

    private MyViewAdapter attachmentAdapter;
    /**
     * Files that were attached when the draft or forwarded message was loaded. isAttachmentChanged
     * compares attachmentList against this list position by position.
     */
    private List<File> originalAttachmentFileList = new ArrayList<File>();
    /**
     * The chip that last gained focus; dispatchKeyEvent removes it on backspace.
     */
    private View touchView = null;
    /**
     * Set for externally started composes and cleared after processing or sending.
     * dealWithSaveDraft decides from hasEdited and isAttachmentChanged, not from this flag.
     */
    private boolean mDraftNeedsSaving = false;
    /**
     * Becomes true on user edits made after the source message was processed. Text set during
     * processing does not count, because mSourceProcessed is still false at that point.
     */
    private boolean hasEdited = false;
    /**
     * True when the source lives in the sent folder. In that case replies do not add the original
     * From address as a recipient.
     */
    private boolean isMessageSend = false;
    /**
     * Created on first need by dealWithSaveDraft and reused on later back presses.
     */
    private Dialog saveDraftDialog = null;

    /**
     * The order of calls matters. initData resolves the account, action and address maps and
     * creates attachmentAdapter, which initView attaches; processMessageCompose, reached through
     * setTitleByAction, fills toAddresses. loadLocalMessage needs mAccount and mMessageReference,
     * and initFlags touches views created by initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_compose);
        setSwipeBackEnable(false);
        initData();
        initView();
        setUpListeners();
        loadLocalMessage();
        initFlags();
    }

    /**
     * Registers the listener while the screen is visible so load and UID-change callbacks reach
     * it; onPause removes it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MessagingController.getInstance(getApplication()).addListener(mListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MessagingController.getInstance(getApplication()).removeListener(mListener);
    }

    /**
     * For the four actions that have a source message, registers the listener before starting the
     * load so body callbacks arrive even though onResume has not run yet. These actions require a
     * non-null mMessageReference. The result arrives in Listener.loadMessageForViewBodyAvailable.
     */
    private void loadLocalMessage() {
        if(!mSourceMessageProcessed&&(mAction==Action.REPLY||mAction==Action.REPLY_ALL||mAction ==Action.FORWARD||mAction==Action.EDIT_DRAFT)){
            MessagingController.getInstance(getApplication()).addListener(mListener);
            MessagingController.getInstance(getApplication()).loadMessageForView(mAccount,mMessageReference.getFolderName(),mMessageReference.getUid(),null);
        } else {
            // No source message to wait for: edits count from the start, so a new mail gets the draft prompt.
            mSourceProcessed = true;
        }
    }

    /**
     * Stores on the reference the flag to set on the source after sending: ANSWERED for replies
     * and FORWARDED for forwards; performSend applies it through setFlag2. Focus requests are
     * posted so they run after the views are laid out. Replies and drafts start in the body; other
     * actions start in the To field.
     */
    private void initFlags() {
        if (mAction == Action.REPLY || mAction == Action.REPLY_ALL) {
            mMessageReference = mMessageReference.withModifiedFlag(Flag.ANSWERED);
        }

        if (mAction == Action.REPLY || mAction == Action.REPLY_ALL || mAction == Action.EDIT_DRAFT) {
            mMessageContentView.post(new Runnable() {
                @Override
                public void run() {
                    mMessageContentView.requestFocus();
                }
            });
        } else {
            mToEdit.post(new Runnable() {
                @Override
                public void run() {
                    mToEdit.requestFocus();
                }
            });
        }

        if (mAction == Action.FORWARD) {
            mMessageReference = mMessageReference.withModifiedFlag(Flag.FORWARDED);
        }
    }

    /**
     * Binds the views and wires the attachment strip and the autocomplete adapters. It must run
     * after initData, because the recycler view receives the attachmentAdapter created there and
     * setTitleByAction reads mAction.
     */
    private void initView() {
        mToEdit = (CustomAutoCompleteTextView) findViewById(R.id.mail_write_receiver_actv);
        mCcBccWrapper = (RelativeLayout) findViewById(R.id.mail_compose_cc_bcc_rl);
        mCcEdit = (CustomAutoCompleteTextView) findViewById(R.id.mail_write_cc_edit);
        mSubjectView = (EditText) findViewById(R.id.mail_compose_subject_et);
        mMessageContentView = (EditText) findViewById(R.id.mail_compose_content_et);
        mSignatureView = (EditText) findViewById(R.id.mail_compose_signature_et);
        toWrapLayout = (WrapLinearLayout) findViewById(R.id.mail_write_receiver_wrap_layout);
        ccWrapLayout = (WrapLinearLayout) findViewById(R.id.mail_write_cc_wrap_layout);
        mQuotedHTML = (MessageWebView) findViewById(R.id.mail_compose_quoted_html);
        mQuotedHTML.configure(false);
        // Returning true keeps link taps inside the quoted HTML from loading anything in the
        // WebView.
        mQuotedHTML.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                return true;
            }
        });

        mailCopyContactIcon = (ImageView) findViewById(R.id.mail_write_cc_img);
        mailAddContactIcon = (ImageView) findViewById(R.id.mail_write_receiver_img);
        attachmentIcon = (ImageView) findViewById(R.id.mail_write_attachment_img);
        attachmentIcon.setOnClickListener(this);
        mailAddContactIcon.setOnClickListener(this);
        mailCopyContactIcon.setOnClickListener(this);

        attachmentLl = (LinearLayout) findViewById(R.id.mail_add_attachment_ll);
        attachmentRecyclerView = (RecyclerView) attachmentLl.findViewById(R.id.mail_attachment_rl);
        picIv = (ImageView) attachmentLl.findViewById(R.id.mail_add_pic_iv);
        picIv.setOnClickListener(this);
        cammerIv = (ImageView) attachmentLl.findViewById(R.id.mail_take_pic_iv);
        cammerIv.setOnClickListener(this);
        fileIv = (ImageView) attachmentLl.findViewById(R.id.mail_add_file_iv);
        fileIv.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentRecyclerView.setLayoutManager(linearLayoutManager);
        attachmentRecyclerView.setAdapter(attachmentAdapter);
        toEditDictionaryAdapter = new DictionaryAdapter(this);
        mToEdit.setAdapter(toEditDictionaryAdapter);
        ccEditDictionaryAdapter = new DictionaryAdapter(this);
        mCcEdit.setAdapter(ccEditDictionaryAdapter);
        setTitleByAction();
    }

    /**
     * Falls back to the account's first identity (index 0) when none was chosen. The address maps
     * start with capacity 5, which only sizes their initial table.
     */
    private void initData() {
        getIntentData();
        if (mIdentity == null) {
            mIdentity = mAccount.getIdentity(0);
        }
        toAddresses = new LinkedHashMap<String, String>(5);
        ccAddresses = new LinkedHashMap<String, String>(5);
        attachmentAdapter = new MyViewAdapter();
    }

    /**
     * Besides setting the title, the COMPOSE case fills recipients from the intent here, since no
     * source message is loaded for it. EDIT_DRAFT falls to the default branch, which hides the
     * quoted HTML area because drafts put their text into the body instead.
     */
    private void setTitleByAction() {
        switch (mAction) {
            case REPLY:
                setTitle("回复");
                break;
            case REPLY_ALL:
                setTitle("回复全部");
                break;
            case FORWARD:
                setTitle("转发");
                break;
            case COMPOSE:
                setTitle("写邮件");
                processMessageCompose();
                break;
            default:
                setTitle("写邮件");
                mQuotedHTML.setVisibility(View.GONE);
                findViewById(R.id.mail_compose_quoted_rl).setVisibility(View.GONE);
                break;
        }
    }

    private void setUpListeners() {
        // The navigation button closes the screen at once only when dealWithSaveDraft reports
        // nothing to save; otherwise the draft dialog decides.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dealWithSaveDraft())
                    finish();
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_compose_send:
                        performSend();
                        break;
                }
                return false;
            }
        });

        mSubjectView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    hideAttachmentLayout();
            }
        });

        mToEdit.addTextChangedListener(new TextChangeListener("receiverEdit"));
        // Picks a suggestion from contactList by position. When the contact has both a name and an
        // address, it adds a chip unless the address is already a To recipient, and clears the
        // typed text either way.
        mToEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact toContact = contactList.get(position);
                if (toContact != null && !TextUtils.isEmpty(toContact.getName()) && !TextUtils.isEmpty(toContact.getMail())) {
                    if (!toAddresses.containsKey(toContact.getMail())) {
                        toAddresses.put(toContact.getMail(), toContact.getName());
                        AddEditText(toWrapLayout, toContact.getName(), toContact.getMail());
                    }
                    mToEdit.setText("");
                }
            }
        });

        // Losing focus commits leftover typed text as a To recipient, passing the text as both
        // address and name so addMailAddress can replace the name from local contacts. performSend
        // relies on this by clearing focus before it checks the maps.
        mToEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String strValue = mToEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(strValue)) {
                        if (!toAddresses.containsKey(strValue)) {// 防止出现重复的
                            addMailAddress(strValue, strValue, ADDRESS_TO_TAG);
                        }
                        mToEdit.setText("");
                        mToEdit.clearFocus();
                    }
                } else {
                    hideAttachmentLayout();
                }
            }
        });

        mCcEdit.addTextChangedListener(new TextChangeListener("ccEdit"));
        // Applies the same commit-on-blur rule to the Cc field.
        mCcEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String strValue = mCcEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(strValue)) {
                        if (!ccAddresses.containsKey(strValue)) {// 防止出现重复的
                            addMailAddress(strValue, strValue, ADDRESS_CC_TAG);
                        }

                        mCcEdit.setText("");
                        mCcEdit.clearFocus();
                    }
                } else {
                    hideAttachmentLayout();
                }
            }
        });

        mCcEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact ccContact = contactList.get(position);
                if (ccContact != null && !TextUtils.isEmpty(ccContact.getName()) && !TextUtils.isEmpty(ccContact.getMail())) {
                    if (!ccAddresses.containsKey(ccContact.getMail())) {
                        ccAddresses.put(ccContact.getMail(), ccContact.getName());
                        AddEditText(ccWrapLayout, ccContact.getName(), ccContact.getMail());
                    }
                    mCcEdit.setText("");
                }
            }
        });

        mMessageContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideAttachmentLayout();
                }
            }
        });

        mSubjectView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Counts subject changes as edits only after the source has been processed, so a
            // subject set by processMessageToReplyTo or processMessageToForward does not trigger
            // the save prompt.
            @Override
            public void afterTextChanged(Editable s) {
                if(mSourceProcessed){
                    hasEdited = true;
                }
            }
        });

        mMessageContentView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mSourceProcessed){
                    hasEdited = true;
                }
            }
        });

        mSignatureView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    hideAttachmentLayout();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mail_compose, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Dispatches the screen's buttons: the image picker (up to 9 images), camera capture into
     * picFile, a system chooser for any openable file, and the contact picker for To or Cc. The
     * attachment icon toggles the attachment strip.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.mail_add_pic_iv:
                ImageChooserActivity.startImageChooserActivityMulti(this, "完成", 9, "");
                break;
            case R.id.mail_take_pic_iv:
                // picFile keeps the output path because the camera result carries no file data.
                // onActivityResult checks request code 0 and reads this file.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                picFile = FileUtil.getPicOutPutPath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picFile)));
                startActivityForResult(intent, 0);
                break;
            case R.id.mail_add_file_iv:
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.setType("*/*");
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(
                            Intent.createChooser(getContentIntent, "请选择附件"),
                            FILE_SELECT_CODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mail_write_receiver_img:
                // The tag string lets onActivityResult route the chosen contacts to To or to Cc.
                SelectContactActivity.startSelectContactActivity(this, 109, null, null, "选择收件人", String.valueOf(ADDRESS_TO_TAG), false);
                break;
            case R.id.mail_write_cc_img:
                SelectContactActivity.startSelectContactActivity(this, 109, null, null, "选择抄送人", String.valueOf(ADDRESS_CC_TAG), false);
                break;
            case R.id.mail_write_attachment_img:
                if (attachmentLl.getVisibility() == View.VISIBLE) {
                    attachmentLl.setVisibility(View.GONE);
                } else {
                    if (KeyBoardUtil.isKeyboardShown(this, getWindow().getDecorView())) {
                    }
                    attachmentLl.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Resolves mAccount, the source reference and mAction from the intent. A mail id from the
     * *FromMessage launchers builds a fresh reference (the sent folder if isMessageSend is true,
     * INBOX otherwise); otherwise the parcelable reference is used. Intents from outside the app,
     * for which initFromIntent returns true, become COMPOSE with mDraftNeedsSaving set, and
     * unknown actions also become COMPOSE.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        MessageReference intentReference = intent.getParcelableExtra(EXTRA_MESSAGE_REFERENCE);
        accountUuid = intentReference != null ? intentReference.getAccountUuid() : intent.getStringExtra(EXTRA_ACCOUNT);
        mAccount = Preferences.getIntance(this).getAccount(accountUuid);
        if (mAccount == null) {
            mAccount = Preferences.getIntance(this).getDefaultAccount();//取默认的邮箱账号
        }
        if (mAccount == null) {
        }

        mailId = intent.getStringExtra(EXTRA_MAIL_ID);
        isMessageSend = intent.getBooleanExtra(IS_MESSAGE_SEND, false);
        if (mailId != null) {
            mMessageReference = new MessageReference(mAccount.getUuid(), isMessageSend ? mAccount.getSentFolderName() : "INBOX", mailId, null);
        } else {
            mMessageReference = intent.getParcelableExtra(EXTRA_MESSAGE_REFERENCE);
        }
        accountUuid = mMessageReference != null ? mMessageReference.getAccountUuid() : intent.getStringExtra(EXTRA_ACCOUNT);
        // Starts from the account's quote style; processMessageToForward later overrides it with
        // HEADER.
        mQuoteStyle = mAccount.getQuoteStyle();
        if (initFromIntent(intent)) {
            mAction = Action.COMPOSE;
            mDraftNeedsSaving = true;
        } else {
            String action = intent.getAction();

            if (ACTION_COMPOSE.equals(action)) {
                mAction = Action.COMPOSE;
            } else if (ACTION_REPLY.equals(action)) {
                mAction = Action.REPLY;
            } else if (ACTION_REPLY_ALL.equals(action)) {
                mAction = Action.REPLY_ALL;
            } else if (ACTION_FORWARD.equals(action)) {
                mAction = Action.FORWARD;
            } else if (ACTION_EDIT_DRAFT.equals(action)) {
                mAction = Action.EDIT_DRAFT;
            } else {
                // This shouldn't happen
                MyLogger.getLogger().w("MessageCompose was started with an unsupported action");
                mAction = Action.COMPOSE;
            }
        }
    }

    /**
     * Parses the free text of a field into addresses. createMessageBuilder does not use this
     * overload; it reads the recipient maps instead.
     */
    private Address[] getAddresses(EditText view) {
        String recipient = view.getText().toString().trim();
        return Address.parseUnencoded(recipient);
    }

    private Address[] getAddresses(LinkedHashMap<String, String> hm) {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = hm.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            builder.append("\"");
            builder.append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\""));
            builder.append("\"");
            builder.append("<");
            builder.append(key);
            builder.append(">");
            builder.append(",");
        }
        String str = builder.toString();
        return Address.parseUnencoded(builder.toString());
    }

    /**
     * Build a draft MimeMessage from the current state of the compose UI.
     *
     * @return MimeMessage The new MimeMessage.
     * @throws MessagingException
     */
    private MimeMessage createDraftMessage() throws MessagingException {
        return createMessageBuilder(true).build();
    }

    /**
     * Build the Message object from the current state of the compose UI.
     * Does *not* validate the input.
     *
     * @return message with headers and body
     */
    private MimeMessage createMessage() throws MessagingException {
        return createMessageBuilder(false).build();
    }

    /**
     * Converts Android's LF line endings to the CRLF used in mail bodies: "a\nb" becomes "a\r\nb".
     */
    public String getCharacters(EditText view) {
        return view.getText().toString().replace("\n", "\r\n");
    }

    /**
     * Collects the whole UI state into one MessageBuilder shared by the send and draft paths; only
     * isDraft differs. Both AsyncTasks call it from doInBackground, so it reads the views off the
     * main thread. The format is fixed to HTML and quoted plain text is passed as empty, so
     * quoting travels only through mQuotedHtmlContent and mQuotedTextMode.
     */
    private MessageBuilder createMessageBuilder(boolean isDraft) {
        return new MessageBuilder(getApplicationContext())
                .setSubject(mSubjectView.getText().toString())
                .setTo(getAddresses(toAddresses))
                .setCc(getAddresses(ccAddresses))
                .setInReplyTo(mInReplyTo)
                .setReferences(mReferences)
                .setRequestReadReceipt(false)
                .setIdentity(mIdentity)
                .setMessageFormat(SimpleMessageFormat.HTML)
                .setText(getCharacters(mMessageContentView))
                .setAttachments(attachmentList)
                .setRelatedPic(relatedPicList)
                .setSignature(getCharacters(mSignatureView))
                .setQuoteStyle(mQuoteStyle)
                .setQuotedTextMode(mQuotedTextMode)
                .setQuotedText("")
                .setQuotedHtmlContent(mQuotedHtmlContent)
                .setReplyAfterQuote(false)
                .setSignatureBeforeQuotedText(false)
                .setIdentityChanged(false)
                .setSignatureChanged(false)
                .setCursorPosition(mMessageContentView.getSelectionStart())
                .setMessageReference(mMessageReference)
                .setDraft(isDraft);
    }

    /**
     * Commits pending recipient text, validates it, sends in the background and flags the source.
     * At least one To or Cc recipient is required, and every address must pass checkMailFormatter;
     * otherwise a toast explains and nothing is sent.
     */
    private void performSend() {

        //让to和ccContent控件前的clearfoucus，以便结尾输入内容校验通过
        if (mToEdit.hasFocus() || mCcEdit.hasFocus()) {
            // clearFocus fires the focus listeners from setUpListeners, which turn any half-typed
            // address into a chip before the maps are checked.
            mToEdit.clearFocus();// 清除当前to控件的焦点，执行结束处理
            mCcEdit.clearFocus();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (toAddresses.size() == 0 && ccAddresses.size() == 0) {
            Toast.makeText(this, "没有收件人", Toast.LENGTH_SHORT).show();
        } else {
            if (checkMailFormatter()) {

                if (mToEdit.hasFocus())// 如果内容输入框有焦点，收起键盘
                    KeyBoardUtil.closeKeybord(mToEdit, this);
                else if (mCcEdit.hasFocus())
                    KeyBoardUtil.closeKeybord(mCcEdit, this);
                else if (mSubjectView.hasFocus())
                    KeyBoardUtil.closeKeybord(mSubjectView, this);
                else if (mMessageContentView.hasFocus())
                    KeyBoardUtil.closeKeybord(mMessageContentView, this);
                else if (mSignatureView.hasFocus())
                    KeyBoardUtil.closeKeybord(mSignatureView, this);
                sendMessage();
                // mMessageReference carries ANSWERED or FORWARDED from initFlags. The flag is set
                // on the source uid in its own folder once sending has been started.
                if (mMessageReference != null && mMessageReference.getFlag() != null) {
                    MailAccount account = Preferences.getIntance(this).getAccount(mMessageReference.getAccountUuid());
                    String folderName = mMessageReference.getFolderName();
                    String sourceMessageUid = mMessageReference.getUid();
                    MessagingController.getInstance(getApplication()).setFlag2(account, Collections.singletonList(sourceMessageUid), mMessageReference.getFlag(), true, folderName);
                }
                mDraftNeedsSaving = false;
            }
        }
    }

    /**
     * Checks only the map keys, which are the addresses; names are not examined. The first invalid
     * To address stops with a To-specific toast before any Cc address is looked at.
     */
    private boolean checkMailFormatter() {
        String address;
        Iterator<Map.Entry<String, String>> iter = toAddresses.entrySet().iterator();//检查收件人格式
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            address = entry.getKey();
            String value = entry.getValue();
            if (!MailLoginActivity.isEmail(address)) {
                Toast.makeText(this, "收件人填写错误！", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        iter = ccAddresses.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            address = entry.getKey();
            String value = entry.getValue();
            if (!MailLoginActivity.isEmail(address)) {
                Toast.makeText(this, "抄送人填写错误！", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    private void sendMessage() {
        new SendMessageTask().execute();
    }

    private void saveDraftMessage() {
        new SaveMessageTask().execute();
    }

    private void addMailAddress(String addr, String name, int tag) {
        if (!TextUtils.isEmpty(addr)) {
            // 通过mail地址查找联系人，若联系人存在则取联系人姓名，否则取邮箱地址前缀
            Contact contact = ContactDaoHelper.getInstance().getLocalContactByMail(addr);
            if (contact != null) {
                name = contact.getName();
            } else if (TextUtils.isEmpty(name)) {
                name = addr.split("@")[0];
            }

            if (tag == ADDRESS_TO_TAG) {// to接收者
                if (!toAddresses.containsKey(addr)) {// 防止出现重复的邮箱地址
                    toAddresses.put(addr, name);
                    AddEditText(toWrapLayout, name, addr);
                }
            } else if (tag == ADDRESS_CC_TAG) {// cc接收者
                if (!ccAddresses.containsKey(addr)) {// 防止出现重复的邮箱地址
                    ccAddresses.put(addr, name);
                    AddEditText(ccWrapLayout, name, addr);
                }
            }
        }
    }

    /**
     * Shared by all chips. The chip's tag holds its address, an invalid address gets the error
     * background in both pressed and normal states, and a chip with no tag counts as valid.
     * Focusing a chip records it in touchView and forces the soft keyboard after one second, so a
     * following backspace reaches dispatchKeyEvent and deletes the chip.
     */
    View.OnFocusChangeListener textViewFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            boolean isValidMail = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                String txtTmp = (String) v.getTag();
                if (!TextUtils.isEmpty(txtTmp)) {
                    isValidMail = MailLoginActivity.isEmail(txtTmp);
                }
            } catch (Exception e) {
                MyLogger.getLogger().e("ComposeMailActivity onFocusChange", e);
            }

            if (hasFocus) {
                v.setPressed(true);
                if (isValidMail) {
                    v.setBackgroundResource(R.drawable.mail_address_valid_pre_bg);
                } else {
                    v.setBackgroundResource(R.drawable.mail_address_error_pre_bg);
                }
                touchView = v;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    }
                }, 1000);
            } else {
                v.setPressed(false);
                if (isValidMail) {
                    v.setBackgroundResource(R.drawable.mail_address_valid_nor_bg);
                } else {
                    v.setBackgroundResource(R.drawable.mail_address_error_nor_bg);
                }
            }
        }
    };

    /**
     * Renders every entry of a map as chips inflated from R.layout.mail_tv, inserting each one
     * before the last child so the input field stays at the end. It does not skip entries that
     * already have chips; its callers pass maps filled by addMailMap or put, which create no
     * chips.
     */
    private void addEditText(ViewGroup layout, LinkedHashMap<String, String> map) {
        if (map != null) {
            Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                int count = layout.getChildCount();
                CustomMailTextView textView = (CustomMailTextView) LayoutInflater.from(this).inflate(R.layout.mail_tv, layout, false);
                textView.setData(entry.getValue(), entry.getKey());
                textView.setText(entry.getValue());
                textView.setClickable(true);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                textView.setOnFocusChangeListener(textViewFocus);
                layout.addView(textView, count - 1);
            }
        }
    }

    /**
     * Builds one chip in code and inserts it just before the layout's last child, the input field.
     * With children [chipA, edit], count is 2 and the new chip goes to index 1, giving [chipA,
     * chipB, edit]. The tag carries the address that textViewFocus validates.
     */
    private void AddEditText(ViewGroup layout, String toNames, String addr) {
        CustomMailTextView txtTmp = new CustomMailTextView(this);//TextView控件
        txtTmp.setText(toNames);
        txtTmp.setTag(addr);//用于保存邮箱地址
        if (MailLoginActivity.isEmail(addr)) {//邮箱地址合法
            txtTmp.setBackgroundResource(R.drawable.mail_address_valid_nor_bg);
        } else {
            txtTmp.setBackgroundResource(R.drawable.mail_address_error_nor_bg);
        }
        txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.siz14));
        txtTmp.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtTmp.setGravity(Gravity.CENTER);
        txtTmp.setClickable(true);
        txtTmp.setFocusable(true);
        txtTmp.setFocusableInTouchMode(true);
        txtTmp.setSingleLine(true);
        txtTmp.setEllipsize(TextUtils.TruncateAt.END);
        txtTmp.setOnFocusChangeListener(textViewFocus);
        int count = layout.getChildCount();//获得父Layout空间数量
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(txtTmp, count - 1, p);//插入创建的TextView至Layout向单
    }

    /**
     * Opens the password screen for the uuid in a password-change event, and closes this screen on
     * an account update whose request type is 5. Other events are ignored.
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof MailModifyPasswordEvent) {
            String uuid = ((MailModifyPasswordEvent) iEventType).getUuid();
            ModifyPasswordActivity.showActivity(this, uuid);
        } else if (iEventType instanceof AccountUpdateEvent) {
            AccountUpdateEvent accountUpdateEvent = (AccountUpdateEvent) iEventType;
            switch (accountUpdateEvent.getRequest_type()) {
                case AccountUpdateEvent.TYPE_UPDATE_EMAIL:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles backspace on key release in two steps. If the To or Cc field is focused and empty,
     * DelEdit moves focus to that field's last chip. If a chip is focused instead, it is removed
     * from its layout, the map entry at the same index is removed, and focus returns to the field.
     * Example: with To chips [a, b] and an empty field, the first backspace focuses b and the
     * second removes b and toAddresses entry 1.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int location;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
            // 退格键处理部分
            if (!DelEdit(mToEdit, toWrapLayout) && !DelEdit(mCcEdit, ccWrapLayout)) {
                // Both DelEdit calls returned false, so neither field is focused while empty; a
                // focused chip is the remaining case.
                if (touchView != null && touchView.isFocused()) {
                    // 获取控件的位置顺序：通过getParent()来判断控件属于哪个wrapLayout，然后通过indexOfChild()找到控件的位置
                    if (touchView.getParent() == toWrapLayout) {
                        // The chip index equals the map position because chips are added in map
                        // order ahead of the input field.
                        location = toWrapLayout.indexOfChild(touchView);// 获取点击删除，控件的位置
                        delStrInHashMap(toAddresses, location);
                        toWrapLayout.removeView(touchView);
                        mToEdit.requestFocus();// 删除文本条后，接收人又恢复到编辑状态
                        hasEdited = true;
                    } else {
                        location = ccWrapLayout.indexOfChild(touchView);
                        ccWrapLayout.removeView(touchView);
                        delStrInHashMap(ccAddresses, location);
                        mCcEdit.requestFocus();
                        hasEdited = true;
                    }
                }
            }
        }
        // The event is always passed on, so ordinary deletion inside text fields still happens.
        return super.dispatchKeyEvent(event);
    }


    /**
     * 每次退格键按下后会调用一次DelEdit函数
     *
     * @param edit   退格键键按下时获取焦点的控件
     * @param layout 退格键键按下时获取焦点的控件的父wrapLayout
     */
    boolean DelEdit(EditText edit, ViewGroup layout) {
        // 判断该控件是否有焦点，且该控件的现有内容是否为空
        if (edit.isFocused() && edit.getText().toString().equals("")) {
            // The children are the chips followed by the input field, so count >= 2 means at least
            // one chip exists and count - 2 is the last chip. The method returns true whenever the
            // field is focused and empty, even with no chip, which stops dispatchKeyEvent from
            // also deleting touchView.
            int count = layout.getChildCount();
            if (count >= 2) {
                touchView = layout.getChildAt(count - 2);
                touchView.requestFocus();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the entry at the given iteration position. A position outside the map leaves it
     * unchanged. Example: {a, b, c} with location 1 removes b.
     */
    private void delStrInHashMap(LinkedHashMap<String, String> hm, int location) {
        if (hm != null) {
            int i = 0;
            String skey = null;
            Iterator<Map.Entry<String, String>> iterator = hm.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (i == location) {
                    skey = entry.getKey();
                    break;
                }
                i++;
            }
            if (skey != null) {
                hm.remove(skey);
            }
        }
    }

    /**
     * Reports whether the screen was opened by a system SEND, SEND_MULTIPLE, SENDTO or VIEW
     * intent. This method reads no recipients or text from the intent.
     */
    private boolean initFromIntent(Intent intent) {
        String action;
        boolean startedByExternalIntent = false;
        action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            if (intent.getData() == null || "mailto".equals(intent.getData().getScheme())) {
            }
        }
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            startedByExternalIntent = true;
        }
        return startedByExternalIntent;
    }

    /**
     * Processes the loaded source message according to the current action.
     */
    private void processSourceMessage(LocalMessage message) {
        // Runs on the UI thread from Listener. The finally block marks the source as processed and
        // clears mDraftNeedsSaving even when processing threw, so loadAttachments is not repeated
        // later.
        try {
            switch (mAction) {
                case REPLY:
                case REPLY_ALL: {
                    processMessageToReplyTo(message);
                    break;
                }
                case FORWARD: {
                    processMessageToForward(message);
                    break;
                }
                case COMPOSE: {
                    processMessageCompose();
                    break;
                }
                case EDIT_DRAFT: {
                    processDraftMessage(message);
                    break;
                }
                default: {
                    MyLogger.getLogger().w("ProcessSourceMessage() called with unsupported action");
                    break;
                }
            }
        } catch (MessagingException e) {
            MyLogger.getLogger().e("ErrorWhile processing source message:", e);
        } finally {
            mSourceMessageProcessed = true;
            mDraftNeedsSaving = false;
        }

        updateMessageFormat();

    }

    private void updateMessageFormat() {
    }

    /**
     * Prefills To for new mails. A single EXTRA_RECEIVER address goes through addMailAddress.
     * Otherwise each group contact with both an address and a name is added, except the one whose
     * uid equals the signed-in user's id, and all chips are drawn at once with addEditText.
     */
    private void processMessageCompose() {
        String to = getIntent().getStringExtra(EXTRA_RECEIVER);
        if (!TextUtils.isEmpty(to)) {
            addMailAddress(to, null, ADDRESS_TO_TAG);
        } else {
            List<Contact> mails = (List<Contact>) getIntent().getSerializableExtra(EXTRA_GROUP_MAILS);
            if (mails != null && mails.size() > 0) {
                for (Contact mContact : mails) {
                    if (!TextUtils.isEmpty(mContact.getMail()) && !TextUtils.isEmpty(mContact.getName()) && !mContact.getUid().equals(AccountManager.getInstance().getAccount().getUserId()))
                        toAddresses.put(mContact.getMail(), mContact.getName());
                }
                addEditText(toWrapLayout, toAddresses);

            }
        }
    }


    /**
     * Fills the reply from the source: subject, recipients, threading headers and the quoted body.
     * Example: the subject "AW: Plan" loses its prefix through PREFIX and becomes "回复: Plan",
     * while a subject already starting with "回复:" is kept as it is.
     */
    private void processMessageToReplyTo(Message message) throws MessagingException {
        MyLogger.getLogger().e("CompostMailActivity processMessageToReplyTo");
        if (message.getSubject() != null) {
            final String subject = PREFIX.matcher(message.getSubject()).replaceFirst("");

            if (!subject.toLowerCase(Locale.US).startsWith("回复:")) {
                mSubjectView.setText("回复: " + subject);
            } else {
                mSubjectView.setText(subject);
            }
        } else {
            mSubjectView.setText("");
        }

        // For a reply to a mail in the sent folder, the From address is the user, so it is skipped
        // and To starts empty.
        Address[] receiverAddress = message.getFrom();
        if (!isMessageSend) {
            for (final Address addr : receiverAddress) {
                addMailMap(addr, toAddresses);
            }
        }

        // In-Reply-To becomes the source Message-ID. References become the source's references
        // joined with no separator, followed by a space and that id, so refs ["<a>"] and id "<b>"
        // give "<a> <b>". Without a Message-ID both stay unset.
        if (message.getMessageId() != null && message.getMessageId().length() > 0) {
            mInReplyTo = message.getMessageId();
            final String[] refs = message.getReferences();
            if (refs != null && refs.length > 0) {
                mReferences = TextUtils.join("", refs) + " " + mInReplyTo;
            } else {
                mReferences = mInReplyTo;
            }
        }

        populateUIWithQuotedMessage(true);

        if (mAction != Action.REPLY && mAction == Action.REPLY_ALL) {
        }

        // Reply-all copies the source's To into To and its Cc into Cc, dropping addresses that
        // MailUtils.isIdentityMail matches. Addresses already present keep their position, because
        // LinkedHashMap.put does not reorder existing keys.
        if (mAction == Action.REPLY_ALL) {
            for (final Address address : message.getRecipients(Message.RecipientType.TO)) {
                if (!MailUtils.isIdentityMail(address)) {
                    addMailMap(address, toAddresses);
                }
            }
            for (final Address address : message.getRecipients(Message.RecipientType.CC)) {
                if (!MailUtils.isIdentityMail(address)) {
                    addMailMap(address, ccAddresses);
                }
            }
        }
        // Chips are drawn only after the maps are complete, so the layout order matches the map
        // order.
        addEditText(toWrapLayout, toAddresses);
        addEditText(ccWrapLayout, ccAddresses);
    }

    /**
     * Picks a display name: the address's personal part, else a local contact's name, else the
     * part before '@'. An address already in the map gets its name overwritten but keeps its
     * position.
     */
    private void addMailMap(Address addr, LinkedHashMap<String, String> Addresses) {
        if (!TextUtils.isEmpty(addr.getPersonal())) {
            Addresses.put(addr.getAddress(), addr.getPersonal());
        } else {
            Contact contact = ContactDaoHelper.getInstance().getLocalContactByMail(addr.getAddress());
            String name;
            if (contact != null) {
                name = contact.getName();
            } else {
                name = addr.getAddress().split("@")[0];
            }
            Addresses.put(addr.getAddress(), name);
        }
    }

    /**
     * Prefixes the subject with "转发: " unless it already starts with that, forces HEADER quoting,
     * and uses the Message-ID as both In-Reply-To and References. Attachments are copied only on
     * the first processing. If any named part could not be loaded, MSG_SKIPPED_ATTACHMENTS is
     * posted.
     */
    private void processMessageToForward(Message message) throws MessagingException {
        String subject = message.getSubject();
        if (subject != null && !subject.toLowerCase(Locale.US).startsWith("转发:")) {
            mSubjectView.setText("转发: " + subject);
        } else {
            mSubjectView.setText(subject);
        }

        mQuoteStyle = MailAccount.QuoteStyle.HEADER;

        if (!TextUtils.isEmpty(message.getMessageId())) {
            mInReplyTo = message.getMessageId();
            mReferences = mInReplyTo;
        } else {
            MyLogger.getLogger().d("could not get Message-ID");
        }

        populateUIWithQuotedMessage(true);

        // Forward as attachments and procede.
        if (!mSourceMessageProcessed) {
            relatedPicList.clear();
            if (!loadAttachments(message, 0)) {
                mHandler.sendEmptyMessage(MSG_SKIPPED_ATTACHMENTS);
            }
        }
    }

    /**
     * Restores a saved draft into the form: its local id, the subject (or a placeholder when
     * empty), To and Cc, threading headers and attachments. The HTML body is converted to plain
     * text and placed in the editable body, so drafts show no separate quoted block:
     * mForcePlainText is set and the quoted mode is NONE.
     */
    private void processDraftMessage(LocalMessage message) throws MessagingException {
        mDraftId = MessagingController.getInstance(getApplication()).getId(message);
        MyLogger.getLogger().e("CompostMailActivity processDraft Message draftid:"+mDraftId);

        mSubjectView.setText(TextUtils.isEmpty(message.getSubject()) ? "无主题" : message.getSubject());
        for (final Address address : message.getRecipients(Message.RecipientType.TO)) {
            addMailMap(address, toAddresses);
        }
        for (final Address address : message.getRecipients(Message.RecipientType.CC)) {
            addMailMap(address, ccAddresses);
        }

        String[] inReplyTo = message.getHeader("In-Reply-To");
        if (inReplyTo != null && inReplyTo.length >= 1) {
            mInReplyTo = inReplyTo[0];
        }

        String[] references = message.getHeader("References");
        if (references != null && references.length >= 1) {
            MyLogger.getLogger().e("ComposeMailActivity processDraftMessage -> reference:"+references[0]);
            mReferences = references[0];
        }

        if (!mSourceMessageProcessed) {
            relatedPicList.clear();
            // The result is ignored here, so a draft with parts that cannot be loaded still opens.
            loadAttachments(message, 0);
        }
        addEditText(toWrapLayout, toAddresses);
        addEditText(ccWrapLayout, ccAddresses);

        String text = MailUtils.getBodyTextFromMessage(message, SimpleMessageFormat.HTML);
        MyLogger.getLogger().d("ComposeMailActivity:getBodyTextFromMessage -> "+text);
        mMessageContentView.setText(HtmlConverter.htmlToText(text));
        mMessageContentView.requestFocus();

        mForcePlainText = true;
        showOrHideQuotedText(QuotedTextMode.NONE);
    }

    /**
     * Fetch the attachments contained in {@code part} and store them
     * in the {@link Attachment} list so we can add them to the message
     * later on.
     *
     * @param part  The message part to check for attachments.
     * @param depth The current depth in the MIME tree.
     * @return false if there are attachments in the message that could not be loaded.
     * true otherwise.
     */
    private boolean loadAttachments(Part part, int depth) throws MessagingException {
        MyLogger.getLogger().d("ComposeMailActivity loadAttachments");
        // Recurses through multiparts. The result is false if any leaf returned false, but every
        // sibling is still visited.
        if (part.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) part.getBody();
            boolean ret = true;
            for (int i = 0, count = mp.getCount(); i < count; i++) {
                if (!loadAttachments(mp.getBodyPart(i), depth + 1)) {
                    ret = false;
                }
            }
            return ret;
        } else {
            String contentType = MimeUtility.unfoldAndDecode(part.getContentType());
            String contentId = part.getContentId();
            String name = MimeUtility.getHeaderParameter(contentType, "name");

            // Only parts with a name parameter are treated as attachments; unnamed leaves such as
            // body text return true.
            if (name != null) {
                Body body = part.getBody();
                if (body instanceof FileBackedBody) {
                    FileBackedBody fileBackedBody = (FileBackedBody) body;
                    final Uri uri = Uri.fromFile(fileBackedBody.getFile());
                    // octet-stream parts become normal attachments. The work is posted to
                    // mHandler, so mDatas, attachmentList and originalAttachmentFileList change
                    // after the current processing returns. The same file goes into all three
                    // lists, keeping them index-aligned for isAttachmentChanged.
                    if (contentType.contains("application/octet-stream")) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                File attachmentFile = new File(UriToPathUtil.getPath(ComposeMailActivity.this, uri));
                                if (!mDatas.contains(attachmentFile)) {
                                    mDatas.add(attachmentFile);
                                    addAttachment(uri);
                                    originalAttachmentFileList.add(attachmentFile);
                                }
                            }
                        });
                    } else {
                        // Other named parts are kept only when they have a Content-ID, as inline
                        // related pictures. Without one they are dropped yet still count as
                        // loaded.
                        if (!TextUtils.isEmpty(contentId)) {
                            MailUtils.addRelatedPic(uri, contentType, contentId, name, this, relatedPicList);
                        }
                    }
                    return true;
                }
                // A named part whose body is not backed by a file cannot be copied, so the caller
                // reports skipped attachments.
                return false;
            }
        }
        return true;
    }

    private MailAccount.QuoteStyle mQuoteStyle;

    /**
     * Fill the quoted view with the quoted message.
     *
     * @param showQuotedText Indicates if quoted text should be shown or not.
     * @throws MessagingException
     */
    private void populateUIWithQuotedMessage(boolean showQuotedText) throws MessagingException {
        // mForcePlainText is set only by processDraftMessage, so replies and forwards quote as
        // HTML.
        if (mForcePlainText) {
            mQuotedTextFormat = SimpleMessageFormat.TEXT;
        } else {
            mQuotedTextFormat = SimpleMessageFormat.HTML;
        }
        String content;
        if (mSourceMessageBody != null) {
            content = mSourceMessageBody;
        } else {
            content = MailUtils.getBodyTextFromMessage(mSourceMessage, mQuotedTextFormat);
        }

        if (mQuotedTextFormat == SimpleMessageFormat.HTML) {
            if (mAction == Action.REPLY || mAction == Action.REPLY_ALL) {
                // Cut off a dash signature, unless it only appears inside blockquotes
                Matcher dashSignatureHtml = MailUtils.DASH_SIGNATURE_HTML.matcher(content);
                // Cuts the source's dash signature when a match lies outside every blockquote.
                // Blockquote start and end offsets are collected in order, and the signature is
                // searched before the first quote, in each gap between quotes, and after the last.
                // Example: starts [100, 400] and ends [300, 600] in 900 characters give the
                // regions [0,100), [300,400) and [600,900). Unbalanced tags skip stripping, and
                // content with no blockquotes is cut at the first match.
                if (dashSignatureHtml.find()) {
                    Matcher blockquoteStart = MailUtils.BLOCKQUOTE_START.matcher(content);
                    Matcher blockquoteEnd = MailUtils.BLOCKQUOTE_END.matcher(content);

                    List<Integer> start = new ArrayList<Integer>();
                    List<Integer> end = new ArrayList<Integer>();

                    while (blockquoteStart.find()) {
                        start.add(blockquoteStart.start());
                    }

                    while (blockquoteEnd.find()) {
                        end.add(blockquoteEnd.start());
                    }

                    if (start.size() != end.size()) {
                        MyLogger.getLogger().d("There are " + start.size() + " <blockquote> tags, but " + end.size()
                                + " </blockquote> tags. Refusing to strip.");
                    } else if (start.size() > 0) {
                        // Search before the first blockquote, then between and after them
                        dashSignatureHtml.region(0, start.get(0));
                        // A false result means no signature appears before the first blockquote,
                        // so the gaps and the tail are searched next. A true result goes to the
                        // else branch, which cuts at that match.
                        if (!dashSignatureHtml.find()) {
                            for (int i = 0; i < start.size() - 1; i++) {
                                if (end.get(i) < start.get(i + 1)) {
                                    dashSignatureHtml.region(end.get(i), start.get(i + 1));
                                    if (dashSignatureHtml.find()) {
                                        content = content.substring(0, dashSignatureHtml.start());
                                        break;
                                    }
                                }
                            }
                            // Runs only when text remains after the last closing tag in the
                            // current, possibly already shortened, content.
                            if (end.get(end.size() - 1) < content.length()) {
                                dashSignatureHtml.region(end.get(end.size() - 1), content.length());

                                if (dashSignatureHtml.find()) {
                                    content = content.substring(0, dashSignatureHtml.start());
                                }
                            }
                        } else {
                            content = content.substring(0, dashSignatureHtml.start());
                        }
                    } else {
                        content = content.substring(0, dashSignatureHtml.start());
                    }
                }

                // Re-serialize the (possibly truncated) HTML
                HtmlCleaner cleaner = new HtmlCleaner();
                // HtmlCleaner repairs tags left unclosed by the cut and re-serialises the content
                // as UTF-8. Entity and Unicode translation are off so the text keeps its escapes,
                // and the XML declaration is omitted.
                CleanerProperties properties = cleaner.getProperties();

                properties.setNamespacesAware(false);
                properties.setAdvancedXmlEscape(false);
                properties.setOmitXmlDeclaration(true);
                properties.setOmitDoctypeDeclaration(false);
                properties.setTranslateSpecialEntities(false);
                properties.setRecognizeUnicodeChars(false);

                TagNode node = cleaner.clean(content);
                SimpleHtmlSerializer htmlSerialize = new SimpleHtmlSerializer(properties);
                content = htmlSerialize.getAsString(node, "UTF8");
            }

            // The cleaned or original HTML is wrapped with the source's header according to
            // mQuoteStyle and shown in mQuotedHTML.
            mQuotedHtmlContent = MailUtils.quoteOriginalHtmlMessage(
                    mSourceMessage, content, mQuoteStyle);

            mQuotedHtmlContent.getQuotedContent();
            mQuotedHTML.setText(mQuotedHtmlContent.getQuotedContent());

        } else if (mQuotedTextFormat == SimpleMessageFormat.TEXT) {
            /*
             * Remove the signature of the message to quote.
             */
            if (mAction == Action.REPLY || mAction == Action.REPLY_ALL) {
                // Plain-text path. For replies, the first dash signature is replaced by a CRLF,
                // and the quoted text then replaces the whole body field.
                if (MailUtils.DASH_SIGNATURE_PLAIN.matcher(content).find()) {
                    content = MailUtils.DASH_SIGNATURE_PLAIN.matcher(content).replaceFirst("\r\n");
                }
            }

            mMessageContentView.setText(quoteOriginalTextMessage(
                    mSourceMessage, content, mQuoteStyle));
        }


        if (showQuotedText) {
            showOrHideQuotedText(QuotedTextMode.SHOW);
        } else {
            showOrHideQuotedText(QuotedTextMode.HIDE);
        }
    }


    /**
     * Quote a message.
     *
     * @param originalMessage The message to quote.
     * @param messageBody     The message body of the message to quote.
     * @param quoteStyle      Style to use when quoting.
     * @return Text of the message to quote.
     */
    private String quoteOriginalTextMessage(final Message originalMessage, String messageBody,
                                            final MailAccount.QuoteStyle quoteStyle) throws MessagingException {


        // A null body is quoted as empty text. A quote style other than PREFIX or HEADER returns
        // the body unchanged.
        String body = messageBody == null ? "" : messageBody;
        String sentDate = MailUtils.getSentDateText(originalMessage);
        if (quoteStyle == MailAccount.QuoteStyle.PREFIX) {
            StringBuilder quotedText = new StringBuilder(body.length() + 512);
            body = quotedText.toString().replaceAll("\\\r", "");
        } else if (quoteStyle == MailAccount.QuoteStyle.HEADER) {
            // HEADER style produces a separator line; then From, sent date, To, Cc and Subject
            // lines, each only when present; then a blank line and the body, all separated by
            // CRLF.
            StringBuilder quotedText = new StringBuilder(body.length() + 512);
            quotedText.append("\r\n").append(getString(R.string.message_compose_quote_header_separator)).append("\r\n");
            if (originalMessage.getFrom() != null && Address.toString(originalMessage.getFrom()).length() != 0) {
                quotedText.append(getString(R.string.message_compose_quote_header_from)).append(" ").append(
                        Address.toString(originalMessage.getFrom())).append("\r\n");
            }
            if (sentDate.length() != 0) {
                quotedText.append(getString(R.string.message_compose_quote_header_send_date)).append(" ").append(
                        sentDate).append("\r\n");
            }
            if (originalMessage.getRecipients(Message.RecipientType.TO) != null && originalMessage.getRecipients(
                    Message.RecipientType.TO).length != 0) {
                quotedText.append(getString(R.string.message_compose_quote_header_to)).append(" ").append(
                        Address.toString(originalMessage.getRecipients(Message.RecipientType.TO))).append("\r\n");
            }
            if (originalMessage.getRecipients(Message.RecipientType.CC) != null && originalMessage.getRecipients(
                    Message.RecipientType.CC).length != 0) {
                quotedText.append(getString(R.string.message_compose_quote_header_cc)).append(" ").append(
                        Address.toString(originalMessage.getRecipients(Message.RecipientType.CC))).append("\r\n");
            }
            if (originalMessage.getSubject() != null) {
                quotedText
                        .append(getString(R.string.message_compose_quote_header_subject))
                        .append(" ")
                        .append(originalMessage.getSubject())
                        .append("\r\n");
            }
            quotedText.append("\r\n");
            quotedText.append(body);
            body = quotedText.toString();
        }
        return body;
    }

    /**
     * Show or hide the quoted text.
     *
     * @param mode The mode to toggle the quoted text between.
     */
    private void showOrHideQuotedText(QuotedTextMode mode) {
        // Only stores the mode and redraws nothing; createMessageBuilder passes it to
        // MessageBuilder.setQuotedTextMode.
        mQuotedTextMode = mode;
    }

    /**
     * Shared add path for picked files and loaded parts; every such attachment is typed as
     * application/octet-stream.
     */
    private void addAttachment(Uri uri) {
        addAttachment(uri, "application/octet-stream");
    }

    /**
     * Builds the Attachment from the file resolved from the uri, marked COMPLETE with the file's
     * current size. Callers add the matching File to mDatas themselves, which keeps the two lists
     * index-aligned.
     */
    private void addAttachment(Uri uri, String contentType) {
        File file = new File(UriToPathUtil.getPath(this, uri));
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.contentType = contentType;
        attachment.filename = file.getAbsolutePath();
        attachment.name = file.getName();
        attachment.state = Attachment.LoadingState.COMPLETE;
        attachment.size = file.length();
        attachmentList.add(attachment);
    }

    /**
     * 退出处理
     *
     * @return true 有草稿需要处理 false 没草稿需要处理
     */
    private boolean dealWithSaveDraft() {
        // Any edit or attachment difference opens or toggles the save dialog and returns true so
        // the caller does not close the screen. The first button closes without saving. The second
        // saves through SaveMessageTask, whose MSG_SAVED_DRAFT closes the screen. Pressing back
        // while the dialog is showing dismisses it.
        if (hasEdited || isAttachmentChanged()) {
            if (saveDraftDialog != null) {
                if (saveDraftDialog.isShowing()) {
                    saveDraftDialog.dismiss();
                } else {
                    saveDraftDialog.show();
                }
            } else {
                saveDraftDialog = DialogFactory.getConfirmDialog(ComposeMailActivity.this, "你是否将该邮件保存为草稿？", "删除", "保存", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveDraftMessage();
                    }
                });
                saveDraftDialog.show();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 附件列表是否与原始附件不同
     *
     * @return true 是
     */
    private boolean isAttachmentChanged() {
        Log.e("dd", "originalAttachmentFileList.size():" + originalAttachmentFileList.size() + ",attachmentList,size():" + attachmentList.size());
        // Compares the counts first, then the absolute path at each index. Original [a.pdf] and
        // current [b.png] differ at index 0. A reorder alone counts as a change, and two empty
        // lists count as unchanged.
        if (originalAttachmentFileList.size() != attachmentList.size()) {
            return true;
        } else {
            if (attachmentList.size() != 0) {
                for (int i = 0; i < attachmentList.size(); i++) {
                    if (!attachmentList.get(i).filename.equals(originalAttachmentFileList.get(i).getAbsolutePath())) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back is consumed while there is something to save, so the dialog handles it; otherwise
        // the default back handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consumed = dealWithSaveDraft();
            if (consumed)
                return consumed;
        }
        return super.onKeyUp(keyCode, event);

    }


    /**
     * Builds and sends the message off the main thread, then deletes the edited draft if there was
     * one. A build failure is rethrown from doInBackground as a RuntimeException. onPostExecute
     * posts 11111 so that mHandler finishes the activity.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MimeMessage message;
            try {
                message = createMessage();
            } catch (MessagingException me) {
                MyLogger.getLogger().e("Failed to create new message for send or save.", me);
                throw new RuntimeException("Failed to create a new message for send or save.", me);
            }
            MessagingController.getInstance(getApplication()).sendMessage(mAccount, message, null);
            long draftId = mDraftId;
            MyLogger.getLogger().e("draftId:"+draftId+",time0:"+System.currentTimeMillis());
            // mDraftId is reset before the deletion, so this screen does not refer to the deleted
            // draft again.
            if (draftId != INVALID_DRAFT_ID) {
                mDraftId = INVALID_DRAFT_ID;
                MyLogger.getLogger().e("time1:"+System.currentTimeMillis());
                MessagingController.getInstance(getApplication()).deleteDraft(mAccount, draftId);
            }
            mHandler.sendEmptyMessage(MSG_DISCARDED_DRAFT);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            mHandler.sendEmptyMessage(11111);

        }
    }


    /**
     * Builds the draft and, when re-saving an edited draft, gives the new message the old uid
     * before saveDraft receives it. The id returned by saveDraft is stored in mDraftId, and
     * MSG_SAVED_DRAFT is posted, which closes the screen.
     */
    private class SaveMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MimeMessage message;
            try {
                message = createDraftMessage();
            } catch (MessagingException me) {
                me.printStackTrace();
                MyLogger.getLogger().e("Failed to create a new message for send or save.", me);

                throw new RuntimeException("Failed to create a new message for send or save.", me);
            }

            if (mAction == Action.EDIT_DRAFT) {
                if (mMessageReference != null) {
                    /*
                     * We're saving a previously saved draft, so update the new
                     * message's uid to the old message's uid.
                     */
                    message.setUid(mMessageReference.getUid());
                }
            }
            MessagingController messagingController = MessagingController.getInstance(getApplication());
            Message draftMessage = messagingController.saveDraft(mAccount, message, mDraftId);
            mDraftId = messagingController.getId(draftMessage);
            mHandler.sendEmptyMessage(MSG_SAVED_DRAFT);
            return null;
        }
    }

    private enum WaitingAction {
        NONE,
        SEND,
        SAVE
    }

    /**
     * Derived from the intent action in getIntentData. It selects the title, whether a source is
     * loaded, how the source is processed, and which flag is set after sending.
     */
    enum Action {
        COMPOSE,
        REPLY,
        REPLY_ALL,
        FORWARD,
        EDIT_DRAFT
    }

    /**
     * Receives MessagingController callbacks. Each load callback returns early unless its uid
     * matches mMessageReference.
     */
    class Listener extends MessagingListener {

        @Override
        public void loadMessageForViewStarted(MailAccount account, String folder, String uid) {
            MyLogger.getLogger().d("ComposeMailActivity loadMessageForViewStarted");
            if (mMessageReference == null || !mMessageReference.getUid().equals(uid)) {
                return;
            }
            mHandler.sendEmptyMessage(MSG_PROGRESS_ON);

        }

        @Override
        public void loadMessageForViewFinished(MailAccount account, String folder, String uid, LocalMessage message) {
            MyLogger.getLogger().d("ComposeMailActivity loadMessageForViewFinished");
            if (mMessageReference == null || !mMessageReference.getUid().equals(uid)) {
                return;
            }
            mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);

        }

        @Override
        public void loadMessageForViewBodyAvailable(MailAccount account, String folder, String uid,
                                                    Message message) {
            MyLogger.getLogger().d("ComposeMailActivity loadMessageForViewBodyAvailable");
            if (mMessageReference == null || !mMessageReference.getUid().equals(uid)) {
                return;
            }
            // UI work runs inside runOnUiThread. The first body fills the whole form through
            // processSourceMessage; later bodies only rebuild the quoted part, because
            // mSourceProcessed is then true.
            mSourceMessage = message;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSourceProcessed) {
                        try {
                            populateUIWithQuotedMessage(true);
                        } catch (MessagingException e) {
                            MyLogger.getLogger().e("Could not re-process source message:"
                                    + "deleting quoted text to be safe.", e);
                        }
                        updateMessageFormat();
                    } else {
                        processSourceMessage((LocalMessage) message);
                        // Set after processing so the text changes made by processSourceMessage
                        // are not counted as user edits in hasEdited.
                        mSourceProcessed = true;
                    }
                }

            });

        }

        @Override
        public void loadMessageForViewFailed(MailAccount account, String folder, String uid, Throwable t) {
            MyLogger.getLogger().e("ComposeMailActivity loadMessageForViewFailed");
            if (mMessageReference == null || !mMessageReference.getUid().equals(uid)) {
                return;
            }
            mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);

        }

        @Override
        public void messageUidChanged(MailAccount account, String folder, String oldUid, String newUid) {
            MyLogger.getLogger().d("ComposeMailActivity messageUidChanged");
            /*
             * Track UID changes of the source message so the reference and the
             * loaded message keep pointing at the current UID.
             */
            if (mMessageReference == null) {
                return;
            }
            MailAccount sourceAccount = Preferences.getIntance(ComposeMailActivity.this).getAccount(mMessageReference.getAccountUuid());
            String sourceFolder = mMessageReference.getFolderName();
            String sourceMessageUid = mMessageReference.getUid();

            // Only a change in the source's own account and folder matters. The reference and the
            // loaded message are each updated only when their own uid equals oldUid.
            if (account.equals(sourceAccount) && (folder.equals(sourceFolder))) {
                if (oldUid.equals(sourceMessageUid)) {
                    mMessageReference = mMessageReference.withModifiedUid(newUid);
                }

                if (mSourceMessage != null && oldUid.equals(mSourceMessage.getUid())) {
                    mSourceMessage.setUid(newUid);
                }
            }
        }
    }


    /**
     * One watcher per recipient field, told apart by name: "receiverEdit" matches "receive", and
     * "ccEdit" selects the Cc branch. Typing a space turns the text before it into a chip, and
     * every change refreshes the autocomplete list.
     */
    public class TextChangeListener implements TextWatcher {

        private String name;

        public TextChangeListener(String name) {
            this.name = name;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (name.contains("receive")) {
                toWrapLayout.requestLayout();
                if (before == 0) {
                    int emptyTag = s.toString().lastIndexOf(" ");
                    if (emptyTag == start) {
                        String newText = s.toString().trim();
                        if (!TextUtils.isEmpty(newText) && !toAddresses.containsKey(newText))
                            addMailAddress(newText, newText, ADDRESS_TO_TAG);
                        mToEdit.setText("");
                    }
                }
            } else if (name.contains("ccEdit")) {
                ccWrapLayout.requestLayout();
                if (before == 0) {
                    int emptyTag = s.toString().lastIndexOf(" ");
                    if (emptyTag == start) {
                        String newText = s.toString().trim();
                        if (!TextUtils.isEmpty(newText) && !ccAddresses.containsKey(newText))
                            addMailAddress(newText, newText, ADDRESS_CC_TAG);
                        mCcEdit.setText("");
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(mSourceProcessed){
                hasEdited = true;
            }

            // Fetches at most 50 contacts matching the trimmed text into the shared contactList,
            // then hands the list to this field's own adapter.
            contactList = ContactDaoHelper.getInstance().queryContactForSearchMail(s.toString().trim(), 50);
            if (name.contains("receive")) {
                toEditDictionaryAdapter.setData(contactList);
                toEditDictionaryAdapter.notifyDataSetChanged();
            } else if (name.contains("ccEdit")) {
                ccEditDictionaryAdapter.setData(contactList);
                ccEditDictionaryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows mDatas in the horizontal attachment strip; each position maps to the same position in
     * attachmentList.
     */
    private class MyViewAdapter extends RecyclerView.Adapter<MyViewAdapter.MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ComposeMailActivity.this).inflate(R.layout.mail_add_attachment_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            File tempFile = mDatas.get(position);
            // Previews only names ending in png, jpg, jpeg or bmp, matched case-sensitively; other
            // files get a generic icon.
            if (tempFile.getName().endsWith("png") || tempFile.getName().endsWith("jpg") || tempFile.getName().endsWith("jpeg") || tempFile.getName().endsWith("bmp")) {
                ImageLoader.getInstance().displayImage("file://" + tempFile.getAbsolutePath(), holder.picIv);
            } else {
                ImageLoader.getInstance().displayImage(null, holder.picIv);
                holder.picIv.setBackgroundResource(R.drawable.mail_unknown_icon);
            }
            holder.nameTv.setText(mDatas.get(position).getName());
            holder.sizeTv.setText(SizeFormatter.formatSize(ComposeMailActivity.this, mDatas.get(position).length()));
            holder.picIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] data = {"删除", "预览"};
                    DialogFactory.getListDialog(ComposeMailActivity.this, data, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            switch (pos) {
                                case 0:
                                    // Removes the same index from both lists to keep them aligned,
                                    // then redraws every item so the positions captured in the
                                    // click handlers are rebound.
                                    mDatas.remove(position);
                                    attachmentList.remove(position);
                                    notifyDataSetChanged();
                                    break;
                                case 1:
                                    selectProperActivity(mDatas.get(position));
                                    break;
                            }
                        }
                    }).show();
                }
            });
            holder.deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(ComposeMailActivity.this, "delete:" + position, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView picIv;
            private TextView nameTv;
            private TextView sizeTv;
            private ImageView deleteIv;

            public MyViewHolder(View itemView) {
                super(itemView);
                picIv = (ImageView) itemView.findViewById(R.id.mail_attachment_icon_iv);
                nameTv = (TextView) itemView.findViewById(R.id.mail_attachment_name_tv);
                sizeTv = (TextView) itemView.findViewById(R.id.mail_attachment_size_tv);
                deleteIv = (ImageView) itemView.findViewById(R.id.mail_attachment_delete_iv);
            }
        }
    }

    /**
     * Files in the attachment strip, in the same order as attachmentList. The list is the basis
     * for the size limit and for duplicate detection through File.equals, which compares paths.
     */
    private List<File> mDatas = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Ignores any result that is not OK. Each branch rejects files already in mDatas and files
        // that would push the total over the limit, then adds the file to mDatas and
        // attachmentList together. The strip is refreshed at the end.
        if (resultCode == this.RESULT_OK) {
            if (requestCode == ACTIVITY_REQUEST_PICK_ATTACHMENT) {
                if (data == null)
                    return;
                ArrayList<String> resultArray = data.getStringArrayListExtra("select_imgs");
                if (resultArray != null && resultArray.size() > 0) {
                    for (String pic_file : resultArray) {
                        File temp = new File(pic_file);
                        if (!mDatas.contains(temp)) {
                            if (isAttachmentTooLarge(temp)) {
                                Toast.makeText(this, "附件太大了，无法继续添加！", Toast.LENGTH_SHORT).show();
                                continue;
                            }

                            mDatas.add(temp);
                            addAttachment(Uri.fromFile(temp));

                        } else {
                            Toast.makeText(this, "图片" + temp.getName() + "已添加！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (requestCode == FILE_SELECT_CODE) {
                // The picked URI is resolved to a file path for the size and duplicate checks,
                // while the original URI is kept on the Attachment.
                Uri uri = data.getData();
                String path = UriToPathUtil.getPath(this, data.getData());
                File file = new File(path);
                if (!mDatas.contains(file)) {
                    if (isAttachmentTooLarge(file)) {
                        Toast.makeText(this, "附件太大了，无法继续添加！", Toast.LENGTH_SHORT).show();
                    } else {
                        mDatas.add(file);
                        addAttachment(uri);
                    }
                } else {
                    Toast.makeText(this, "文件" + file.getName() + "已添加！", Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == 0) {
                // The camera writes to picFile, so a missing file means the capture failed or was
                // refused.
                if (picFile == null || !new File(picFile).exists()) {
                    Toast.makeText(this, "照片拍摄出错无法发送，请检查权限或稍后再试!", Toast.LENGTH_SHORT).show();
                } else {
                    File tempPicFile = new File(picFile);
                    if (isAttachmentTooLarge(tempPicFile)) {
                        Toast.makeText(this, "附件太大了，无法继续添加！", Toast.LENGTH_SHORT).show();
                    } else {
                        mDatas.add(tempPicFile);
                        addAttachment(Uri.fromFile(tempPicFile));
                    }
                }
            } else if (requestCode == SelectContactActivity.RESULT_CONTACT_CHOCIE) {//请求选取抄送或者收件人
                // Contacts chosen for To or Cc arrive as "list_contact", and "back_temp" holds the
                // tag string sent with the picker. Choosing any contact counts as an edit.
                if (data == null)
                    return;
                @SuppressWarnings("unchecked")
                ArrayList<Contact> list = (ArrayList<Contact>) data.getSerializableExtra("list_contact");
                if (list.size() > 0) {
                    hasEdited = true;
                }
                int tag = Integer.parseInt(data.getStringExtra("back_temp"));
                for (Contact contact : list) {
                    addMailAddress(contact.getMail(), contact.getName(), tag);
                }
            }
            attachmentAdapter.notifyDataSetChanged();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sums the current sizes, in bytes, of the files in mDatas.
     */
    private int caculateAttachmentLength() {
        int size = 0;
        for (File f : mDatas) {
            size += f.length();
        }
        return size;
    }

    /**
     * Example: 10 MB already attached plus a 6 MB file gives 16 MB, which is above 15728640 bytes
     * (15 × 1024 × 1024), so the file is refused.
     */
    private boolean isAttachmentTooLarge(File f) {
        // 15 MB total limit
        if ((caculateAttachmentLength() + f.length()) > 15728640L) {
            return true;
        }
        return false;
    }

    /**
     * Called whenever a text field gains focus, so the strip closes once the user starts typing in
     * any field.
     */
    private void hideAttachmentLayout() {
        attachmentLl.setVisibility(View.GONE);
    }


    /**
     * Opens a file with an app that handles the MIME type inferred from its extension. If no app
     * handles it, a toast is shown instead.
     */
    private void selectProperActivity(File f) {
        String fileName = f.getName();
        String inferredMimeType = MimeUtility.getMimeTypeByExtension(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), inferredMimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MyLogger.getLogger().e("Could not display attachment of type " + inferredMimeType, e);
            String message = "无法打开附件，找不到可以阅读该文件的程序";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
