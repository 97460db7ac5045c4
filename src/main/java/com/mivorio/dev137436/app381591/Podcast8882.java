/*
 * Shows a podcast's episode list in a RecyclerView and connects it to a bound audio playback
 * service and a bound download cache service. The list is either built straight from resource
 * arrays or loaded and expanded by a playlist manager service, which reports back through
 * broadcasts. Receivers and service bindings are set up in onStart and undone in onStop. The
 * shared `playlist` field is the pivot: each path that replaces it hands it to the audio service
 * with playerMode 2, and the adapter, menus and cache refresh task all read it. Context-menu
 * actions turn into play, pause, stop, rewind, download and delete requests, track info is fetched
 * asynchronously when its progress dialog is prepared, and setting a sound goes through a two-step
 * permission flow kept in pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev137436.app381591;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app381591.AudioService.PlaybackState;
import com.mivorio.dev137436.app381591.CacheItem.Priority;
import com.mivorio.dev137436.app381591.Playlist.AdvanceReason;
import com.mivorio.dev137436.app381591.Playlist.ItemSource;
import com.mivorio.dev137436.app381591.Playlist.PlayMode;
import com.mivorio.dev137436.app381591.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Podcast8882 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener, AudioListCallbacks.OnTrackInfoListener, AudioListCallbacks.OnStateListener {
	
	/**
	 * Static, so every instance shares it. When it is false, onCreateItemContextMenu adds neither
	 * the download nor the download-and-play entry, but cancel, stream and the other entries still
	 * appear.
	 */
	private static boolean downloadEnabled = true;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * Static checker shared by all instances. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Each receiver field is null while unregistered. onStart creates and registers one only when
	 * its field is null, and onStop unregisters it and sets the field back to null, so a receiver
	 * is never registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.mivorio.dev137436.app381591.SetRingtoneService.RINGTONE_SET".equals(action)) {
					
				} else if ("com.mivorio.dev137436.app381591.SetRingtoneService.ERROR".equals(action)) {
					
				}
			}
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current list, NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh
	 * spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced. The service should follow the new list
				// only if it has no list or is playing the old instance of this one; testing after
				// the assignment would compare against the new list instead.
				boolean playService = (audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSameAs(playlist)));
				// Both modes are read from the outgoing list, so the loaded list keeps the user's
				// current repeat mode and play order rather than whatever values were stored with
				// it.
				RepeatMode repeatMode = currentRepeatMode();
				PlayMode playOrder = currentShuffleMode();

				// A null result from the manager's static slot leaves the screen untouched.
				Playlist loaded = Podcast8882_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playOrder;
					// This installs the list on the service only when the service has no list or
					// holds the same one, carrying the playing track across. The setPlaylist call
					// under playService repeats that handover for the case captured before the
					// swap.
					setCurrentPlaylistOnService(playlist);
					refreshAdapter();

					// A freshly loaded list is written back through the manager. The EXPANDED
					// branch below skips this, because the expand request from refreshPlaylist
					// already asks the manager to save after expanding.
					savePlaylist();
					if (playService) {
						audioService.setPlaylist(playlist);
						audioService.playerMode = 2;
					}
					// Rebuilds the menu so the visibility of goto_current_track is recomputed
					// against the new list in onPrepareOptionsMenu.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is expanded from the resource arrays
				// instead; refreshPlaylist also starts the refresh spinner.
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playService = (audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = currentRepeatMode();
				PlayMode playOrder = currentShuffleMode();

				Playlist loaded = Podcast8882_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playOrder;
					setCurrentPlaylistOnService(playlist);
					refreshAdapter();
					if (playService) {
						audioService.setPlaylist(playlist);
						audioService.playerMode = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Runs even when the manager had no list, so the spinner started by
				// refreshPlaylist always stops once expansion reports back.
				hideRefreshProgress();
			} else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries an enum constant's name.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything here: it
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;
	/**
	 * Relays playback-service broadcasts into the list, the seek bar and the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// True whenever the service holds this list, even while paused, so events from another
			// screen's list do not move this screen's seek bar or rows.
			boolean listen = isPlaylistPlaying();
			if (listen) {
				if ("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 0);
					// A state change can alter the play indicator of any row, so every row is
					// redrawn.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app381591.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while there is no seek bar. onStop sets the
					// field to null.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app381591.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String positionText = TimeFormatter.formatTime(position);
						// The view is looked up once and cached. setCurrentTime uses the same
						// cache.
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(positionText);
						}
					}
				} else if ("com.mivorio.dev137436.app381591.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app381591.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app381591.broadcast.ERROR".equals(action)) {
					// handle this only if it applies to a music player item
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE");
					// Goes through setStatusText so the message is also kept in statusText and
					// survives recreation through the saved state.
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Codes 1 to 3 serve both as pendingRequestCode values and as runtime permission request
	 * codes, so onRequestPermissionsResult can dispatch on them. Code 50 tags only the system
	 * write-settings screen in onActivityResult. They must stay distinct.
	 */
	private static final int REQ_PERMISSION_SET_RINGTONE = 1;
	private static final int REQ_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQ_PERMISSION_SET_ALARM = 3;
	private static final int REQ_WRITE_SETTINGS = 50;
	
	/**
	 * One Toast is reused by setRepeatMode, so repeated taps replace its text instead of queuing a
	 * new toast for each tap.
	 */
	private Toast toast = null;
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private int cachedPosition = -536870913;
	private int cachedDuration = -536870913;
	
	/**
	 * audioBinding is set when bindService is called and audioBound when the connection arrives.
	 * Checking both stops a second bind while the first is pending, and onStop unbinds if either
	 * is set.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// The reference can yield null, which is why the block below checks audioService
			// before using it.
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			
			// If the service has no list or an empty one, this screen's list is installed. If it
			// holds the same list, the service's instance is adopted so the current index and
			// state match the player. Otherwise the service keeps playing its other list
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerMode = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerMode = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// The refresh task needs `playlist`, audioCacheService and, for playback marks,
				// audioService. It is started from both connections, so whichever service connects
				// last runs it with both present.
				cacheTask = new CacheRefreshTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				// Makes playback from track 0 happen once the service is up, and clears the flag
				// so it happens only once.
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
				
			}

			// The goto_current_track item depends on audioService, which has just become
			// available.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheStore cacheStore;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			// Selects this screen's cache data file. The LOADED broadcast for this same filename
			// later triggers another refresh in AudioCacheServiceReceiver.
			audioCacheService.selectFile("Podcast8882_cache.dat");
			// With the cache ready, autoplay is turned back on for the service when it is already
			// on this list.
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(servicePlaylist)) {
					audioService.setAutoPlay(true);
				}
			}
			
			// The adapter exists only once a list has been shown. If it is created later,
			// refreshAdapter passes audioCacheService to it directly.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter is detached from the cache so rows stop reading download state from a
			// service that is gone.
			cacheBound = false;
			cacheStore = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};
	
	/**
	 * Keeps rows and playback in step with the cache service: it redraws on status changes,
	 * autoplays finished downloads, reports deletions and errors, and refreshes after the cache
	 * file loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev137436.app381591.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download only matters if its URL is in this list.
				// indexOf yields -1 otherwise, and nothing happens.
				String url = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOf(url);
					}
					if (index != -1) {
						// AUTOPLAY is true for download-and-play requests; the fallback intent in
						// onContextItemSelected sets it. For example, download-and-play on item 3
						// makes indexOf return 3, and the PLAY intent below carries TRACK_INDEX 3.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerMode = 2;
								audioService.setAutoPlay(true);
							}
							Intent playIntent = new Intent("com.mivorio.dev137436.app381591.audio.action.PLAY", null, 
									Podcast8882.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
							// The PLAY request is sent even when the service is not bound yet.
							// startAudioService then binds only if neither bound nor binding.
							startService(playIntent);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Only deletions of this list's files are announced. Deletions made by other
					// screens pass silently.
					if (playlist != null && playlist.indexOf(url) != -1) {
						Toast.makeText(Podcast8882.this,
							R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();									
					}
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				// The cache service may load files for other screens, so only this screen's file
				// triggers a refresh.
				if (filename != null && filename.equals("Podcast8882_cache.dat")) {
					cacheTask = new CacheRefreshTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE");
				// Empty error messages are not shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast8882.this, errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Each run flips the elapsed-time view. timeVisible starts false, so the first run hides the
	 * view and sets the flag, and the next run shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	
	// refreshes the seek bar and elapsed time once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain reschedules itself through the seek bar only while the service reports
			// playing. After a pause or stop it ends, and it must be posted again to restart.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is available: the bar gets -1 and the text shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast8882_activity_title);
	}

	/**
	 * Always returns "podcast_event". The calls around the analytics points discard its result, as
	 * they do the title from getActivityTitleForAnalytics.
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * A Handler built with no Looper binds to the thread constructing the activity, so runnables
	 * posted from metadata callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Display rotation recorded at creation. -1 means it was not read.
	 */
	private int lastRotation = -1;
	/**
	 * -1 means not resolved yet. onCreate resolves it once, and the share paths use it for the
	 * fallback app title.
	 */
	int appNameResId = -1;
	/**
	 * These flags gate the ringtone, notification and alarm choices in onContextItemSelected. When
	 * a flag is false, that choice is consumed without any action.
	 */
	private boolean ringtonePermission = false;
	private boolean notificationPermission = false;
	private boolean alarmPermission = false;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	private boolean timeVisible = false;
	/**
	 * Both fields are -1 when no set-as-sound request is waiting. Each path that ends the request,
	 * whether granted, denied or cancelled, resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
	 * each onPause.
	 */
	private boolean retainedOnConfigChange;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Once set, refreshAdapter or the audio connection starts track 0 and clears it.
	 */
	private boolean refreshOnResume;
	
	/**
	 * Status line text, kept so it can be restored in onCreate after recreation.
	 */
	private String statusText;
	boolean showingTrackInfo;
	/**
	 * volatile because it can be read and written from different threads. isNewUrl compares
	 * against it, and a live stream whose URL matches gets empty stream info instead of a new
	 * query.
	 */
	volatile String lastBadUrl;
	/**
	 * The item whose info is being fetched. It is saved in the instance state, so a fetch
	 * interrupted by recreation can run again when the progress dialog is prepared.
	 */
	AudioItem pendingTrack;
	MetadataCallback infoTask;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * playlistExpandable selects the manager-driven path. needRefresh keeps the refresh menu item.
	 * startProgress remembers a spinner requested before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean startProgress;
	private boolean needRefresh;
	
	private int toolbarColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast8882_activity_title);		
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved once. Later recreations of the same instance keep the value.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getNameResId(this);
		}
		boolean wantStreamInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info dialog that was showing or still loading forces a fresh playlist load
			// below.
			wantStreamInfo = pendingTrack != null || showingTrackInfo; 
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 is the default when no scroll was saved, so the dialog opens at the top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Reapplies the restored status line to the title view.
				setStatusText(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		refreshOnResume = false;
		
		// When the manager is idle, this instance decides how the list is obtained. When it is
		// busy, its result will arrive by broadcast.
		if (!Podcast8882_PlaylistManager.isLoadingOrExpanding(this)) {
			// the playlist manager is not currently active
			playlistExpandable = Playlist.isExpandable(this,
									R.array.Podcast8882_track_types, 
									R.array.Podcast8882_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum cache age is 1000*60*60*24 = 86,400,000 ms, or one day. It is 0 when
				// track info was open or pending.
				long cacheMaxAge = (showingTrackInfo || wantStreamInfo ? 0 : 1000 * 60 * 60 * 24);
				loadPlaylist(cacheMaxAge);
			} else {
				// A non-expandable list is built synchronously from the resource arrays. No
				// manager round trip happens, so the adapter is filled at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageName = "Podcast8882/podcast_playlist_381591_137436_8882";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Podcast8882_track_files,
						R.array.Podcast8882_track_titles,
						R.array.Podcast8882_track_descriptions,
						R.array.Podcast8882_track_types);
				resourceBuilder.origin = ItemSource.MANUAL;
				resourceBuilder.playMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				// The owner class name ties the list's items to the episode screen that
				// onItemClick opens.
				resourceBuilder.ownerClassName = "com.mivorio.dev137436.app381591.Podcast8882_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// A fresh launch recomputes expandability so the refresh item appears. On recreation
			// the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast8882_track_types, 
						R.array.Podcast8882_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Podcast8882_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, this only sets startProgress, and
				// onCreateOptionsMenu applies the spinner later.
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Asks the manager to read the saved JSON list, subject to maxAge in milliseconds. The manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.LOAD", 
				null, this, Podcast8882_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", "Podcast8882_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Ends a fetch: it clears infoTask and pendingTrack, then on the UI thread removes the
	 * progress dialog, fills the track fields and shows the info dialog, which onPrepareDialog
	 * fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrack = null;
		if (uiHandler == null) {
			return;
		}
		
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DLG_STREAM_INFO_TASK);

				// Both null and the value of ShoutcastInfo.empty(), compared by identity, mean
				// there is no stream data. trackShoutcast then becomes empty, and onPrepareDialog
				// hides that section.
				if (info == null || info == ShoutcastInfo.empty()) {
					trackTitle = item.title;
					trackShoutcast = "";
				} else {
					String lineSeparator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// For example, title "Episode 4" and song "Intro" give "Episode 4", two
						// line breaks, then "Intro".
						trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
					} else {
						trackTitle = item.title;					
					}

					// A non-zero status reads as online, and zero as offline.
					String status = (info.status != 0 ?
							getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
					
					status += lineSeparator + getString(R.string.metadata_current_listeners, 
							info.currentListeners, info.uniqueListeners) + lineSeparator;
					status += getString(R.string.metadata_peak_listeners, 
							info.peakListeners) + lineSeparator;
					status += getString(R.string.metadata_max_listeners, 
							info.maxListeners) + lineSeparator;
					status += getString(R.string.metadata_bitrate, 
							info.bitrate);
					
					trackShoutcast = status;
				}				
				trackAlbum = item.album;
				trackArtist = item.artist;
				trackYear = item.year;
				trackDescription = item.description;
				// New content always opens scrolled to the top. Only a recreation restores a saved
				// offset.
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showDialog reuses a dialog already built for this id, but onPrepareDialog runs
				// on every show and refills the views.
				showDialog(DLG_TRACK_INFO);
			}
		});
	}

	/** Clears the track-info fields before they are filled again. */
	void resetTrackDisplay() {
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackYear = null;
		trackShoutcast = null;
		trackDescription = null;
	}

	/** Once the fields are filled, the dialog shows them from the top. */
	void refreshTrackDisplay() {
		trackInfoScrollY = 0;
	}

	/** Drops a built track-info dialog, so the next showDialog builds it with the new fields. */
	void prepareTrackDialog() {
		removeDialog(DLG_TRACK_INFO);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button id. Dismissing by
	 * back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sets the list cursor, then looks the item up through the adapter's list. An index with no
	 * item there stops here, after the cursor is set. A PLAY request is only sent once the service
	 * is bound.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The lookup goes through the adapter's list, so with no adapter yet nothing plays even
		// when the cursor was set.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null && adapter.playlist != null ? adapter.playlist.getItem(index) : null);
		if (item == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerMode = 2;
			audioService.setAutoPlay(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", index);
			// The cache service keeps a saved resume position per URI. A negative value means
			// none, so SEEK_TO is left out. Rewind sets the value to 0.
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getInt(item.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("com.mivorio.dev137436.app381591.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);		

			// Clearing the cached title view forces setStatusText to look it up again.
			trackTitleView = null;
			// A PLAY request sent before binding completes still reaches the service. The bind is
			// for later control and state calls.
			if (!audioBound && !audioBinding) {
				audioBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Tests list identity with isSameAs, not playback. A paused or stopped service holding this
	 * list still counts.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());		
	}
	
	/**
	 * Installs `newPlaylist` on the service. If the service holds a list that is not the same as
	 * this one, it is left untouched. If it holds another instance of the same list (a reloaded or
	 * re-expanded one), the track now playing is located in the new list. The service's playback
	 * state is then copied over.
	 */
	private void setCurrentPlaylistOnService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item being played in
					// the new list. Otherwise the playing item is looked up by identity and then by key.
					// If none is found, the index becomes -1 and the new list's cursor stays as it
					// is.
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the service already holds this exact
				// instance, so context-menu entries built from playbackState match the player.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list, or had this list as the same or another
			// instance.
			audioService.setPlaylist(newPlaylist);
			audioService.playerMode = 2;
		}
	}
	
	/**
	 * Builds share text from an item: the title, then artist, album and a formatted year in
	 * parentheses where present, then the URI. For example, title "Ep1", artist "Ann" and album
	 * "Live" give "Ep1 (Ann, Live) " followed by the URI, wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		String songName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				songName = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
						
				if (haveArtist || haveAlbum || haveYear) {
					songName += " ";
					songName += "(";
					if (haveArtist) {
						songName += artist;
						if (haveAlbum) {
							songName += ", " + album;
						}
						if (haveYear) {
							// The year string is parsed to a date and formatted in the device
							// locale with abbreviated names.
							songName += ", " + DateUtils.formatDateTime(this, 
									DateParser.parse(year).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						songName += album;
						if (haveYear) {
							songName += ", " + DateUtils.formatDateTime(this, 
								DateParser.parse(year).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | 
								DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						songName += DateUtils.formatDateTime(this, 
								DateParser.parse(year).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | 
								DateUtils.FORMAT_ABBREV_ALL);
					}
					songName += ")";
				}
				
				// The title is non-empty on this branch, so a space always separates it from the
				// URI.
				if (songName.length() > 0) {
					songName += " ";
				}				
				songName += item.uri;
			} else {
				// Without a title, only the URI is used, and it is used only when non-empty.
				String itemKey = item.uri;
				if (itemKey != null && itemKey.length() > 0) {
					songName = item.uri;
				}
			}
			
		}
		
		return getString(R.string.listening_to, songName);
	}


	/**
	 * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast and returns. On success the item,
	 * the list's folder and the type go to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, 
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		if (item == null) {
			Toast.makeText(this, 
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream()) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Defaults to true when there is no TelephonyManager. Only devices reporting
		// PHONE_TYPE_NONE are refused a ringtone, while notification and alarm sounds are still
		// allowed.
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, 
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent setRingtone = new Intent(this, SetRingtoneService.class);
		setRingtone.putExtra("com.mivorio.dev137436.app381591.SetRingtoneService.AUDIO_ITEM", item);
		setRingtone.putExtra("com.mivorio.dev137436.app381591.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtone.putExtra("com.mivorio.dev137436.app381591.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtone);
	}
	
	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException, and setAsSound calls this only for messages that use one of them.
	 */
	private String soundTypeName(int type) {
		String soundType = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M), writing system settings is granted at install, so no check is needed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
				Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Stores the request first, because the permission dialog and the system request answer later
	 * and must know which action and item to resume. If storage permission is already held, the
	 * sound is set at once and the pending state is cleared.
	 */
	private void saveToMedia(final int mode, int index) {
		pendingRequestCode = mode;
		pendingTrackIndex = index;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// if the user has denied this before ...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending mode (1 to 3), which
									// onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions(Podcast8882.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					mode);
			}
		} else {
			// we have permission to write to external storage
			switch (mode) {
			case REQ_PERMISSION_SET_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_PERMISSION_SET_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_PERMISSION_SET_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Opens the system write-settings screen for this package. The answer arrives in
	 * onActivityResult under REQ_WRITE_SETTINGS, and the pending mode and index wait there.
	 */
	private void requestWriteSettingsPermission(final int mode, int index) {
		pendingRequestCode = mode;
		pendingTrackIndex = index;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionActivity = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionActivity.setData(Uri.parse("package:com.mivorio.dev137436.app381591"));
							startActivityForResult(permissionActivity, REQ_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS) {
	    	// The permission is checked again rather than trusting the result code, because the
	    	// settings screen returns no grant result.
	    	if (canWriteSettings()) {
	    		// permission has been granted
	    		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
	    			// Resuming through saveToMedia chains the second check: write-settings is
	    			// granted now, and storage permission is requested next if missing.
	    			saveToMedia(pendingRequestCode, pendingTrackIndex);
	    		}
	    	} else {
	    		// permission was denied -- just forget it
	    		pendingRequestCode = -1;
	    		pendingTrackIndex = -1;
	    	}
		}
        
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The result is applied to pendingTrackIndex. The pending state is cleared after every result,
	 * including codes passed on to super. For example, a denied alarm request has grantResults[0]
	 * not GRANTED, so nothing is set and both fields reset to -1.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQ_PERMISSION_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		
		case REQ_PERMISSION_SET_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		
		case REQ_PERMISSION_SET_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private RepeatMode currentRepeatMode() {
		// Once a list exists, its own mode wins over the stored preference.
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		// Before a list is shown, the mode last chosen (stored by setRepeatMode) applies.
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev137436.app381591.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	private PlayMode currentShuffleMode() {
		PlayMode playOrder = PlayMode.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playMode;
			} else if (audioService != null) {
				playOrder = audioService.getPlayMode();
			} else {
				playOrder = PlayMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerMode = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev137436.app381591.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
				startService(playIntent);
						
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, it moves tracks itself. Otherwise only the local
			// cursor moves and rows redraw, with nothing played.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getSkipAction(), 
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			PlayMode playOrder = currentShuffleMode();
			String modeText;
			if (playOrder == PlayMode.SEQUENTIAL) {
				playOrder = PlayMode.SHUFFLE;
				modeText = getString(R.string.audio_shuffle_is_on);
			} else {
				playOrder = PlayMode.SEQUENTIAL;
				modeText = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			String modeText;
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			// setRepeatMode applies the new mode to the service, the list and the preferences,
			// then shows the toast.
			RepeatMode repeatMode = currentRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				modeText = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				modeText = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				modeText = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}
			setRepeatMode(repeatMode, modeText);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
        if (needRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgress) {
        		showRefreshProgress();
        	}
        } else {
        	// With no refresh item, showRefreshProgress can only record startProgress.
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;

		case R.id.share:
			String nowPlaying = "";
			// Share text comes from the service while it is active, then from this list's current
			// item, then the app title. For example, service text "Song" gives the listening_to
			// text for "Song", a space, then the URI.
			if (audioService != null && audioService.isActive()) {
				String trackText = audioService.getNowPlayingText();
				boolean havePlainText = (trackText != null && trackText.length() > 0
						&& !trackText.equals(getString(R.string.no_track)));
				if (havePlainText) {
					nowPlaying = getString(R.string.listening_to, trackText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = nowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppUtils.getAppTitle(this, appNameResId));
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(share);
			
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, so refreshAdapter can
			// restore it when the expanded list arrives.
			savePosition();
			refreshPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
						
		case R.id.shuffle_mode_on:
			PlayMode shuffle = PlayMode.SHUFFLE;
			break;
			
		case R.id.shuffle_mode_off:
			PlayMode sequential = PlayMode.SEQUENTIAL;
			break;
			
		case R.id.repeat_mode_off:
			// Without a list the repeat entries are not handled here and fall through to super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Opens the episode screen at the playing index only when the service holds this
				// list and has a current track. The list is placed in the manager's static slot
				// first.
				if (playingThisList && index != -1) {
					Intent intent = new Intent(this, Podcast8882_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast8882_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);			
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				
			}
			handled = true;
			break;
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Uses the same rule as the goto_current_track handler, so the item is visible
				// exactly when selecting it would open the episode screen.
				gotoCurrentMenuItem.setVisible(playingThisList && index != -1);
			} else {
				gotoCurrentMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The preferred player type is reread on each start, so changes made in the preferences
		// screen take effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		startAudioService();
		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			
			Intent cacheIntent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.START", 
					null, this, AudioCacheService.class);
			if (cacheIntent != null) {
				bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.STATUS_CHANGE");			
			filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ALREADY_IN_CACHE");			
			filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.DELETED");			
			filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.LOADED");			
			filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.CANCELLED");			
			filter.addAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}		

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app381591.broadcast.NOW_PLAYING_TEXT_CHANGED");			
			filter.addAction("com.mivorio.dev137436.app381591.broadcast.POSITION_CHANGED");			
			filter.addAction("com.mivorio.dev137436.app381591.broadcast.TRACK_CHANGED");			
			filter.addAction("com.mivorio.dev137436.app381591.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}		
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app381591.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}		
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		savePosition();
		retainedOnConfigChange = false;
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
	protected void onRestart() {
		super.onRestart();
		
		// Only manager-driven lists are refreshed on restart. An EXPANDED status triggers a new
		// expansion, and a SAVED one reloads the saved list if it is under one day old (86,400,000
		// ms).
		if (playlistExpandable) {
			AdBannerHelper.onActivityRestart();
			PlaylistStatus status = Podcast8882_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// set the maximum age to 24 hours
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means the theme has no colorPrimary, so the previous toolbar colour is kept.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast8882_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}		
		
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		// Clearing the spinner also resets startProgress, so it is not replayed when the menu is
		// rebuilt.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// The metadata fetch is cancelled here, not in onStop, so it can finish while the screen
		// is merely hidden.
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Ids for the activity-managed dialogs: the track info dialog and the progress dialog whose
	 * preparation starts an info fetch.
	 */
	static final int DLG_STREAM_INFO_TASK = 3;
	static final int DLG_TRACK_INFO = 2;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this); 
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int id) {
    					// Closing the dialog clears showingTrackInfo, so it is not restored after
    					// recreation.
    					showingTrackInfo = false;
    				}
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					showingTrackInfo = false;
    				}
    			});
    		dialog = builder.create();
			break;

		case DLG_STREAM_INFO_TASK:
			ProgressDialog streamInfoDialog = new ProgressDialog(this);
			dialog = streamInfoDialog;
			streamInfoDialog.setMessage(getString(R.string.getting_track_info));
			streamInfoDialog.setIndeterminate(true);
			streamInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// a later request builds it again.
					if (infoTask != null) {
				    	infoTask.cancel(true);
				    	infoTask = null;
				    	pendingTrack = null;
						removeDialog(DLG_STREAM_INFO_TASK);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO) {
			// A cached dialog reshown after it was closed is left as it is.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackTitle != null && trackTitle.length() > 0) {
					titleView.setText(trackTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.GONE);
				}			
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			
			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumDivider = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.GONE);
				}			
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			
			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearDivider = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.GONE);
				}			
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.VISIBLE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.GONE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.GONE);
				}			
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.VISIBLE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);			
					if (scrollView != null) {						
						// The scroll is posted so it runs after the new text is laid out.
						// Scrolling before layout would clamp the offset to the old content
						// height.
						scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY);
							} 
						});
					}
				}
			} else {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.GONE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.GONE);
				}			
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == DLG_STREAM_INFO_TASK) {
			// Showing the progress dialog is what starts the fetch. Live items query the stream
			// URL unless it matches `lastBadUrl`. Other items read file metadata from an asset or
			// a stream. Each result ends in showTrackInfo.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						// Kept set during the fetch so onSaveInstanceState can save it and a
						// recreated activity can start the fetch again.
						pendingTrack = item;
						UrlInfoTask.Callback callback = new Podcast8882InfoCallback(this, item);
						
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						infoTask = urlInfoTask;
						urlInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = item;
					// The metadata read from the file fills the dialog's artist, album and year.
					MetadataListener callback = new Podcast8882MetadataCallback(this, item);
					
					String trackSource = item.uri;
					// Asset paths get the list's folder in front. For example, folder "pods" and
					// URI "ep1.mp3" give "pods/ep1.mp3".
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(callback);
						infoTask = metadataLoader;
						AssetFileDescriptor fd;
						try {
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								trackSource = folder + "/" + trackSource;
							}

							// openFd throws IOException for a missing asset or one stored
							// compressed. The catch then clears the fetch state and posts the
							// unavailable report.
							fd = getAssets().openFd(trackSource);
							metadataLoader.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();							
							infoTask = null;
							pendingTrack = null;
							
							// report metadata unavailable
							if (uiHandler != null) {
								uiHandler.post(new Podcast8882TrackInfoTask(this, item));
							}
						}
					} else {						
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(trackSource);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so an error runnable is posted
				// instead.
				if (uiHandler != null) {
					uiHandler.post(new Podcast8882ErrorTask(this));
				}
			}
		}		
	}
	
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast8882_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast8882_PlaylistManager.setCurrentPlaylist(playlist);
			AdBannerHelper.runWithInterstitial(this, new ActivityStarter(this, intent));
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			// This branch covers remote, downloadable items not in the cache. The else branch
			// covers local, non-downloadable or cached items.
			if (item != null && item.isDownloadable() && !item.isLocal() 
					&& !audioCacheService.isCached(item.uri)) {
				if (downloadEnabled) {
					String url = item.uri;
					boolean enabled = false;
					if (audioCacheService != null) {
						Priority state = audioCacheService.getPriority(url);
						// Download entries are offered unless the item is queued, downloading,
						// downloaded or playing. Download-and-play is also left out while the item
						// is streaming.
						enabled = (state != Priority.QUEUED
										&& state != Priority.DOWNLOADING
										&& state != Priority.DOWNLOADED
										&& state != Priority.PLAYING);
					}
					
					if (enabled) {
						if (audioCacheService.getPriority(item.uri) != Priority.STREAMING) {
							menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, 
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_DOWNLOAD, position, 0, 
								R.string.audio_context_menu_download);
					}
				}
				
				boolean inProgress = (audioCacheService != null 
						&& audioCacheService.getPriority(item.uri) == Priority.DOWNLOADING);
				if (inProgress) {
					menu.add(MENU_CANCEL_DOWNLOAD, position, 0, 
						R.string.audio_context_menu_cancel_download);
				}
				
				String url = item.uri;
				// Stream is offered only when the item is in none of the PLAYING, STREAMING,
				// DOWNLOADING or DOWNLOADED states.
				boolean enabled = false;
				if (audioCacheService != null) {
					Priority state = audioCacheService.getPriority(url);
					enabled = (state != Priority.PLAYING);
					enabled = enabled && (state != Priority.STREAMING);
					enabled = enabled && (state != Priority.DOWNLOADING
							&& state != Priority.DOWNLOADED
							&& state != Priority.PLAYING);
				}
				
				if (enabled) {
					menu.add(MENU_STREAM, position, 0, 
							R.string.audio_context_menu_stream);
				}
				
				boolean thisTrack = false;
				if ((audioService != null && playlist.isSameAs(audioService.getPlaylist())) 
						&& playlist.isActiveIndex(position)) {
					thisTrack = true;
				}
				
				if (thisTrack && audioService.isPlaying()) {
					menu.add(MENU_PAUSE, position, 0, 
							R.string.audio_context_menu_pause);
				}
				if (thisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_STOP, position, 0, 
							R.string.audio_context_menu_stop);
					// For the current track, rewind depends on the live position. For other tracks
					// it depends on a saved resume position greater than 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_REWIND, position, 0, 
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getInt(item.uri) > 0) {
					menu.add(MENU_REWIND, position, 0, 
							R.string.audio_context_menu_rewind);
				}
			} else {
				boolean thisTrack = false;
				if ((audioService != null && playlist.isSameAs(audioService.getPlaylist())) 
						&& playlist.isActiveIndex(position)) {
					thisTrack = true;
				}
				// The list's playbackState is copied from the service by
				// setCurrentPlaylistOnService. For example, a paused current track gets Play and
				// Stop but not Pause.
				PlaybackState playState = playlist.playbackState;
				
				if (!thisTrack || playState != PlaybackState.Playing) {
					menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				}

				if (thisTrack) {
					if (playState == PlaybackState.Playing || playState == PlaybackState.Preparing) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playState != PlaybackState.Stopped) {
						menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null 
							&& audioService.getPosition() > 0) {
						menu.add(MENU_REWIND, position, 0, 
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getInt(item.uri) > 0) {
					menu.add(MENU_REWIND, position, 0, 
							R.string.audio_context_menu_rewind);
				}

				// Delete appears only for items with a cached file.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(MENU_DELETE, position, 0, 
							R.string.audio_context_menu_delete);
				}		
			}
		}				

		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, 
				R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Group ids for the context-menu actions. The values only have to be distinct.
	 */
	private static final int MENU_SHARE = 4;
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_INFO = 6;
	
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_REWIND = 18;
	private static final int MENU_STOP = 17;
	private static final int MENU_STREAM = 14;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the row position. -1 means the item did not come from this list's
		// menu, so it goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {		
		case MENU_RINGTONE:
			// A disabled action is still reported as handled, so the choice is consumed.
			if (ringtonePermission) {
				if (canWriteSettings()) {
					saveToMedia(REQ_PERMISSION_SET_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQ_PERMISSION_SET_RINGTONE, position);
				}
			}
			handled = true;
			break;
			
		case MENU_NOTIFICATION:
			if (notificationPermission) {
				if (canWriteSettings()) {
					saveToMedia(REQ_PERMISSION_SET_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQ_PERMISSION_SET_NOTIFICATION, position);
				}
			}
			handled = true;
			break;
			
		case MENU_ALARM:
			if (alarmPermission) {
				if (canWriteSettings()) {
					saveToMedia(REQ_PERMISSION_SET_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQ_PERMISSION_SET_ALARM, position);
				}
			}
			handled = true;
			break;
		
		case MENU_SHARE: {
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String nowPlaying = nowPlayingText(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppUtils.getAppTitle(this, appNameResId));
						}
	
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			
			handled = true;
			break;
		}

		case MENU_INFO: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Showing the progress dialog starts the fetch in onPrepareDialog, which reads
					// pendingTrack.
					pendingTrack = audioItem;
					showDialog(DLG_STREAM_INFO_TASK);
				}
			}
			handled = true;
			break;
		}
		
		case MENU_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// The bound cache service is used when available. Otherwise a DOWNLOAD intent
					// with AUTOPLAY true is sent, and the resulting DOWNLOADED broadcast starts
					// playback in AudioCacheServiceReceiver.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", true);
						startService(intent);
					}
					eventName();
					getActivityTitleForAnalytics();
 				}
			}
			handled = true;
			break;
		}
		
		case MENU_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}
		
		case MENU_CANCEL_DOWNLOAD: {
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			handled = true;
			break;
		}

		case MENU_STREAM:
			// Stream and play both go through playTrack, which also applies any saved resume
			// position.
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case MENU_PLAY:
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case MENU_PAUSE: {
			// Pause and stop act only on the active row of the list the service holds. Other rows
			// are consumed without effect.
			if (audioService != null
					&& playlist != null
					&& (playlist.isSameAs(audioService.getPlaylist()) 
							&& playlist.isActiveIndex(position))) {
				audioService.playerMode = 2;
				audioService.setAutoPlay(true);
				
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
			handled = true;
			break;
		}

		case MENU_STOP: {
			if (audioService != null
					&& playlist != null
					&& (playlist.isSameAs(audioService.getPlaylist()) 
							&& playlist.isActiveIndex(position))) {
				audioService.playerMode = 2;
				audioService.setAutoPlay(true);
				
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
		}

		case MENU_REWIND:
			if (audioService != null
					&& playlist != null) {
				boolean refresh = false;
				// The current track is sought to 0 and its saved position reset. Any other track
				// has only its saved position reset, so its next play starts from the beginning.
				if ((playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isActiveIndex(position))) {
					audioService.playerMode = 2;
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					refresh = true;
					if (audioCacheService != null) {
						audioCacheService.setInt(playlist.getUri(position), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setInt(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}				
			}
			handled = true;
			break;
			
		case MENU_DELETE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// The bound service is used when available. Otherwise a DELETE intent is
						// sent, and the DELETED broadcast later shows the toast.
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev137436.app381591.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}
		}
		
		return (handled || super.onContextItemSelected(item));
	}

	/**
	 * False for null and for the last URL whose stream info failed, so that stream is not queried
	 * again.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}
	
	/**
	 * Applies the mode to the service and the list, then stores it under REPEAT_MODE so
	 * currentRepeatMode finds it before a list exists. commit writes synchronously. The menu
	 * entries pass null, so they show no toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app381591.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * The text is stored as well as shown, so onSaveInstanceState keeps it and onCreate restores
	 * it.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}
	
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Binds with the START action and player type 2. BIND_AUTO_CREATE creates the service if
	 * needed, and audioConnection does the rest once connected.
	 */
	private void startAudioService()
	{
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app381591.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app381591.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}		
	}
	
	/**
	 * Places a new empty list in the manager's static slot, with the current modes and owner, then
	 * asks the manager to expand it from the resource arrays and save it. The reply is
	 * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast8882_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageName = "Podcast8882/podcast_playlist_381591_137436_8882";
		builder.origin = ItemSource.MANUAL;
		builder.playMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = "com.mivorio.dev137436.app381591.Podcast8882_Episode";
		Podcast8882_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast8882_track_files);
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast8882_track_titles);
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast8882_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast8882_track_types);
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", "Podcast8882_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshProgress();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app381591.Podcast8882.PlaylistManager.action.SAVE",
				null, this, Podcast8882_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", "Podcast8882_playlist.json");
		// The SAVE intent carries only the filename, so the list has to be in the manager's static
		// slot before the service reads it.
		Podcast8882_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its list and cache store. The scroll
	 * position saved by savePosition is restored from listIndex, defaulting to the top.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, 
						this, this, playlist, audioCacheService));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
				// Starts track 0 only when the service is preparing or is paused on another list.
				// The flag is cleared either way.
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
				refreshOnResume = false;
			}
		}
	}
	
	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1) comes back when no row is fully visible, and it is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state name and current track are stored beside the scroll
						// index, in the same private preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * If the refresh item exists, a progress view replaces its icon. If not, the request is
	 * remembered in startProgress for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgress = false;
	}
	
	/**
	 * The most recently started task. onStop cancels it and sets the field to null.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Reconciles cache entries with the playlist and the service. Downloaded entries whose file is
	 * gone lose that flag. Queued items start downloading when background download is on. Stale
	 * PLAYING or STREAMING marks on other tracks become STOPPED. The current track is marked
	 * STREAMING, PLAYING or PAUSED. Returns true if anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean allowCache = CachePrefs.isEnabled();
				boolean backgroundDownload = CachePrefs.isBackgroundDownloadEnabled();
				if (audioService != null) {
					boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, the empty item stands in and playingThisList
					// is false, so the only playback marks changed are stale PLAYING or STREAMING
					// ones, which are reset.
					AudioItem currentItem = (playingThisList ? audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String url = item.uri;
						boolean thisTrack = item.isSameAs(currentItem);
						
						if (audioCacheService.hasItem(url)) {					
							CacheItem cacheItem = audioCacheService.getItem(url);
							if (cacheItem.downloaded) {
								boolean existsOnDisk = false;
								// With allowCache off the file check is skipped, so every downloaded
								// entry is marked not downloaded.
								if (allowCache) {
									existsOnDisk = (audioCacheService != null 
														&& url != null && url.length() > 0
														&& new File(audioCacheService.getString(url)).exists());
								}
								if (!existsOnDisk) {
									audioCacheService.setBoolean(url, false);
									changed = true;
								}
							}
							Priority state = cacheItem.priority;
							// With background download on, a QUEUED downloadable item that is not
							// a live stream gets a download started without autoplay. This does
							// not set changed.
							if (backgroundDownload && state == Priority.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false, false);
								}
							} else if ((state == Priority.PLAYING || state == Priority.STREAMING)
									&& (!playingThisList || !thisTrack)) {
								audioCacheService.setPriority(url, Priority.STOPPED);
								changed = true;
							}
						}					

						// Only the current track of the list the service holds gets a new playback
						// mark. A track that is neither playing nor paused keeps its mark.
						if (!playingThisList || !thisTrack) {
							continue;
						}

						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								audioCacheService.setPriority(url, Priority.STREAMING);
								changed = true;
							} else {
								audioCacheService.setPriority(url, Priority.PLAYING);
								changed = true;
							}
						} else if (audioService.isPaused()) {
							audioCacheService.setPriority(url, Priority.PAUSED);
							changed = true;
						}
					}
				} else {
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String url = item.uri;
						if (audioCacheService.hasItem(url)) {					
							CacheItem cacheItem = audioCacheService.getItem(url);
							if (cacheItem.downloaded) {
								boolean existsOnDisk = false;
								if (allowCache) {
									existsOnDisk = (audioCacheService != null 
														&& url != null && url.length() > 0
														&& new File(audioCacheService.getString(url)).exists());
								}
								if (!existsOnDisk) {
									audioCacheService.setBoolean(url, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService source = audioCacheService;
				}
			}
						
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A task cancelled after its work finished does not touch the views. The rows redraw
			// only when some cache entry changed.
			if (isCancelled()) {
				return;
			}
			
			if (changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}		
		
		@Override
		protected void onCancelled() {
		}
	}
}
