/*
 * Stand-in for the phone's SMS provider (content://sms), which the app reads for verification codes
 * (AccountUtils.getVerifyCodeFromSms, VerifyCodeFragment's observer). Messages are kept in memory.
 * Register it in a Robolectric test with Robolectric.setupContentProvider(SmsInbox.class, "sms"),
 * then deliver(...) a message, as the operator's SMS centre would.
 */
package com.evrerel.ercs.stub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsInbox extends ContentProvider {
    public static final Uri URI = Uri.parse("content://sms/");
    private static final String[] COLUMNS = {"_id", "address", "body", "date"};
    /** Conditions "column = 'text'" or "column op number", joined with AND. */
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(=|>|<)\\s*('([^']*)'|-?\\d+)\\s*");

    private final List<Object[]> rows = new ArrayList<Object[]>();

    /** Puts a received message into the inbox and tells the observers. */
    public static void deliver(ContentResolver resolver, String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        resolver.insert(URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = rows.size() + 1;
        rows.add(new Object[]{id, values.getAsString("address"), values.getAsString("body"), values.getAsLong("date")});
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(URI, String.valueOf(id));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] row : rows) {
            if (matches(row, selection)) {
                found.add(row);
            }
        }
        if (sortOrder != null && sortOrder.trim().endsWith("desc")) {
            java.util.Collections.reverse(found);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : found) {
            Object[] out = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = row[index(columns[i])];
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    private static boolean matches(Object[] row, String selection) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        for (String part : selection.split("(?i)\\bAND\\b")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported selection: " + part);
            }
            Object value = row[index(m.group(1))];
            if (m.group(4) != null) {
                if (!m.group(4).equals(value)) return false;
            } else {
                int cmp = Long.compare(((Number) value).longValue(), Long.parseLong(m.group(3)));
                if (m.group(2).equals("=") ? cmp != 0 : m.group(2).equals(">") ? cmp <= 0 : cmp >= 0) return false;
            }
        }
        return true;
    }

    private static int index(String column) {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(column)) return i;
        }
        throw new IllegalArgumentException("no column " + column);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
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
