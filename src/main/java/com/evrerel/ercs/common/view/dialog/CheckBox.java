package com.evrerel.ercs.common.view.dialog;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The check box used in dialog content layouts; it behaves as the platform CheckBox.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
