package com.evrerel.ercs.mail.message;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.internet.MessageExtractor;
import com.evrerel.ercs.mail.mailstore.AttachmentViewInfo;
import com.evrerel.ercs.mail.mailstore.LocalMessage;
import com.evrerel.ercs.mail.mailstore.MessageViewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a stored message for display in the background: its text as HTML and its attachments
 * unpacked to files. When the content cannot be read the result has no containers.
 */
public class DecodeMessageLoader extends AsyncTaskLoader<MessageViewInfo> {
    private final LocalMessage mMessage;
    private MessageViewInfo mMessageViewInfo;

    public DecodeMessageLoader(Context context, LocalMessage message) {
        super(context);
        this.mMessage = message;
    }

    @Override
    protected void onStartLoading() {
        if (mMessageViewInfo != null) {
            super.deliverResult(mMessageViewInfo);
        }
        if (takeContentChanged() || mMessageViewInfo == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(MessageViewInfo messageViewInfo) {
        mMessageViewInfo = messageViewInfo;
        super.deliverResult(messageViewInfo);
    }

    @Override
    public MessageViewInfo loadInBackground() {
        return decode(mMessage);
    }

    /**
     * The message decoded into one container, or a result without containers when it cannot be.
     */
    public static MessageViewInfo decode(LocalMessage message) {
        if (message == null) {
            return new MessageViewInfo(null, null);
        }
        try {
            javax.mail.internet.MimeMessage content = message.getMimeMessage();
            if (content == null) {
                return new MessageViewInfo(message, null);
            }
            String html = MessageExtractor.getHtml(content);
            List<AttachmentViewInfo> attachments = message.getAttachments();
            List<MessageViewInfo.MessageViewContainer> containers = new ArrayList<MessageViewInfo.MessageViewContainer>();
            containers.add(new MessageViewInfo.MessageViewContainer(html, message, attachments));
            return new MessageViewInfo(message, containers);
        } catch (Exception e) {
            MyLogger.getLogger().e("DecodeMessageLoader: cannot decode message " + message.getUid(), e);
            return new MessageViewInfo(message, null);
        }
    }
}
