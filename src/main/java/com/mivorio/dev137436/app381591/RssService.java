/*
 * Refreshes one feed on the service's worker thread. onHandleIntent reads the extras, fetch opens
 * the HTTP connection, and parse walks the XML, turning each item or entry into a ContentValues
 * row; all rows then go into one bulkInsert. readField maps each direct child of an item to a
 * column, and readText and nextInside consume nested content so the outer loop's depth tracking
 * stays right. The refresh start date is shared by every row, by the per-channel preference and by
 * the optional delete of rows that are no longer in the feed.
 */
package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches the RSS 2.0 or Atom feed at the URL extra and stores its items under CHANNEL_ID through
 * RSSFeedProvider. Around the work it broadcasts FEED_STARTING, then FEED_PROCESSED with STARTING
 * true, and at the end FEED_PROCESSED without it, also when the fetch or the parse fails.
 */
public class RssService extends IntentService {
    /**
     * Receivers match on these actions and tell feeds apart by the URL extra that every broadcast
     * carries.
     */
    static final String ACTION_STARTING = "com.mivorio.dev137436.app381591.intent.action.FEED_STARTING";
    static final String ACTION_PROCESSED = "com.mivorio.dev137436.app381591.intent.action.FEED_PROCESSED";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra("URL");
        // Without the extra the channel is -1, and both the rows and the preference key then use
        // -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);

        sendBroadcast(new Intent(ACTION_STARTING).putExtra("URL", url));
        // Both opening broadcasts go out before any network work. The finally block below always
        // sends the closing one, even when the fetch fails.
        sendBroadcast(new Intent(ACTION_PROCESSED).putExtra("URL", url).putExtra("STARTING", true));
        try {
            // Items seen in this refresh carry its start as last_update; RSSContentActivity reads
            // the same date back to show only the items of the latest feed.
            String refreshDate = DateParser.getCurrentDateString();
            List<ContentValues> items = fetch(url, channelId, mediaSupport, refreshDate);
            getContentResolver().bulkInsert(FeedContract.ItemTable.CONTENT_URI,
                    items.toArray(new ContentValues[items.size()]));
            // Written only after bulkInsert has returned, so the stored date always names a
            // refresh whose items are already in the table.
            getSharedPreferences("com.mivorio.dev137436.app381591.RssRefreshDates", Context.MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), refreshDate).apply();
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Rows of this channel with an older last_update were not in the feed just read.
                // The string comparison matches date order because the stored dates use
                // DateParser's sortable form.
                getContentResolver().delete(FeedContract.ItemTable.CONTENT_URI, "channel_id=? AND last_update<?",
                        new String[] { Long.toString(channelId), refreshDate });
            }
        } catch (IOException | XmlPullParserException e) {
            // Only network and XML failures are caught here. Any other exception still passes
            // through finally, so the closing broadcast is sent before the exception propagates.
            Log.w("RssService", "Feed " + url + " not processed: " + e);
        } finally {
            sendBroadcast(new Intent(ACTION_PROCESSED).putExtra("URL", url));
        }
    }

    private static List<ContentValues> fetch(String url, long channelId, boolean mediaSupport, String refreshDate)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 seconds for connecting and 15 for each read, so a stalled server ends in an
        // IOException instead of hanging the worker.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 fails the whole refresh, and nothing is stored.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            try {
                return parse(in, channelId, mediaSupport, refreshDate);
            } finally {
                // The stream is closed before the connection is disconnected in the outer finally,
                // whether parse returns or throws.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One row of rssfeed_entry per RSS item or Atom entry, with no null values: a field the item
     * lacks is left out for the provider to fill. Dates are stored in DateParser's sortable form,
     * and an item without a readable date gets has_date=false.
     */
    private static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport, String refreshDate)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns the local name: dc:creator arrives as creator,
        // content:encoded as encoded and media:thumbnail as thumbnail. readField and columnOf
        // match on exactly these names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<ContentValues>();
        ContentValues item = null;
        // Depth of the open item element. Its fields are its direct children, one level deeper.
        int itemDepth = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Because a new item starts only when item is null, an item or entry nested inside an
            // open item is not taken as a new item.
            if (event == XmlPullParser.START_TAG && item == null && ("item".equals(name) || "entry".equals(name))) {
                item = new ContentValues();
                itemDepth = parser.getDepth();
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                items.add(finish(item, channelId, refreshDate));
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null && parser.getDepth() == itemDepth + 1) {
                readField(parser, item, mediaSupport);
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, ContentValues item, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        String name = parser.getName();
        String type = attribute(parser, "type");
        String url = attribute(parser, "url");
        // attribute returns "" for a missing attribute, so none of the tests below ever meet null.
        boolean image = type.startsWith("image/");
        // media:thumbnail always overwrites thumb. The later image sources fill thumb only while
        // it is still empty.
        if ("thumbnail".equals(name) && !url.isEmpty()) {
            item.put("thumb", url);
        } else if ("enclosure".equals(name) || ("link".equals(name) && "enclosure".equals(attribute(parser, "rel")))) {
            // An RSS enclosure carries url; an Atom link with rel="enclosure" carries href
            // instead.
            String link = url.isEmpty() ? attribute(parser, "href") : url;
            if (image && !item.containsKey("thumb"))
                item.put("thumb", link);
            if (mediaSupport)
                item.put("media_link", link);
        } else if ("content".equals(name) && !url.isEmpty()) {
            // media:content, an image when its medium or type says so
            if ((image || "image".equals(attribute(parser, "medium"))) && !item.containsKey("thumb"))
                item.put("thumb", url);
        } else if ("link".equals(name) && parser.getAttributeValue(null, "href") != null) {
            // Only a link with no rel or with rel="alternate" becomes the item's page, and a later
            // such link replaces an earlier one.
            String rel = attribute(parser, "rel");
            if (rel.isEmpty() || "alternate".equals(rel))
                item.put("link", attribute(parser, "href"));
        } else if ("author".equals(name) && !"".equals(parser.getNamespace())) {
            // Atom's author holds its name in a child element
            while (nextInside(parser) != XmlPullParser.END_TAG || !"author".equals(parser.getName())) {
                // readText stops on the end tag of name, so the loop's next call moves past it and
                // goes on looking for author's end tag.
                if (parser.getEventType() == XmlPullParser.START_TAG && "name".equals(parser.getName()))
                    item.put("author", readText(parser));
            }
        } else {
            String column = columnOf(name);
            // The text is read even when the column is unknown, to consume the element's whole
            // subtree and keep the outer loop at the item's depth.
            String text = readText(parser);
            // Every field overwrites an earlier value except dc:creator, which never replaces an
            // author already set. For example, an Atom author name read first is kept over a later
            // dc:creator.
            if (column != null && !text.isEmpty() && !(item.containsKey(column) && "creator".equals(name)))
                item.put(column, text);
        }
    }

    /** The text inside the current element, its children's included, trimmed. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        // The loop ends only at the end tag with the starting depth. For a start tag at depth 3,
        // its own end tag reports 3, while a child's end tag reports 4 and is passed over.
        while (nextInside(parser) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
            if (parser.getEventType() == XmlPullParser.TEXT)
                text.append(parser.getText());
        }
        return text.toString().trim();
    }

    /** The next event, which may not be the end of the document: the parser is inside an element. */
    private static int nextInside(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Turns a truncated feed into an XmlPullParserException, which onHandleIntent logs,
        // instead of letting the readText and author loops search for an end tag past the end of
        // the document.
        if (parser.next() == XmlPullParser.END_DOCUMENT)
            throw new XmlPullParserException("The feed ends inside an element");
        return parser.getEventType();
    }

    private static String columnOf(String element) {
        // Works on local names, so RSS and Atom names meet in one column. pubDate, published and
        // dc:date all land in pubdate, and Atom's id lands in guid.
        switch (element) {
        case "title": case "link": case "description": case "summary": case "content": case "guid": case "author":
        case "updated":
            return element;
        case "encoded":
            return "content";
        case "pubDate": case "published": case "date":
            return "pubdate";
        case "id":
            return "guid";
        case "creator":
            return "author";
        default:
            return null;
        }
    }

    /**
     * The publication date falls back to the updated date. For example, an Atom entry with only
     * <updated> gets that date as its pubdate too. When neither date parses, pubdate is dropped
     * and has_date is set to false.
     */
    private static ContentValues finish(ContentValues item, long channelId, String refreshDate) {
        item.put("channel_id", Long.valueOf(channelId));
        item.put("last_update", refreshDate);
        Date published = DateParser.parse(item.getAsString("pubdate"));
        Date updated = DateParser.parse(item.getAsString("updated"));
        if (updated != null)
            item.put("updated", DateParser.format(updated));
        if (published == null)
            published = updated;
        if (published != null) {
            item.put("pubdate", DateParser.format(published));
        } else {
            // Removing the raw text keeps an unreadable date out of the sortable pubdate column.
            item.remove("pubdate");
            item.put("has_date", false);
        }
        return item;
    }

    /**
     * Looks up the attribute with no namespace and trims it. Returning "" for a missing attribute
     * lets callers use isEmpty and startsWith without null checks.
     */
    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value.trim();
    }
}
