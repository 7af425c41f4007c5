package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.common.utils.SizeFormatter;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.mail.helper.HtmlSanitizer;
import com.evrerel.ercs.mail.mailstore.AttachmentViewInfo;
import com.evrerel.ercs.mail.mailstore.MessageViewInfo;
import com.evrerel.ercs.mail.ui.AttachmentViewCallback;

/**
 * Body of a shown mail: the sanitized HTML text and, below it, its attachments (pictures shown
 * inline in the text are not listed again).
 */
public class MessageContainerView extends LinearLayout {
    private MessageWebView mWebView;
    private LinearLayout mAttachmentsLayout;
    private AttachmentViewCallback mAttachmentCallback;

    public MessageContainerView(Context context) {
        super(context);
        init(context);
    }

    public MessageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mWebView = new MessageWebView(context);
        mWebView.configure(true);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mAttachmentsLayout = new LinearLayout(context);
        mAttachmentsLayout.setOrientation(VERTICAL);
        addView(mAttachmentsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAttachmentCallback(AttachmentViewCallback callback) {
        this.mAttachmentCallback = callback;
    }

    public MessageWebView getWebView() {
        return mWebView;
    }

    /**
     * Shows the decoded mail; returns the sanitized HTML that is shown.
     */
    public String populate(MessageViewInfo messageViewInfo) throws MessagingException {
        if (messageViewInfo == null || messageViewInfo.containers == null || messageViewInfo.containers.isEmpty()) {
            throw new MessagingException("The message could not be decoded");
        }
        MessageViewInfo.MessageViewContainer container = messageViewInfo.containers.get(0);
        String html = HtmlSanitizer.sanitize(container.text);
        mWebView.setWebViewClient(MailWebViewClient.newInstance(container.rootPart));
        mWebView.setText(html);

        mAttachmentsLayout.removeAllViews();
        if (container.attachments != null) {
            for (final AttachmentViewInfo attachment : container.attachments) {
                if (!TextUtils.isEmpty(attachment.getContentId())
                        && html.contains("cid:" + attachment.getContentId())) {
                    continue;
                }
                mAttachmentsLayout.addView(createAttachmentRow(attachment));
            }
        }
        return html;
    }

    private View createAttachmentRow(final AttachmentViewInfo attachment) {
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.setText(attachment.displayName + "  (" + SizeFormatter.formatSize(getContext(), attachment.size) + ")");
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAttachmentCallback != null) {
                    mAttachmentCallback.onViewAttachment(attachment);
                }
            }
        });
        return row;
    }
}
