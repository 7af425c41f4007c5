/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts), which the
 * register and login screens read to find the teams of people the user knows (AccountManager.getPhoneContacts).
 * Register it in a Robolectric test with Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts").
 */
package com.evrerel.ercs.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts extends ContentProvider {
    /** Phone numbers in the address book, as a person typed them. */
    public static final List<String> NUMBERS = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized (NUMBERS) {
            for (String number : NUMBERS) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(columns[i]) ? number : null;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (NUMBERS) {
            NUMBERS.add(values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
