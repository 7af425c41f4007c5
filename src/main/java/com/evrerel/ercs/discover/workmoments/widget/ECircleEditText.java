/*
 * EditText that posts an ECircleTextChange event on the default EventBus when text is pasted from
 * the context menu or when Enter is pressed. Listeners elsewhere can react without holding a
 * reference to the field.
 */
package com.evrerel.ercs.discover.workmoments.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evrerel.ercs.app.event.workmoment.ECircleTextChange;

import de.greenrobot.event.EventBus;

public class ECircleEditText extends EditText{

    public ECircleEditText(Context context) {
        super(context);
    }

    public ECircleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ECircleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass runs first so the paste is already applied when the event goes out; the
        // original consumed result is passed back unchanged.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.paste:
                EventBus.getDefault().post(new ECircleTextChange());
                break;
        }
        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_ENTER){
            // The event is posted before the superclass handles Enter, so the new line may not yet
            // be in the text when listeners run.
            EventBus.getDefault().post(new ECircleTextChange());
        }
        return super.onKeyDown(keyCode, event);
    }
}
