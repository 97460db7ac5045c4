package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of Playlists. Uses an internal queue to
 * perform requested actions asynchronously.
 */
public class Podcast8882_PlaylistManager extends IntentService {
    // Fields
    /**
     * Playlist, loaded or expanded, currently held in the cache.
     */
    private static Playlist currentPlaylist;
    /**
     * Status of current action.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Cancelled status of current action.
     */
    private volatile boolean cancelled = false;
    /**
     * Playlist Loader used to load or save Playlists.
     */
    private volatile Playlist.FileHandler playlistLoader;
    /**
     * Playlist Expander used to expand Playlists.
     */
    private volatile Playlist.Expander playlistExpander;

    /**
     * The name passed to super names the service's worker thread.
     */
    public Podcast8882_PlaylistManager() {
        super("Podcast8882_PlaylistManager");
    }

    // Methods
    /**
     * @return Loaded or expanded Playlist from the cache.
     */
    static Playlist getCurrentPlaylist() {
        // The cache is static, so it outlives each service instance while the process lives. It
        // stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * @param context Context from which to retrieve SharedPreferences.
     * @return Last recorded status from the SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so code outside the service
        // sees the last value written by setStatus. It returns UNKNOWN when nothing is stored, and
        // valueOf throws IllegalArgumentException if the stored name is not a constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one used in setStatus.
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the Playlist in the cache directly.
     * @param playlist Playlist to hold in cache.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param context Context from which to retrieve SharedPreferences.
     * @return True if the last recorded status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context from which to retrieve SharedPreferences.
     * @return True if the last recorded status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context from which to retrieve SharedPreferences.
     * @return True if the last recorded status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a Playlist.
     * @param filename Filename of the loaded Playlist.
     * @param maxAgeMillisecs Max age allowed for a loaded Playlist (if the
     *     loaded playlist is older (or the current time is before the time
     *     it was loaded), the playlist is considered "stale.")
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is kept in a volatile field so onStartCommand and onDestroy can cancel it
        // from the main thread.
        playlistLoader = new Playlist.FileHandler();
        if (playlistLoader == null) {
            // Error instantiating Playlist Loader
        } else {
            // FileNotFoundException must be caught before IOException because it is a subclass.
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                long nowTime = System.currentTimeMillis();

                // Try loading playlist from a file
                playlistLoader.load(this, filename);

                // When the loader is cancelled, status stays LOADING, and when it has failed it is
                // ERROR_LOADING. Null is returned and the caller decides which broadcast to send.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check if a valid Playlist was built (or it has expired)
                    long playlistTime = playlistLoader.timestamp;
                    long playlistAgeMillisecs = nowTime - playlistTime;
                    // A negative max age turns the check off, and 0 forces a reload. A negative age,
                    // from a timestamp in the future, also counts as stale. For example, with a max
                    // of 86400000 a playlist saved 25 hours ago (age 90000000) is STALE.
                    if (maxAgeMillisecs >= 0 &&
                            (playlistAgeMillisecs < 0 ||
                             playlistAgeMillisecs > maxAgeMillisecs)) {
                        // Expired, return null and mark the status to be STALE
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build Playlist from loader
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fe) {
                // Playlist not saved to a file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Error reading Playlist from file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a Playlist.
     * @param playlist Playlist to save.
     * @param filename Filename of the loaded Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Without a playlist or filename nothing is written, and only ERROR_SAVING is set and
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast info to receivers that there was an error saving playlist.
            broadcastError(filename, null);
        } else {
            // SAVING is set here as well because the EXPAND path calls this directly. While status
            // is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // This loader replaces any loader left in the field by an earlier LOAD.
            playlistLoader = new Playlist.FileHandler(playlist);

            if (playlistLoader == null) {
                // Loader could not be created.
            } else {
                try {
                    // Create playlist for saving.
                    playlistLoader.save(this, filename);

                    // Broadcast info to receivers that new playlist has been saved.
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is set before the broadcast, so receivers reading getStatus already
                    // see it.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_SAVED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // Error writing Playlist to file
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Broadcast info to receivers that there was an error saving playlist.
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status of the current Load or Expand operation.
     * @param status Current status of the operation.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and onDestroy read it. The persisted
        // copy is what the static getters read, and commit writes it synchronously.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor =
                (preferences == null) ? null : preferences.edit();
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * Broadcasts the current status as an error.
     * @param filename Filename.
     * @param playlistId Playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is the current field value, so callers set the error status before
        // calling this.
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.ERROR")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent
                    .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels any running load or expand operation.
     */
    @Override
    public void onDestroy() {
        // A load is not cancelled while a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     * @param intent Intent describing the requested action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in order, on the single worker thread. A null intent
        // is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME");
                // The default max age is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev137436.app381591.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is only ever set, never cleared. Once a CANCEL arrives,
                    // this instance reports every later LOAD as CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast info to receivers that the playlist has been loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_LOADED")
                                .addCategory("android.intent.category.DEFAULT");
                        // The cache changes only on success, and status is already FRESH from
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast info to receivers that the playlist has not been loaded.
                        Intent broadcastIntent = new Intent();
                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent
                                .setAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                                .addCategory("android.intent.category.DEFAULT")
                                .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.STATUS", status.name())
                                .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever is cached, so it needs an earlier LOAD or
                // setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist. Valid array ids are a precondition.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app381591.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app381591.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app381591.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename with the flag set still
                    // requests a save. savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev137436.app381591.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored before expanding so a CANCEL can reach it
                            // mid-run.
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Expander expander = playlistExpander;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancellation detected after expand returns takes priority over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast info to receivers that the playlist has been expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                                .addCategory("android.intent.category.DEFAULT");
                        // The cache is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent
                                .putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        // The save runs on the same worker thread after the EXPANDED broadcast.
                        // Status then moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancelled expand was already reported as CANCELLED_EXPANDING above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is cached. An empty cache ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Handles the CANCEL action immediately, before it reaches the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // a queued LOAD or EXPAND is still running.
        if (intent != null && "com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service quits its worker looper. The current intent finishes, but
            // queued intents that have not started are dropped.
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
