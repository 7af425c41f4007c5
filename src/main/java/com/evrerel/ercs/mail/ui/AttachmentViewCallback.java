package com.evrerel.ercs.mail.ui;

import com.evrerel.ercs.mail.mailstore.AttachmentViewInfo;

/**
 * What the attachment list of a shown mail asks its screen to do.
 */
public interface AttachmentViewCallback {

    void onViewAttachment(AttachmentViewInfo attachment);

    void onSaveAttachment(AttachmentViewInfo attachment);

    void onSaveAttachmentToUserProvidedDirectory(AttachmentViewInfo attachment);
}
