package com.evrerel.ercs.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A recipient chip of the compose screen: shows the name and keeps the address as its tag.
 */
public class CustomMailTextView extends TextView {
    private String mName;
    private String mAddress;

    public CustomMailTextView(Context context) {
        super(context);
    }

    public CustomMailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMailTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the name (the address when there is no name) and stores the address as the tag.
     */
    public void setData(String name, String address) {
        this.mName = name;
        this.mAddress = address;
        setTag(address);
        setText(name != null && name.length() > 0 ? name : address);
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }
}
