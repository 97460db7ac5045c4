/*
 * Wraps every write in a transaction for subclasses. Each public write method opens the writable
 * database from the helper made in onCreate and runs the matching abstract row method. Only after
 * the transaction ends does it send the change notifications the row method queued through
 * notifyChange. The queue is shared by every caller of the provider, so one send may also carry
 * URIs queued by another call.
 */
package com.mivorio.dev137436.app381591;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A provider over one SQLite database: insert, update, delete and bulkInsert each run the
 * subclass's row method inside a transaction, and the URIs it reports through notifyChange are
 * announced once the transaction has committed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    protected SQLiteOpenHelper openHelper;

    /**
     * Keeps insertion order and drops duplicates, so a URI reported for every row of a bulkInsert
     * is announced only once.
     */
    private final Set<Uri> changedUris = new LinkedHashSet<Uri>();

    /**
     * Called once from onCreate. Every write then takes its database from the helper stored in
     * openHelper.
     */
    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertRow(Uri uri, ContentValues values);

    protected abstract int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteRows(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            // If the row method throws, setTransactionSuccessful is skipped and endTransaction
            // rolls the write back. The exception then propagates before sendNotifications is
            // reached.
            result = insertRow(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sendNotifications();
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                // A null result counts as a row not inserted, while the others still commit
                // together. For example, 10 rows with 2 refused return 8.
                if (insertRow(uri, row) != null)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sends one notification batch for the whole array rather than one per row.
        sendNotifications();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateRows(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sendNotifications();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteRows(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sendNotifications();
        return count;
    }

    /** Announces the change of uri once the running transaction has ended. */
    protected void notifyChange(Uri uri) {
        synchronized (changedUris) {
            changedUris.add(uri);
        }
    }

    private void sendNotifications() {
        Uri[] uris;
        synchronized (changedUris) {
            // The queue is copied and cleared under the lock, and the resolver calls happen
            // outside it, so notifyChange callers are not held up by them.
            uris = changedUris.toArray(new Uri[changedUris.size()]);
            changedUris.clear();
        }
        for (Uri uri : uris)
            getContext().getContentResolver().notifyChange(uri, null);
    }
}
