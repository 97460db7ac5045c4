/*
 * Checks, under Robolectric, how RSS and Atom feeds become RSSFeedProvider rows and which rules
 * DateParser keeps. setUp starts a local HTTP server that answers from served by path. fetch runs
 * RssService synchronously on a URL, then reads that channel's rows back keyed by title. The
 * helpers channel, item, column and count write and read through the application's ContentResolver
 * directly, so the provider's matching and trimming rules are checked apart from parsing.
 */
package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The rules the RSS jobs rest on: the feed parser, DateParser and RSSFeedProvider. */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
    /**
     * Two entries: the first fills every mapped field, with a +02:00 published time with
     * fractional seconds and an image enclosure link; the second has only an updated time.
     */
    static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
            + "<entry><title>Atom one</title><id>urn:a1</id>"
            + "<link rel=\"alternate\" href=\"http://127.0.0.1:8089/a1\"/>"
            + "<link rel=\"enclosure\" type=\"image/png\" href=\"http://127.0.0.1:8089/thumb.png\"/>"
            + "<published>2025-06-08T10:00:00.250+02:00</published><updated>2025-06-08T11:00:00Z</updated>"
            + "<author><name>Ann Writer</name><email>ann@example.org</email></author>"
            + "<summary>Short</summary><content type=\"html\">&lt;p&gt;Long&lt;/p&gt;</content></entry>"
            + "<entry><title>Atom two</title><id>urn:a2</id><link href=\"http://127.0.0.1:8089/a2\"/>"
            + "<updated>2025-06-07T10:00:00Z</updated></entry></feed>";

    /**
     * Response bodies keyed by request path; a test puts its feed here before fetching, as the
     * Atom test does with /atom.xml.
     */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        server = RssReaderTest.serve(served);
    }

    @After
    public void tearDown() {
        // Stops with no delay, so the fixed port in the feed URLs is free for the next test's
        // server.
        server.stop(0);
    }

    /**
     * The same url again gives back the stored channel's id rather than a new one, which the count
     * after a refresh relies on.
     */
    private long channel(String url) {
        ContentValues values = new ContentValues();
        values.put("title", url);
        values.put("link", url);
        return ContentUris.parseId(resolver.insert(FeedContract.ChannelTable.CONTENT_URI, values));
    }

    /** Fetches the feed into a new channel as RssService does for the list; rows by title. */
    private Map<String, ContentValues> fetch(String url) {
        long channelId = channel(url);
        Intent intent = new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", true);
        // onHandleIntent is called directly on the test thread, so all items are stored before the
        // query below.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        Map<String, ContentValues> rows = new HashMap<>();
        try (Cursor c = resolver.query(FeedContract.ItemTable.CONTENT_URI, null, "channel_id=?",
                new String[] { Long.toString(channelId) }, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getString(i));
                assertEquals(Long.toString(channelId), row.getAsString("channel_id"));
                rows.put(row.getAsString("title"), row);
            }
        }
        return rows;
    }

    @Test
    public void rssItemsFillTheProviderColumns() {
        Map<String, ContentValues> rows = fetch(RssReaderTest.FEED);
        assertEquals(4, rows.size());
        ContentValues harbour = rows.get("Harbour lights festival opens");
        assertEquals("harbour-lights", harbour.getAsString("guid"));
        assertEquals("2025-06-10T09:00:00Z", harbour.getAsString("pubdate"));
        assertEquals("http://127.0.0.1:8089/thumb.png", harbour.getAsString("thumb"));
        // A missing value is stored as an empty string, not null: this item has a thumb but no
        // media link.
        assertEquals("", harbour.getAsString("media_link"));
        assertTrue(harbour.getAsString("description").contains("<b>harbour lights</b>"));
        ContentValues cycle = rows.get("Council approves new cycle lanes");
        assertEquals("2025-06-09T15:30:00Z", cycle.getAsString("pubdate"));
        assertTrue(cycle.getAsString("content").startsWith("<p>Three routes"));
        ContentValues library = rows.get("Library extends its opening hours");
        assertEquals("2025-06-06T13:15:00Z", library.getAsString("pubdate"));
        assertEquals("http://127.0.0.1:8089/thumb.png", library.getAsString("thumb"));
        assertEquals("http://127.0.0.1:8089/thumb.png", library.getAsString("media_link"));
        // The undated item is stamped with the time it was stored.
        ContentValues weather = rows.get("Weekend weather: sun and showers");
        assertEquals("", weather.getAsString("guid"));
        // The stamp, parsed back, must lie within a minute of now.
        Date stamped = DateParser.parse(weather.getAsString("pubdate"));
        assertTrue(Math.abs(stamped.getTime() - System.currentTimeMillis()) < 60000);
        // A refresh finds the undated item again by has_date=false, whatever its stamp.
        ContentValues older = new ContentValues();
        older.put("pubdate", "2000-01-01T00:00:00Z");
        resolver.update(FeedContract.ItemTable.CONTENT_URI, older, "title=?",
                new String[] { "Weekend weather: sun and showers" });
        // Had the refresh matched on pubdate, the moved stamp would have made a fifth row.
        fetch(RssReaderTest.FEED);
        assertEquals(4, count(channel(RssReaderTest.FEED)));
    }

    @Test
    public void atomEntriesFillTheProviderColumns() {
        served.put("/atom.xml", ATOM);
        Map<String, ContentValues> rows = fetch("http://127.0.0.1:8089/atom.xml");
        assertEquals(2, rows.size());
        ContentValues one = rows.get("Atom one");
        assertEquals("urn:a1", one.getAsString("guid"));
        assertEquals("http://127.0.0.1:8089/a1", one.getAsString("link"));
        // The offset is applied and the fraction dropped: 10:00:00.250 at +02:00 is stored as
        // 08:00:00Z.
        assertEquals("2025-06-08T08:00:00Z", one.getAsString("pubdate"));
        assertEquals("2025-06-08T11:00:00Z", one.getAsString("updated"));
        // Only the author's name is kept, not the email.
        assertEquals("Ann Writer", one.getAsString("author"));
        assertEquals("Short", one.getAsString("summary"));
        // The escaped HTML content comes back unescaped.
        assertEquals("<p>Long</p>", one.getAsString("content"));
        // The image/png enclosure link fills both thumb and media_link, while the alternate link
        // fills link.
        assertEquals("http://127.0.0.1:8089/thumb.png", one.getAsString("thumb"));
        assertEquals("http://127.0.0.1:8089/thumb.png", one.getAsString("media_link"));
        // An entry with no published date is dated by its updated date.
        assertEquals("2025-06-07T10:00:00Z", rows.get("Atom two").getAsString("pubdate"));
    }

    @Test
    public void dateParserReadsFeedFormatsAndItsStoredFormSortsInTimeOrder() {
        long nine = DateParser.parse("2025-06-10T09:00:00Z").getTime();
        String[] sameInstant = { "Tue, 10 Jun 2025 09:00:00 GMT", "10 Jun 2025 09:00:00 UT",
                "Tue, 10 Jun 2025 11:00:00 +0200", "Tue, 10 Jun 2025 05:00:00 EDT", "Tue, 10 Jun 2025 09:00 GMT",
                "2025-06-10T11:00:00+02:00", "2025-06-10T09:00:00.123Z", "2025-06-10T09:00Z" };
        // Each text names 09:00 UTC, e.g. 11:00 at +0200 or 05:00 EDT at -4 hours; the .123 form
        // must match exactly, so parsing drops fractional seconds.
        for (String text : sameInstant)
            assertEquals(text, nine, DateParser.parse(text).getTime());
        // A bare year or a date without a time still parses; unreadable, empty and null text give
        // null rather than an exception.
        assertNotNull(DateParser.parse("2025"));
        assertNotNull(DateParser.parse("2025-06-10"));
        assertNull(DateParser.parse("soon"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));

        String now = DateParser.getCurrentDateString();
        // The stored form survives parse and format unchanged, so it holds no finer precision than
        // parse keeps.
        assertEquals(now, DateParser.format(DateParser.parse(now)));
        // Stored text sorts in time order, whatever zone the feed wrote.
        String before = DateParser.format(DateParser.parse("Mon, 09 Jun 2025 23:30:00 GMT"));
        String after = DateParser.format(DateParser.parse("Mon, 09 Jun 2025 20:00:00 -0500"));
        assertTrue(before.compareTo(after) < 0);
        assertTrue(after.compareTo(now) < 0);

        assertEquals("5 min. ago", DateParser.formatRelative(new Date(nine - 300000), new Date(nine)));
    }

    /**
     * Builds the item from name and value pairs and returns the URI the provider answers, which is
     * the stored row's URI when the item matches one; values must be String or Boolean, as
     * anything else fails the String cast.
     */
    private Uri item(long channelId, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean)
                values.put((String) pairs[i], (Boolean) pairs[i + 1]);
            else
                values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return resolver.insert(FeedContract.ItemTable.CONTENT_URI, values);
    }

    /**
     * The URI must name a stored row, since the result of moveToFirst is not checked.
     */
    private String column(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    private int count(long channelId) {
        try (Cursor c = resolver.query(FeedContract.ItemTable.CONTENT_URI, null, "channel_id=?",
                new String[] { Long.toString(channelId) }, null)) {
            return c.getCount();
        }
    }

    @Test
    public void providerFindsChannelsAndUpsertsItemsByGuidOrTitleAndThumb() {
        long a = channel("http://a/");
        assertEquals(a, channel("http://a/"));
        long b = channel("http://b/");
        assertNotEquals(a, b);

        Uri byGuid = item(a, "guid", "g1", "title", "T", "link", "L1");
        // The same guid in the same channel updates that row, so link becomes L2; in another
        // channel the same guid makes a new row.
        assertEquals(byGuid, item(a, "guid", "g1", "title", "T", "link", "L2"));
        assertEquals("L2", column(byGuid, "link"));
        assertNotEquals(byGuid, item(b, "guid", "g1", "title", "T", "link", "L1"));

        Uri byThumb = item(a, "title", "N", "thumb", "th", "pubdate", "2025-06-01T00:00:00Z");
        // Without a guid, an item matches on title, thumb and pubdate together: another pubdate
        // makes a new row.
        assertEquals(byThumb, item(a, "title", "N", "thumb", "th", "pubdate", "2025-06-01T00:00:00Z"));
        assertNotEquals(byThumb, item(a, "title", "N", "thumb", "th", "pubdate", "2025-06-02T00:00:00Z"));
        // An undated item matches without its pubdate, which the provider stamps anew.
        Uri undated = item(a, "title", "U", "has_date", false);
        assertEquals(undated, item(a, "title", "U", "has_date", false));
        // Channel a holds the guid item, the two thumb items and the undated item.
        assertEquals(4, count(a));
        assertEquals(1, count(b));

        // A read item fetched again stays read.
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        resolver.update(byGuid, read, null, null);
        // The refetch carries no has_been_read, and the stored flag stays set, read back as "1".
        item(a, "guid", "g1", "title", "T", "link", "L3");
        assertEquals("1", column(byGuid, "has_been_read"));

        // A channel that shares only its title with a stored one is that channel.
        ContentValues sameTitle = new ContentValues();
        sameTitle.put("title", "http://a/");
        sameTitle.put("link", "http://c/");
        assertEquals(a, ContentUris.parseId(resolver.insert(FeedContract.ChannelTable.CONTENT_URI, sameTitle)));
    }

    @Test
    public void providerTakesAnyChannelIdNumberAndAnswersNullForARowItCannotStore() {
        ContentValues noChannel = new ContentValues();
        noChannel.put("title", "orphan");
        // An item without a channel_id is stored and counted under channel 0.
        assertNotNull(resolver.insert(FeedContract.ItemTable.CONTENT_URI, noChannel));
        assertEquals(1, count(0));
        ContentValues intChannel = new ContentValues();
        intChannel.put("channel_id", Integer.valueOf(7));
        assertNotNull(resolver.insert(FeedContract.ItemTable.CONTENT_URI, intChannel));
        assertEquals(1, count(7));

        ContentValues unknownColumn = new ContentValues();
        unknownColumn.put("channel_id", 7L);
        unknownColumn.put("title", "new");
        unknownColumn.put("no_such_column", "x");
        // A column the table lacks makes insert return null instead of throwing.
        assertNull(resolver.insert(FeedContract.ItemTable.CONTENT_URI, unknownColumn));
    }

    @Test
    public void openingTheDatabaseTrimsAChannelOverTwoHundredEntriesToItsNewestHundred() throws Exception {
        long channelId = channel("http://many/");
        ContentValues[] rows = new ContentValues[200];
        for (int i = 0; i < 200; i++) {
            rows[i] = new ContentValues();
            rows[i].put("channel_id", channelId);
            rows[i].put("title", "item " + i);
            rows[i].put("thumb", "http://many/" + i + ".png");
            // Items are one minute apart from a fixed base, so item i is older than item i+1, and
            // all are older than the current stamp added later.
            rows[i].put("pubdate", DateParser.format(new Date(1700000000000L + i * 60000L)));
        }
        resolver.bulkInsert(FeedContract.ItemTable.CONTENT_URI, rows);
        // Opening the helper trims only above 200 entries, so exactly 200 remain.
        new RSSFeedProvider().getDatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(200, count(channelId));

        // The row's _data is a file path; the file is created, parents first, so that its deletion
        // by the trim can be seen.
        File oldestThumb = new File(column(ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, 2), "_data"));
        oldestThumb.getParentFile().mkdirs();
        assertTrue(oldestThumb.createNewFile());
        // This 201st entry, stamped now, puts the channel over the limit.
        item(channelId, "title", "newest", "pubdate", DateParser.getCurrentDateString());
        new RSSFeedProvider().getDatabaseHelper(RuntimeEnvironment.getApplication());
        // Of 201 entries, the newest 100 stay: this item and items 101 to 199; the removed row's
        // file is deleted too.
        assertEquals(100, count(channelId));
        assertTrue(!oldestThumb.exists());
        try (Cursor c = resolver.query(FeedContract.ItemTable.CONTENT_URI, null, null, null, null)) {
            // With no sort order given, the last row is item 101, the oldest kept, so the
            // provider's default order puts newer items first.
            c.moveToLast();
            assertEquals("item 101", c.getString(c.getColumnIndexOrThrow("title")));
        }
    }
}
