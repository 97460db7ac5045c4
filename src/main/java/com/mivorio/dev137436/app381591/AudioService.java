/*
 * Plays one MediaPlayer at a time from the Playlist that a bound screen sets. Intents reach
 * onStartCommand, which dispatches to processPlayRequest, pause, stop, skip, previous and rewind.
 * playIndex records and announces the index, and playItem releases the old player, picks a source
 * and prepares it asynchronously. onPrepared then starts the sound and a one-second progress
 * ticker. Every state change passes through setPlaybackState, which copies it into the playlist,
 * updates the track's entry in the cache service bound in onCreate, and broadcasts it.
 * AudioFocusHelper calls onToggle and onDismiss to duck, pause or restore playback.
 */
package com.mivorio.dev137436.app381591;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the held Playlist's items: started with the audio.action.* intents,
 * bound for the screens' direct calls, and reporting through the broadcast.* intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, PanelCallback {

    /**
     * Prefixes joined with short names, for example ACTION + "PLAY", EXTRA + "TRACK_INDEX" and
     * BROADCAST + "STATE_CHANGED".
     */
    static final String ACTION = "com.mivorio.dev137436.app381591.audio.action.";
    static final String EXTRA = "com.mivorio.dev137436.app381591.extra.";
    static final String BROADCAST = "com.mivorio.dev137436.app381591.broadcast.";
    private static final String CHANNEL_ID = "playback";
    /**
     * Volume factor applied to both channels while focus is lost but ducking is allowed.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /** Names travel in the STATE extra. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Focused after a granted request; NoFocusCanDuck plays at DUCK_VOLUME; NoFocusNoDuck means no
     * focus is held, either before any request or after a loss that paused playback.
     */
    enum FocusState {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /** The MediaPlayer and what it can do in its current state. */
    static class PlayerController {
        enum MediaAction {
            PLAY, PAUSE, SEEK_TO, STOP
        }

        final MediaPlayer player;
        /**
         * Set true in startPlayer once preparation has finished, and cleared by releasePlayer.
         * Until then only STOP is supported and seeks are dropped.
         */
        boolean prepared;

        PlayerController(MediaPlayer player) {
            this.player = player;
        }

        boolean supportsAction(MediaAction action) {
            return action == MediaAction.STOP || prepared;
        }

        /**
         * An unprepared player ignores the seek here; AudioService.seekTo keeps such a position in
         * pendingSeek instead.
         */
        void seekTo(int ms) {
            if (prepared)
                player.seekTo(ms);
        }
    }

    /** 2 = podcast, 3 = radio. */
    public int playerMode;
    /**
     * Written only through setPlaybackState, which keeps the playlist's copy in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * -1 before anything has played and after playUrl. processPlayRequest compares it with the
     * requested index to tell a resume from a new track.
     */
    int currentIndex = -1;
    PlayerController controller;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    private boolean streaming;
    /**
     * True only after a pause caused by losing focus, so onDismiss resumes playback; a user pause
     * and stop set it false.
     */
    private boolean resumeOnFocusGain;
    /**
     * Milliseconds to seek to once prepared. Since startPlayer seeks only for positive values, -1
     * and 0 both start at the beginning.
     */
    private int pendingSeek = -1;
    /**
     * Bound to the main looper, so the progress ticker runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CacheStore cache;
    /**
     * Holds bindService's result, so onDestroy unbinds only when the bind was accepted.
     */
    private boolean cacheBound;
    /** The item whose cache entry follows playback. */
    private String cacheKey;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Accepts only a LocalBinder whose service reference yields a CacheStore. Anything
            // else leaves cache null, and every cache step is then skipped.
            Object service = binder instanceof LocalBinder ? ((LocalBinder) binder).serviceReference.get() : null;
            cache = service instanceof CacheStore ? (CacheStore) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops rescheduling once the state is not Playing; startPlayer posts it
            // again on start and on resume.
            if (playbackState == PlaybackState.Playing) {
                onProgress(currentItem != null ? currentItem.uri : null, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // BIND_AUTO_CREATE creates AudioCacheService if needed. Binding is asynchronous, so cache
        // stays null until onServiceConnected, and a track started before then plays without a
        // cache lookup.
        cacheBound = bindService(new Intent("com.mivorio.dev137436.app381591.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // releasePlayer also abandons audio focus; the ticker is removed again in case it was
        // posted without a player.
        releasePlayer();
        handler.removeCallbacks(progressTicker);
        if (cacheBound)
            unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding screen may switch the player mode; without the extra the mode is kept.
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE"))
            playerMode = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerMode);
        // Each bind gets a new LocalBinder wrapping this service, so screens can call its methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(getPlayAction())) {
                processPlayRequest(intent);
            } else if (action.equals(getPauseAction())) {
                pause(true);
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getSkipAction())) {
                skip();
            } else if (action.equals(getPreviousAction())) {
                previous();
            } else if (action.equals(getRewindAction())) {
                rewind();
            }
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Public, so screens build intents from the same strings that onStartCommand compares against.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** Restarts the current track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With autoplay on, the service moves on at a track's end under the list's modes. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerMode;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded (not stopped). */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /** The track plays from the network. */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    /** The track plays from a file on this device. */
    public boolean isDownloaded() {
        return isActive() && !streaming;
    }

    /** The player has prepared the track and knows its duration. */
    public boolean isReady() {
        return controller != null && controller.prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of what plays, the no_track text when nothing does. */
    public String getNowPlayingText() {
        if (!isActive() || currentItem == null)
            return getString(R.string.no_track);
        return getCurrentTitle();
    }

    String getCurrentTitle() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** ms, -1 when nothing is prepared. */
    public int getPosition() {
        return isReady() ? controller.player.getCurrentPosition() : -1;
    }

    /** ms, 0 when unknown. */
    public int getDuration() {
        return isReady() ? Math.max(controller.player.getDuration(), 0) : 0;
    }

    public void seekTo(int ms) {
        if (isReady()) {
            controller.seekTo(ms);
            onProgress(currentItem != null ? currentItem.uri : null, ms);
        } else {
            pendingSeek = ms;
        }
    }

    int getServiceId() {
        return 3;
    }

    int getNotificationId() {
        return 4;
    }

    /**
     * PLAY: the held list's track at TRACK_INDEX (the list's current one when absent), from
     * SEEK_TO ms. The track that is already loaded resumes or goes on.
     */
    void processPlayRequest(Intent intent) {
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE"))
            playerMode = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerMode);
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // With no list or an empty one, the request is ignored and nothing changes.
        if (playlist == null || playlist.size() == 0)
            return;
        // With no index, the loaded track is kept; otherwise the list's current index is used,
        // raised to 0 when the list has none. For example, a current index of -1 plays item 0.
        if (index < 0 && isActive() && currentItem != null) {
            index = currentIndex;
        } else if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // The same index and the same uri and title while active means no reload: the track only
        // seeks and resumes if paused. A track that is still preparing also takes this path, and
        // its seek is held in pendingSeek.
        if (isActive() && index == currentIndex && AudioItem.areSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0)
                seekTo(seekTo);
            if (isPaused())
                resume();
            return;
        }
        playIndex(index, seekTo);
    }

    private void playIndex(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // A null item leaves the index, the state and the player untouched.
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        currentIndex = index;
        // Announced before preparation begins, so screens can mark the row at once.
        sendBroadcast(newBroadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        playItem(item, seekTo);
    }

    private void playItem(AudioItem item, int seekTo) {
        // Releasing also gives up audio focus, which requestAudioFocus then takes again.
        releasePlayer();
        currentItem = item;
        pendingSeek = seekTo;
        requestAudioFocus();
        MediaPlayer player = new MediaPlayer();
        controller = new PlayerController(player);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset for every item; only the network branch sets it true.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Assets are opened inside the playlist's folder. For example, folder "tracks" and
                // uri "a.mp3" open "tracks/a.mp3", while an empty or null folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0
                        ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (getCachedPath(item) != null) {
                player.setDataSource(getCachedPath(item));
            } else {
                // True for anything not local. This flag later chooses STREAMING over PLAYING as
                // the cache status and drives isStreaming and isDownloaded.
                streaming = !item.isLocal();
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // State, now-playing text and the foreground notification all go out before
            // prepareAsync, so screens show Preparing while the source loads.
            setPlaybackState(PlaybackState.Preparing);
            onProgramChanged(getCurrentTitle());
            updateNotification(getCurrentTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reportError(item);
        }
    }

    /** The file that AudioCacheService holds for the item, null when it has none. */
    private String getCachedPath(AudioItem item) {
        // A path is returned only when the cache is bound, the item has a uri, and the entry is
        // flagged as downloaded.
        if (cache == null || item.uri == null || !cache.isCached(item.uri))
            return null;
        String path = cache.getString(item.uri);
        // The path must still be an existing file; a deleted download falls back to the item's
        // uri.
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State and notification are updated first; startPlayer then marks the controller
        // prepared, applies any pending seek and starts the sound.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayer();
    }

    void startPlayer() {
        // No controller means the player was already released, so nothing starts.
        if (controller == null)
            return;
        controller.prepared = true;
        // Only positive positions seek: 0 from skip or rewind and -1 from a plain play both start
        // at the beginning.
        if (pendingSeek > 0)
            controller.seekTo(pendingSeek);
        pendingSeek = -1;
        // The volume follows the current focus: ducked when focus was lost with ducking allowed,
        // full otherwise.
        controller.player.setVolume(focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1f,
                focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1f);
        controller.player.start();
        // Removing before posting keeps a single ticker running, even on a resume after a pause.
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback moves on only when autoplay is on or the repeat mode is not OFF, and advance
        // returns true; in every other case the service stops.
        if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(currentItem);
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void reportError(AudioItem item) {
        String title = item != null && item.title != null ? item.title : "";
        // stop also calls stopSelf, but the service keeps running while screens are still bound to
        // it.
        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, title)));
    }

    /** byUser: a pause that regaining audio focus must not undo. */
    void pause(boolean byUser) {
        // Acts only while Playing; a request while Preparing or Paused is ignored.
        if (isPlaying() && controller != null) {
            controller.player.pause();
            // A user pause clears the resume flag; a pause caused by losing focus sets it, so
            // onDismiss can restart playback.
            resumeOnFocusGain = !byUser;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getCurrentTitle());
        }
    }

    private void resume() {
        // Pausing keeps focus, so this request does nothing when focus is still held and only asks
        // again after a loss.
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (isPaused())
            resume();
    }

    void stop() {
        // Stopped is broadcast only when something was loaded, so repeated stops stay silent.
        boolean wasActive = isActive();
        releasePlayer();
        resumeOnFocusGain = false;
        pendingSeek = -1;
        // Passing true also removes the playback notification.
        stopForeground(true);
        if (wasActive)
            setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    void skip() {
        // Uses the MANUAL reason; when advance refuses, the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            playIndex(playlist.getCurrentIndex(), 0);
    }

    void previous() {
        if (playlist != null && playlist.moveToPrevious())
            playIndex(playlist.getCurrentIndex(), 0);
    }

    void rewind() {
        // A prepared track seeks to 0 and resumes if it was paused. An unprepared one is reloaded
        // from its index unless it is still preparing, because reloading then would restart the
        // same preparation.
        if (isReady()) {
            seekTo(0);
            if (isPaused())
                resume();
        } else if (playlist != null && playlist.isValidIndex(currentIndex) && !isPreparing()) {
            playIndex(currentIndex, 0);
        }
    }

    /** Plays the URL in the intent's data on its own, outside the list. */
    void playUrl(Intent intent) {
        Uri data = intent.getData();
        if (data == null)
            return;
        AudioItem item = new AudioItem(data.toString(), data.getLastPathSegment(), null, AudioItem.Type.FILE);
        // -1 means any later PLAY for a list index is treated as a new track; the playlist's own
        // current index is left as it was.
        currentIndex = -1;
        playItem(item, -1);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        // Preparing falls to default, which only broadcasts; the other states update the cache
        // first through their hooks.
        switch (state) {
            case Playing:
                onPlaybackStarted();
                break;
            case Paused:
                onPlaybackPaused();
                break;
            case Stopped:
                onPlaybackStopped();
                break;
            default:
                broadcastState();
                break;
        }
    }

    private void broadcastState() {
        Intent intent = newBroadcast("STATE_CHANGED");
        // The PlaybackState constant's name, for example "Paused".
        intent.putExtra(EXTRA + "STATE", playbackState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerMode);
        // CURRENT_ITEM is left out until something has been loaded.
        if (currentItem != null)
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Sets the cache status of the item, then reports the state change to the screens. */
    protected void onPlaybackStarted() {
        setCacheStatus(streaming ? CacheItem.Priority.STREAMING : CacheItem.Priority.PLAYING);
        broadcastState();
    }

    protected void onPlaybackPaused() {
        setCacheStatus(CacheItem.Priority.PAUSED);
        broadcastState();
    }

    protected void onPlaybackStopped() {
        setCacheStatus(CacheItem.Priority.STOPPED);
        broadcastState();
    }

    /**
     * The playing item's cache entry takes the status (and, when paused, the position); the item
     * it replaced is stopped.
     */
    private void setCacheStatus(CacheItem.Priority status) {
        String key = currentItem != null ? currentItem.uri : null;
        if (cache == null || key == null)
            return;
        // When a different item takes over, the old entry is marked STOPPED first. For example,
        // pausing A and then playing B sets A to STOPPED and B to PLAYING.
        if (cacheKey != null && !cacheKey.equals(key))
            cache.setPriority(cacheKey, CacheItem.Priority.STOPPED);
        cacheKey = key;
        // The position is saved only when a prepared player pauses, because getPosition would
        // otherwise return -1.
        if (status == CacheItem.Priority.PAUSED && isReady())
            cache.setIntWithPriority(key, getPosition(), status);
        else
            cache.setPriority(key, status);
    }

    /** Saves the position of the playing file in the cache and reports it. */
    protected void onProgress(String file, long position) {
        // Called by the ticker every second while playing, so the cache keeps the latest position
        // of the file.
        if (cache != null && file != null)
            cache.setInt(file, (int) position);
        sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) position)
                .putExtra(EXTRA + "FILE", file));
    }

    /** Reports a new now-playing text. */
    protected void onProgramChanged(String text) {
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    /** The player is gone: audio focus is given back. */
    protected void onPlaybackReleased() {
        if (audioFocusHelper != null)
            audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper);
        focusState = FocusState.NoFocusNoDuck;
    }

    private void releasePlayer() {
        // The ticker is removed before the release, so it cannot query a released player.
        handler.removeCallbacks(progressTicker);
        if (controller != null) {
            controller.prepared = false;
            controller.player.release();
            controller = null;
            onPlaybackReleased();
        }
    }

    void requestAudioFocus() {
        // Focus is requested only when not already held. A denied request leaves the state
        // unchanged, and playback still goes on.
        if (focusState != FocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
            focusState = FocusState.Focused;
    }

    /** Focus lost: duck when allowed, else pause until it comes back. */
    @Override
    public void onToggle(boolean canDuck) {
        // The state is set first, so a later startPlayer applies the matching volume.
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        if (canDuck) {
            // Only a prepared player is turned down here; an unprepared one gets the ducked volume
            // from startPlayer.
            if (isReady())
                controller.player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (isPlaying()) {
            // pause(false) marks the pause as caused by focus loss, so onDismiss will resume
            // playback.
            pause(false);
        }
    }

    /** Focus regained. */
    @Override
    public void onDismiss() {
        focusState = FocusState.Focused;
        if (isReady())
            controller.player.setVolume(1f, 1f);
        // Playback resumes only when the pause came from losing focus; the flag is cleared either
        // way.
        if (resumeOnFocusGain && isPaused())
            resume();
        resumeOnFocusGain = false;
    }

    /** Shows the text in the service's foreground notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 on, a notification needs a channel; it is created once and found on later
        // calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the playlist's screen when one is named, and the app's
        // launch activity otherwise.
        if (playlist != null && playlist.className != null)
            open = new Intent().setClassName(this, playlist.className);
        // FLAG_UPDATE_CURRENT replaces the earlier PendingIntent with the same request code;
        // FLAG_IMMUTABLE is added only from Android 6, where it exists.
        PendingIntent content = PendingIntent.getActivity(this, getServiceId(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the shown notification, so each
        // update only changes its text; stop removes it.
        startForeground(getNotificationId(), notification);
    }
}
