package com.evrerel.ercs.common.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with an optional title, a content area and up to two action buttons (negative on the
 * left, positive on the right), all made in code. Views given to setContentView go into the
 * content area, so a dialog used without title and actions shows only the caller's view.
 */
public class Dialog extends android.app.Dialog {

    private final LinearLayout mRoot;
    private TextView mTitle;
    private View mTitleLine;
    private FrameLayout mContent;
    private View mActionLine;
    private LinearLayout mActions;
    private View mActionDivider;
    private TextView mNegativeAction;
    private TextView mPositiveAction;
    private boolean mShowTitleLine;
    private boolean mShowActionLine = true;

    public Dialog(Context context) {
        this(context, 0);
    }

    public Dialog(Context context, int style) {
        super(context, style);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mRoot = root;

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setPadding(dp(20), dp(16), dp(20), dp(12));
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTitleLine = newLine(context);
        root.addView(mTitleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mContent = new FrameLayout(context);
        root.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mActionLine = newLine(context);
        root.addView(mActionLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mActions = new LinearLayout(context);
        mActions.setOrientation(LinearLayout.HORIZONTAL);
        mNegativeAction = newAction(context);
        mActions.addView(mNegativeAction, new LinearLayout.LayoutParams(0, dp(48), 1));
        mActionDivider = newLine(context);
        mActions.addView(mActionDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        mPositiveAction = newAction(context);
        mActions.addView(mPositiveAction, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(mActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(4));
        getWindow().setBackgroundDrawable(background);
        layoutParams((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        updateViews();
    }

    /**
     * The views are put into the window only when the dialog is first shown, so that callers may
     * still request window features after creating it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mRoot.getParent() == null) {
            super.setContentView(mRoot);
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T view = mRoot.findViewById(id);
        return view != null ? view : super.<T>findViewById(id);
    }

    private View newLine(Context context) {
        View line = new View(context);
        line.setBackgroundColor(0xFFE0E0E0);
        return line;
    }

    private TextView newAction(Context context) {
        TextView action = new TextView(context);
        action.setGravity(Gravity.CENTER);
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        action.setTextColor(0xFF333333);
        action.setClickable(true);
        return action;
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Shows or hides the title, the lines and the action bar after one of them changed.
     */
    private void updateViews() {
        boolean hasTitle = !TextUtils.isEmpty(mTitle.getText());
        mTitle.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        mTitleLine.setVisibility(hasTitle && mShowTitleLine ? View.VISIBLE : View.GONE);
        boolean hasNegative = !TextUtils.isEmpty(mNegativeAction.getText());
        boolean hasPositive = !TextUtils.isEmpty(mPositiveAction.getText());
        mNegativeAction.setVisibility(hasNegative ? View.VISIBLE : View.GONE);
        mPositiveAction.setVisibility(hasPositive ? View.VISIBLE : View.GONE);
        mActionDivider.setVisibility(hasNegative && hasPositive ? View.VISIBLE : View.GONE);
        mActions.setVisibility(hasNegative || hasPositive ? View.VISIBLE : View.GONE);
        mActionLine.setVisibility((hasNegative || hasPositive) && mShowActionLine ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the window's width and height (pixels or ViewGroup.LayoutParams constants).
     */
    public Dialog layoutParams(int width, int height) {
        getWindow().setLayout(width, height);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        updateViews();
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public Dialog title(CharSequence title) {
        setTitle(title);
        return this;
    }

    public Dialog titleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    /**
     * Whether a line is drawn under the title and above the action buttons.
     */
    public Dialog line(boolean titleLine, boolean actionLine) {
        mShowTitleLine = titleLine;
        mShowActionLine = actionLine;
        updateViews();
        return this;
    }

    public Dialog positiveAction(CharSequence text) {
        mPositiveAction.setText(text);
        updateViews();
        return this;
    }

    public Dialog negativeAction(CharSequence text) {
        mNegativeAction.setText(text);
        updateViews();
        return this;
    }

    public Dialog positiveActionTextColor(int color) {
        mPositiveAction.setTextColor(color);
        return this;
    }

    public Dialog negativeActionTextColor(int color) {
        mNegativeAction.setTextColor(color);
        return this;
    }

    public Dialog positiveActionClickListener(View.OnClickListener listener) {
        mPositiveAction.setOnClickListener(listener);
        return this;
    }

    public Dialog negativeActionClickListener(View.OnClickListener listener) {
        mNegativeAction.setOnClickListener(listener);
        return this;
    }

    public Dialog cancelable(boolean cancelable, boolean canceledOnTouchOutside) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        return this;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, mContent, false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        setContentView(view, params != null ? params
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContent.removeAllViews();
        mContent.addView(view, params instanceof ViewGroup.MarginLayoutParams
                ? new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params) : new FrameLayout.LayoutParams(params));
    }

    /**
     * Builds a Dialog from the settings made on it. Subclasses override onPositiveActionClicked /
     * onNegativeActionClicked (the default closes the fragment) and onBuildDone to reach the
     * built dialog's views.
     */
    public static class Builder {
        protected int mStyleId;
        protected CharSequence mTitle;
        protected CharSequence mPositive;
        protected CharSequence mNegative;
        protected int mPositiveColor;
        protected int mNegativeColor;
        protected boolean mTitleLine;
        protected boolean mActionLine = true;
        protected boolean mCancelable = true;
        protected boolean mCanceledOnTouchOutside = true;
        protected int mContentViewId;
        protected Dialog mDialog;

        public Builder() {
            this(0);
        }

        public Builder(int styleId) {
            mStyleId = styleId;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder positiveAction(CharSequence text) {
            mPositive = text;
            return this;
        }

        public Builder negativeAction(CharSequence text) {
            mNegative = text;
            return this;
        }

        /**
         * @param colorRes a color resource id for the positive button's text
         */
        public Builder positiveColor(int colorRes) {
            mPositiveColor = colorRes;
            return this;
        }

        public Builder negativeColor(int colorRes) {
            mNegativeColor = colorRes;
            return this;
        }

        public Builder line(boolean titleLine, boolean actionLine) {
            mTitleLine = titleLine;
            mActionLine = actionLine;
            return this;
        }

        public Builder cancel(boolean cancelable, boolean canceledOnTouchOutside) {
            mCancelable = cancelable;
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder contentView(int layoutId) {
            mContentViewId = layoutId;
            return this;
        }

        public Dialog getDialog() {
            return mDialog;
        }

        public Dialog build(Context context) {
            mDialog = onBuild(context, mStyleId);
            mDialog.title(mTitle)
                    .positiveAction(mPositive)
                    .negativeAction(mNegative)
                    .line(mTitleLine, mActionLine)
                    .cancelable(mCancelable, mCanceledOnTouchOutside);
            if (mPositiveColor != 0) {
                mDialog.positiveActionTextColor(context.getResources().getColor(mPositiveColor));
            }
            if (mNegativeColor != 0) {
                mDialog.negativeActionTextColor(context.getResources().getColor(mNegativeColor));
            }
            if (mContentViewId != 0) {
                mDialog.setContentView(mContentViewId);
            }
            onBuildDone(mDialog);
            return mDialog;
        }

        protected Dialog onBuild(Context context, int styleId) {
            return new Dialog(context, styleId);
        }

        protected void onBuildDone(Dialog dialog) {
        }

        public void onPositiveActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        public void onNegativeActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }
    }
}
