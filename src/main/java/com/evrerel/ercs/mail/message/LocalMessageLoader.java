package com.evrerel.ercs.mail.message;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MessageReference;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.mailstore.LocalMessage;

/**
 * Loads the referenced message from the local store in the background; delivers null when it is
 * not stored.
 */
public class LocalMessageLoader extends AsyncTaskLoader<LocalMessage> {
    private final MessagingController mController;
    private final MailAccount mAccount;
    private final MessageReference mReference;
    private LocalMessage mMessage;

    public LocalMessageLoader(Context context, MessagingController controller, MailAccount account,
                              MessageReference reference) {
        super(context);
        this.mController = controller;
        this.mAccount = account;
        this.mReference = reference;
    }

    @Override
    protected void onStartLoading() {
        if (mMessage != null) {
            super.deliverResult(mMessage);
        }
        if (takeContentChanged() || mMessage == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(LocalMessage message) {
        mMessage = message;
        super.deliverResult(message);
    }

    @Override
    public LocalMessage loadInBackground() {
        return mController.loadMessage(mAccount, mReference);
    }
}
