package com.evrerel.ercs.common.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.common.utils.MyLogger;

import java.io.File;

/**
 * The "new version" dialog. It shows the version title, the package size and the release notes
 * with a cancel and an upgrade button. A click on upgrade runs the caller's listener (which starts
 * the download) and turns the dialog into a progress bar; updateProgress moves the bar and
 * complementUpdate hands the downloaded APK to the system installer.
 */
public class DownloadProgressDialog extends Dialog {

    private TextView mSizeText;
    private TextView mNotesText;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private View.OnClickListener mCancelListener;
    private View.OnClickListener mOkListener;

    public DownloadProgressDialog(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding / 2, padding, padding);

        mSizeText = new TextView(context);
        mSizeText.setTextColor(0xFF666666);
        mSizeText.setVisibility(View.GONE);
        body.addView(mSizeText);

        mNotesText = new TextView(context);
        mNotesText.setTextColor(0xFF333333);
        mNotesText.setVisibility(View.GONE);
        body.addView(mNotesText);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);
        body.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mProgressText = new TextView(context);
        mProgressText.setVisibility(View.GONE);
        body.addView(mProgressText);

        setContentView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        line(true, true);

        negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
                dismiss();
            }
        });
        positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                if (mOkListener != null) {
                    mOkListener.onClick(v);
                }
            }
        });
    }

    public void setSizeText(CharSequence size) {
        mSizeText.setText(size);
        mSizeText.setVisibility(TextUtils.isEmpty(size) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the release notes one per line; null entries are skipped.
     */
    public void setNotes(String[] notes) {
        StringBuilder sb = new StringBuilder();
        if (notes != null) {
            for (String note : notes) {
                if (!TextUtils.isEmpty(note)) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(note);
                }
            }
        }
        mNotesText.setText(sb);
        mNotesText.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The cancel button shows only when text is not empty; a click runs the listener (may be null)
     * and closes the dialog.
     */
    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        negativeAction(text);
        mCancelListener = listener;
    }

    /**
     * A click on this button switches the dialog to the progress bar and runs the listener, which
     * is expected to start the download.
     */
    public void setOkButton(CharSequence text, View.OnClickListener listener) {
        positiveAction(text);
        mOkListener = listener;
    }

    private void showProgress() {
        setCancelable(false);
        positiveAction(null);
        negativeAction(null);
        mNotesText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
    }

    /**
     * @param progress percent of the download done, 0..100
     */
    public void updateProgress(int progress) {
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            showProgress();
        }
        progress = Math.max(0, Math.min(100, progress));
        mProgressBar.setProgress(progress);
        mProgressText.setText(progress + "%");
    }

    /**
     * Called when the APK is downloaded: closes the dialog and opens the system installer on it.
     */
    public void complementUpdate(File apk) {
        updateProgress(100);
        if (isShowing()) {
            dismiss();
        }
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // file:// URIs may not leave the app from Android 7 on; a FileProvider with this
            // authority must be declared in the manifest for the installer to read the file.
            try {
                uri = android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                MyLogger.getLogger().w("DownloadProgressDialog no FileProvider for " + apk, e);
            }
        }
        if (uri == null) {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            MyLogger.getLogger().e("DownloadProgressDialog cannot install " + apk, e);
        }
    }
}
