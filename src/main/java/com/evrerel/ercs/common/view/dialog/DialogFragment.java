package com.evrerel.ercs.common.view.dialog;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the Dialog of a Dialog.Builder and sends its button clicks back to the builder's
 * onPositiveActionClicked / onNegativeActionClicked. The builder is kept in memory only: a
 * fragment restored by the system without it closes itself.
 */
public class DialogFragment extends android.support.v4.app.DialogFragment {

    protected Dialog.Builder mBuilder;

    public static DialogFragment newInstance(Dialog.Builder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        if (builder != null) {
            fragment.setCancelable(builder.mCancelable);
        }
        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mBuilder == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = mBuilder.build(getActivity());
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBuilder.onPositiveActionClicked(DialogFragment.this);
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBuilder.onNegativeActionClicked(DialogFragment.this);
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mBuilder == null) {
            dismissAllowingStateLoss();
        }
    }
}
