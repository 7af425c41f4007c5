package com.evrerel.ercs.mail.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrerel.ercs.app.event.mail.MailDownloadAttachmentEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.internet.MimeUtility;
import com.evrerel.ercs.mail.activity.MailDetailActivity;
import com.evrerel.ercs.mail.mailstore.AttachmentViewInfo;
import com.evrerel.ercs.mail.mailstore.LocalMessage;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Opens one attachment of the mail shown in {@link MailDetailActivity}, first fetching it
 * (unpacking it from the stored mail, downloading the mail when needed) while a progress dialog
 * is shown.
 */
public class AttachmentController {
    private final MessagingController mController;
    private final MailDetailActivity mActivity;
    private final AttachmentViewInfo mAttachment;

    public AttachmentController(MessagingController controller, MailDetailActivity activity,
                                AttachmentViewInfo attachment) {
        this.mController = controller;
        this.mActivity = activity;
        this.mAttachment = attachment;
    }

    public void viewAttachment() {
        if (mAttachment.isAvailable()) {
            openAttachment();
            return;
        }
        mActivity.disableViewOrDownLoadClick(mAttachment);
        mActivity.showAttachmentDownloadingDialog();
        mController.runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = fetchAttachment();
                EventBus.getDefault().post(new MailDownloadAttachmentEvent(
                        ok ? MailDownloadAttachmentEvent.TYPE_SUCCESS : MailDownloadAttachmentEvent.TYPE_FAILED));
                mActivity.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.enableViewOrDownLoadClick(mAttachment);
                        mActivity.refreshAttachmentIcon(mAttachment);
                        if (ok) {
                            openAttachment();
                        }
                    }
                });
            }
        });
    }

    private boolean fetchAttachment() {
        LocalMessage message = mAttachment.getMessage();
        if (message == null) {
            return false;
        }
        try {
            if (message.isBodyMissing()) {
                message = mController.downloadMessage(message.getFolder().getAccount(),
                        message.getFolder().getName(), message.getUid());
            }
            File file = message.extractAttachment(mAttachment.getIndex());
            mAttachment.setFilePath(file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            MyLogger.getLogger().e("AttachmentController: cannot fetch " + mAttachment.displayName, e);
            return false;
        }
    }

    private void openAttachment() {
        File file = new File(mAttachment.getFilePath());
        String mimeType = mAttachment.mimeType;
        if (TextUtils.isEmpty(mimeType) || MimeUtility.DEFAULT_ATTACHMENT_MIME_TYPE.equals(mimeType)) {
            mimeType = MimeUtility.getMimeTypeByExtension(mAttachment.displayName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MyLogger.getLogger().e("AttachmentController: no app for " + mimeType, e);
            Toast.makeText(mActivity, "无法打开附件，找不到可以阅读该文件的程序", Toast.LENGTH_LONG).show();
        }
    }
}
