/*
 * Shows one stored mail. The launch intent gives the uid, and optionally the account uuid and
 * folder; the header is filled from the mail's database row. Two loaders then run in turn: one
 * reads the local message and one decodes it into view info for the body. When the local copy has
 * no downloaded body, the messaging controller fetches it, and the listener hands the result back
 * on the main thread, where both loaders are reset and decoding restarts. Decoded info and
 * sanitized HTML feed the convert-to-task action, the local message feeds reply and forward, and
 * bus events manage the download dialog or close the screen.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailDownloadAttachmentEvent;
import com.evrerel.ercs.app.event.mail.MailModifyPasswordEvent;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.controller.AttachmentController;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.controller.MessagingListener;
import com.evrerel.ercs.mail.mailstore.AttachmentViewInfo;
import com.evrerel.ercs.mail.mailstore.LocalMessage;
import com.evrerel.ercs.mail.mailstore.MessageViewInfo;
import com.evrerel.ercs.mail.message.DecodeMessageLoader;
import com.evrerel.ercs.mail.message.LocalMessageLoader;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.ui.AttachmentViewCallback;
import com.evrerel.ercs.mail.view.MailHeaderView;
import com.evrerel.ercs.mail.view.MessageContainerView;
import com.evrerel.ercs.task.activity.TaskCreateForMailActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body view calls back into this activity through the AttachmentViewCallback interface, which
 * is registered in findAndInitView.
 */
public class MailDetailActivity extends BaseEventActivity implements AttachmentViewCallback {
    /**
     * Opens the screen for a mail in a given account and folder. onCreate reads the extras back
     * under these same keys, so renaming a key means changing both sides.
     */
    public static void showMailDetailActivity(Context context, String uuid, String uid, String folderName) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("mail_uid", uid);
        intent.putExtra("folderName", folderName);
        context.startActivity(intent);
    }

    /**
     * Launches without an account or folder. onCreate then uses the default account, and the sent
     * folder when isMessageSender is true, or INBOX otherwise.
     */
    public static void showMailDetailActivity(Context context, String uid, boolean isMessageSender) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        intent.putExtra("mail_uid", uid);
        intent.putExtra("isMessageSender", isMessageSender);
        context.startActivity(intent);
    }

    /**
     * These ids keep the two LoaderManager entries apart. onMessageDownloadFinished destroys both
     * loaders by these ids before it restarts decoding.
     */
    private static final int LOCAL_MESSAGE_LOADER_ID = 1;
    private static final int DECODE_MESSAGE_LOADER_ID = 2;
    private MailAccount mAccount;
    private MessagingController mController;
    /**
     * Holds the local message produced by the first loader or by a remote download. It stays null
     * until then, and the reply and forward actions check for that.
     */
    private LocalMessage mMessage;
    /**
     * Built in onCreate from uuid, folder and uid. It names the message for both the local loader
     * and the remote download.
     */
    private MessageReference mMessageReference;
    private String uuid;
    private String uid;
    /**
     * Holds the decoded body and attachments. It is null until the decode loader finishes, and the
     * convert-to-task click stops with a toast while it is null.
     */
    private MessageViewInfo messageViewInfo;
    private String folderName;
    private MailHeaderView headerView;
    private MessageContainerView bodyView;
    private boolean isMessageSender;
    /**
     * Starts empty and is replaced by the sanitized HTML that bodyView.populate returns. It stays
     * empty if that call throws.
     */
    private String htmlSanitizedContent = "";
    private MailMessageDaoHelper daoHelper;
    /**
     * The database row for the uid. It fills the header and supplies the task's subject, date,
     * preview and uid.
     */
    private MailMessages message;
    private ProgressBar progressBar;
    private RelativeLayout mail_convert_task_rl;
    private RelativeLayout mail_reply_forward_rl;
    private AttachmentViewInfo currentAttachmentViewinfo;
    /**
     * The loading dialog for an attachment download. It is set back to null once dismissed, so a
     * repeated hide leaves it alone.
     */
    private Dialog downloadingDialog;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * One listener instance serves every remote body download started by onDownloadRemainder.
     */
    private DownloadMessageListener downloadMessageListener = new DownloadMessageListener();


    private LoaderManager.LoaderCallbacks<LocalMessage> localMessageLoaderCallback = new LocalMessageLoaderCallback();
    private LoaderManager.LoaderCallbacks<MessageViewInfo> decodeMessageLoaderCallback = new DecodeMessageLoaderCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_content_detail);

        if (getIntent() != null) {
            uid = getIntent().getStringExtra("mail_uid");
            uuid = getIntent().getStringExtra("uuid");
            // A missing or empty uuid falls back to the default account's uuid, so the
            // two-argument launcher still resolves an account.
            if (TextUtils.isEmpty(uuid)) {
                uuid = Preferences.getIntance(this).getDefaultUuid();
            }
            folderName = getIntent().getStringExtra("folderName");
            daoHelper = MailMessageDaoHelper.getInstance();
            message = (MailMessages) daoHelper.getDataByUid(uid);
            if (message == null) {
                finish();
            }

            mController = MessagingController.getInstance(getApplication());
            mAccount = Preferences.getIntance(this).getAccount(uuid);

            isMessageSender = getIntent().getBooleanExtra("isMessageSender", false);

            // An explicit folder wins. Otherwise a sent mail maps to the account's sent folder and
            // anything else to INBOX; for example, isMessageSender true with no folder gives
            // mAccount.getSentFolderName().
            if (TextUtils.isEmpty(folderName)) {
                if (isMessageSender) {
                    folderName = mAccount.getSentFolderName();
                } else {
                    folderName = "INBOX";
                }
            }
        }

        // Views must be found before the loader starts, because the loader callbacks toggle
        // progressBar, which findAndInitView looks up.
        findAndInitView();
        setUpListeners();
        // This must be built before startLoadingMessageFromDatabase, because the local loader and
        // the remote download both read it.
        mMessageReference = new MessageReference(uuid, folderName, uid, null);

        startLoadingMessageFromDatabase();
    }

    /**
     * Binds the header to the database row and registers this activity as the body's attachment
     * callback. The navigation click simply finishes.
     */
    private void findAndInitView() {
        headerView = (MailHeaderView) findViewById(R.id.mail_header);
        headerView.populate(message);

        bodyView = (MessageContainerView) findViewById(R.id.mail_body);
        bodyView.setAttachmentCallback(this);

        setTitle("邮件");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mail_convert_task_rl = (RelativeLayout) findViewById(R.id.mail_convert_task_rl);
        mail_reply_forward_rl = (RelativeLayout) findViewById(R.id.mail_reply_forward_rl);

        progressBar = (ProgressBar) findViewById(R.id.mail_load_message_pb);
    }

    /**
     * Wires the two bottom actions. Convert to task needs the decoded view info; the reply/forward
     * menu needs the loaded local message.
     */
    private void setUpListeners() {
        //邮件转事儿
        mail_convert_task_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(MailDetailActivity.this, "MailConvertTaskInDetailPage");
                JSONArray attachmentJsonArray = new JSONArray();//用于存储所有自定义附件信息
                //邮件内容中引用的附件
                if (messageViewInfo == null || messageViewInfo.containers == null) {
                    Toast.makeText(MailDetailActivity.this, "邮件没有加载好，不能转事儿！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the first container's attachments are collected, and get(0) requires the
                // decoded info to hold at least one container.
                List<AttachmentViewInfo> list = messageViewInfo.containers.get(0).attachments;

                // Each attachment becomes one JSON object with filename and filepath; the two
                // branches differ only in their extra key.
                for (AttachmentViewInfo attachment : list) {
                    try {
                        //如果附件不是普通附件
                        if (!TextUtils.isEmpty(attachment.getContentId())) {
                            JSONObject temp = new JSONObject();
                            temp.put("contentId", attachment.getContentId());
                            temp.put("filename", attachment.displayName);
                            temp.put("filepath", attachment.getFilePath());
                            attachmentJsonArray.put(temp);
                        } else {
                            JSONObject temp = new JSONObject();
                            // Plain attachments get an extra entry keyed by the display name
                            // itself. For example, report.pdf gives {"report.pdf": path,
                            // "filename": "report.pdf", "filepath": path}.
                            temp.put(attachment.displayName, attachment.getFilePath());
                            temp.put("filename", attachment.displayName);
                            temp.put("filepath", attachment.getFilePath());
                            attachmentJsonArray.put(temp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String title = message.getSubject();
                long time = message.getInternal_date();
                String abstractInfo = message.getPreview();
                // The task screen receives the uid, subject, sanitized HTML, preview, the sender
                // taken from the header view, the internal date and the attachment array as a JSON
                // string.
                TaskCreateForMailActivity.showActivity(MailDetailActivity.this, message.getUid(), title, htmlSanitizedContent, abstractInfo, headerView.getSender(), time, attachmentJsonArray.toString());
            }
        });

        mail_reply_forward_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In onItemClick below, position 0 is reply, 1 is reply all and 2 is forward.
                final String[] data = {"回复", "回复全部", "转发"};
                Dialog dialog = DialogFactory.getListDialog(MailDetailActivity.this, data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            //回复
                            MobclickAgent.onEvent(MailDetailActivity.this, "MailReply");
                            if (mMessage != null) {
                                // The boolean chooses reply-all: false here, true for position 1.
                                ComposeMailActivity.actionReply(MailDetailActivity.this, mMessage, false, null);
                            } else {
                                Toast.makeText(MailDetailActivity.this, "邮件加载错误，不能回复！", Toast.LENGTH_SHORT).show();
                            }
                        } else if (position == 1) {
                            //回复全部
                            MobclickAgent.onEvent(MailDetailActivity.this, "MailReplyAll");
                            if (mMessage != null) {
                                ComposeMailActivity.actionReply(MailDetailActivity.this, mMessage, true, null);
                            } else {
                                Toast.makeText(MailDetailActivity.this, "邮件加载错误，不能回复！", Toast.LENGTH_SHORT).show();
                            }
                        } else if (position == 2) {
                            //转发
                            MobclickAgent.onEvent(MailDetailActivity.this, "MailForward");
                            if (mMessage != null) {
                                ComposeMailActivity.actionForward(MailDetailActivity.this, mMessage, null);
                            } else {
                                Toast.makeText(MailDetailActivity.this, "邮件加载错误，不能转发！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
                dialog.show();
            }
        });
    }

    /**
     * The first loader reads the message from local storage for mMessageReference, stores the
     * result in mMessage, then branches on whether it was found.
     */
    class LocalMessageLoaderCallback implements LoaderManager.LoaderCallbacks<LocalMessage> {

        @Override
        public Loader<LocalMessage> onCreateLoader(int id, Bundle args) {
            setPBVisibility(true);
            // The loader captures mController, mAccount and mMessageReference as they are at
            // creation, so onCreate must set them before initLoader runs.
            return new LocalMessageLoader(MailDetailActivity.this, mController, mAccount, mMessageReference);
        }

        @Override
        public void onLoadFinished(Loader<LocalMessage> loader, LocalMessage data) {
            setPBVisibility(false);
            // mMessage is assigned even when data is null, so the reply and forward actions then
            // show an error toast.
            mMessage = data;
            if (data == null) {
                onLoadMessageFromDatabaseFailed();
            } else {
                onLoadMessageFromDatabaseFinished(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<LocalMessage> loader) {

        }
    }

    /**
     * The second loader decodes mMessage into MessageViewInfo. It captures mMessage at creation,
     * which is why a download destroys this loader before creating it again.
     */
    class DecodeMessageLoaderCallback implements LoaderManager.LoaderCallbacks<MessageViewInfo> {

        @Override
        public Loader<MessageViewInfo> onCreateLoader(int id, Bundle args) {
            setPBVisibility(true);
            return new DecodeMessageLoader(MailDetailActivity.this, mMessage);
        }

        @Override
        public void onLoadFinished(Loader<MessageViewInfo> loader, MessageViewInfo data) {
            setPBVisibility(false);
            onDecodeMessageFinished(data);
        }

        @Override
        public void onLoaderReset(Loader<MessageViewInfo> loader) {

        }
    }

    private void onLoadMessageFromDatabaseFailed() {

    }

    /**
     * Decodes at once only when a full or partial download flag is set and the body is present.
     * Every other case, including a flagged message whose body is missing, goes to a remote
     * download.
     */
    private void onLoadMessageFromDatabaseFinished(LocalMessage message) {
        if (message.isSet(Flag.X_DOWNLOADED_FULL) || message.isSet(Flag.X_DOWNLOADED_PARTIAL)) {
            if (!message.isBodyMissing()) {
                startExtractingTextAndAttachments();
                return;
            }
        }
        startDownLoadMessageBody(message);
    }

    private void startLoadingMessageFromDatabase() {
        // initLoader reuses an existing loader with the same id instead of making a new one, so
        // after a configuration change the earlier result is delivered again.
        getLoaderManager().initLoader(LOCAL_MESSAGE_LOADER_ID, null, localMessageLoaderCallback);
    }

    private void startExtractingTextAndAttachments() {
        // Because initLoader reuses an existing id, a fresh decode after a download depends on the
        // destroyLoader calls in onMessageDownloadFinished.
        getLoaderManager().initLoader(DECODE_MESSAGE_LOADER_ID, null, decodeMessageLoaderCallback);
    }

    private void startDownLoadMessageBody(LocalMessage message) {
        // The progress bar stays visible until the decode loader finishes or the download fails.
        setPBVisibility(true);
        onDownloadRemainder(message);
    }

    private void onDecodeMessageFinished(MessageViewInfo messageContainer) {
        // The decoded info is stored before rendering, so the convert action works even if
        // rendering throws.
        messageViewInfo = messageContainer;

        dealWithPicsAndAttachments();

        try {
            // Any exception during rendering is logged and not propagated, which leaves the screen
            // without a body.
            showHtmlBody(messageContainer);
        } catch (Exception e) {
            MyLogger.getLogger().e("Error while trying to display message", e);
        }

    }

    private void showHtmlBody(MessageViewInfo messageViewInfo) {
        try {
            // On MessagingException the earlier value of htmlSanitizedContent, empty at first, is
            // kept.
            htmlSanitizedContent = bodyView.populate(messageViewInfo);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public void dealWithPicsAndAttachments() {
        JSONObject jsonObject = new JSONObject();
        if (messageViewInfo.containers != null) {
            List<AttachmentViewInfo> list = messageViewInfo.containers.get(0).attachments;
        }
    }

    @Override
    public void onViewAttachment(AttachmentViewInfo attachment) {
        // Each view request builds a new AttachmentController around the shared messaging
        // controller.
        getAttachmentController(attachment).viewAttachment();
    }

    @Override
    public void onSaveAttachment(AttachmentViewInfo attachment) {
    }

    @Override
    public void onSaveAttachmentToUserProvidedDirectory(AttachmentViewInfo attachment) {
    }

    private void onDownloadRemainder(LocalMessage message) {
        // Asks the controller to fetch the body for the reference's folder and uid. Completion or
        // failure comes back through downloadMessageListener.
        mController.loadMessageForViewRemote(mAccount, mMessageReference.getFolderName(),
                mMessageReference.getUid(), downloadMessageListener, false, message);
    }

    private void onMessageDownloadFinished(LocalMessage message) {
        // Replaces mMessage with the downloaded copy and destroys both loaders, so the decode
        // loader is built anew against that copy. Without destroyLoader, initLoader would return
        // the old loader and its old result.
        mMessage = message;
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(LOCAL_MESSAGE_LOADER_ID);
        loaderManager.destroyLoader(DECODE_MESSAGE_LOADER_ID);

        startExtractingTextAndAttachments();
    }

    private void onDownloadMessageFailed(Throwable t) {
        // Hides the progress bar and shows a toast; the throwable is not inspected.
        setPBVisibility(false);
        Toast.makeText(this, "下载失败！", Toast.LENGTH_LONG).show();
    }

    public void runOnMainThread(Runnable runnable) {
        // Posts to the main-thread handler, so it can be called from any thread.
        handler.post(runnable);
    }

    private AttachmentController getAttachmentController(AttachmentViewInfo attachment) {
        return new AttachmentController(mController, MailDetailActivity.this, attachment);
    }

    public void refreshAttachmentIcon(AttachmentViewInfo attachment) {
    }

    public void showAttachmentDownloadingDialog() {
        // A second call replaces the field, so only the most recent dialog can still be dismissed.
        downloadingDialog = DialogFactory.getLoadingDialog(this, "正在下载附件...");
        downloadingDialog.show();
    }

    public void hideAttachmentDownloadingDialogInMainThread(int type) {
        // A type above zero marks a failed download and adds a toast; zero or below only closes
        // the dialog. When no dialog is open, the dismissal is skipped.
        if (type > 0) {
            Toast.makeText(this, "下载附件失败", Toast.LENGTH_SHORT).show();
        }
        if (downloadingDialog != null) {
            downloadingDialog.dismiss();
            downloadingDialog = null;
        }
    }

    public void disableViewOrDownLoadClick(AttachmentViewInfo attachment) {
    }

    public void enableViewOrDownLoadClick(AttachmentViewInfo attachment) {
    }

    /**
     * Both callbacks post their work through handler, so the views and the loader manager are only
     * touched on the main thread, whatever thread the controller calls from.
     */
    private class DownloadMessageListener extends MessagingListener {
        @Override
        public void loadMessageForViewFinished(MailAccount account, String folder, String uid,
                                               final LocalMessage message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMessageDownloadFinished(message);
                }
            });
        }

        @Override
        public void loadMessageForViewFailed(MailAccount account, String folder, String uid, final Throwable t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadMessageFailed(t);
                }
            });
        }
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof MailDownloadAttachmentEvent) {
            hideAttachmentDownloadingDialogInMainThread(((MailDownloadAttachmentEvent) iEventType).getType());
        }

        if (iEventType instanceof MailModifyPasswordEvent) {
            String uuid = ((MailModifyPasswordEvent) iEventType).getUuid();
            ModifyPasswordActivity.showActivity(this, uuid);
        }
        //账号数据的变化
        if (iEventType instanceof AccountUpdateEvent) {
            AccountUpdateEvent accountUpdateEvent = (AccountUpdateEvent) iEventType;
            switch (accountUpdateEvent.getRequest_type()) {
                // An email update closes this screen. The same value is handled the same way in
                // MailFoldersActivity.
                case AccountUpdateEvent.TYPE_UPDATE_EMAIL:
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    private void setPBVisibility(boolean state) {
        if (state) {
            // GONE, rather than INVISIBLE, lets the hidden bar give up its layout space.
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A success marks the mail as having a task.
        if (resultCode == RESULT_OK && requestCode == TaskCreateForMailActivity.START_CHANGE_MAIL_TO_TASK_CODE) {
            headerView.showTaskFlag();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back while loading only hides the progress bar and consumes the key. The loaders or
        // download are not cancelled, and a later Back goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
