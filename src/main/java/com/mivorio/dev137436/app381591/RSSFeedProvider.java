/*
 * Content provider that stores RSS channels and their entries in a two-table SQLite database and
 * serves them under channel and entry URIs. A UriMatcher turns each URI into an integer code.
 * getType, query, updateRows, deleteRows, insertRow and openFile all switch on that code, and item
 * codes turn the numeric path segment into an _id or channel_id filter. insertRow avoids
 * duplicates: it reuses a channel whose title or link already exists, and it matches an entry by
 * guid first, then by title and thumb, rewriting the row only when tracked columns differ. The
 * nested DatabaseHelper creates and upgrades the schema, sets the shared static cache directory
 * used for thumbnail paths, and trims old entries when it is constructed.
 */
package com.mivorio.dev137436.app381591;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row methods below use openHelper and notifyChange, both inherited from
 * SQLiteContentProvider.
 */
public class RSSFeedProvider extends SQLiteContentProvider {
    /**
     * Match codes are 1 for the channel list, 2 for one channel, 3 for the entry list, 4 for one
     * entry, 5 for one channel's entries and 7 for a channel icon path. Every switch below throws
     * IllegalArgumentException for any code it does not list, including NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created on the first getDatabaseHelper call and reused after that.
     */
    private DatabaseHelper dbHelper;
    /**
     * This field is static and is assigned by the DatabaseHelper constructor. insertRow builds
     * thumbnail paths inside it, and the helper's cleanup deletes files from it.
     */
    private static File cacheDir;
    static {
        uriMatcher.addURI("com.mivorio.dev137436.app381591.provider.RSSFeed", "channels", 1);
        // The # wildcard matches only digits, so the segment that is later concatenated into _id=
        // or channel_id= clauses is numeric.
        uriMatcher.addURI("com.mivorio.dev137436.app381591.provider.RSSFeed", "channels/#", 2);
        uriMatcher.addURI("com.mivorio.dev137436.app381591.provider.RSSFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev137436.app381591.provider.RSSFeed", "entries", 3);
        uriMatcher.addURI("com.mivorio.dev137436.app381591.provider.RSSFeed", "entries/#", 4);
        // Lists one channel's entries; the channel id is path segment 1, as in entrieslist/5.
        uriMatcher.addURI("com.mivorio.dev137436.app381591.provider.RSSFeed", "entrieslist/#", 5);
    }
    /**
     * Identity column map for channel list queries. With a null projection, SQLiteQueryBuilder
     * selects exactly these columns.
     */
    private static HashMap<String, String> channelProjectionMap;
    static {
        channelProjectionMap = new HashMap();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");
    }
    /**
     * Identity column map for entry list queries, covering every column that onCreate gives
     * rssfeed_entry.
     */
    private static HashMap<String, String> entryProjectionMap;
    static {
        entryProjectionMap = new HashMap();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }
    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        // The helper is built only once, and its constructor runs trimOldEntries, so the cleanup
        // happens at creation.
        if (dbHelper == null) dbHelper = new DatabaseHelper(context);
        return dbHelper;
    }
    @Override
    public String getType(Uri uri) {
        String res;
        // Codes 3 and 5 both return the entry directory type; code 7 reaches default and throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                res = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
                break;
            case 2:
                res = "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
                break;
            case 5:
            case 3:
                res = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
                break;
            case 4:
                res = "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return res;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSortOrder = null;
        // Single-item codes 2 and 4 set no projection map, so the caller's projection is passed
        // through as given; list codes route it through the maps.
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjectionMap);
                break;
            case 2:
                qb.setTables("rssfeed_channel");
                // Segment 1 is the digits after channels/, so .../channels/12 gives _id=12, which
                // the builder ANDs with the caller's selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 3:
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjectionMap);
                // Entry lists default to newest first; pubdate is stored as TEXT, so the order
                // follows its string form.
                defaultSortOrder = "pubdate DESC";
                break;
            case 4:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 5:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                defaultSortOrder = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        // A non-empty sortOrder from the caller wins. For channel lists the default stays null,
        // which leaves row order to SQLite.
        if (TextUtils.isEmpty(sortOrder)) orderBy = defaultSortOrder;
        else orderBy = sortOrder;

        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor to watch the requested URI, so a change notification on that URI
        // can prompt observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
    @Override
    public final int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        // Codes 5 and 7 are not updatable here and fall through to the exception.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("rssfeed_channel", values, selection, selectionArgs);
                break;
            case 2:
                // The id test is joined with AND and the caller's selection is wrapped in
                // parentheses. For example, selection a=1 OR b=2 on .../channels/7 becomes _id=7
                // AND (a=1 OR b=2), so it cannot reach past that one row.
                count = db.update("rssfeed_channel", values, "_id=" + uri.getPathSegments().get(1) + (((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "")), selectionArgs);
                break;
            case 3:
                count = db.update("rssfeed_entry", values, selection, selectionArgs);
                break;
            case 4:
                count = db.update("rssfeed_entry", values, "_id=" + uri.getPathSegments().get(1) + (((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "")), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The notification goes to the URI exactly as passed, even when count is 0.
        notifyChange(uri);
        return count;
    }
    @Override
    public final int deleteRows(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        // count starts at 0, but every case either assigns it or throws.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete("rssfeed_channel", selection, selectionArgs);
                break;
            case 2:
                // Uses the same id-plus-parenthesised-selection rule as updateRows.
                count = db.delete("rssfeed_channel", "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'), selectionArgs);
                break;
            case 3:
                count = db.delete("rssfeed_entry", selection, selectionArgs);
                break;
            case 4:
                count = db.delete("rssfeed_entry", "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }
    /**
     * Returns the _id of the channel matching the title or the link, each of which is unique, or
     * null. Column 0 of SELECT * is _id because of the CREATE TABLE column order.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Cursor cursor = null;
        Long id = null;
        try {
            String query = "SELECT * FROM rssfeed_channel WHERE title=? OR link=?";
            // Only the first matching row is read. If the title matches one channel and the link
            // matches another, the channel SQLite returns first wins.
            cursor = db.rawQuery(query, new String[]{title, link});
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return id;
    }
    /**
     * Returns null without querying when guid is null or empty, so entries without a guid fall
     * through to findEntryByTitleThumb in insertRow.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Cursor cursor = null;
        Map<String, String> entry = null;
        try {
            if ((guid == null) || (guid.length() <= 0)) entry = null;
            else {
                String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                ArrayList params = new ArrayList();
                params.add(guid);
                params.add(Long.toString(channelId));
                // insertRow always passes a title because it defaults one, so a match there needs
                // the same guid, channel and title.
                if (title != null) {
                    query = query + " AND title=?";
                    params.add(title);
                }
                cursor = db.rawQuery(query, (String[]) params.toArray(new String[params.size()]));

                if (cursor.moveToFirst()) {
                    // The map gets _id from column 0, then every other column as a string, so
                    // updated is stored twice with the same value; insertRow compares new values
                    // against these strings.
                    Long id = Long.valueOf(cursor.getLong(0));
                    String updated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
                    entry = new HashMap();
                    entry.put("_id", Long.toString(id.longValue()));
                    entry.put("updated", updated);
                    // The loop starts at 1 because column 0, _id, is already stored.
                    for (int i = 1; i < cursor.getColumnCount(); ++i) {
                        entry.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entry;
    }
    /**
     * Fallback match on title, channel and thumb. insertRow adds pubdate unless the caller set
     * has_date to false. The returned map has the same shape as the one from findEntryByGuid.
     */
    private static Map<String, String> findEntryByTitleThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb) {
        Cursor cursor = null;
        Map<String, String> entry = null;
        try {
            String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            ArrayList params = new ArrayList();
            params.add(title);
            params.add(Long.toString(channelId));
            params.add(thumb);
            if (pubdate != null) {
                query = query + " AND pubdate=?";
                params.add(pubdate);
            }
            cursor = db.rawQuery(query, (String[]) params.toArray(new String[params.size()]));
            if (cursor.moveToFirst()) {
                Long id = Long.valueOf(cursor.getLong(0));
                String updated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
                entry = new HashMap();
                entry.put("_id", Long.toString(id.longValue()));
                entry.put("updated", updated);
                for (int i = 1; i < cursor.getColumnCount(); ++i)
                    entry.put(cursor.getColumnName(i), cursor.getString(i));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entry;
    }
    /**
     * Reports whether any listed column differs between the stored strings and the new values. A
     * key missing from both sides reads as null on both, which counts as equal; for example, old
     * title A and new title B gives true.
     */
    private static boolean hasChanged(Map<String, String> oldvalues, ContentValues newvalues, List<String> columns) {
        boolean changed = false;
        for (String column : columns) {
            Object oldval = oldvalues.get(column);
            Object newval = newvalues.get(column);
            if ((oldval != null) && (newval != null)) {
                if (!oldval.equals(newval)) changed = true;
            } else if (oldval != newval) changed = true;
        }
        return changed;
    }
    @Override
    public final Uri insertRow(Uri uri, ContentValues values) {
        // has_date is a control flag, not a column. When it is absent or null it counts as true,
        // and false leaves pubdate out of the title/thumb fallback match.
        Boolean hasDate = values != null ? values.getAsBoolean("has_date") : null;

        if (hasDate == null) hasDate = Boolean.valueOf(true);

        // Works on a copy, so the defaults and removals below leave the caller's values untouched;
        // the original values are read again at the has_been_read step.
        ContentValues cv = values != null ? new ContentValues(values) : new ContentValues();

        // Removed before any insert or update because neither table created in onCreate has a
        // has_date column.
        if (cv.containsKey("has_date")) cv.remove("has_date");

        int match = uriMatcher.match(uri);
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (match) {
            case 1: {
                // Channel defaults are the system untitled string and an empty link and
                // last_update, so findChannelId always receives both keys.
                if (cv.containsKey("title") == false)
                    cv.put("title", Resources.getSystem().getString(android.R.string.untitled));
                if (cv.containsKey("link") == false) {
                    cv.put("link", "");
                }
                if (cv.containsKey("last_update") == false) {
                    cv.put("last_update", "");
                }
                // When a channel with the same title or link exists, its URI is returned with no
                // write and no notification.
                Long channelId = findChannelId(db, (String) cv.get("title"), (String) cv.get("link"));
                if (channelId == null) {
                    // title is the null-column hack for insert, and a negative row id means the
                    // insert failed.
                    long rowId = db.insert("rssfeed_channel", "title", cv);
                    if (rowId < 0L) {
                        throw new IllegalStateException("could not insert content values: " + cv);
                    }
                    Uri channelUri = ContentUris.withAppendedId(FeedContract.ChannelTable.CONTENT_URI, rowId);
                    assert (channelUri != null);
                    notifyChange(channelUri);
                    return channelUri;
                }
                return ContentUris.withAppendedId(FeedContract.ChannelTable.CONTENT_URI, channelId.longValue());
            }
            case 3: {
                // Entry defaults cover every column except author and _data, and channel_id
                // defaults to 0.
                if (cv.containsKey("channel_id") == false) cv.put("channel_id", Long.valueOf(0));
                if (cv.containsKey("title") == false)
                    cv.put("title", Resources.getSystem().getString(android.R.string.untitled));
                if (cv.containsKey("description") == false) cv.put("description", "");
                if (cv.containsKey("summary") == false) cv.put("summary", "");
                if (cv.containsKey("content") == false) cv.put("content", "");
                if (cv.containsKey("link") == false) cv.put("link", "");
                if (cv.containsKey("pubdate") == false) cv.put("pubdate", DateParser.getCurrentDateString());
                if (cv.containsKey("updated") == false) cv.put("updated", "");
                if (cv.containsKey("thumb") == false) cv.put("thumb", "");
                if (cv.containsKey("has_been_read") == false) cv.put("has_been_read", Boolean.valueOf(false));
                // Read after the default, so a missing updated gives false. A non-empty stamp
                // selects the store-always branch for an existing entry.
                boolean hasUpdated = !cv.get("updated").equals("");
                if (cv.containsKey("media_link") == false) {
                    cv.put("media_link", "");
                }
                if (cv.containsKey("guid") == false) {
                    cv.put("guid", "");
                }
                // An empty last_update is replaced as well, not only a missing one.
                if (cv.containsKey("last_update") == false || cv.get("last_update").equals("")) {
                    cv.put("last_update", DateParser.getCurrentDateString());
                }

                Long channelId = cv.getAsLong("channel_id");
                String title = (String) cv.get("title");
                String guid = (String) cv.get("guid");
                String thumb = (String) cv.get("thumb");


                // Tries the guid match, then the title/thumb match; a new row is inserted only
                // when both miss.
                Map<String, String> existingEntry = findEntryByGuid(db, channelId.longValue(), guid, title);
                if (existingEntry == null) {

                    String pubdate = hasDate.booleanValue() ? (String) cv.get("pubdate") : null;
                    existingEntry = findEntryByTitleThumb(db, channelId.longValue(), title, pubdate, thumb);

                }
                Long entryId = null;
                if (existingEntry == null) {
                    try {
                        long rowId = db.insert("rssfeed_entry", "title", cv);
                        if (rowId < 0L) {
                            throw new IllegalStateException("could not insert content values: " + cv);
                        }

                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, rowId);
                        // The thumbnail path needs the new row id, so row 42 gets thumb_42.bmp in
                        // cacheDir. That is why _data is written by a second update after the
                        // insert. openFile later resolves this column through openFileHelper.
                        if ((thumb != null) && !thumb.equals("")) {
                            // mkdirs creates the cache directory the first time a thumbnail path
                            // is needed.
                            if (!cacheDir.exists()) cacheDir.mkdirs();
                            File f = new File(cacheDir, "thumb_" + rowId + ".bmp");
                            cv.put("_data", f.getPath());
                        } else cv.put("_data", "");
                        // Rewrites the whole cv, which now includes _data, onto the new row.
                        db.update("rssfeed_entry", cv, "_id=?", new String[]{String.valueOf(rowId)});
                        assert (entryUri != null);
                        notifyChange(entryUri);
                        return entryUri;
                    } catch (Exception e) {
                        e.getMessage();
                        return null;
                    }
                } else {
                    // An existing row keeps its read flag unless the caller gives one.
                    if (values == null || !values.containsKey("has_been_read")) cv.remove("has_been_read");
                    // Both finders always put _id, so entryId is set from here on.
                    String entryIdRaw = existingEntry.get("_id");
                    if (entryIdRaw != null) {
                        entryId = Long.valueOf(Long.parseLong(entryIdRaw));
                    } else {
                        entryId = null;
                    }

                    if (hasUpdated && (entryId != null)) {
                        // entry carries an update stamp: always store it, notify only when the stamp differs
                        String oldUpdated = existingEntry.get("updated");
                        String newUpdated = (String) cv.get("updated");

                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId.longValue());

                        db.update("rssfeed_entry", cv, "_id=?", new String[]{String.valueOf(entryId)});

                        assert (entryUri != null);
                        // Notifies when the stored stamp is missing or differs: replacing stamp A
                        // with stamp B notifies, while writing B over B does not.
                        if ((oldUpdated == null) || !oldUpdated.equals(newUpdated)) notifyChange(entryUri);

                        return entryUri;
                    }

                    // Without an update stamp, any tracked difference rewrites the row, but only a
                    // change in this first group notifies. For example, an edited description
                    // alone rewrites silently, while a new title rewrites and notifies.
                    List<String> primaryColumns = Arrays.asList("title", "pubdate", "updated", "thumb", "media_link");
                    boolean primaryChanged = hasChanged(existingEntry, cv, primaryColumns);

                    List<String> otherColumns = Arrays.asList("description", "summary", "content", "link", "author", "last_update");
                    boolean otherChanged = hasChanged(existingEntry, cv, otherColumns);

                    // has_been_read, guid, channel_id and _data are in neither list, so a change
                    // to only those leaves the row as it is.
                    boolean updateRow = primaryChanged || (otherChanged);

                    if (updateRow) {

                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId.longValue());

                        db.update("rssfeed_entry", cv, "_id=?", new String[]{String.valueOf(entryId)});

                        assert (entryUri != null);
                        if (primaryChanged) notifyChange(entryUri);

                        return entryUri;
                    }
                }
                // Reached for an existing entry with no tracked change; its URI is returned
                // without writing or notifying.
                return ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId.longValue());
            }
            default:
                // Only the list codes 1 and 3 accept inserts.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = uriMatcher.match(uri);

        // Only single-entry URIs are served. openFileHelper finds the file path in the row's _data
        // column, which insertRow fills.
        if (!(match == 4)) throw new IllegalArgumentException("openFile only supported for entry id");
        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            // A failure to open is rethrown as a new FileNotFoundException without the original
            // message.
            throw new FileNotFoundException();
        }
    }
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Opens rssfeed.db at schema version 4.
            super(context, "rssfeed.db", null, 4);
            // cacheDir is set before trimOldEntries. That method's getWritableDatabase call can
            // run onCreate or onUpgrade, and onUpgrade's deleteCachedFiles reads cacheDir.
            cacheDir = context.getExternalCacheDir();
            this.trimOldEntries();
        }

        /**
         * Deletes every item listed directly in cacheDir, without recursing. It is called only
         * when onUpgrade rebuilds the schema.
         */
        private static void deleteCachedFiles() {
            if (cacheDir.isDirectory()) {
                String[] children = cacheDir.list();
                for (int i = 0; i < children.length; ++i) {
                    new File(cacheDir, children[i]).delete();
                }
            }
        }

        // keeps the newest 100 entries of every channel holding more than 200, deleting the cached files of the rest
        private void trimOldEntries() {
            Cursor channelCursor = null;
            Cursor entryCursor = null;
            SQLiteDatabase db = getWritableDatabase();
            String queryChannel = "SELECT * FROM rssfeed_channel";
            channelCursor = db.rawQuery(queryChannel, null);
            if ((channelCursor != null) && (channelCursor.moveToFirst())) {
                do {
                    long channelId = channelCursor.getLong(0);
                    // channelId is read from the INTEGER _id column, so concatenating it into the
                    // SQL yields a plain number.
                    String queryCount = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId;
                    SQLiteStatement countStatement = db.compileStatement(queryCount);
                    long countEntries = countStatement.simpleQueryForLong();
                    countStatement.close();

                    // Channels with 200 or fewer entries are left alone; above that, trimming cuts
                    // straight down to 100.
                    if (countEntries > 200L) {
                        // In SQLite, LIMIT -1 means no upper bound, so OFFSET 100 selects
                        // everything after the 100 newest rows by pubdate. A channel with 250
                        // entries yields 150 rows here.
                        String queryOldEntries = "SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
                        // Closes the previous channel's entry cursor before the variable is
                        // reused.
                        if (entryCursor != null) entryCursor.close();
                        entryCursor = db.rawQuery(queryOldEntries, null);

                        if (entryCursor.moveToFirst()) {
                            do {
                                // for all old rows
                                int pathNameColumn = entryCursor.getColumnIndex("_data");

                                if (!(pathNameColumn == -1)) {
                                    String pathName = entryCursor.getString(pathNameColumn);
                                    File f = new File(pathName);
                                    if (f.exists()) f.delete();
                                }
                            }
                            while (entryCursor.moveToNext());
                        }

                        // Uses the same subquery as the select above. The rows are deleted only
                        // after their files, so the paths are still readable in the loop.
                        String queryDeleteOldEntries = "DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
                        db.execSQL(queryDeleteOldEntries);
                    }
                }

                while (channelCursor.moveToNext());
            }
            // Both cursors are closed once, after all channels are processed.
            if (channelCursor != null) channelCursor.close();
            if (entryCursor != null) entryCursor.close();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // title and link are each UNIQUE on their own, so findChannelId returns a channel that
            // shares either of them with a new one instead of inserting it.
            String createChannelsTable = "CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);";
            db.execSQL(createChannelsTable);

            // This column order makes _id column 0, which the finders and trimOldEntries read by
            // index.
            String createEntriesTable = "CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);";

            db.execSQL(createEntriesTable);
        }
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades from versions 1 to 3 fall through the cases, so every later ALTER also
            // runs; for example, starting from 2 adds guid and then last_update.
            assert (newVersion == 4);
            if ((newVersion == 4) && (oldVersion > 0) && (oldVersion <= 4)) {
                switch (oldVersion) {
                    case 1:
                        // A failing ALTER, such as one on a column that already exists, is
                        // ignored, and the later steps still run.
                        try {
                            // add media_link column
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        } catch (SQLException e) {
                            //ignore
                        }
                    case 2:
                        try {
                            //  add guid
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        } catch (SQLException e) {
                            //ignore
                        }
                    case 3:
                        try {
                            //  add last_update
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        } catch (SQLException e) {
                            //ignore
                        }
                }
                // A stepwise upgrade keeps existing rows and skips the drop below.
                return;
            }
            // Any other version pair drops both tables and all cached files and then recreates the
            // schema.
            db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
            db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
            deleteCachedFiles();
            onCreate(db);
        }
    }
}
