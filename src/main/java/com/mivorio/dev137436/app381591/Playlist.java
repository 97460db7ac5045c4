/*
 * Holds an ordered list of AudioItems with a current index, and works out the play order for
 * sequential or shuffled play under the repeat modes. PlaylistBuilder makes a list from a screen's
 * string-array resources. Expander makes one on a worker thread, replacing each feed row with the
 * episodes it reads from RSS over HTTP. FileHandler writes a list to a JSON file and reads it back
 * into a new Playlist. Expander and FileHandler each track their own
 * PENDING/RUNNING/DONE/FAILED/CANCELLED state, which a cancel or an error can change between
 * steps. A shuffled order is cached and dropped whenever an item is added.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's track list, with the current index, the play and repeat modes
 * and the playback state that the service records on the instance it holds.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlayMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the list moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** Who made the list: the user, or the app from its settings. */
    public enum ItemSource {
        MANUAL, AUTOMATIC
    }

    /**
     * Shared by every list; ensureInitialized creates it on first need, so getOrder calls that
     * before shuffling.
     */
    private static Random random;

    /** The storage name, e.g. "Radio84292/radio_playlist_…"; two lists with one id are the same list. */
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** The asset sub-folder: the id's first segment. */
    public String folder;
    /** The full class name of the list's screen, which the playback notification opens. */
    public String className;
    /** The id's first segment. */
    public String shortName;
    public ItemSource origin = ItemSource.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only the row at currentIndex shows this state in PlaylistAdapter; all other rows show as
     * stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the list was expanded (ms since the epoch); a saved file keeps it. */
    public long timestamp;

    /**
     * Changed only through add, which also clears shuffleOrder.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps it -1 or in range, while advance and
     * moveToPrevious assign entries of a play order.
     */
    private int currentIndex = -1;
    /**
     * Cached shuffled play order, a permutation of 0..size-1; null until shuffle play needs it and
     * reset by add. It is also rebuilt when its length no longer matches the list.
     */
    private int[] shuffleOrder;

    /**
     * Splits the id at its first slash: for "a/b" folder and shortName are both "a". With no
     * slash, or a slash first, folder is empty and shortName is the whole id. A null id leaves
     * both null.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        if (id != null) {
            int slash = id.indexOf('/');
            folder = slash > 0 ? id.substring(0, slash) : "";
            shortName = slash > 0 ? id.substring(0, slash) : id;
        }
    }

    /**
     * Creates the shared Random on the first call; later calls keep it.
     */
    static void ensureInitialized() {
        if (random == null)
            random = new Random();
    }

    /** True when some row of the arrays is a feed that must be fetched to list its episodes. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Walks only the rows both arrays have; a feed row whose file entry is empty does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any invalid index, including one past the end, clears the selection to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isActiveIndex(int index) {
        // Without the -1 check, asking about -1 while nothing is current would answer true.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(String uri) {
        // A null uri ends the loop at once and gives -1; when uris repeat, the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs and returns the first match, or -1.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The same list (same id), whatever its contents. */
    public boolean isSameAs(Playlist other) {
        // A list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        // Sizes are compared first so the loop below can index both lists with the same i.
        if (!isSameAs(other) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    void add(AudioItem item) {
        items.add(item);
        // A new item changes the size, so the cached shuffle order is dropped and rebuilt on next
        // use.
        shuffleOrder = null;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; the end of
     * the list wraps only under ALL_TRACKS. Returns false when there is no next track (the index
     * then stays).
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has no next track, and the index is left as it was.
        if (items.isEmpty())
            return false;
        // ONE_TRACK keeps the index only for an automatic advance with a current track; a manual
        // skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int[] order = getOrder();
        // With no current track positionOf gives -1, so next is 0 and play starts at the first
        // entry of the order. Example: order [0,1,2] with current 2 gives next 3, past the end.
        int next = positionOf(order, currentIndex) + 1;
        if (next >= order.length) {
            // Past the end, OFF and ONE_TRACK stop here with the index unchanged; only ALL_TRACKS
            // wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        // Under shuffle this is the order's entry at that position, not the position itself.
        currentIndex = order[next];
        return true;
    }

    /** Moves to the previous track in play order, wrapping only under ALL_TRACKS. */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;
        int[] order = getOrder();
        int position = positionOf(order, currentIndex);
        // With no current track, position -1 gives previous 0, the first in order. From position
        // 0, previous is -1, and only ALL_TRACKS wraps to the last: with 4 entries, position 3.
        int previous = position == -1 ? 0 : position - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            previous = order.length - 1;
        }
        currentIndex = order[previous];
        return true;
    }

    /** Indexes in play order; a shuffled order starts at the current track. */
    private int[] getOrder() {
        int count = items.size();
        // Sequential play builds the identity order afresh on each call, e.g. [0,1,2] for three
        // items.
        if (playMode != PlayMode.SHUFFLE) {
            int[] order = new int[count];
            for (int i = 0; i < count; i++)
                order[i] = i;
            return order;
        }
        // The cached order is reused while the size matches, so the shuffle stays the same from
        // call to call.
        if (shuffleOrder == null || shuffleOrder.length != count) {
            ensureInitialized();
            // Every index but the current one is shuffled, and the current one is then put first:
            // with current 2 of four items, an order could be [2,0,3,1].
            List<Integer> rest = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (i != currentIndex)
                    rest.add(i);
            }
            Collections.shuffle(rest, random);
            // With no current track nothing is put in front; rest then already holds all count
            // indexes.
            if (isValidIndex(currentIndex))
                rest.add(0, currentIndex);
            shuffleOrder = new int[count];
            for (int i = 0; i < count; i++)
                shuffleOrder[i] = rest.get(i);
        }
        return shuffleOrder;
    }

    /**
     * Linear search for where an index sits in an order; -1 when it is absent, e.g. for a current
     * index of -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Turns the type column's text into an AudioItem.Type through fromName.
     */
    private static AudioItem newItem(String file, String title, String description, String type) {
        return new AudioItem(file, title, description, AudioItem.Type.fromName(type));
    }

    /**
     * Copes with a null or shorter parallel array: a missing cell gives null instead of an
     * ArrayIndexOutOfBoundsException.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    /** Builds a list from a screen's four resource arrays. */
    public static class PlaylistBuilder {
        public String storageName;
        public ItemSource origin = ItemSource.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not kept; resources are read in withResources.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackTypes = resources.getStringArray(types);
            // The file array sets the row count; shorter title, description or type arrays give
            // null for the missing cells through at.
            for (int i = 0; i < fileNames.length; i++)
                items.add(newItem(fileNames[i], at(trackTitles, i), at(trackDescriptions, i), at(trackTypes, i)));
            return this;
        }

        /** The list; without resources it is empty and carries only the id, title and modes. */
        public Playlist build() {
            String name = storageName;
            // The title is the part after the last slash, e.g. "a/b/c" gives "c"; a name with no
            // slash is used whole.
            if (name != null && name.lastIndexOf('/') >= 0)
                name = name.substring(name.lastIndexOf('/') + 1);
            Playlist playlist = new Playlist(storageName, name);
            playlist.origin = origin;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.className = ownerClassName;
            // Items go through add, so no stale shuffle order survives; the new list has no
            // current index.
            for (AudioItem item : items)
                playlist.add(item);
            return playlist;
        }
    }

    /**
     * Expands the rows of a list on the caller's (worker) thread: a feed row becomes one item per
     * episode of the RSS feed at its URL, other rows stay as they are. cancel() may come from
     * another thread; the work stops between rows and episodes.
     */
    public static class Expander {
        enum State {
            /**
             * CANCELLED is set only by cancel(); FAILED follows an IO or XML error; DONE follows a
             * run that finished neither cancelled nor failed.
             */
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Filled by parseFeed from each feed's channel, so a later feed overwrites an earlier one;
         * copied onto the result when expansion succeeds.
         */
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        private final String id;
        private final String title;
        /**
         * Volatile because cancel() may come from another thread while expand and parseFeed keep
         * checking it.
         */
        private volatile State state = State.PENDING;
        private Playlist playlist;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves the list null.
            if (state == State.CANCELLED)
                return this;
            state = State.RUNNING;
            // Built afresh and handed to playlist only on success, so getPlaylist never returns a
            // half-filled list.
            Playlist result = new Playlist(id, title);
            result.timestamp = System.currentTimeMillis();
            try {
                // The state is checked before each row, so a cancel stops the work after the
                // current row.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem row = newItem(files[i], at(titles, i), at(descriptions, i), at(types, i));
                    // A feed row adds its episodes, which may be none; any other row is kept as
                    // one item.
                    if (row.type == AudioItem.Type.FEED)
                        readFeed(row.uri, result);
                    else
                        result.add(row);
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // An error fails the whole expansion and the rows already read are dropped; a
                // cancel that came first stays CANCELLED.
                if (state == State.RUNNING)
                    state = State.FAILED;
            }
            // Only a run neither cancelled nor failed publishes; the channel fields gathered from
            // the feeds go onto the list here.
            if (state == State.RUNNING) {
                result.author = author;
                result.imageUrl = imageUrl;
                result.description = description;
                result.link = link;
                playlist = result;
                state = State.DONE;
            }
            // Returns itself so the caller can go straight on to getPlaylist.
            return this;
        }

        /** The expanded list, null when it failed or was cancelled. */
        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private void readFeed(String url, Playlist result) throws IOException, XmlPullParserException {
            // Fetches with 30 s to connect and 60 s to read; any status but 200 becomes an
            // IOException, which fails expand.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as itunes:image come back whole from
                // getName and match the literal strings in parseFeed.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser find it from the document itself.
                parser.setInput(in, null);
                parseFeed(parser, result);
            } finally {
                // disconnect runs even when the request or the parsing throws.
                connection.disconnect();
            }
        }

        /** RSS 2.0: the channel's own fields, and an item per <item> with an audio <enclosure>. */
        private void parseFeed(XmlPullParser parser, Playlist result) throws IOException, XmlPullParserException {
            // episode is non-null only between an item's start and end tags; that is how
            // item-level title, description and author are told apart from the channel's own.
            AudioItem episode = null;
            boolean inImage = false;
            String channelTitle = null;
            // The loop also stops as soon as state leaves RUNNING, so a cancel cuts a long feed
            // short.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                 event = parser.next()) {
                // getName is null for text events; the literals are on the left of equals, so a
                // null name simply matches nothing.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        // Each item starts as a FILE episode with no uri; it is kept only if an
                        // enclosure supplies one.
                        episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
                    } else if ("image".equals(name) && episode == null) {
                        // Inside the channel's image element its url child is the image; inImage
                        // is cleared at the image end tag.
                        inImage = true;
                    } else if ("itunes:image".equals(name) && episode == null) {
                        // The itunes:image href is taken as well; whichever of the two comes later
                        // in the feed wins.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("enclosure".equals(name) && episode != null) {
                        String type = parser.getAttributeValue(null, "type");
                        // An enclosure without a type is accepted; one with a non-audio type
                        // leaves the uri as it was.
                        if (type == null || type.startsWith("audio"))
                            episode.uri = parser.getAttributeValue(null, "url");
                    } else if (episode != null) {
                        // nextText reads the element's text and moves the parser to its end tag.
                        if ("title".equals(name))
                            episode.title = parser.nextText();
                        else if ("description".equals(name))
                            episode.description = parser.nextText();
                        else if ("pubDate".equals(name))
                            episode.date = parser.nextText();
                        else if ("itunes:author".equals(name))
                            episode.artist = parser.nextText();
                        else if ("itunes:duration".equals(name))
                            episode.duration = parseDuration(parser.nextText());
                    } else if (inImage) {
                        // Other children of the image element, such as its title, are ignored so
                        // they cannot overwrite the channel's title.
                        if ("url".equals(name))
                            imageUrl = parser.nextText();
                    } else if ("title".equals(name)) {
                        // Outside items and the image, these are the channel's own fields;
                        // channelTitle becomes each later episode's album.
                        channelTitle = parser.nextText();
                    } else if ("description".equals(name)) {
                        description = parser.nextText();
                    } else if ("link".equals(name)) {
                        link = parser.nextText();
                    } else if ("itunes:author".equals(name)) {
                        author = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Items without an audio enclosure url are dropped.
                        if (episode.uri != null && episode.uri.length() > 0) {
                            // An episode without its own itunes:author takes the channel author
                            // read so far; a channel author that comes after the items is not
                            // applied.
                            if (episode.artist == null)
                                episode.artist = author;
                            episode.album = channelTitle;
                            result.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        /** "ss", "mm:ss" or "hh:mm:ss" in seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each colon part multiplies the running total by 60: "1:02:03" is (1*60+2)*60+3 =
            // 3723. Any part that is not a number gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Saves a list to, and loads it from, a JSON file in the app's files dir. */
    public static class FileHandler {
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile: CANCELLED set from another thread stops load between reads.
         */
        public volatile State state = State.PENDING;
        /** When the loaded list was expanded. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The JSON that load parsed; buildPlaylist reads the list from it.
         */
        private JSONObject loaded;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, hasFailed() when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            // A handler cancelled before loading does nothing and leaves loaded null.
            if (state == State.CANCELLED)
                return;
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is buffered before parsing; the state is checked again for each
                // chunk of up to 8 KB.
                for (int n = in.read(buffer); n != -1 && state == State.RUNNING; n = in.read(buffer))
                    bytes.write(buffer, 0, n);
                // A cancel during the read returns without parsing; the finally block still closes
                // the stream.
                if (state != State.RUNNING)
                    return;
                loaded = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException and is marked FAILED, like any
                // unreadable JSON.
                timestamp = loaded.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // A list never expanded (timestamp 0) is stamped with the save time, so a saved
                // file always has a timestamp for load to read.
                json.put("timestamp", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis());
                // A null field is left out of the file, since org.json's put with a null value
                // removes the key; buildPlaylist reads it back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("className", playlist.className);
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The raw index is saved; buildPlaylist passes it through setCurrentIndex, which
                // turns an out-of-range value into -1.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("date", item.date);
                    entry.put("details", item.details);
                    entry.put("duration", item.duration);
                    // Types are stored by name and read back with valueOf, so the names must stay
                    // as they are.
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                // A JSON error marks FAILED and is rethrown wrapped, so callers handle one
                // IOException type for write and JSON errors alike.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /** The list that load() read. */
        public Playlist buildPlaylist(Context context) {
            // Before load has parsed a file there is nothing to build, and the result is null.
            if (loaded == null)
                return null;
            // optString with a null fallback keeps absent keys null, matching the fields that save
            // left out.
            Playlist result = new Playlist(loaded.optString("id", null), loaded.optString("title", null));
            result.timestamp = timestamp;
            result.author = loaded.optString("author", null);
            result.imageUrl = loaded.optString("imageUrl", null);
            result.description = loaded.optString("description", null);
            result.link = loaded.optString("link", null);
            result.className = loaded.optString("className", null);
            // Missing modes fall back to SEQUENTIAL and OFF.
            result.playMode = PlayMode.valueOf(loaded.optString("playMode", PlayMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = loaded.optJSONArray("items");
            // A missing items array gives an empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.optString("type", "FILE")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.date = entry.optString("date", null);
                item.details = entry.optString("details", null);
                // optInt gives 0 when the duration is missing.
                item.duration = entry.optInt("duration");
                result.add(item);
            }
            // Set only after every item has been added, because setCurrentIndex checks the index
            // against the size.
            result.setCurrentIndex(loaded.optInt("currentIndex", -1));
            return result;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
