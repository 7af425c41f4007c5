/*
 * Receives avatar taps from ConferenceMemberAdapter's host-only grid.
 */
package com.evrerel.ercs.conference.adapter;

import com.evrerel.ercs.app.db.bean.Contact;

public interface ICoferenceGridViewCallBack {
    public void onSelectContact(Contact contact);
    
    public void onAddContact();
}
