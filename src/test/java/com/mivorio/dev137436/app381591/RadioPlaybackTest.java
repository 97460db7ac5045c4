/*
 * Drives the app's audio services and playlist logic under Robolectric and checks what they do.
 * The test builds a four-item playlist from the radio screen's resource arrays. It then sends
 * start intents to each service and runs the main looper so that posted work finishes. Track ends
 * and audio-focus changes come from the player shadow and the focus helper rather than from real
 * media. Service results are read from the broadcasts they send, the foreground notification, the
 * media store, or the shared playlist object.
 */
package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playback services, and the rules of the playlists and pages they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackTest {
    /**
     * Prefix for intent extras; the track index extra is built by appending its name to it.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app381591.extra.";
    /**
     * Prefix of the playlist manager's actions and broadcasts; lastBroadcast strips it, so
     * expected names are written without it.
     */
    private static final String PM = "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source the shadow player opens reports a 60000 ms duration and is ready with no
        // preparation delay, so one idle is enough to start playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The radio screen's list as built from its arrays: live, file, asset, feed. */
    private Playlist stations() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Set before withResources and build so the built list carries this storage name; the
        // round-trip test later reads the folder back as Radio84292.
        builder.storageName = "Radio84292/test";
        return builder.withResources(app, R.array.Radio84292_track_files, R.array.Radio84292_track_titles,
                R.array.Radio84292_track_descriptions, R.array.Radio84292_track_types).build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The index extra picks which playlist item the play action starts.
     */
    private static Intent play(String action, int index) {
        return new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index);
    }

    /**
     * Fires the player's completion callback as if the track had ended, then idles so the
     * service's follow-up work runs before any asserts.
     */
    private static void complete(AudioService service) {
        shadowOf(service.controller.player).invokeCompletionListener();
        idle();
    }

    @Test
    public void serviceMovesOnAtTrackEndByRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = stations();
        service.setPlaylist(playlist);
        service.setAutoPlay(true);
        // Flags 0 and start id 1 call the service the same way the system would for a first start.
        service.onStartCommand(play(service.getPlayAction(), 2), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        // With the default repeat mode, ending track 2 moves on to 3 and keeps playing, but ending
        // the last track stops.
        complete(service);
        assertEquals(3, service.currentIndex);
        assertTrue(service.isPlaying());
        complete(service);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onStartCommand(play(service.getPlayAction(), 1), 0, 1);
        idle();
        // ONE_TRACK replays the same index when a track finishes.
        complete(service);
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onStartCommand(play(service.getPlayAction(), 3), 0, 1);
        idle();
        // ALL_TRACKS wraps from the last index, 3, back to 0, and the service writes its state
        // into the playlist object it was given.
        complete(service);
        assertEquals(0, service.currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void focusLossPausesOrDucksAndFocusGainRestores() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(stations());
        service.onStartCommand(play(service.getPlayAction(), 1), 0, 1);
        idle();
        ShadowMediaPlayer player = shadowOf(service.controller.player);

        // These are AudioManager focus codes: -3 is a transient loss that allows ducking, so the
        // volume drops to 0.1 while playback continues, and 1 (gain) restores full volume.
        service.audioFocusHelper.onAudioFocusChange(-3);
        assertEquals(0.1f, player.getLeftVolume(), 0.001);
        assertTrue(service.isPlaying());
        service.audioFocusHelper.onAudioFocusChange(1);
        assertEquals(1f, player.getLeftVolume(), 0.001);

        // -1 is a permanent loss, which pauses playback; a later gain still resumes it here.
        service.audioFocusHelper.onAudioFocusChange(-1);
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(1);
        assertTrue(service.isPlaying());

        // After a pause the user asked for, a transient loss (-2) followed by a gain must not
        // restart playback.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        service.audioFocusHelper.onAudioFocusChange(-2);
        service.audioFocusHelper.onAudioFocusChange(1);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardActionsDriveThePlayer() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(stations());
        service.onStartCommand(play(service.getPlayAction(), 1), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the item title followed by its state in parentheses.
        assertEquals("Morning Tune (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        assertTrue(service.isPaused());
        // These conditional actions only act in the matching state: play only when paused, pause
        // only when playing.
        service.onStartCommand(new Intent("com.mivorio.dev137436.app381591.soundboard.action.PLAY_IF_PAUSED"), 0, 1);
        assertTrue(service.isPlaying());
        service.onStartCommand(new Intent("com.mivorio.dev137436.app381591.soundboard.action.PAUSE_IF_PLAYING"), 0, 1);
        assertTrue(service.isPaused());

        service.onStartCommand(new Intent(service.getSkipAction()), 0, 1);
        idle();
        assertEquals(2, service.currentIndex);
        // Seeking to 500 ms first proves that rewind really resets the position to 0.
        service.controller.player.seekTo(500);
        service.onStartCommand(new Intent(service.getRewindAction()), 0, 1);
        assertEquals(0, service.getPosition());

        Uri url = Uri.parse("http://127.0.0.1:8089/show.wav");
        // The URL action plays the intent's data URI directly, and the notification title becomes
        // the URI's last path segment.
        service.onStartCommand(new Intent("com.mivorio.dev137436.app381591.soundboard.action.URL", url), 0, 1);
        idle();
        assertEquals(url, shadowOf(service.controller.player).getSourceUri());
        assertEquals("show.wav (playing)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void setRingtoneServiceSetsAlarmOrReportsError() throws Exception {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem chime = stations().getItem(2);
        String prefix = "com.mivorio.dev137436.app381591.SetRingtoneService.";
        // Item 2 is an asset, so the service can copy it from the folder given as the audio folder
        // extra into the media store as an alarm.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", chime)
                .putExtra(prefix + "AUDIO_FOLDER", "Radio84292")
                .putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The service's result is the last broadcast it sent.
        Intent done = sent.get(sent.size() - 1);
        assertEquals(prefix + "RINGTONE_SET", done.getAction());
        // On success the broadcast data is the new media-store entry, which has also become the
        // default alarm sound.
        assertEquals(done.getData(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor row = app.getContentResolver().query(done.getData(), null, null, null, null);
             InputStream copy = app.getContentResolver().openInputStream(done.getData())) {
            assertTrue(row.moveToFirst());
            // Only the alarm flag is set, and the entry is filed under the Alarms relative path.
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals("Alarms", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // The stored copy must hold exactly as many bytes as the source asset.
            assertEquals(new File("src/main/assets/Radio84292/chime.wav").length(), copy.readAllBytes().length);
        }

        // A live-stream item with no folder extra cannot be stored, so the last broadcast must be
        // ERROR.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM",
                stations().getItem(0)).putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        assertEquals(prefix + "ERROR", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndPlayModes() {
        Playlist list = stations();
        // A new list sits before the first item, so the first manual advance lands on index 0 and
        // the fourth lands on 3.
        for (int i = 0; i < 4; i++) {
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(i, list.getCurrentIndex());
        }
        // Without repeat, finishing the last track returns false and the index stays at 3; going
        // back from 0 is refused the same way.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds the index only when a track completes; a manual advance still moves on.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        // With ALL_TRACKS set, previous also wraps, going from 0 to 3.
        assertTrue(list.moveToPrevious());
        assertEquals(3, list.getCurrentIndex());

        list.playMode = Playlist.PlayMode.SHUFFLE;
        Set<Integer> visited = new HashSet<>();
        int[] order = new int[5];
        for (int i = 0; i < 5; i++) {
            list.advance(Playlist.AdvanceReason.COMPLETED);
            order[i] = list.getCurrentIndex();
            visited.add(order[i]);
        }
        // Five shuffled completions over four items visit all four once, and the fifth repeats the
        // first pick. So a wrapped shuffle pass replays the same order, and previous steps back to
        // the pick made just before.
        assertEquals(4, visited.size());
        assertEquals(order[0], order[4]);
        assertTrue(list.moveToPrevious());
        assertEquals(order[3], list.getCurrentIndex());
    }

    private Intent load() {
        return new Intent(PM + "action.LOAD").putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME",
                "Radio84292_playlist.json");
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the action of the newest broadcast without the PM prefix.
        return sent.get(sent.size() - 1).getAction().substring(PM.length());
    }

    @Test
    public void playlistManagerLoadsFreshFileAndRefusesStaleOrMissingOne() throws Exception {
        Radio84292_PlaylistManager manager = Robolectric.buildService(Radio84292_PlaylistManager.class).create().get();
        // No file exists yet, so the status is NOT_FOUND.
        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.NOT_FOUND, Radio84292_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());

        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Radio84292_playlist.json"))) {
            // A lone brace is unreadable JSON, giving ERROR_LOADING rather than NOT_FOUND.
            out.write("{".getBytes());
        }
        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio84292_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());

        Playlist saved = stations();
        // 25 h old (25 * 3600 * 1000 ms) counts as STALE, while 1 h old counts as FRESH. Only a
        // fresh load sends PLAYLIST_LOADED and installs the list as current.
        saved.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        new Playlist.FileHandler(saved).save(app, "Radio84292_playlist.json");
        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.STALE, Radio84292_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());

        saved.timestamp = System.currentTimeMillis() - 3600 * 1000L;
        new Playlist.FileHandler(saved).save(app, "Radio84292_playlist.json");
        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.FRESH, Radio84292_PlaylistManager.getStatus(app));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertTrue(saved.isEqualTo(Radio84292_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelledExpandEndsAsCancelled() {
        Radio84292_PlaylistManager manager = Robolectric.buildService(Radio84292_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand before the expand runs, so the expand sees the
        // cancellation and ends as CANCELLED_EXPANDING after a single broadcast.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        Radio84292_PlaylistManager.setCurrentPlaylist(stations());
        manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio84292_PlaylistManager.getStatus(app));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void fileHandlerRoundTripKeepsListAndExpansionTime() throws Exception {
        Playlist saved = stations();
        saved.getItem(1).duration = 61;
        saved.getItem(1).date = "Mon, 02 Dec 2024 08:00:00 GMT";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.timestamp = 1234567L;
        // The saver is built from a playlist, while the loader starts empty and is filled by load
        // before buildPlaylist makes a new list.
        new Playlist.FileHandler(saved).save(app, "list.json");

        Playlist.FileHandler loader = new Playlist.FileHandler();
        loader.load(app, "list.json");
        Playlist loaded = loader.buildPlaylist(app);
        assertTrue(saved.isEqualTo(loaded));
        // The saved timestamp is kept on the loader itself, alongside the rebuilt list's index,
        // repeat mode, folder, item details and item types.
        assertEquals(1234567L, loader.timestamp);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Radio84292", loaded.folder);
        assertEquals(61, loaded.getItem(1).duration);
        assertEquals(saved.getItem(1).date, loaded.getItem(1).date);
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertTrue(loaded.getItem(2).isAsset());

        // Mode 0 is private and replaces the earlier file, so the next load fails: hasFailed turns
        // true and no playlist is built.
        try (FileOutputStream out = app.openFileOutput("list.json", 0)) {
            out.write("{not json".getBytes());
        }
        loader = new Playlist.FileHandler();
        loader.load(app, "list.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.buildPlaylist(app));
    }

    @Test
    public void shoutcastParserReadsStatusPageAndRejectsOthers() {
        // The status page body holds six numbers (current, status, peak, max, unique listeners and
        // bitrate) and then the title. Everything after the sixth comma, commas included, is the
        // title.
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<HTML><head></head><body>12,1,30,100,9,128,Band, The - Song</body></html>");
        assertNotNull(info);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song", info.getSongTitle());
        // Six fields with no title give an empty title; a body without numbers, or with a
        // non-number in a numeric field, parses to null.
        assertEquals("", ShoutcastInfo.parse("<body>0,0,0,32,0,64</body>").getSongTitle());
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfo.parse("<body>1,x,3,4,5,6,t</body>"));
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem station = stations().getItem(2);
        AudioItem item = new AudioItem(station.uri, "Chime", "Short", station.type);
        item.artist = "Team";
        item.album = "Jingles";
        item.year = "2020";
        item.duration = 3;
        item.date = "today";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding the parcel is needed because reading starts at the current position, which is
        // past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("chime.wav", copy.uri);
        assertEquals("Team", copy.artist);
        assertEquals("Jingles", copy.album);
        assertEquals("2020", copy.year);
        assertEquals("Short", copy.description);
        assertEquals("today", copy.date);
        assertEquals(3, copy.duration);
        assertTrue(copy.isAsset());
    }
}
