package com.evrerel.ercs.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrerel.ercs.common.view.dialog.DownloadProgressDialog;
import com.evrerel.ercs.main.bean.Corporation;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's standard dialogs, with their views built in code: loading, confirm (one or two
 * buttons, with or without title), text input, lists, and the app-update prompt.
 * A button dismisses its dialog and then calls its listener (which may be null).
 */
public class DialogFactory {

    private static final int COLOR_TEXT = 0xff333333;
    private static final int COLOR_HINT = 0xff999999;
    private static final int COLOR_ACCENT = 0xff1e88e5;
    private static final int COLOR_LINE = 0xffe0e0e0;

    /** A dialog showing a spinner and the message; back cancels it, outside taps do not. */
    public static Dialog getLoadingDialog(Context context, String msg) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setBackground(cardBackground(context));
        int pad = ThemeUtil.dpToPx(context, 20);
        content.setPadding(pad, pad, pad, pad);
        content.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                ThemeUtil.dpToPx(context, 36), ThemeUtil.dpToPx(context, 36)));
        TextView text = text(context, msg, 15, COLOR_TEXT);
        text.setPadding(ThemeUtil.dpToPx(context, 16), 0, 0, 0);
        content.addView(text);
        Dialog dialog = setUp(new Dialog(context), content, true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** Message with a cancel (left) and an OK (right) button. */
    public static Dialog getConfirmDialog(Context context, String msg, String negText, String posText,
                                          View.OnClickListener negListener, View.OnClickListener posListener) {
        return getTitleConfirmDialog(context, null, msg, negText, posText, negListener, posListener);
    }

    /** Title, message and a cancel (left) and an OK (right) button. */
    public static Dialog getTitleConfirmDialog(Context context, String title, String msg, String negText, String posText,
                                               View.OnClickListener negListener, View.OnClickListener posListener) {
        LinearLayout body = body(context, title);
        body.addView(message(context, msg));
        Dialog dialog = new Dialog(context);
        return setUp(dialog, card(context, dialog, body, negText, posText, negListener, posListener, null), true);
    }

    /** Message with one button. */
    public static Dialog getSingleConfirmDialog(Context context, String msg, String btnText, View.OnClickListener listener) {
        LinearLayout body = body(context, null);
        body.addView(message(context, msg));
        Dialog dialog = new Dialog(context);
        return setUp(dialog, card(context, dialog, body, null, btnText, null, listener, null), true);
    }

    /**
     * Title and a text field (hint, initial text). The OK button's view carries the entered text
     * as its tag when posListener runs.
     */
    public static Dialog getInputDialog(Context context, String title, String hint, String text, String negText, String posText,
                                        View.OnClickListener negListener, View.OnClickListener posListener) {
        LinearLayout body = body(context, title);
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextColor(COLOR_TEXT);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (text != null) {
            input.setText(text);
            input.setSelection(input.getText().length());
        }
        body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Dialog dialog = new Dialog(context);
        return setUp(dialog, card(context, dialog, body, negText, posText, negListener, posListener, input), true);
    }

    /** A list of choices; tapping one dismisses the dialog and reports its position. */
    public static Dialog getListDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        return listDialog(context, null, items, listener);
    }

    /** The corporations by name, for choosing which one to enter; it stays until one is chosen. */
    public static Dialog getCorpListDialog(Context context, List<Corporation> corporations, AdapterView.OnItemClickListener listener) {
        List<String> names = new ArrayList<String>();
        if (corporations != null) {
            for (Corporation corporation : corporations) {
                names.add(corporation.getCorp_name());
            }
        }
        Dialog dialog = listDialog(context, "选择要进入的团队", names.toArray(new String[names.size()]), listener);
        dialog.setCancelable(false);
        return dialog;
    }

    private static Dialog listDialog(Context context, String title, String[] items, final AdapterView.OnItemClickListener listener) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(cardBackground(context));
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = text(context, title, 17, COLOR_TEXT);
            int pad = ThemeUtil.dpToPx(context, 16);
            titleView.setPadding(pad, pad, pad, pad);
            content.addView(titleView);
            content.addView(line(context, true));
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(COLOR_TEXT);
                return view;
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = setUp(new Dialog(context), content, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        return dialog;
    }

    /**
     * The new-version prompt: title, size, the release notes, and the buttons (no cancel button
     * when negText is null). When cancelable is false (a forced update) back does not close it.
     * posListener is meant to start the download; the dialog then stays open to show the progress
     * (DownloadProgressDialog.updateProgress) and to install the file (complementUpdate).
     */
    public static DownloadProgressDialog getNewUpdateConfirmDialog(boolean cancelable, Context context, String title, String sizeText,
                                                                   String[] notes, String negText, String posText,
                                                                   View.OnClickListener negListener, View.OnClickListener posListener) {
        DownloadProgressDialog dialog = new DownloadProgressDialog(context);
        dialog.title(title);
        dialog.setSizeText(sizeText);
        dialog.setNotes(notes);
        dialog.setCancelButton(negText, negListener);
        dialog.setOkButton(posText, posListener);
        dialog.cancelable(cancelable, false);
        return dialog;
    }

    // ---- building blocks ----

    /** Puts the content in the untitled dialog, 4/5 of the screen wide. */
    private static Dialog setUp(Dialog dialog, View content, boolean cancelable) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ScreenUtil.getScreenWidth(dialog.getContext()) * 4 / 5;
            window.setAttributes(lp);
        }
        return dialog;
    }

    /** Vertical padded layout, optionally starting with a title. */
    private static LinearLayout body(Context context, String title) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = ThemeUtil.dpToPx(context, 20);
        content.setPadding(pad, pad, pad, pad);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = text(context, title, 17, COLOR_TEXT);
            titleView.setPadding(0, 0, 0, ThemeUtil.dpToPx(context, 12));
            content.addView(titleView);
        }
        return content;
    }

    /**
     * White card: the body (scrolling if long), a divider, then the buttons (negative on the
     * left, left out when negText is null). With an input, the positive button's tag is set to
     * its text before posListener runs.
     */
    private static View card(Context context, final Dialog dialog, View body, String negText, String posText,
                             final View.OnClickListener negListener, final View.OnClickListener posListener,
                             final EditText input) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBackground(context));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        card.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(line(context, true));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (negText != null) {
            buttons.addView(button(context, negText, COLOR_HINT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (negListener != null) {
                        negListener.onClick(v);
                    }
                }
            }), new LinearLayout.LayoutParams(0, ThemeUtil.dpToPx(context, 48), 1));
            buttons.addView(line(context, false));
        }
        buttons.addView(button(context, posText, COLOR_ACCENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input != null) {
                    v.setTag(input.getText().toString());
                }
                dialog.dismiss();
                if (posListener != null) {
                    posListener.onClick(v);
                }
            }
        }), new LinearLayout.LayoutParams(0, ThemeUtil.dpToPx(context, 48), 1));
        card.addView(buttons);
        return card;
    }

    private static TextView message(Context context, String msg) {
        TextView text = text(context, msg, 15, COLOR_TEXT);
        text.setLineSpacing(ThemeUtil.dpToPx(context, 3), 1f);
        return text;
    }

    private static TextView text(Context context, String value, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(color);
        return text;
    }

    private static TextView button(Context context, String label, int color, View.OnClickListener listener) {
        TextView button = text(context, label, 16, color);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setOnClickListener(listener);
        return button;
    }

    private static View line(Context context, boolean horizontal) {
        View line = new View(context);
        line.setBackgroundColor(COLOR_LINE);
        line.setLayoutParams(horizontal
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        return line;
    }

    private static GradientDrawable cardBackground(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(ThemeUtil.dpToPx(context, 6));
        return background;
    }
}
