/*
 * Builds the content URIs of the feed provider from one authority string, using channels and
 * entries as the path segments that select the table.
 */
package com.mivorio.dev137436.app381591;

import android.net.Uri;

/** The URIs of RSSFeedProvider's two tables, rssfeed_channel and rssfeed_entry. */
public final class FeedContract {
    /**
     * This must equal the authority the provider is registered under, or no provider answers these
     * URIs.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app381591.provider.RSSFeed";

    private FeedContract() {
    }

    public static final class ChannelTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelTable() {
        }
    }

    public static final class ItemTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private ItemTable() {
        }
    }
}
