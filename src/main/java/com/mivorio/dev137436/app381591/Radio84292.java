/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService. onStart binds AudioService and AudioCacheService and
 * registers receivers for playback, ringtone and playlist-manager broadcasts. onStop saves the
 * playlist, cancels cache syncing, unbinds both services and unregisters the receivers. The
 * playlist is built from resource arrays or, when it is expandable, loaded or expanded by
 * Radio84292_PlaylistManager and handed back through that class's static current playlist.
 * Context-menu actions share tracks, set tones through SetRingtoneService after permission
 * prompts, manage cached downloads, or fetch track details in the background into a dialog.
 */
package com.mivorio.dev137436.app381591;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own button, row-click, row-context-menu and AudioListCallbacks
 * listener. refreshList passes this same instance three times to the PlaylistAdapter constructor,
 * so the adapter's callbacks all land in the methods of this class.
 */
public class Radio84292 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener,
        AudioListCallbacks.OnTrackInfoListener, AudioListCallbacks.OnStateListener {
    /**
     * When true, the next player connection plays track 0. refreshList also plays track 0, but
     * only if the service is stopped or is paused on another playlist. Both paths reset the flag
     * to false, and onCreate clears it on every creation.
     */
    private boolean pendingAutoPlay;

    /**
     * Set in onCreate from R.id.recycler. onClick, playTrack and the receivers call getAdapter()
     * on it without a null check, so the layout must contain that view before any of them run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It can be swapped for the service's own instance when the two
     * are isSameAs, or for the manager's loaded or expanded playlist. Code should therefore read
     * the field each time rather than keep a reference to an older instance.
     */
    private Playlist playlist;

    /**
     * Decided by Playlist.isExpandable from the track-type and file arrays. When true, the
     * playlist goes through the manager: it is loaded in onCreate and onRestart and saved in
     * onStop. When false, it is built directly from resources.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string when playback stops
     * or new now-playing text arrives.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once it has found the refresh item. The flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     * onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;


    /**
     * -1 until onCreate asks AppUtils for it. It is used to build the app-title fallback for share
     * text.
     */
    int appNameResId = -1;

    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Tone request waiting for a permission step. Codes 1, 2 and 3 mean ringtone, notification and
     * alarm; they match the context-menu groups and the permission request codes. -1 in both
     * fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced on every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private CacheStore cacheStore;
    private Toast toast = null;
    /**
     * Tint for the icons and the text, replaced by applyColorTheme. toolbarThemeColor receives a
     * contrasting color derived from it.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarThemeColor = 0xdfffffff;

    /**
     * serviceBound is set by the connection callback. serviceBinding is set when bindService is
     * called and stays true until onStop. Either flag keeps onStart and playTrack from binding
     * again, and either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Assigned only in onServiceConnected and nulled in onDestroy. onStop and
     * onServiceDisconnected leave it in place, so most uses test it for null rather than testing
     * the binding flags.
     */
    private AudioService audioService;

    /**
     * True from the cache connection callback until onStop or a disconnect. onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Started on every cache connection and cancelled in onStop, so that it stops touching the
     * cache once the screen leaves view.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Gates for the tone and share context-menu entries. onContextItemSelected checks the same
     * flag again before it acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Define whether sharing is allowed
    private boolean shareMenuShown = true;

    /**
     * Phase of the pause blinker. The next tick shows the time view when this is true and hides it
     * when false, then flips the value.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread. Track-info results and errors are posted
     * through it so that their UI work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info text. It is saved as TrackInfoScrollY, applied after
     * layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the track-info dialog. onTrackInfoLoaded fills these fields, and they are
     * saved and restored across recreation. An empty or null field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details dialog 3 will fetch. It is saved as a parcelable so that a recreated
     * screen knows a fetch was under way. It is cleared when the task ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataCallback trackInfoTask;
    /**
     * A live-stream URI that onPrepareDialog does not fetch again. volatile makes a write from any
     * thread visible to the main thread. The value is saved and restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * True while dialog 2 should show results. Its OK button and its cancel clear it, and
     * onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Binding finishes asynchronously, so this is the first point where audioService can be
        // used. The binder's serviceReference may yield null, and every step below allows for that.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI refresh runs before the playlist handling below, so it reflects whatever list
            // the service held when the connection arrived.
            updatePlaybackUi();
            // If the service is already paused on this playlist, the elapsed time starts blinking
            // at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Update with playlist from audio service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's list. Autoplay is switched off so
                // that handing the list over does not start playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Update audio service playlist
                    audioService.setPlaylist(playlist);
                    // This screen hands the service player type 3 everywhere, both in the
                    // playerMode field and in the PLAYER_TYPE extra. Keep the two in step.
                    audioService.playerMode = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both lists describe the same playlist, this screen adopts the service's
                    // instance so that its current index and playback state match the service, and
                    // the adapter is repointed to it. A different non-empty service list is left
                    // alone.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerMode = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Autoplay happens only here, after the list has been handed over. playTrack needs
                // audioService, and it sends the play intent with this screen's playlist.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the sync task is created, so every lookup the task
            // makes runs against that file.
            audioCacheService.selectFile("Radio84292_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's playlist and both services through this field from
            // its worker thread. execute runs doInBackground off the main thread and then
            // onPostExecute back on it.
            cacheSyncTask.activity = Radio84292.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheStore belongs to a live connection and is dropped with it.
            cacheStore = null;
        }
    };

    // Toggles the visibility of the elapsed time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting from blinkOn false, the first tick hides the time, the second shows it, and
            // the pattern repeats on every tick. A missing time view skips the tick without
            // flipping the phase.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private static boolean initialized = true;

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later only while the
     * service is playing, so pausing or stopping ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when there is one, and otherwise
                        // through the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.formatTime(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles this playlist's cache entries with the files on disk and with the player state.
     * It returns whether anything changed, so that the list is redrawn. The raw AsyncTask takes an
     * Object array and returns an Object, which holds a Boolean here.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads all activity state through
         * this field.
         */
        Radio84292 activity;

        protected final void onCancelled() {
        }

        /**
         * Runs on a worker thread and reads activity fields, such as playlist and audioService,
         * that the main thread can change while it runs.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made during the run takes
                // effect on the next sync.
                boolean allowCache = CachePrefs.isEnabled();
                boolean backgroundDownload = CachePrefs.isBackgroundDownloadEnabled();
                if (activity.audioService != null) {
                    // Only a service that is on this same playlist has a meaningful current item.
                    // Otherwise AudioItem.empty() is compared instead, and haveTrack keeps the
                    // current-item branches off.
                    boolean haveTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = haveTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on every row, so a cancel from onStop ends it
                    // between two items.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Only URIs the cache already knows are reconciled here; other items
                            // skip this block.
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean clearDownloaded = false;
                                    // A downloaded flag survives only when caching is allowed and
                                    // the file still exists at getString(uri). A null or
                                    // empty URI counts as missing. Clearing the flag is recorded
                                    // as a change so the list redraws.
                                    if (!allowCache) {
                                        clearDownloaded = true;
                                    }
                                    else {
                                        if (activity.audioCacheService != null && trackUri != null
                                                && trackUri.length() > 0
                                                && new File(activity.audioCacheService.getString(trackUri))
                                                        .exists()) {
                                        }
                                        else {
                                            clearDownloaded = true;
                                        }
                                    }
                                    if (clearDownloaded) {
                                        activity.audioCacheService.setBoolean(trackUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Priority priority = cacheItem.priority;
                                // Queued entries start a background download without autoplay.
                                // This happens only when CachePrefs.isBackgroundDownloadEnabled() is true and the
                                // item is downloadable and not a live stream.
                                if (backgroundDownload && priority == CacheItem.Priority.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (priority == CacheItem.Priority.PLAYING
                                        || priority == CacheItem.Priority.STREAMING) {
                                    if (!haveTrack || !itemIsCurrent) {
                                        activity.audioCacheService.setPriority(trackUri, CacheItem.Priority.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This branch runs even for items without a cache entry. A playing
                            // current item becomes STREAMING or PLAYING, depending on isStreaming.
                            // A paused one becomes PAUSED. A stopped one is left unchanged.
                            if (haveTrack && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setPriority(trackUri, CacheItem.Priority.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setPriority(trackUri, CacheItem.Priority.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setPriority(trackUri, CacheItem.Priority.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player connection, only the downloaded flags are checked, and
                    // priorities stay as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean clearDownloaded = false;
                                    if (!allowCache) {
                                        clearDownloaded = true;
                                    }
                                    else {
                                        if (activity.audioCacheService != null && trackUri != null
                                                && trackUri.length() > 0
                                                && new File(activity.audioCacheService.getString(trackUri))
                                                        .exists()) {
                                        }
                                        else {
                                            clearDownloaded = true;
                                        }
                                    }
                                    if (clearDownloaded) {
                                        activity.audioCacheService.setBoolean(trackUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. The list is redrawn only for a run that finished without being
         * cancelled and changed something.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, which gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code and the row position as its item id, and
        // onContextItemSelected reads both back. An invalid position gets no entries at all.
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only for a row that has an item. The tone and
                // share entries are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their flags.
            if ((this.ringtoneAllowed) && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets themeColor from the given color, or from the toolbar theme's text color when given -1,
     * then tints the play, pause and stop icons and the title and time text. If the theme cannot
     * be resolved, themeColor keeps its previous value. Because -1 is also the int value of opaque
     * white, a white color passed in takes the theme path.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            // Failed to get color, so we'll use the one from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, toolbarTheme));
            }
        }
        else {
            themeColor = color;
        }
        // toolbarThemeColor starts equal to themeColor and is replaced by a contrasting color when
        // the toolbar theme resolves.
        toolbarThemeColor = themeColor;

        // Get toolbar_theme so we can get primary color
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarThemeColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColors(this, toolbarTheme),
                    themeColor);
        }

        // Update music control icons etc
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping its current track where
     * possible. Callers assign the playlist field first, so the isEqualTo check compares the
     * service's list with the new one. A service list that is neither equal to nor isSameAs the
     * new list is kept, and the method returns without touching the service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // Update audio service playlist
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {

                    // Only replace the service playlist if it is actually the same one
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Try to keep the position of the currently playing track
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // If we haven't got a valid index, use the currently playing item,
                    // if there is one
                    if ((newIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();

                        // If we have a valid track, try to use its index in the new playlist
                        if (item != null) {
                            // The current item is looked up by item first and by URI second. For
                            // example, a track at index 4 in the old list and index 6 in the new
                            // one gives 6. A track that both lookups miss leaves -1.
                            newIndex = newPlaylist.indexOfItem(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Record playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // This line is also reached when the service has no playlist. In that case the new
            // list is handed over without index mapping or a copied state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 3;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now granted, a pending tone request moves on to the storage-permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Check if user granted permission to write settings
            if (canWriteSettings()) {
                // Do we have a pending request?
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Retry the set as
                    requestSetAsPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control buttons. Most actions need a bound service and do nothing before the
        // connection arrives.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's list and starts the play action tagged
                    // with player type 3. It starts at the list's current index, or at index 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlayMode current = getPlaylistMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (current == Playlist.PlayMode.SEQUENTIAL) {
                    String label = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, label);
                }
                else {
                    String label = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, label);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String label;
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist
                // the current mode counts as OFF, so the tap selects ONE_TRACK.
                Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
                    case OFF:
                        label = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, label);
                        break;
                    case ONE_TRACK:
                        label = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, label);
                        break;
                    case ALL_TRACKS:
                        label = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, label);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        // The item id carries the row position and the group id carries the action. An id of -1
        // goes to super. Any listed group reports handled, even when its guard stops it from
        // acting.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Tone groups first need WRITE_SETTINGS, which is granted on a system settings
                    // screen. When it is already granted, the flow goes straight on to the storage
                    // permission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist == null) {
                            Toast errorToast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                        else {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem == null) {
                                Toast errorToast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                            else {
                                // The label comes from getTrackLabel; the app-title fallback
                                // applies only when that text is empty.
                                String label = getTrackLabel(trackItem);

                                // Give label something even if title is empty
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            AppUtils.getAppTitle(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                        }

                        // Share now
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Storing the item and showing dialog 3 starts the fetch, because
                            // onPrepareDialog(3) reads pendingTrackInfoItem and launches the task.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            // Download-and-play needs a downloadable item that is not a live
                            // stream. Without a bound cache service, the request goes as a
                            // DOWNLOAD intent whose AUTOPLAY extra matches the last download
                            // argument used in the bound case.
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {

                                        // Let the cache service download and play the track
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev137436.app381591.extra.FROM_URI",
                                                trackItem.uri);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev137436.app381591.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                    else {

                                        audioCacheService.download(trackItem.uri, false, true);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            // Same checks as group 11, but with AUTOPLAY false, so the track is
                            // only downloaded.
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {

                                        // Let the cache service download the track
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev137436.app381591.extra.FROM_URI",
                                                trackItem.uri);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                    else {

                                        audioCacheService.download(trackItem.uri, false, false);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one, this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's active row of this playlist;
                        // for any other row the entry does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isActiveIndex(position)) {
                            audioService.playerMode = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isActiveIndex(position)) {
                            audioService.playerMode = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isActiveIndex(position)) {
                            audioService.playerMode = 3;
                            audioService.setAutoPlay(false);
                            // For the service's current track, group 18 seeks to 0 and resets its
                            // saved position. For other rows only the saved position is reset, and
                            // only through a bound cache service. The list redraws only if one of
                            // these happened.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setInt(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setInt(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete downloaded file
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent carries the URI to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                            else {
                                // Let the cache service delete it
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev137436.app381591.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI",
                                        trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super, and its answer is returned as is.
                    return (super.onContextItemSelected(menuItem));
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and restores saved state, then obtains the playlist. Expandable
        // lists are requested from the manager; others are built from resources at once. The
        // manager is not asked again while it is already loading or expanding.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio84292_activity_title);

        // Stub for controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up, because
        // the play, pause and stop views live in that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {

                // Controls were not inflated. Hide the entire controls section
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Check for saved state
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState. A pending item or a visible dialog marks a
            // track-info flow that is still in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status line is shown at once, instead of waiting for the next
                // broadcast.
                this.setTrackTitle(statusText);
            }
            this.progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // Load or build the playlist unless the playlist manager is already busy
        if (!Radio84292_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84292_track_types,
                    R.array.Radio84292_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, which is one day. 0 is passed instead while a
                // track-info dialog is showing or being fetched.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create and get the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageName = "Radio84292/radio_playlist_381591_137436_84292";
                // The four arrays give the file, title, description and type of each track. The
                // builder's storage name, modes and owner class are set alongside them.
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .withResources(this, R.array.Radio84292_track_files,
                                R.array.Radio84292_track_titles, R.array.Radio84292_track_descriptions,
                                R.array.Radio84292_track_types);
                tracksBuilder.origin = Playlist.ItemSource.AUTOMATIC;
                tracksBuilder.playMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();

                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        }
        else {

            // We are currently expanding or loading.
            // If we haven't been initialized, re-initialize
            if (savedInstanceState == null) {
                // Without saved state, the flags are recomputed so that the refresh item is
                // offered; with saved state, the restored values stand. The spinner is shown only
                // while the manager is expanding.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84292_track_types,
                        R.array.Radio84292_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Radio84292_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Set volume to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies colors.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows fetched track details and dialog 3 shows fetch progress. onPrepareDialog
        // fills dialog 2 or starts dialog 3's fetch each time one of them is shown.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = infoDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task, clears the pending item and
                // removes dialog 3. The next request therefore builds a fresh dialog and fetches
                // again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get menu inflater
        MenuInflater menuInflater = getMenuInflater();

        // Load the menu
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set show-as-action and icon for share menu: careful here because not all
        // layout
        // types have a share menu!
        MenuItem shareMenuItem;
        // When sharing is shown, the item is pinned to the action bar with the share icon;
        // otherwise it is removed.
        if (this.shareMenuShown) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            // Sharing is not allowed, so remove the menu item
            menu.removeItem(R.id.share);
        }

        // Keep the 'refresh' item only if the playlist can be refreshed
        if (needRefreshAction) {
            // The refresh item is kept so that showRefreshAction can put the spinner on it. A
            // spinner requested before the menu existed is applied now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding and receiver removal happen in onStop. Destruction only stops the metadata
        // task and drops references.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // With an active service, the text is the now-playing line, skipped when it is
                // empty or equals the no_track string, followed by the current item's URI when
                // that is shareable. For example, now-playing text Morning Show gives the
                // listening_to string for Morning Show, a space, then the URI. Otherwise the
                // playlist's current track label is used.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String streamName = audioService.getNowPlayingText();
                    if (streamName != null && streamName.length() > 0
                            && !streamName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, streamName);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = getTrackLabel(item);
                }
                // Give text something even if the track title is empty
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so super also receives the item after
                // the mode has changed.
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(menuItem));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll position and the playback index so that refreshList can scroll
        // back after recreation.
        savePosition();
        // retainingInstance is cleared on every pause and set again only by
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true. Each optional section's heading,
        // rule and text are shown or hidden together, depending on whether its field is non-empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    // Set title
                    TextView trackTitleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (trackTitleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleTextView.setText(trackInfoTitle);
                        }
                        else {
                            trackTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast info
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out the new text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts one of three fetches, depending on the item's kind: URL info for
            // live streams, metadata from an asset file descriptor for assets, and stream info for
            // other URIs. Each task is stored in trackInfoTask so that it can be cancelled.
            final AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl is not fetched again, and its
                    // basic item info is shown with ShoutcastInfo.empty(). A null URI takes the
                    // same path.
                    if (isDifferentFromLastBadUrl(currentItem.uri)) {
                        // Handle HTML file
                        UrlInfoCallback callback = new UrlInfoCallback(this,
                                currentItem);

                        UrlInfoTask task = new UrlInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {
                                currentItem.uri
                        });
                    }
                    else {

                        // No extra data available - display the basic info from the item
                        onTrackInfoLoaded(currentItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, currentItem);

                    if (currentItem.isAsset()) {

                        // File
                        MetadataLoader metadataLoader = new MetadataLoader(
                                streamInfoCallback);
                        this.trackInfoTask = metadataLoader;

                        try {
                            String filename = currentItem.uri;
                            // The asset path joins the playlist folder and the file name with a
                            // slash. Folder tracks and file a.mp3 give tracks/a.mp3; a null or
                            // empty folder gives a.mp3.
                            String folder = playlist.folder;
                            String path;
                            if (folder == null || "".equals(folder)) {
                                path = filename;
                            }
                            else {
                                path = folder
                                        + "/" + filename;
                            }

                            // getAssets().openFd throws IOException when the asset cannot be
                            // opened as a descriptor, for example when it is missing or stored
                            // compressed; the catch below handles that case.
                            metadataLoader.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e) {
                            // Notify of errors that involve opening the file
                            e.printStackTrace();
                            // Opening the asset failed, so the fetch state is cleared. The error
                            // handler is posted so that it runs after the dialog preparation
                            // returns.
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            final Handler h = this.handler;
                            if (h != null) {
                                h.post(new IoErrorHandler(this, currentItem));
                            }
                        }
                    }
                    else {

                        // Stream
                        StreamInfoTask task = new StreamInfoTask(streamInfoCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {
                                currentItem.uri
                        });
                    }
                }
            }
            else {
                // Unexpectedly, no pending track
                final Handler h = this.handler;
                // Dialog 3 was shown without a pending item. The report is posted rather than run
                // inside dialog preparation.
                if (h != null) {
                    h.post(new NoItemReporter(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[],
            int[] grantResults) {
        // Request codes 1 to 3 are the tone types from requestSetAsPermission. A grant sets the
        // tone for pendingTrackIndex; a denial does nothing. The pending request is cleared after
        // any result, including codes that super handles.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Let super handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart. An EXPANDED status expands
        // again, a SAVED status reloads with a one-day maximum age, and any other status leaves
        // the list as it is.
        if (this.playlistExpandable) {

            AdBannerHelper.onActivityRestart();
            PlaylistStatus status = Radio84292_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save current details
        if (pendingTrackInfoItem != null) {
            // These keys match the ones read in onCreate.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // TrackInfoScrollY is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is asynchronous, and audioService becomes usable in
        // playerConnection.onServiceConnected. The START intent carries player type 3, the same
        // value the screen gives the service elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app381591.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever the last connection has not reported in; its
        // callback starts the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev137436.app381591.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver to react to changes in playback state
        IntentFilter playbackFilter;
        // Each receiver is registered at most once per start, and onStop removes and nulls it. The
        // null checks therefore prevent a double registration.
        if (audioStateReceiver == null) {
            playbackFilter = new IntentFilter("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app381591.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app381591.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app381591.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app381591.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, playbackFilter);
            }
        }

        // Register for SetRingtoneService events
        IntentFilter ringtoneServiceFilter;
        if (ringtoneReceiver == null) {

            ringtoneServiceFilter = new IntentFilter(
                    "com.mivorio.dev137436.app381591.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev137436.app381591.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        // Register for playlist manager service events
        IntentFilter playlistServiceFilter;
        if (playlistReceiver == null) {

            playlistServiceFilter = new IntentFilter(
                    "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter
                    .addAction("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction(
                    "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction(
                    "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction(
                    "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistServiceFilter);
            }
        }

        // Refresh the playback display
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist to disk
        if (playlistExpandable && !Radio84292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop ongoing cache sync, if there is one
        if (cacheSyncTask != null) {
            // The sync task is cancelled before the cache connection goes, because its loop reads
            // the cache service field.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind audio service
        if (serviceBound || serviceBinding) {
            // The flags guard unbindService, which throws IllegalArgumentException for a
            // connection that was never bound.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that the next lookup finds them again. A null trackTitleView
        // also lets updatePlaybackUi fetch the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch, so the controls keep their background. textColor is passed on
        // either way, and applyColorTheme treats -1 as "use the theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager, the device is treated as having telephony; only
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony = true;
        if (tm != null) {
            telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to the labels used in messages; any other value
        // throws IllegalArgumentException.
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private boolean isDifferentFromLastBadUrl(String currentLink) {
        // A null URI is never different, so it is not fetched. Any non-null URI other than
        // lastBadUrl is.
        return currentLink != null && !currentLink.equals(lastBadUrl);
    }

    private boolean isPlayingThisPlaylist() {
        // "This playlist" means isSameAs against the service's playlist, not the same
        // instance.
        return (audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON playlist, with maxAge ms as its
        // MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.LOAD",
                null, this,
                Radio84292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME",
                "Radio84292_playlist.json");
        intent.putExtra(
                "com.mivorio.dev137436.app381591.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /** A track-info load has ended: its task and pending item are cleared. */
    void resetTrackDisplay() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** New track-info fields: the dialog starts at the top. */
    void refreshTrackDisplay() {
        trackInfoScrollY = 0;
    }

    /** The track-info dialog is built afresh for the next item. */
    void prepareTrackDialog() {
        removeDialog(2);
    }

    void onTrackInfoLoaded(final AudioItem item,
            final ShoutcastInfo info) {
        // Stores the fetch result for dialog 2 and shows it. The fields are written inside a
        // posted runnable, so the dialog swap and all view work run on the handler's thread,
        // whatever thread delivers the result.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        final Handler h = this.handler;
        if (h != null) {
            h.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity and marks a result with no
                    // extra data. In that case the title is the item title alone and the server
                    // section is empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // OK
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title adds two line separators, so the dialog shows the item
                            // title, a blank line, then the song.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Five lines follow: online or offline depending on a nonzero status, then
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        // Not OK
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, which hides their sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Start at top
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog(2)
                    // fills the view only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBadUrl(item.uri);
                }
            });
        }
    }

    private void playTrack(int index) {
        // Moves this screen's current index, then plays the row only if the adapter's list has an
        // item at that index and a service is connected. The item is read through the adapter's
        // playlist, which may be a different instance from the field.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            if (adapter.playlist == null) {
                item = null;
            }
            else {
                item = adapter.playlist.getItem(index);
            }
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", index);
            startService(intent);

            // Redisplay the track title
            trackTitleView = null;

            // If the service is not yet bound, the play intent doubles as the bind intent.
            // Otherwise the UI is refreshed now, and because trackTitleView was cleared, the title
            // is fetched again.
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void requestSetAsPermission(int requestType, int trackIndex) {
        // Records the request so that a later permission result can finish it, then checks
        // WRITE_EXTERNAL_STORAGE. If that permission is already granted, the tone is set at once
        // and the record is cleared. Otherwise the system request uses the type as its request
        // code, and onRequestPermissionsResult finishes the job.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After an earlier denial, a confirm dialog explains the request first. OK
                // requests the permission again; Cancel or dismissing drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User wants to retry - request the permission again
                                        ActivityCompat.requestPermissions(Radio84292.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User does not want to retry - cancel the action
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                // User does not want to retry - cancel the action
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio84292.this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestType);
            }
        }
        else {

            // Permission has already been granted
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Asks for confirmation, then opens the system write-settings page for this package with
        // request code 50, and onActivityResult resumes from there. Declining clears the pending
        // request.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User wants to retry - show the settings page
                                Intent intent;
                                intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app381591"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User does not want to retry - cancel the action
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // User does not want to retry - cancel the action
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static current-playlist slot, so the list is
        // placed there before the SAVE intent starts. The intent itself carries only the file
        // name.
        Intent saveIntent = new Intent("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.SAVE",
                null, this,
                Radio84292_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME",
                "Radio84292_playlist.json");
        Radio84292_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void savePosition() {
        // Stores the first fully visible row in this activity's private preferences, and also the
        // playlist's playback state name and current index when there is a playlist. commit writes
        // synchronously, so the values are stored before this method returns.
        if (layoutManager != null) {

            // Get the index of the first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, as with an empty list) is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
                if (sharedEditor != null) {

                    sharedEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        sharedEditor.putString("playerState", playlist.playbackState.name());
                        sharedEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sharedEditor.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by its button argument; dismissing
        // the dialog calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void setAsRingtone(final int position, final int ringtoneType) {
        // Checks, in order, that external storage is mounted, that there is a playlist, that the
        // position is valid, that the item is not a live stream and, for ringtones, that the
        // device has telephony. Each failure shows a toast. Otherwise SetRingtoneService receives
        // the item, the folder and the type, and reports back through SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast notMountedToast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            notMountedToast.show();
        }
        else {
            AudioItem item = null;
            if (playlist == null) {
                Toast errorToast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                errorToast.show();
            }
            else {
                item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast errorToast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorToast.show();
                }
                else {
                    // Make sure it isn't a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // A ringtone cannot be set on a device without telephony
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app381591.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app381591.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app381591.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    private void showRefreshAction() {
        // Puts the progress view on the refresh item. If the menu has not been created yet, it
        // records the request for onCreateOptionsMenu instead.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the progress view and any deferred request, so a spinner requested before the
        // menu existed is dropped as well.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays and to save it
        // afterwards. A playlist with this screen's storage name, modes and owner class is placed
        // in the manager's slot before the intent starts. The answer arrives as PLAYLIST_EXPANDED,
        // or as ERROR with ERROR_EXPANDING, and both hide the spinner shown here.
        Intent intent = new Intent("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio84292_PlaylistManager.class);

        // Create and get the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageName = "Radio84292/radio_playlist_381591_137436_84292";
        builder.origin = Playlist.ItemSource.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio84292_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84292_track_files);
        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84292_track_titles);
        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84292_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84292_track_types);
        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME",
                "Radio84292_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private Playlist.PlayMode getPlaylistMode() {
        // A saved PLAYLIST_MODE name wins, and Playlist.PlayMode.valueOf throws
        // IllegalArgumentException for a name that is not a mode. Without a saved name, the mode
        // comes from this playlist, then from the service, then falls back to SEQUENTIAL.
        String savedMode = getSharedPreferences("com.mivorio.dev137436.app381591.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlayMode();
            }
            else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void refreshList() {
        // Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
        // keeps the same adapter instance. It then scrolls to the row saved by savePosition, or to
        // 0 if none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get position
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int index = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Pending autoplay starts the top track when the service is stopped, or is paused on
            // another playlist. Otherwise the flag is just cleared, so a paused track on this list
            // is not restarted.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play the top track if stopped, or if paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private String getTrackLabel(AudioItem item) {
        // Builds share text from the title, then album, year and details in brackets joined with
        // commas, then the URI when it is shareable. For example, title Song, album Album and
        // details Live give Song (Album, Live). An item without a title uses its URI alone. The
        // result is wrapped in the listening_to string.
        String label = "";
        if (item != null) {

            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackYear = item.year;
                String trackDetails = item.details;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                boolean hasDetails = trackDetails != null && trackDetails.length() > 0;

                label = trackTitle;
                if (hasAlbum || hasYear || hasDetails) {
                    label += " (";
                    if (hasAlbum) {
                        label += trackAlbum;
                        if (hasYear) {
                            label += ", " + trackYear;
                        }
                        if (hasDetails) {
                            label += ", " + trackDetails;
                        }
                    }
                    else if (hasYear) {
                        label += trackYear;
                        if (hasDetails) {
                            label += ", " + trackDetails;
                        }
                    }
                    else if (hasDetails) {
                        label += trackDetails;
                    }
                    label += ")";
                }
                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // Show 'now playing' text
        return getString(R.string.listening_to, label);
    }

    private void updateControls(boolean playing) {
        // Pause is shown and play hidden only while the service plays this playlist; otherwise
        // play is shown. The stop button is not touched.
        boolean playbackActive = playing && isPlayingThisPlaylist();

        // Update button visibility
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playbackActive) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playbackActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is on this playlist. The title is fetched only when
        // trackTitleView is null, which playTrack and onStop arrange, so a title set by broadcasts
        // is not overwritten on every call.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.isActive()) {

                // Show 'now playing' text
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.formatTime(pos));
                }
                else {
                    setTimeText("0:00");
                }

                // The progress loop starts only while playing, and it stops itself when playback
                // ends.
                if (audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                // An inactive service shows 0:00 without touching the title.
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84292_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances of this screen; isParentReachable queries it with the current
     * activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and to this playlist and stores it as REPEAT_MODE. A
        // non-empty message is shown as a toast; the null messages used by the options menu show
        // nothing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Persist it
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app381591.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Optionally show message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.PlayMode mode, String message) {
        // The mode goes to this playlist and to the service's playlist, which may be the same
        // instance. It is stored as PLAYLIST_MODE, which getPlaylistMode reads back first.
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        // Set the value on the service's playlist too
        if (audioPlaylist != null) {
            audioPlaylist.playMode = mode;
        }

        // Persist it
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app381591.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Optionally show message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the current
            // toast instead of queueing another one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is absent, so the text survives into the saved
        // state.
        statusText = text;
        if (this.trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and kept once found; every progress update writes
        // through it.
        if (this.timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates controls, title and time from AudioService broadcasts. It ignores every broadcast
     * unless the service is on this playlist, so playback of another list leaves this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE must name an AudioService.PlaybackState; Enum.valueOf throws for null
                    // or for an unknown name.
                    String stateName = intent.getStringExtra(
                            "com.mivorio.dev137436.app381591.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the now-playing text and the pause button, stops any
                        // blink with the time left visible, and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (titleBlinker != null) {
                                if (timeCurrentView != null) {
                                    titleBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            if (titleBlinker != null) {
                                if (timeCurrentView != null) {
                                    titleBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the blink; the time keeps its last value.
                        case Paused:
                            updateControls(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets progress, shows play, ends the blink, and blanks the
                            // title unless it already shows the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (titleBlinker != null) {
                                if (timeCurrentView != null) {
                                    titleBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so that the row icons follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app381591.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when it is absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev137436.app381591.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev137436.app381591.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                }
                else if ("com.mivorio.dev137436.app381591.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Show 'now playing' text
                    String streamName = intent
                            .getStringExtra("com.mivorio.dev137436.app381591.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. Non-empty text is blanked when the
                    // service is stopped and the title shows something other than no_track. For
                    // example, a station name that arrives while stopped leaves an empty title.
                    if (streamName == null || streamName.length() == 0) {
                        streamName = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                streamName = "";
                            }
                        }
                    }

                    setTrackTitle(streamName);

                }
                else if ("com.mivorio.dev137436.app381591.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                }
                else if ("com.mivorio.dev137436.app381591.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing message changes nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies results from the playlist manager. A loaded or expanded playlist replaces this
         * screen's list, a failed load falls back to expansion, and an expansion error hides the
         * spinner.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Take note of whether the audio service was playing the current playlist
                boolean serviceWasPlaying = false;
                // Taken before the list is replaced: true when the service has no list, or has one
                // that isSameAs the old list. A true value implies that audioService is non-null
                // below.
                if (audioService != null) {
                    serviceWasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                // A loaded list gets repeat OFF and the play mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode shuffleMode = getPlaylistMode();

                // Get the playlist the manager loaded
                Playlist loadedPlaylist = Radio84292_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    // When serviceWasPlaying is true, the service gets the new list below even if
                    // applyPlaylist returned early.
                    applyPlaylist(playlist);
                    refreshList();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    if (serviceWasPlaying) {
                        // Update audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {

                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the manager is asked to expand one instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Take note of whether the audio service was playing the current playlist
                boolean serviceWasPlaying = false;
                if (audioService != null) {
                    serviceWasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode shuffleMode = getPlaylistMode();

                // Get the playlist the manager expanded
                Playlist expandedPlaylist = Radio84292_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (serviceWasPlaying) {
                        // Update audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 3;
                    }
                }
                // The spinner is hidden whether or not the manager supplied a playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS must name a PlaylistStatus. Only ERROR_EXPANDING leads to an action,
                // which is hiding the spinner.
                String statusName = intent
                        .getStringExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Both ringtone results arrive here, and this screen takes no action on either.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app381591.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev137436.app381591.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

}
