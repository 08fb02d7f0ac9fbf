/*
 * Backs a single content uri with the RecentCalls table. Each call first passes checkUri, which
 * throws for any other uri, then runs the matching SQLiteDatabase operation through the helper
 * made in onCreate. Android calls onCreate before the other methods, so mHelper is set by then.
 * Queries register the uri for notification and writes notify it, which is how a cursor returned
 * earlier learns of later inserts, deletes and updates.
 */
package com.evrinix.biz.silkup.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.evrinix.biz.silkup.db.RecentCallsSQLiteHelper;

/**
 * Serves the RecentCalls table of RecentCallsSQLiteHelper under CONTENT_URI + "/RecentCalls".
 * Selection, arguments and sort order are passed to SQLite as given. Every write notifies the
 * table's uri, so loaders on it reload.
 */
public class RecentCallsContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.evrinix.biz.silkup.contentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TABLE = "RecentCalls";
    private static final int RECENT_CALLS = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, TABLE, RECENT_CALLS);
    }

    private RecentCallsSQLiteHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new RecentCallsSQLiteHelper(getContext());
        return true;
    }

    private void checkUri(Uri uri) {
        if (sUriMatcher.match(uri) != RECENT_CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // This is the same uri that insert, delete and update notify, so the cursor's observers
        // are told when rows change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // On an SQLite error insert returns -1; that value is appended to the uri as is, and the
        // change is still notified.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection deletes every row; count is the number of rows removed.
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
