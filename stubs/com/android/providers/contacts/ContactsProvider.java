/*
 * In-memory contacts provider for the tests. Unlike the platform provider, it keeps no raw
 * contacts table, ignores projection and selection, and answers only the queries shown below.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the phone's contacts store (authority com.android.contacts), which this machine
 * lacks. It keeps the data rows of raw contacts in memory and answers what WhatsAppUtils asks:
 * inserts of raw contacts and data rows, the data rows sorted by display name, a phone lookup
 * giving one row a contact, and a delete by lookup key. A contact's lookup key is its raw
 * contact's id.
 */
public class ContactsProvider extends ContentProvider {

    private static final String RAW_CONTACTS = "raw_contacts";
    private static final String PHONE_LOOKUP = "phone_lookup";
    private final List<ContentValues> dataRows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        if (!RAW_CONTACTS.equals(uri.getPathSegments().get(0))) {
            ContentValues row = new ContentValues(values);
            row.put(Data._ID, id);
            dataRows.add(row);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (PHONE_LOOKUP.equals(uri.getPathSegments().get(0))) {
            // Lookup matches only numbers that are equal apart from a leading "+", unlike the
            // platform provider, which compares normalized numbers.
            String number = withoutPlus(uri.getLastPathSegment());
            Set<Long> contactIds = new LinkedHashSet<>();
            for (ContentValues row : dataRows) {
                if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
                        && number.equals(withoutPlus(row.getAsString(Phone.NUMBER)))) {
                    contactIds.add(row.getAsLong(Data.RAW_CONTACT_ID));
                }
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{PhoneLookup._ID, PhoneLookup.LOOKUP_KEY});
            for (Long contactId : contactIds) {
                cursor.addRow(new Object[]{contactId, String.valueOf(contactId)});
            }
            return cursor;
        }
        List<Object[]> rows = new ArrayList<>();
        for (ContentValues row : dataRows) {
            rows.add(new Object[]{row.get(Data._ID), row.get(Data.DATA1), row.get(Data.MIMETYPE),
                    displayName(row.getAsLong(Data.RAW_CONTACT_ID))});
        }
        if (sortOrder != null) {
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    return String.valueOf(a[3]).compareTo(String.valueOf(b[3]));
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{Data._ID, Data.DATA1, Data.MIMETYPE, Data.DISPLAY_NAME});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long contactId = Long.parseLong(uri.getLastPathSegment());
        int deleted = 0;
        for (int i = dataRows.size() - 1; i >= 0; i--) {
            if (dataRows.get(i).getAsLong(Data.RAW_CONTACT_ID) == contactId) {
                dataRows.remove(i);
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike the platform provider, which updates the matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private String displayName(long rawContactId) {
        for (ContentValues row : dataRows) {
            if (row.getAsLong(Data.RAW_CONTACT_ID) == rawContactId
                    && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                return row.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return null;
    }

    private static String withoutPlus(String number) {
        return number == null ? "" : number.replaceFirst("^\\+", "");
    }
}
