package com.evrerel.ercs.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Opens and closes the soft keyboard.
 */
public class KeyBoardUtil {

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Shows the keyboard for this field. */
    public static void openKeybord(EditText editText, Context context) {
        editText.requestFocus();
        imm(context).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the keyboard for the focused view of the activity, or forces it up. */
    public static void openKeybord(Context context) {
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (focus != null) {
            imm(context).showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm(context).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /** Hides the keyboard opened for this field. */
    public static void closeKeybord(EditText editText, Context context) {
        imm(context).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the window holding this view.
     *
     * @return true if the keyboard was up (and is now hidden)
     */
    public static boolean isKeyboardShown(Context context, View view) {
        return imm(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True if the view is an EditText and the touch lies outside it, i.e. the keyboard should go.
     */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            float x = event.getX();
            float y = event.getY();
            return !(x > left && x < left + v.getWidth() && y > top && y < top + v.getHeight());
        }
        return false;
    }
}
