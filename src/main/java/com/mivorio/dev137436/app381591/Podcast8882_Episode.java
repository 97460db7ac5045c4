/*
 * Shows one episode of a podcast playlist (title, date, description, position and cache status)
 * and lets the user play, pause, stream, download, cancel, delete, rewind and share it. onStart
 * binds to AudioService for playback and to AudioCacheService for download state and per-URI
 * resume positions, and registers three broadcast receivers; onStop saves the cache file, unbinds
 * both services and unregisters the receivers. The fields playlist and trackIndex identify the
 * shown episode, and most checks compare them with the service's playlist and currentIndex to
 * decide whether a broadcast or a control applies here. Broadcasts update the status text, the
 * play/pause buttons, the seek bar and the options menu through shared helper methods.
 */
package com.mivorio.dev137436.app381591;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app381591.AudioService.PlaybackState;
import com.mivorio.dev137436.app381591.CacheItem.Priority;

import java.util.Date;

public class Podcast8882_Episode extends MivorioActivity {
    /**
     * Click handler for the play button, and for the buttons container while nothing is playing.
     * It plays the shown track in playerMode, which onStart reloads from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button, and for the buttons container while playing;
     * updatePlayPauseButtons swaps which listener the container gets.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles playback broadcasts from AudioService. It is registered in onStart and unregistered
     * in onStop, so it only updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app381591.extra.CURRENT_ITEM");
                // State changes are applied only when they come from player type 2, the playlist's
                // current index is the shown track, and the broadcast's item matches the
                // playlist's current item. Anything else means another track or player is active,
                // and the else branch gives this screen a stopped look.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other string, including null.
                    PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        // Playing: syncWithService reloads duration and position from the service
                        // and restarts the one-second seek updater. The blink stops, and the
                        // cache's status for this URI is shown, falling back to PLAYING when the
                        // cache reports NONE.
                        syncWithService();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), Priority.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused: the current time label blinks until another state arrives, and
                        // the status reads PAUSED whatever the cache holds.
                        startBlink();
                        showCacheStatus(Priority.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped: the bar and the label return to 0:00, and the cache status is
                        // shown with STOPPED as the fallback, which showCacheStatus renders as
                        // empty text.
                        resetProgress();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), Priority.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing: "buffering" appears only for a downloadable item that is not
                        // yet cached. Local or already-cached items keep their previous status
                        // text.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.isCached(item.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (state == AudioService.PlaybackState.Playing) {
                        // Once playback starts, the goto-current menu entry is recomputed, because
                        // the playing track may now differ from the shown one.
                        updateGotoVisibility();
                    }
                } else {
                    // The broadcast is about another track or player, so this episode is shown as
                    // not playing: progress reset, play button visible, no blink.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev137436.app381591.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored unless their FILE extra is the shown episode's
                // URI. A matching position moves the bar and the label, and it is also stored in
                // the cache as this URI's resume position.
                String sentFileUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILE");
                if (isCurrentFile(sentFileUri)) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev137436.app381591.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again if onStop cleared the field.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(newPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setInt(sentFileUri, newPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app381591.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes.
            } else {
                if ("com.mivorio.dev137436.app381591.broadcast.TRACK_CHANGED".equals(action)) {
                    // The service moved to another index, and the screen follows it. An equal
                    // index is skipped so the views are not rebuilt for no change.
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != trackIndex) {
                        showTrack(newTrackIndex);
                    }
                } else if ("com.mivorio.dev137436.app381591.broadcast.ERROR".equals(action) && audioService != null) {
                    // Playback errors change the status only while the audio service is bound.
                    showCacheStatus(Priority.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Every branch except LOADED acts only when the URI extra
     * equals the shown episode's URI, and each one first rejects empty extras, because
     * getCurrentFileUri returns an empty string when no episode is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
                // LOADED refers to a cache file by name, and only this screen's file, the one
                // selected on connect and saved in onStop, refreshes the menu.
                if (filename != null && filename.equals("Podcast8882_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app381591.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    // The download is finished, so the progress bar is hidden; the view is looked
                    // up on first use.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                    // AUTOPLAY is true for downloads started with "download and play" or from
                    // playTrack's download route, so playback starts as soon as the file is in the
                    // cache.
                    boolean immediatePlay = intent.getBooleanExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
                    if (immediatePlay) {
                        Intent serviceIntent = new Intent("com.mivorio.dev137436.app381591.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showCacheStatus(Priority.PLAYING);
                        if (audioCache != null && playlist != null) {
                            // currentPosition stays -1 when the audio service is not bound. In
                            // that case only the PLAYING status is stored; otherwise the service's
                            // position is stored with it as the resume point.
                            int currentPosition = -1;
                            if (audioService != null) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                audioCache.setIntWithPriority(downloadURL, currentPosition, Priority.PLAYING);
                            } else {
                                audioCache.setPriority(downloadURL, Priority.PLAYING);
                            }
                        }
                        // The PLAY intent names the shown track and player type 2, the same values
                        // the state receiver filters on. startAndBind starts the service and binds
                        // only if it is not bound yet.
                        serviceIntent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
                        startAndBind(serviceIntent);
                    } else {
                        // Without autoplay, the file is marked DOWNLOADED and its position is
                        // stored the same way as in the autoplay branch.
                        showCacheStatus(Priority.DOWNLOADED);
                        if (audioCache != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                audioCache.setIntWithPriority(downloadURL, currentPosition, Priority.DOWNLOADED);
                            } else {
                                audioCache.setPriority(downloadURL, Priority.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    // A "deleted" message is shown first, and after 4.5 seconds the runnable
                    // replaces it with the status that fits the current playback, or the cache
                    // entry, and refreshes the menu. The runnable reads the fields when it runs,
                    // so if onStop has cleared both services by then, only the menu refresh has
                    // any effect.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(Priority.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(Priority.PAUSED);
                                    } else if (audioCache != null) {
                                        showCacheStatus(audioCache.getPriority(getCurrentFileUri()));
                                    }
                                } else if (audioCache != null) {
                                    showCacheStatus(audioCache.getPriority(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast8882_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    // A cancelled download shows the CANCELLED status text and hides the cancel
                    // entry.
                    showCacheStatus(Priority.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message format; a
                    // missing or empty one falls back to the generic ERROR status text.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        showCacheStatus(Priority.ERROR);
                    } else {
                        showStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String sentFileUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILE");
                if (sentFileUri != null && sentFileUri.length() > 0 && sentFileUri.equals(getCurrentFileUri())) {
                    // STATUS_CHANGE carries the file in FILE rather than FROM_URI. STATUS must be
                    // a Priority constant name for valueOf to succeed, and a null STATUS is
                    // ignored.
                    String cacheStateString = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.STATUS");
                    if (cacheStateString != null) {
                        showCacheStatus(Priority.valueOf(cacheStateString));
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, for the shown
     * episode's URI only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    long downloadSize = intent.getLongExtra("com.mivorio.dev137436.app381591.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev137436.app381591.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads "x of y" and the progress bar is shown;
                    // a total of 0 or less means the size is unknown, so only the bytes received
                    // so far are reported.
                    if (totalSize > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, downloadSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same conversion before going into the
                        // int-based ProgressBar, so progress and max stay on one scale.
                        int progress = TimeFormatter.toProgressValue(downloadSize);
                        int maxProgress = TimeFormatter.toProgressValue(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible until progress reaches max; at equality, the
                            // last chunk, it is hidden.
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatBytes(context, downloadSize, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress tick also refreshes the menu, so the download and cancel
                    // entries follow the cache state.
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    // A cancelled download hides the progress bar, in addition to showing the
                    // CANCELLED status.
                    showCacheStatus(Priority.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadURL = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
                if (downloadURL != null && downloadURL.length() > 0 && downloadURL.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        // A missing or empty message shows the generic ERROR status; otherwise the
                        // message is shown in the error_message format, and the progress bar is
                        // hidden either way.
                        showCacheStatus(Priority.ERROR);
                    } else {
                        showStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Static flag shared by all instances. When false, onCreateOptionsMenu's later passes and the
     * context menu offer no download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Position of this episode's parent class name in the resource array that matched in onCreate,
     * or -1 when no array contains it. showTrack passes it to AppUtils.getActivityTitle.
     */
    int parentClassIndex = -1;
    /**
     * These menu item fields are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every updater checks them first.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem gotoCurrentItem;
    /**
     * Looked up lazily and cleared in onStop. Its max is item.duration * 1000 in showTrack or the
     * service's duration in syncWithService, and its progress is exchanged with service positions
     * and with the cache's stored ints.
     */
    private SeekBar seekBar;
    /**
     * Palette color received in onToolbarSwatchReady, used as background for the controls and the
     * header.
     */
    private int toolbarColor;
    /**
     * Color used to tint the play/pause images and the time, status, track and date labels;
     * applyToolbarColor replaces it.
     */
    private int toolbarTint = -536870913;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, -1 until showTrack accepts one. It is saved under
     * "Track" and compared with the service's currentIndex everywhere.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share entry.
     */
    private boolean showShareItem = false;
    /**
     * Default route for play clicks and context item 15; onStart reloads it from preferences each
     * time.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created with the constructing thread's looper, and used for the delayed status restore after
     * a deletion.
     */
    private final Handler uiHandler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Visibility the next blink tick applies; every tick flips it.
     */
    private boolean blinkVisible;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                // INVISIBLE hides the label while keeping its space, so the layout does not jump
                // while paused.
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once per second. It reposts itself only while the service is
     * playing, so a pause or stop ends the loop, and syncWithService starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameList;
                boolean sameTrack;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    sameList = true;
                } else {
                    sameList = false;
                }
                // The bar follows the service only when the service holds the same playlist and is
                // on the shown index; otherwise this tick leaves the bar alone but still reposts
                // while playing.
                if (!sameList || audioService.currentIndex != trackIndex) {
                    sameTrack = false;
                } else {
                    sameTrack = true;
                }
                if (sameTrack) {
                    position = audioService.getPosition();
                    // Positions of 0 or less show as 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };
    /**
     * The "requested" flags are set when bindService is called, and the "bound" flags when the
     * connection arrives. onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean audioServiceBound;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private boolean serviceBindRequested;
    /**
     * The bound cache service, null until connected and after onStop. Many actions fall back to
     * sending an intent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCache;
    private AudioService audioService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service that may have been cleared; a null
            // result leaves audioServiceBound false and does nothing else.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                syncWithService();
                // With a playlist: an empty service gets ours in mode 2; the same list is adopted
                // from the service so that the current index and the state are shared; a different
                // list replaces the service's only when that list is not preparing, playing or
                // paused, so another list's active playback is not interrupted.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }
                    // The menu is rebuilt through onPrepareOptionsMenu, which recomputes the goto
                    // entry now that the service is known.
                    supportInvalidateOptionsMenu();
                    boolean serviceTrackMatches = false;
                    if (audioService != null) {
                        // The blink starts only when the service is paused on this exact item;
                        // every path returns here, so the adoption code below runs only without a
                        // playlist.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            serviceTrackMatches = true;
                        }
                        if (serviceTrackMatches && audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem currAudioItem = playlist.getCurrentItem();
                            if (currAudioItem != null && currAudioItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without a playlist of its own, the screen adopts the service's non-empty type-2
                // list if it belongs to this class, by exact class name or by containing its
                // shortName, and shows that list's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast8882_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.shortName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even if the reference was cleared, so onStop still unbinds.
            audioCache = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCache != null) {
                // Selects this screen's cache file, the same name the LOADED filter checks and
                // onStop saves.
                audioCache.selectFile("Podcast8882_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        // The stored resume position is applied only when the service is not on
                        // this track; when it is, syncWithService already shows the live position.
                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                                isCurrentTrack = true;
                            }
                            if (!isCurrentTrack) {
                                restoreResumePosition(currentItem.uri);
                            }
                        } else {
                            restoreResumePosition(currentItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast8882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int bestTextColor) {
        // -1 means no swatch was found, so the backgrounds keep their layout colors; the tint is
        // still applied below.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A bestTextColor of -1 makes applyToolbarColor fall back to the theme's text color.
        applyToolbarColor(bestTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String[] classNames;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast8882_activity_title);
        // Views are fetched once; a layout without play or pause simply skips their listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Searches the first class name array and then the hidden one for the entry that, prefixed
        // with getPackageName() and a dot, equals the parent's full class name. The labeled break
        // leaves both loops at the first hit, so the index is the position inside whichever array
        // matched. Example: entry "Podcast8882" at position 3 of the first array gives 3; no match
        // in either array leaves -1.
        if (this.parentClassIndex == -1) {
            int parentIndex = -1;
            search:
            for (int arrayResId : new int[]{R.array.activity_000_classes, R.array.hidden_activity_classes}) {
                classNames = getResources().getStringArray(arrayResId);
                String prefix = getPackageName() + ".";
                int length = classNames.length;
                int i = 0;
                while (i < length) {
                    String className = classNames[i];
                    if (!"com.mivorio.dev137436.app381591.Podcast8882".equals(prefix + className)) {
                        i++;
                    } else {
                        parentIndex = i;
                        break search;
                    }
                }
            }
            this.parentClassIndex = parentIndex;
        }
        // The restored index is kept even though the playlist is usually still null here; onStart
        // then shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // This runs only when a playlist is already held; otherwise onStart reads TRACK_INDEX from
        // the intent.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int playTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast8882_PlaylistManager.getCurrentPlaylist();
                showTrack(playTrackIndex);
            }
        }
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means the tint comes from the theme until a palette swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Applies one tint to the play/pause images and to five labels. -1 resolves the text color
     * from the toolbar_theme attribute and keeps the previous tint when that attribute resolves to
     * 0; any other value is used as given.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, themeId));
            }
        } else {
            this.toolbarTint = toolbarColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarTint, Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarTint, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                boolean isDownloadable = currentItem != null && currentItem.isDownloadable();
                // An item that is not downloadable or is already cached gets playback controls
                // only; an uncached downloadable one gets the download choices.
                if (!isDownloadable || audioCache.isCached(getCurrentFileUri())) {
                    if (audioService != null) {
                        // Play is offered unless this track is playing, pause only while it plays,
                        // and stop while it plays or is paused.
                        if (!isCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    Priority cacheState;
                    // Download entries need the global switch and a cache status other than
                    // queued, downloading, downloaded or playing.
                    if (downloadEnabled && isStreamable(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    // Cancel appears while the file is queued or downloading.
                    if (isQueued(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String fileUri = getCurrentFileUri();
                    boolean canStream = false;
                    if (audioCache != null) {
                        cacheState = audioCache.getPriority(fileUri);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused.
                        if (!(cacheState == Priority.STREAMING || cacheState == Priority.DOWNLOADING || cacheState == Priority.DOWNLOADED || cacheState == Priority.PLAYING || cacheState == Priority.PAUSED)) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack is false when audioService is null, so the isPlaying calls
                    // are reached only with a bound service.
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind appears once the bar is past zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // audioCache is non-null here because of the enclosing check; delete appears for
                // any cached file.
                if (audioCache.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (audioCache != null) {
                    // The third argument is the autoplay flag, true for "download and play" and
                    // false for plain download, matching the AUTOPLAY extra in the fallback
                    // intent.
                    audioCache.download(getCurrentFileUri(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                break;
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancel needs the bound cache; there is no intent fallback.
            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                    break;
                }
                break;
            case 14:
                // Stream plays over the network whatever default mode preferences set.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (isCurrentTrack()) {
                    pausePlayback();
                    break;
                }
                break;
            case 17:
                // Stop needs only that the service holds this playlist; the track playing there
                // may be another one.
                if (isCurrentPlaying()) {
                    startService(new Intent("com.mivorio.dev137436.app381591.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                    break;
                }
                break;
            case 18:
                // Rewind seeks the service to 0 and stores 0 as the resume position of the
                // playlist's current item. The bar resets only if the shown episode is the one
                // playing.
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    if (!(audioCache == null || playlist == null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setInt(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                break;
            case 19:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                    break;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Adds an entry only if its id is not in the menu yet, so a branch that repeats an id cannot
     * create duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            this.playlist = Podcast8882_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast8882_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Reloaded on each start, so a preference change takes effect after returning from the
        // settings screen.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!(this.audioServiceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app381591.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running. PLAYER_TYPE 2 is the same
            // value the receivers filter on.
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection restores status, position and
        // menu.
        if (!(this.cacheBound || this.cacheBindRequested)) {
            this.cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev137436.app381591.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when the field is null, and onStop nulls it, so each start
        // registers each receiver exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app381591.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app381591.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app381591.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app381591.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app381591.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app381591.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app381591.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        // Until the audio service connects this does nothing, and the connection callback calls it
        // again.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.audioCache != null) {
            // The save goes through the bound cache service, or through a SAVE_CACHE intent naming
            // the file when the service is not bound.
            this.audioCache.startSave("Podcast8882_cache.dat");
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev137436.app381591.extra.FILENAME", "Podcast8882_cache.dat");
            startService(saveIntent);
        }
        // Unbinding also when only requested cancels a bind that has not connected yet; the flags
        // and references are cleared so onStart binds again.
        if (this.audioServiceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCache = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // Dropping these view references makes the helpers look them up again on next use.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast8882_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With showShareItem off, share is removed entirely, not hidden.
        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int currentTrackIndex;
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.share:
                // The share text is the title, then a parenthesised, comma-separated list of the
                // non-empty artist, album and formatted date, then the URI. Example: title "Ep 5",
                // artist "Host", no album, a parsable date gives "Ep 5 (Host, <short date>)
                // <uri>"; a date DateParser cannot parse is left out.
                String playingText = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        playingText = audioItem.title;
                        String artistText = audioItem.artist;
                        String albumText = audioItem.album;
                        String dateText = audioItem.date;
                        boolean hasArtist = artistText != null && artistText.length() > 0;
                        boolean hasAlbum = albumText != null && albumText.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            playingText = playingText + " (";
                            if (hasArtist) {
                                playingText = playingText + artistText;
                                if (hasAlbum) {
                                    playingText = playingText + ", " + albumText;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        playingText = playingText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                playingText = playingText + albumText;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        playingText = playingText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    playingText = playingText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            playingText = playingText + ")";
                        }
                        playingText = playingText + " " + audioItem.uri;
                    }
                } else {
                    // Without a playlist, the activity title is shared instead.
                    playingText = getTitle().toString();
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                // The text is wrapped in the listening_to format and offered to any app that
                // accepts plain text.
                sendIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{playingText}));
                startActivity(sendIntent);
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                if (isCurrentPlaying()) {
                    startService(new Intent("com.mivorio.dev137436.app381591.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Goto shows the playlist's current track; -1 means nothing is current, and a
                    // toast says so.
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Same as context item 18: the service and the stored position go to 0, and the
                // bar only if the shown episode is the one playing.
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    if (!(audioCache == null || playlist == null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setInt(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showDelete = false;
        if (this.gotoCurrentItem != null) {
            boolean isSamePlaylist = false;
            if (!(this.playlist == null || this.audioService == null)) {
                isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            }
            if (isSamePlaylist) {
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    boolean showGoto;
                    if (currentTrackIndex != this.trackIndex) {
                        showGoto = true;
                    } else {
                        showGoto = false;
                    }
                    this.gotoCurrentItem.setVisible(showGoto);
                } else {
                    this.gotoCurrentItem.setVisible(false);
                }
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }
        if (!(!downloadEnabled || this.audioCache == null || this.playlist == null)) {
            String fileUri = getCurrentFileUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCache.isCached(fileUri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && isStreamable(fileUri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && isQueued(fileUri));
            }
            if (this.deleteItem != null) {
                MenuItem menuItem = this.deleteItem;
                if (item != null && item.isDownloadable() && this.audioCache.isCached(getCurrentFileUri())) {
                    showDelete = true;
                }
                menuItem.setVisible(showDelete);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the seek bar, looking it up if onStop cleared the field; null if the layout has
     * none.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Always re-fetches the bar, then fills it either from the live service, when it is ready and
     * on this track, or from the cache's stored position. It attaches a new drag listener and sets
     * the play/pause buttons; it does nothing until both the bar and the service exist.
     */
    private void syncWithService() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isSamePlaylist;
            boolean isSameTrack;
            int pos;
            int duration;
            if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                isSamePlaylist = true;
            } else {
                isSamePlaylist = false;
            }
            if (!isSamePlaylist || this.audioService.currentIndex != this.trackIndex) {
                isSameTrack = false;
            } else {
                isSameTrack = true;
            }
            if (this.audioService.isReady() && isSameTrack) {
                // The max is the service's duration, so it replaces the item.duration * 1000
                // estimate set in showTrack.
                this.seekBar.setMax(this.audioService.getDuration());
                pos = this.audioService.getPosition();
                if (pos > 0) {
                    this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = this.audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // The one-second updater is started only while playing; a paused track shows a
                // fixed position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                // Without a cache or an item, the bar goes to 0 but the time label keeps its text.
                if (this.audioCache == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    pos = this.audioCache.getInt(item.uri);
                    if (pos > 0) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            // The listener is replaced on every sync and reads fields at drag time.
            this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service is seeked only when it is on this track,
                    // but the label and the cached resume position always update, so dragging an
                    // idle episode sets where playTrack will start it, since getSeekPosition reads
                    // the bar.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist;
                        boolean isSameTrack;
                        if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                            isSamePlaylist = false;
                        } else {
                            isSamePlaylist = true;
                        }
                        if (!isSamePlaylist || audioService.currentIndex != trackIndex) {
                            isSameTrack = false;
                        } else {
                            isSameTrack = true;
                        }
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCache != null) {
                            audioCache.setInt(getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            boolean showPause = false;
            // Pause is shown only while the service plays this very track.
            if (this.audioService.isPlaying() && isSameTrack) {
                showPause = true;
            }
            updatePlayPauseButtons(showPause);
        }
    }

    /**
     * Starts toggling the time label; the field is always initialised, so the check never fails in
     * practice.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Besides stopping the timer, the label is forced visible, since a tick may have left it
     * invisible; nothing happens before the label has been looked up.
     */
    private void stopBlink() {
        if (this.blinker != null && this.timeCurrentText != null) {
            this.blinker.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's click at the matching action,
     * so a tap anywhere on the controls toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (this.playButton != null) {
            // GONE removes the button from layout. Exactly one of play and pause is visible.
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private String getCurrentFileUri() {
        // This returns "" without a playlist or a shown episode. Callers compare against it only
        // after rejecting empty strings.
        return this.playlist != null && this.playlist.isValidIndex(this.trackIndex) ? this.playlist.getItem(this.trackIndex).uri : "";
    }

    /**
     * Shows the cache's status for the URI; does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String mediaUri) {
        if (this.audioCache != null) {
            showCacheStatus(this.audioCache.getPriority(mediaUri));
        }
    }

    /**
     * STOPPED and READY clear the text; any other status shows its own localised text. cacheState
     * must not be null, because getText is called on it.
     */
    private void showCacheStatus(Priority cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState == Priority.STOPPED || cacheState == Priority.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheState.getText(this));
            }
        }
    }

    /**
     * Returns the cache's status for the URI, or the fallback when the cache is unbound or reports
     * NONE. Example: a stream with no cache entry gives NONE, so the fallback PLAYING is shown; a
     * downloaded file gives DOWNLOADED whatever the fallback.
     */
    private Priority resolveCacheStatus(String mediaUri, Priority fallbackStatus) {
        Priority updatedState;
        if (this.audioCache != null) {
            updatedState = this.audioCache.getPriority(mediaUri);
        } else {
            updatedState = Priority.NONE;
        }
        if (updatedState == Priority.NONE) {
            return fallbackStatus;
        }
        return updatedState;
    }

    /**
     * Writes free text into the same status label that showCacheStatus uses, so the next status
     * update overwrites it.
     */
    private void showStatusMessage(String statusMessage) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusMessage);
        }
    }

    /**
     * Makes index the shown episode and fills every view from its item. An index with no item
     * leaves trackIndex and the views unchanged. It then mirrors the service's state as the state
     * receiver does.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            String title;
            String description;
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                title = item.title;
                description = item.description;
                String dateString = item.date;
                // An empty date hides the date view. A parsable date becomes a relative span with
                // minute resolution and abbreviated month and relative words; an unparsable one is
                // shown raw.
                if (dateString == null || dateString.length() <= 0) {
                    dateString = "";
                } else {
                    Date date = DateParser.parse(dateString);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateString = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                } else {
                    // The position is 1-based: index 0 of a 12-item list shows as "1" of "12".
                    String trackString = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (trackTextView != null) {
                        trackTextView.setText(trackString);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateString == null || dateString.length() <= 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setText(dateString);
                    dateTextView.setVisibility(View.VISIBLE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistFooterHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (0 > 0) {
                    if (artistFooterHeading != null) {
                        artistFooterHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistFooterHeading != null) {
                        artistFooterHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(item.uri);
                // item.duration is in seconds and the bar in milliseconds: 45 gives a max of 45000
                // and a total label from formatDuration. A duration of 0 or less keeps the
                // previous max and label.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The cached resume position is applied after the status and the bar's max, so a
                // newly shown episode starts its bar where it was left.
                restoreResumePosition(item.uri);
                updateGotoVisibility();
                updateDownloadMenuItems();
                // Reads the service's overall state and applies the same handling as the
                // STATE_CHANGED branch of the receiver.
                if (this.audioService != null) {
                    updatePlayPauseButtons(this.audioService.isPlaying());
                    PlaybackState serviceState = this.audioService.getState();
                    if (serviceState == PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), Priority.PLAYING));
                    } else if (serviceState == PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(Priority.PAUSED);
                    } else if (serviceState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFileUri(), Priority.STOPPED));
                    } else if (serviceState == PlaybackState.Preparing) {
                        stopBlink();
                        if (this.playlist != null) {
                            item = this.playlist.getItem(this.trackIndex);
                            if (item != null && item.isDownloadable() && (this.audioCache == null || !this.audioCache.isCached(item.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityTitle(this, this.parentClassIndex)).append(")");
            }
        }
    }

    /**
     * Sets the current time label, looking the view up once.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }

    /**
     * Sets the total time label, looking the view up once.
     */
    private void setTotalTimeText(String text) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(text);
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00; the stored resume position is left as it is.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Applies a stored position only when it is positive; 0 or no entry leaves the bar where it
     * is.
     */
    private void restoreResumePosition(String fileUri) {
        if (this.audioCache != null) {
            int resumePosition = this.audioCache.getInt(fileUri);
            if (resumePosition > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(resumePosition);
                setCurrentTimeText(TimeFormatter.formatTime(resumePosition));
            }
        }
    }

    /**
     * startService keeps the service running beyond this binding. The bind happens only when not
     * yet bound, and otherwise the view syncs at once, because no connection callback will come.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!this.audioServiceBound) {
            this.serviceBindRequested = true;
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Chooses among four routes. Local or cache-only items play directly. For downloadable,
     * unblocked items: an unbound cache gives a toast, a cached file plays, STREAM mode streams,
     * and otherwise the file is downloaded with autoplay when its status allows. Each route that
     * plays or downloads first stores the bar's position as the resume point.
     */
    private void playTrack(PlayerType newPlayerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            Intent intent;
            int seekPosition;
            if (this.audioService != null) {
                // The service is given this playlist before the PLAY intent, with mode 2 and
                // autoplay on, so TRACK_INDEX refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerMode = 2;
                this.audioService.setAutoPlay(true);
            }
            // A blocked item, or one that is neither local, cache-only nor downloadable, falls
            // through without any action.
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isCachedOnly()) {
                    intent = new Intent("com.mivorio.dev137436.app381591.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
                    // SEEK_TO is the bar's progress, or 0 without a bar, so playback resumes where
                    // the bar shows.
                    seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app381591.extra.SEEK_TO", seekPosition);
                    if (this.audioCache != null) {
                        this.audioCache.setInt(item.uri, seekPosition);
                    }
                    showCacheStatus(Priority.PLAYING);
                    startAndBind(intent);
                } else if (!item.isBlocked() && item.isDownloadable()) {
                    if (this.audioCache == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (this.audioCache.isCached(item.uri)) {
                        intent = new Intent("com.mivorio.dev137436.app381591.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev137436.app381591.extra.SEEK_TO", seekPosition);
                        this.audioCache.setInt(item.uri, seekPosition);
                        // STREAMING is shown only if the service is already on this file and
                        // streaming it; otherwise PLAYING.
                        if (this.audioService == null || this.audioService.getCurrentItem() == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isStreaming()) {
                            showCacheStatus(Priority.PLAYING);
                        } else {
                            showCacheStatus(Priority.STREAMING);
                        }
                        startAndBind(intent);
                    } else if (newPlayerType == PlayerType.STREAM) {
                        intent = new Intent("com.mivorio.dev137436.app381591.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev137436.app381591.extra.SEEK_TO", seekPosition);
                        this.audioCache.setInt(item.uri, seekPosition);
                        // PLAYING is shown only if the service is already on this file and has it
                        // downloaded; otherwise STREAMING.
                        if (this.audioService == null || this.audioService.getCurrentItem() == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isDownloaded()) {
                            showCacheStatus(Priority.STREAMING);
                        } else {
                            showCacheStatus(Priority.PLAYING);
                        }
                        startAndBind(intent);
                    } else if (isStreamable(item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (CachePrefs.isStorageReady()) {
                                int position = getSeekPosition();
                                this.audioCache.setInt(item.uri, position);
                                // download returning false means the download did not start, and
                                // a toast reports it.
                                if (!this.audioCache.download(uri, false, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this exact track: the cache entry is marked PAUSED and a
     * PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean matchesPlaylist;
            if (this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
                matchesPlaylist = false;
            } else {
                matchesPlaylist = true;
            }
            if (matchesPlaylist && this.audioService.currentIndex == this.trackIndex) {
                if (this.audioCache != null) {
                    this.audioCache.setPriority(getCurrentFileUri(), Priority.PAUSED);
                }
                startService(new Intent("com.mivorio.dev137436.app381591.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * The bar's progress, or 0 when the layout has no bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Computes the wanted visibility of the download, cancel and delete entries, changes only the
     * ones that differ, and invalidates the menu only if something changed, so progress broadcasts
     * do not redraw it on every tick.
     */
    private void updateDownloadMenuItems() {
        boolean showDelete = false;
        boolean menuUpdated = false;
        if (this.audioCache == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuUpdated = true;
            }
        } else {
            String fileUri = getCurrentFileUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCache.isCached(fileUri);
            if (this.downloadItem != null) {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean showDownload = isDownloadable && isStreamable(fileUri);
                if (wasVisible != showDownload) {
                    this.downloadItem.setVisible(showDownload);
                    menuUpdated = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                // Here cancel appears only while the status is DOWNLOADING, not while QUEUED.
                boolean showCancel = isDownloadable && this.audioCache != null && this.audioCache.getPriority(fileUri) == Priority.DOWNLOADING;
                if (wasVisible != showCancel) {
                    this.cancelDownloadItem.setVisible(showCancel);
                    menuUpdated = true;
                }
            }
            if (this.deleteItem != null) {
                boolean wasVisible = this.deleteItem.isVisible();
                MenuItem menuItem = this.deleteItem;
                if (item != null && item.isDownloadable() && this.audioCache.isCached(getCurrentFileUri())) {
                    showDelete = true;
                }
                if (wasVisible != showDelete) {
                    menuItem.setVisible(showDelete);
                    menuUpdated = true;
                }
            }
        }
        // Invalidation makes the framework call onPrepareOptionsMenu again, which applies its own
        // rules.
        if (menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goto is shown when the service holds this playlist and the playlist's current index is a
     * different track; the menu is invalidated only when the visibility flips.
     */
    private void updateGotoVisibility() {
        if (this.gotoCurrentItem != null) {
            boolean wasVisible = this.gotoCurrentItem.isVisible();
            boolean showGoto = false;
            if (!(this.audioService == null || this.trackIndex == -1 || !isCurrentPlaying())) {
                boolean currentPlayingTrack;
                if (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex) {
                    currentPlayingTrack = false;
                } else {
                    currentPlayingTrack = true;
                }
                if (!currentPlayingTrack) {
                    showGoto = true;
                }
            }
            if (wasVisible != showGoto) {
                this.gotoCurrentItem.setVisible(showGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist; neither the track nor the play state is
     * checked.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * True only for a non-empty URI equal to the shown episode's URI; the empty-string check keeps
     * "no episode" from matching.
     */
    private boolean isCurrentFile(String mediaUri) {
        return mediaUri != null && mediaUri.length() > 0 && mediaUri.equals(getCurrentFileUri());
    }

    /**
     * True when the service holds this playlist and its currentIndex is the shown track, whatever
     * the play state.
     */
    private boolean isCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }

    /**
     * True while the cache lists the URI as QUEUED or DOWNLOADING; false when the cache is
     * unbound.
     */
    private boolean isQueued(String mediaUri) {
        boolean result = false;
        if (this.audioCache != null) {
            Priority cacheState = this.audioCache.getPriority(mediaUri);
            if (cacheState == Priority.QUEUED || cacheState == Priority.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE,
     * CANCELLED or ERROR; false when the cache is unbound.
     */
    private boolean isStreamable(String mediaUri) {
        boolean result = false;
        if (this.audioCache != null) {
            Priority cacheState = this.audioCache.getPriority(mediaUri);
            if (!(cacheState == Priority.QUEUED || cacheState == Priority.DOWNLOADING || cacheState == Priority.DOWNLOADED || cacheState == Priority.PLAYING)) {
                result = true;
            }
        }
        return result;
    }
}
