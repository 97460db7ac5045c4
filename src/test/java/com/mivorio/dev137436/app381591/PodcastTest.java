/*
 * End-to-end Robolectric tests of the podcast screens: the list Podcast8882, the episode screen
 * Podcast8882_Episode, the preferences screen and the playlist manager, run against one
 * AudioService and one AudioCacheService. setUp serves stubs/www and any test pages on the fixed
 * port 8089, which the feed's episode URLs such as EPISODE2 name, and registers both services so
 * the app's binds reach them. until runs the service starts the app recorded, one per round on the
 * test thread, between main-looper idles, so a test acts on a screen and then waits for a
 * condition on the player, cache or views. gate, pages and missing let a test shape the server's
 * answers.
 */
package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The podcast screens' jobs: stubs/www served on 127.0.0.1:8089, the services run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Package prefix for action and extra names.
     */
    static final String P = "com.mivorio.dev137436.app381591.";
    /**
     * The episode behind row 0 of the feed, as the tests that open position 0 rely on.
     */
    static final String EPISODE2 = "http://127.0.0.1:8089/podcast_episode2.wav";

    HttpServer server;
    Application app;
    /**
     * The same instances receive every bind and start in a test; startCache replaces cache to get
     * a fresh cache service.
     */
    AudioService audio;
    AudioCacheService cache;
    FileDownloader downloader;
    /**
     * One counter gives start ids to downloader, audio and cache starts alike.
     */
    int startId;
    /** While closed, an audio file is served up to its first 4 KB only. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Action of every start until has run, or the class name when the start has no action; tests
     * check it to see which jobs ran.
     */
    final List<String> handled = new ArrayList<>();
    /** Pages the test serves besides stubs/www; with missing set, the audio files are not found. */
    final Map<String, String> pages = new HashMap<>();
    /**
     * Read on the server's pool threads, hence volatile, as gate is.
     */
    volatile boolean missing;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the media player opens reports 1000 ms of duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Clears the static current playlist, which would otherwise carry over from an earlier
        // test.
        Podcast8882_PlaylistManager.setCurrentPlaylist(null);
        // Port 8089 is fixed, so while it is still taken the bind is retried every 500 ms, up to
        // 120 times (about 60 s), before failing.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        server.createContext("/", ex -> {
            // Pages a test has added take precedence over files.
            String page = pages.get(ex.getRequestURI().getPath());
            if (page != null) {
                byte[] body = page.getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
                return;
            }
            File file = new File("stubs/www", ex.getRequestURI().getPath());
            // A path that is not a file, or with missing set any .wav, answers 404.
            if (!file.isFile() || missing && file.getName().endsWith(".wav")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            boolean wav = file.getName().endsWith(".wav");
            // .wav files are sent as audio/x-wav and every other file as application/rss+xml.
            ex.getResponseHeaders().set("Content-Type", wav ? "audio/x-wav" : "application/rss+xml");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            try {
                // A .wav sends its first 4096 bytes and the rest only if the gate opens within 20
                // s; with the default gate of count 0 await returns at once. Other files go out
                // whole.
                out.write(body, 0, wav ? 4096 : body.length);
                out.flush();
                if (wav && gate.await(20, TimeUnit.SECONDS))
                    out.write(body, 4096, body.length - 4096);
            } catch (Exception e) {
                // the client went away
            }
            ex.close();
        });
        // A cached pool lets a held response and further requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        app = RuntimeEnvironment.getApplication();
        startCache();
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Every bind to AudioService, whatever the intent, gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** A cache service that the app's binds reach, with and without the START action. */
    void startCache() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // Binds are matched by intent, so a plain bind and one with the START action each need
        // their own registration.
        for (String action : new String[] {null, P + "AudioCache.action.START"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioCacheService.class), name, cache.onBind(null));
        }
    }

    @After
    public void tearDown() {
        // Releases any held .wav response so its handler thread ends.
        gate.countDown();
        // server stays null when setUp failed before the port was bound.
        if (server != null)
            server.stop(0);
    }

    /** The host's part: runs each recorded service start and delivers the broadcasts, until all is quiet. */
    void runServices() throws Exception {
        // A never-true condition with quiet 3: returns after three rounds in a row with no
        // recorded start, or after 400 rounds.
        until(() -> false, 3);
    }

    /** Runs the services until the condition holds (or, with quiet > 0, until nothing happens for a while). */
    void until(Callable<Boolean> condition, int quiet) throws Exception {
        // A round handles at most one start; calm counts empty rounds in a row and any handled
        // start resets it. With quiet 0 the calm limit is 400, the same as the round limit, so
        // only the condition or the round count ends the loop.
        for (int round = 0, calm = 0; round < 400 && calm < (quiet > 0 ? quiet : 400); round++) {
            // Idling comes first so broadcasts and posted results are in before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                calm++;
                Thread.sleep(40);
                continue;
            }
            calm = 0;
            String name = intent.getComponent().getClassName();
            handled.add(intent.getAction() != null ? intent.getAction() : name);
            if (name.equals(Podcast8882_PlaylistManager.class.getName())) {
                // A new manager per start; the state tests read is static, through
                // setCurrentPlaylist and getStatus.
                Podcast8882_PlaylistManager manager = Robolectric.buildIntentService(Podcast8882_PlaylistManager.class)
                        .create().get();
                // onHandleIntent runs here, on the test's thread; a CANCEL acts in onStartCommand.
                if (intent.getAction().endsWith(".CANCEL"))
                    manager.onStartCommand(intent, 0, 1);
                else
                    manager.onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                // One downloader instance is kept so a later CANCEL reaches the download it
                // started.
                if (downloader == null)
                    downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
                downloader.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, ++startId);
            }
        }
        // Running out of rounds fails only when a condition was being waited for.
        if (quiet == 0)
            throw new AssertionError("timed out");
    }

    void until(Callable<Boolean> condition) throws Exception {
        until(condition, 0);
    }

    /** Opens the podcast entry from the home screen, as a user does, and lets the services answer. */
    Podcast8882 openList() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launcher).setup().get();
        // Clicks the home screen's third entry, Podcasts, and builds the list from the recorded
        // intent.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(2);
        Intent open = shadowOf(home).getNextStartedActivity();
        Podcast8882 list = Robolectric.buildActivity(Podcast8882.class, open).setup().get();
        // Lets the playlist manager load or expand the feed before the list is inspected.
        runServices();
        return list;
    }

    static RecyclerView laidOut(Podcast8882 list) {
        // RecyclerView creates row views only after measure and layout; 480 x 800 fits both rows.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Looks through the window's decor view, so any view in the activity is found.
        return text(activity.getWindow().getDecorView(), id);
    }

    Podcast8882_Episode openEpisode(Podcast8882 list, int position) throws Exception {
        // The row click records an intent with the row position as TRACK_INDEX, checked before the
        // episode screen is built from it.
        laidOut(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(position, open.getIntExtra("TRACK_INDEX", -1));
        Podcast8882_Episode episode = Robolectric.buildActivity(Podcast8882_Episode.class, open).setup().get();
        runServices();
        return episode;
    }

    /** The options menu as the screen builds and prepares it. */
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, so visibility set while preparing is what the tests read.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The titles of a row's context menu. */
    static List<String> contextMenu(Podcast8882 list, int position) {
        ContextMenu menu = new ContextMenuBuilder(list);
        // The row position is passed in directly, with no long press.
        list.onCreateItemContextMenu(menu, position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    static void choose(Podcast8882 list, int position, String title) {
        ContextMenu menu = new ContextMenuBuilder(list);
        list.onCreateItemContextMenu(menu, position);
        // Selects the first item with exactly this title; a title not offered fails the test.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " is not offered");
    }

    @Test
    public void listExpandsTheFeedSavesItAndLoadsItOnTheNextOpen() throws Exception {
        Podcast8882 list = openList();
        // A first open has no saved playlist, so the feed is expanded and written to
        // Podcast8882_playlist.json.
        assertTrue(handled.contains(P + "Podcast8882.PlaylistManager.action.EXPAND"));
        assertTrue(new File(app.getFilesDir(), "Podcast8882_playlist.json").isFile());
        RecyclerView recycler = laidOut(list);
        assertEquals(2, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        // Position 0 holds Episode 2.
        assertEquals("Episode 2: A Higher Tone", text(row, R.id.item_title));

        handled.clear();
        // Dropping the in-memory playlist makes the next screen load it from the saved file, which
        // must not expand again.
        Podcast8882_PlaylistManager.setCurrentPlaylist(null);
        Podcast8882 again = Robolectric.buildActivity(Podcast8882.class).setup().get();
        runServices();
        assertFalse(handled.contains(P + "Podcast8882.PlaylistManager.action.EXPAND"));
        assertEquals(2, laidOut(again).getAdapter().getItemCount());

        // Refresh expands the feed again although a saved playlist exists.
        shadowOf(again).clickMenuItem(R.id.refresh);
        runServices();
        assertTrue(handled.contains(P + "Podcast8882.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void trackInfoShowsAnEpisodesFileTags() throws Exception {
        DataSource source = DataSource.toDataSource("http://127.0.0.1:8089/podcast_episode1.wav",
                new HashMap<String, String>());
        // Tags are keyed by the episode's URL, so the retriever returns them when the app reads
        // that URL.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Podcast8882 list = openList();
        // The screen's Track info action: the group names the action, the item id the row.
        RoboMenuItem info = new RoboMenuItem(1);
        // Item id 1 is the second row, Episode 1, whose URL carries the tags set above.
        info.setGroupId(6);
        list.onContextItemSelected(info);
        // The dialog appears once the tags are read, which may take several service rounds.
        until(() -> list.showingTrackInfo);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        Podcast8882_Episode episode = openEpisode(openList(), 1);
        assertEquals("Episode 1: A Tone", text(episode, R.id.title_text));
        // The track line counts from 1: position 1 of a two-row list reads 2 of 2.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        String date = text(episode, R.id.date_text);
        // The date is shown without the time of day the feed gives.
        assertTrue(date, date.contains("2024") && !date.contains("10:00"));
        assertEquals("One second of a 440 Hz tone.", text(episode, R.id.description_text));
        // The 1000 ms duration from setUp is shown as minutes and seconds.
        assertEquals("0:01", text(episode, R.id.time_total));
        // No player state yet, so the status line is empty.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void playStreamsAndPauseSeekRewindStopAndResumeWork() throws Exception {
        Podcast8882 list = openList();
        Podcast8882_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        assertEquals(2, audio.getPlayerType());
        assertTrue(audio.isStreaming());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        until(() -> audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); the new position must reach
        // both the player and the cache entry for the URL.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, audio.getPosition());
        assertEquals(600, cache.getInt(EPISODE2));
        // Rewind sets both back to 0.
        episode.onOptionsItemSelected(menu(episode).findItem(R.id.rewind));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getInt(EPISODE2));

        // Position 700 is set before Stop and must survive the stop and the playing of another
        // episode.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
        episode.onOptionsItemSelected(menu(episode).findItem(R.id.stop));
        until(() -> audio.isStopped());
        // after another episode, the next open of this one resumes where it was left
        choose(list, 1, "Stream");
        until(() -> audio.isPlaying());
        Podcast8882_Episode again = openEpisode(list, 0);
        assertEquals(700, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        again.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying() && EPISODE2.equals(audio.getCurrentItem().uri));
        // At least 700, since playback may already have moved on.
        assertTrue(audio.getPosition() >= 700);
    }

    @Test
    public void episodeStatusLineFollowsThePlayer() throws Exception {
        Podcast8882_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        episode.findViewById(R.id.pause).performClick();
        until(() -> audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        episode.onOptionsItemSelected(menu(episode).findItem(R.id.stop));
        until(() -> audio.isStopped());
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void listStreamAfterAPauseResumesWhereItPaused() throws Exception {
        // A 60 s duration keeps the episode playing long enough to pause part way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Podcast8882 list = openList();
        // Playback starts from a stored 700 ms.
        cache.setInt(EPISODE2, 700);
        choose(list, 0, "Stream");
        until(() -> audio.isPlaying());
        // Advances the looper clock 400 ms while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        choose(list, 0, "Pause");
        until(() -> audio.isPaused());
        assertEquals("Paused", text(laidOut(list).findViewHolderForAdapterPosition(0).itemView, R.id.item_status));
        choose(list, 0, "Stream");
        until(() -> audio.isPlaying());
        // 700 + 400 = 1100: the second Stream resumes from the pause point, not from the stored
        // 700 or from 0.
        assertTrue(audio.getPosition() >= 1100);
        assertEquals("Streaming", text(laidOut(list).findViewHolderForAdapterPosition(0).itemView, R.id.item_status));
    }

    /** A local file and a remote episode, as the episode screen's current list. */
    Playlist localAndRemoteEpisodes(String storageName) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Each caller passes its own storageName.
        builder.storageName = storageName;
        Playlist playlist = builder.build();
        // Item 0 is a local path with no scheme; item 1 is EPISODE2 on the test server.
        playlist.add(new AudioItem("/sdcard/local.wav", "Local", null, AudioItem.Type.FILE));
        playlist.add(new AudioItem(EPISODE2, "Remote", null, AudioItem.Type.FILE));
        // Made the current playlist so the episode screen picks items from it by TRACK_INDEX.
        Podcast8882_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    @Test
    public void playBranchesForALocalFileAndACachedEpisode() throws Exception {
        localAndRemoteEpisodes("Podcast8882/branches");
        Intent open = new Intent(app, Podcast8882_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast8882_Episode episode = Robolectric.buildActivity(Podcast8882_Episode.class, open).setup().get();
        runServices();
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        assertEquals("/sdcard/local.wav", audio.getCurrentItem().uri);

        // Downloads the remote episode so its play finds it cached.
        cache.download(EPISODE2, false, false);
        until(() -> cache.isCached(EPISODE2));
        // onNewIntent switches the open screen to position 1 without building a new one.
        episode.onNewIntent(new Intent(app, Podcast8882_Episode.class).putExtra("TRACK_INDEX", 1));
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying() && EPISODE2.equals(audio.getCurrentItem().uri));
        assertTrue(audio.isDownloaded());
        // Playing the cached episode cancels no download along the way.
        assertFalse(handled.contains(P + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void episodeScreenWithNoEpisodeShownThenOneResumingPastTheBarsLength() throws Exception {
        // The remote item's duration field is set to 60 while its stored position below is 30000;
        // the bar must still show 30000.
        localAndRemoteEpisodes("Podcast8882/resume").getItem(1).duration = 60;
        Podcast8882_Episode episode = Robolectric.buildActivity(Podcast8882_Episode.class,
                new Intent(app, Podcast8882_Episode.class)).setup().get();
        runServices();
        // Without TRACK_INDEX no episode is shown, so Download is hidden.
        assertFalse(menu(episode).findItem(R.id.download).isVisible());
        // a one-second local file plays and pauses; the remote episode was left at 30 s
        episode.onNewIntent(new Intent(app, Podcast8882_Episode.class).putExtra("TRACK_INDEX", 0));
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        episode.findViewById(R.id.pause).performClick();
        until(() -> audio.isPaused());
        cache.setInt(EPISODE2, 30000);
        episode.onNewIntent(new Intent(app, Podcast8882_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals(30000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void episodePlaysALocalFileBeforeTheCacheBindsAndStopReleasesThePendingBind() throws Exception {
        // Binds to the cache service fail, so play must work without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        localAndRemoteEpisodes("Podcast8882/unbound");
        ActivityController<Podcast8882_Episode> controller = Robolectric.buildActivity(Podcast8882_Episode.class,
                new Intent(app, Podcast8882_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        controller.get().findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        // Pausing and stopping the screen must unbind two connections, the cache one among them
        // although it never connected.
        controller.pause().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void episodeMenuDownloadsWithProgressCancelsAndDeletes() throws Exception {
        // A closed gate holds the download after 4 KB so the progress and cancel states can be
        // seen.
        gate = new CountDownLatch(1);
        Podcast8882_Episode episode = openEpisode(openList(), 0);
        Menu menu = menu(episode);
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        View progress = episode.findViewById(R.id.download_progress);
        // Progress shows once the downloader reports, and the menu then offers the cancel item.
        until(() -> progress.getVisibility() == View.VISIBLE && menu(episode).findItem(R.id.cancel_download).isVisible());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));

        episode.onOptionsItemSelected(menu(episode).findItem(R.id.cancel_download));
        // Runs the cancel start before the held response is released.
        runServices();
        gate.countDown();
        until(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        assertEquals(View.GONE, progress.getVisibility());

        // The gate is open now, so this download completes.
        episode.onOptionsItemSelected(menu(episode).findItem(R.id.download));
        until(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        File file = new File(cache.getString(EPISODE2));
        assertTrue(file.isFile());
        assertTrue(menu(episode).findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu(episode).findItem(R.id.delete));
        until(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(file.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheMapIsSavedOnLeavingAndLoadedOnTheNextOpen() throws Exception {
        Podcast8882 list = openList();
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<Podcast8882_Episode> controller = Robolectric.buildActivity(Podcast8882_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        runServices();
        controller.get().onOptionsItemSelected(menu(controller.get()).findItem(R.id.download));
        until(() -> cache.isCached(EPISODE2));
        // Leaving the screen saves the cache map to Podcast8882_cache.dat through a saver start,
        // which runServices executes.
        controller.pause().stop();
        runServices();
        assertTrue(new File(app.getFilesDir(), "Podcast8882_cache.dat").isFile());

        // the cache service starts afresh and loads the saved map when the episode opens again
        startCache();
        // The new cache service starts with an empty map.
        assertFalse(cache.isCached(EPISODE2));
        Podcast8882_Episode episode = openEpisode(list, 0);
        // Opening the episode loads the saved map before openEpisode returns.
        assertTrue(cache.isCached(EPISODE2));
        assertTrue(menu(episode).findItem(R.id.delete).isVisible());
    }

    @Test
    public void listContextMenuOffersEachRowsActionsAndToastsADownloadError() throws Exception {
        Podcast8882 list = openList();
        // An uncached episode with no stored position offers these three actions.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), contextMenu(list, 0));
        // Audio now answers 404, and the error reaches the user as a toast naming the status and
        // the URL.
        missing = true;
        choose(list, 0, "Download");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("HTTP 404 " + EPISODE2, ShadowToast.getTextOfLatestToast());
        missing = false;

        choose(list, 0, "Download");
        until(() -> cache.isCached(EPISODE2));
        runServices();
        assertEquals("Downloaded", text(laidOut(list).findViewHolderForAdapterPosition(0).itemView, R.id.item_status));
        // Once cached, the row offers Play and Delete download instead of the download actions.
        assertEquals(Arrays.asList("Play", "Delete download"), contextMenu(list, 0));
        choose(list, 0, "Play");
        until(() -> audio.isPlaying());
        assertTrue(audio.isDownloaded());
        // While playing, Pause replaces Play; Stop and Delete download stay.
        assertTrue(contextMenu(list, 0).containsAll(Arrays.asList("Pause", "Stop", "Delete download")));
        assertFalse(contextMenu(list, 0).contains("Play"));
        choose(list, 0, "Pause");
        until(() -> audio.isPaused());
        assertTrue(contextMenu(list, 0).containsAll(Arrays.asList("Play", "Stop", "Delete download")));
        choose(list, 0, "Stop");
        until(() -> audio.isStopped());
        choose(list, 0, "Delete download");
        until(() -> !cache.isCached(EPISODE2));
        runServices();
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

        // A stored position adds Rewind, which resets it to 0 at once without any service round.
        cache.setInt(EPISODE2, 500);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Rewind"), contextMenu(list, 0));
        choose(list, 0, "Rewind");
        assertEquals(0, cache.getInt(EPISODE2));
        // Holds the next download after 4 KB so Cancel download is offered while it runs.
        gate = new CountDownLatch(1);
        choose(list, 0, "Download and play");
        until(() -> contextMenu(list, 0).contains("Cancel download"));
        choose(list, 0, "Cancel download");
        runServices();
        gate.countDown();
        until(() -> cache.getPriority(EPISODE2) == CacheItem.Priority.CANCELLED);
        // A cancelled Download and play must not start playback.
        assertFalse(audio.isPlaying());
    }

    @Test
    public void preferencesChooseDownloadAndTheNextPlayDownloadsFirst() throws Exception {
        // Streaming is the default before any choice.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        // as the list's dialog does on a choice
        if (mode.callChangeListener("DOWNLOAD"))
            mode.setValue("DOWNLOAD");
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        Podcast8882_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        until(() -> audio.isPlaying());
        // The play went through FileDownloader first; handled holds the class name because that
        // start had no action.
        assertTrue(handled.contains(FileDownloader.class.getName()));
        assertTrue(audio.isDownloaded());
        assertEquals("http://127.0.0.1:8089/podcast_episode1.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void listMenuRepeatGotoCurrentStopAndUp() throws Exception {
        Podcast8882 list = openList();
        choose(list, 1, "Stream");
        until(() -> audio.isPlaying());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // The repeat choice is applied to the player's playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // a refreshed list keeps the chosen mode
        shadowOf(list).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((PlaylistAdapter) laidOut(list).getAdapter()).playlist.repeatMode);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        // Go to current opens the episode screen for the playing row, position 1.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.stop);
        until(() -> audio.isStopped());

        Podcast8882_Episode episode = Robolectric.buildActivity(Podcast8882_Episode.class, current).setup().get();
        shadowOf(episode).clickMenuItem(android.R.id.home);
        // Up on the episode screen just finishes it.
        assertTrue(episode.isFinishing());
        shadowOf(list).clickMenuItem(android.R.id.home);
        // Up on the list starts the home activity explicitly.
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expanderListsTheAudioEpisodesOfAFeedAndSkipsTheRest() throws Exception {
        // An inline feed of three items: one with an audio enclosure, one with a video enclosure
        // and one with none; only the first may become an episode.
        pages.put("/mixed.xml", "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>T</title>"
                + "<item><title>A</title><description>D</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
                + "<itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://127.0.0.1:8089/a.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Video</title><enclosure url=\"http://127.0.0.1:8089/v.mp4\" type=\"video/mp4\"/></item>"
                + "<item><title>Text</title></item></channel></rss>");
        // Takes parallel one-element arrays, one entry per feed URL.
        Playlist playlist = new Playlist.Expander("Podcast8882/x", "x").expand(
                new String[] {"http://127.0.0.1:8089/mixed.xml"}, new String[] {"t"}, new String[] {"d"},
                new String[] {"feed"}).getPlaylist();
        assertEquals(1, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertEquals("http://127.0.0.1:8089/a.mp3", episode.uri);
        assertEquals("A", episode.title);
        assertEquals("D", episode.description);
        assertEquals("Mon, 01 Jan 2024 10:00:00 GMT", episode.date);
        // The itunes duration 1:02:03 becomes 3723 seconds: 3600 + 120 + 3.
        assertEquals(3723, episode.duration);
        // The channel title becomes the item's album.
        assertEquals("T", episode.album);
        assertTrue(episode.isDownloadable());
    }

    @Test
    public void managerReloadsAtMaxAgeZeroAndKeepsACancelledExpandCancelled() throws Exception {
        openList();
        // The sleep makes the saved playlist a few milliseconds old, so a maximum age of 0 marks
        // it stale.
        Thread.sleep(5);
        Intent load = new Intent(P + "Podcast8882.PlaylistManager.action.LOAD", null, app, Podcast8882_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast8882_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // Runs on a fresh manager on this thread; the status is read back statically.
        Robolectric.buildIntentService(Podcast8882_PlaylistManager.class).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, Podcast8882_PlaylistManager.getStatus(app));

        Podcast8882_PlaylistManager manager = Robolectric.buildIntentService(Podcast8882_PlaylistManager.class)
                .create().get();
        // The CANCEL comes before the expand, and the status must stay cancelled instead of the
        // expand going ahead.
        manager.onStartCommand(new Intent(P + "Podcast8882.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(P + "Podcast8882.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast8882_PlaylistManager.getStatus(app));
    }
}
