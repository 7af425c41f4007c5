/*
 * Contract for contact list adapters: handle a row click and report their AdapterType.
 */
package com.evrerel.ercs.contact.adapter.base;

import android.view.View;
import android.widget.AdapterView;

public interface IContactBaseAdapter {
    public void onItemClick(AdapterView<?> parent, View view, int position);
    public AdapterType getType();
}
