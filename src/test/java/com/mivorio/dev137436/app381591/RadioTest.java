package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The radio screen's jobs, opened from the home screen, with stubs/www served from 127.0.0.1:8089
 * and the services run as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private HttpServer server;
    private boolean statusPageFails;
    /**
     * Counted on the server's thread for every /7.html request, including the ones forced to fail,
     * so a test can prove the page was fetched only once.
     */
    private int statusPageHits;
    private Application app;
    private AudioService service;
    private Radio84292_PlaylistManager manager;
    private Radio84292 radio;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application from Robolectric, so the shadow queues of started
        // services and bindings start empty.
        app = RuntimeEnvironment.getApplication();
        server = bind();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html"))
                statusPageHits++;
            // A body is served only for an existing regular file under stubs/www, and never for
            // /7.html while statusPageFails is set; every other case gets the 404 branch below.
            byte[] body = Files.isRegularFile(Paths.get("stubs/www" + path)) && !(statusPageFails && path.equals("/7.html"))
                    ? Files.readAllBytes(Paths.get("stubs/www" + path)) : null;
            // A length of -1 tells HttpServer there is no body, which is what a 404 needs here; a
            // 200 sends the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        // Every data source reports a 60000 ms duration and prepares with no delay, so any
        // station's player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding is matched on the cache's action intent, so the app's bindService for that
        // action connects straight to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev137436.app381591.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // AudioService is matched by component name instead, so the screen and the test share the
        // one service instance that the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // The manager is never started by Robolectric; runServices hands it the intents the screen
        // queues for it.
        manager = Robolectric.buildService(Radio84292_PlaylistManager.class).create().get();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launcher).setup().get();
        // The radio entry is item 1 of the home list; the click only records the started intent,
        // which the next line uses to build the radio activity.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(1);
        radio = Robolectric.buildActivity(Radio84292.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Opening the screen queues playlist work, and it has to run before any test reads the
        // station list.
        runServices();
    }

    /** The content server's port, waiting while another run on this machine holds it. */
    static HttpServer bind() throws Exception {
        // Up to 600 retries 200 ms apart give another run about 120 seconds to free the port
        // before the BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The host's part: runs each started service intent, then lets the broadcasts arrive. */
    private void runServices() {
        // Idling before the first poll lets posted work queue its starts; idling after each one
        // delivers that service's broadcasts, and it may start further services, which the loop
        // picks up too.
        for (idle(); ; idle()) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            String name = intent.getComponent().getClassName();
            // Starts aimed at any other component are taken off the queue and dropped; the fixed
            // flags 0 and start id 1 are passed to every AudioService start.
            if (name.endsWith(".Radio84292_PlaylistManager"))
                manager.onHandleIntent(intent);
            else if (name.endsWith(".AudioService"))
                service.onStartCommand(intent, 0, 1);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most 250 rounds of idle plus 20 ms sleep, about five seconds, letting
        // background results posted to the main looper arrive; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private RecyclerView list() {
        return (RecyclerView) radio.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        runServices();
    }

    private void contextItem(int group, int position) {
        // A RoboMenuItem carries only the item id, used here as the position, so the group the
        // activity branches on is supplied by overriding getGroupId.
        radio.onContextItemSelected(new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
    }

    @Test
    public void opensStationListThroughPlaylistManagerAndRefreshReExpands() {
        RecyclerView list = list();
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = { "Live Radio", "Morning Tune", "Station Chime", "Weekly Show" };
        for (int i = 0; i < titles.length; i++) {
            // A holder exists only for a row that has been laid out, so each row is scrolled into
            // view and laid out before its title is read.
            list.scrollToPosition(i);
            idle();
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.item_title)).getText().toString());
        }
        assertTrue(new File(app.getFilesDir(), "Radio84292_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Radio84292_PlaylistManager.getStatus(app));

        assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
        // Peeking leaves the EXPAND start queued, so runServices below still runs it and the list
        // is rebuilt with the same four stations.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        runServices();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio84292_PlaylistManager.getStatus(app));
    }

    @Test
    public void tappingStationPlaysItAndControlsFollowPlayback() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.currentIndex);
        assertEquals(3, service.playerMode);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // After 600 ms of paused playback the elapsed-time label is invisible; it is visible again
        // once the next track plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
        assertEquals("Station Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
        click(R.id.prev);
        assertEquals(1, service.currentIndex);

        // Stopping clears the title line and brings the play button back.
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void failingStationLeavesItsErrorOnTheNowPlayingLine() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        // From here on no source has media info, so the second station cannot be prepared and its
        // error stays in the title line.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Tune", text(R.id.track_title));
    }

    @Test
    public void indicatorsAndMenuSetModesOnPlaylistAndService() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        Playlist playing = service.getPlaylist();
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        // Each tap moves the shared playlist's repeat mode one step, ONE_TRACK, then ALL_TRACKS,
        // then OFF, and shows the matching toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playing.repeatMode);
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());

        // The menu items set absolute modes on the same playlist the service plays, unlike the
        // indicators, which step.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, playing.playMode);
        // Repeating all, the track's end moves on to another station.
        shadowOf(service.controller.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
    }

    private String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, so asserting null means the dialog hid that section.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsShoutcastStatusAndFileTags() throws Exception {
        // Group 6 is the context group that opens the track-info dialog; position 0 is Live Radio,
        // whose status page fills the Shoutcast section.
        contextItem(6, 0);
        waitFor(() -> radio.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live Radio\n\nStudio Band - Morning Tune", infoText(R.id.title_text));
        assertEquals("Online\n12 listeners (9 unique)\nPeak: 30 listeners\nMaximum: 100 listeners\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));

        String uri = "http://127.0.0.1:8089/track.wav";
        // The metadata is keyed by the data source, so it must be built from the same URI and an
        // empty header map for the retriever's lookup to find it.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Demo Sessions");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Clearing the flag makes the next wait see only the dialog for position 1, not the one
        // already shown.
        radio.showingTrackInfo = false;
        contextItem(6, 1);
        waitFor(() -> radio.showingTrackInfo);
        assertEquals("Studio Band", infoText(R.id.artist_text));
        assertEquals("Demo Sessions", infoText(R.id.album_text));
        assertEquals("2019", infoText(R.id.year_text));
        // A station without a status page leaves the Shoutcast section hidden.
        assertEquals(null, infoText(R.id.shoutcast_text));
    }

    @Test
    public void failingStatusPageShowsItemInfoAndIsNotFetchedAgain() throws Exception {
        statusPageFails = true;
        contextItem(6, 0);
        waitFor(() -> radio.showingTrackInfo);
        assertEquals("Live Radio", infoText(R.id.title_text));
        assertEquals("The station's live stream", infoText(R.id.description_text));
        assertEquals(null, infoText(R.id.shoutcast_text));
        // The failed status fetch is recorded against the stream URL, and the dialog falls back to
        // the item's own title and description.
        assertEquals("http://127.0.0.1:8089/live.wav", radio.lastBadUrl);

        radio.showingTrackInfo = false;
        contextItem(6, 0);
        waitFor(() -> radio.showingTrackInfo);
        // Still one hit after a second open: a URL already recorded as bad is not requested again.
        assertEquals(1, statusPageHits);
    }

    @Test
    public void sharesCurrentStationFromMenuAndStationFromContextMenu() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        // The menu share of the playing station adds its stream URL to the text.
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tune http://127.0.0.1:8089/track.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares a list item; for position 2 the text carries only the station name.
        contextItem(4, 2);
        share = shadowOf(radio).getNextStartedActivity();
        assertEquals("Listening to Station Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsHome() {
        // The up arrow starts the home activity.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(radio).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
    }
}
