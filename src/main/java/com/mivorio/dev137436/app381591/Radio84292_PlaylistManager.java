/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast in the default category. The static
 * currentPlaylist is the shared result: a successful load or expand replaces it, and a save writes
 * it to a file. Each phase change goes through setStatus, which keeps the status in a field and
 * commits it to private shared preferences, so other components can read it through getStatus and
 * the is… helpers. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * mark the running loader or expander cancelled while onHandleIntent is still busy; the volatile
 * fields carry that state between the two threads.
 */
package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84292_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file; the status is stored in it under the key "STATUS".
	 */
	private static final String PREFERENCES = "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager";

	public Radio84292_PlaylistManager() {
		super(Radio84292_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Held statically so it outlives each service instance, and read from elsewhere in the package
	 * through the getter.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist currentPlaylist ) {
		Radio84292_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Used for loading and for saving, since savePlaylist replaces it, so onDestroy must look at
	 * the status before cancelling it.
	 */
	private volatile Playlist.FileHandler loader;
	private volatile Playlist.Expander expander;

	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after loading and again before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel loading
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
			// While the status is SAVING, the loader is the save handler, so it is left running.
			loader.state = Playlist.FileHandler.State.CANCELLED;
		}
		// cancel expanding
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach the
		// worker mid-task; the CANCEL intent still goes to super and later reaches onHandleIntent,
		// which ignores it.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true;
				// cancel loading
				if ( loader != null ) {
					loader.state = Playlist.FileHandler.State.CANCELLED;
				}
				// cancel expanding
				if ( expander != null ) {
					expander.cancel();
				}
				// Stops the service; onDestroy then repeats the cancel for anything still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME" );
				// The default of 86400000 ms is one day; a value of zero or less turns the age
				// check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				Playlist playlist = null;
				if ( filename != null && !"".equals( filename ) ) {
					playlist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation is tested before the result, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist was built, and currentPlaylist is kept.
					if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( playlist == null ) {
						// The load gave no playlist; the status set by loadPlaylist, such as STALE
						// or NOT_FOUND, goes with the broadcast to say why.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcastIntent );
					} else {
						currentPlaylist = playlist;
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcastIntent );
					}
				} else {
					// A missing or empty filename fails at once, without touching the file.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String sourcePlaylistId = null;
				if ( playlist != null ) {
					sourcePlaylistId = playlist.id;
					// Each id names a string array resource, and the four arrays are passed to
					// expand together.
					final int filesResId = intent.getIntExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String destFilename = intent.getStringExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME" );
					// An empty destination filename turns saving off, whatever the boolean extra
					// says.
					final boolean saveAfterExpanding = !"".equals( destFilename ) && intent.getBooleanExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// Here the cancel arrived before expanding began, so no expander is created.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylistId );
					} else if ( playlist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while tracks are being added.
							expander = new Playlist.Expander( playlist.id, playlist.title );
							if ( expander != null ) {
								final String[] fileNames = resources.getStringArray( filesResId );
								final String[] trackTitles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );
								final Playlist.Expander builder = expander;
								// The playlist's metadata is copied from the source playlist, and
								// the tracks come from the resource arrays.
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								builder.link = playlist.link;
								expanded = builder.expand( fileNames, trackTitles, descriptions, trackTypes ).getPlaylist();
							}
						}
					}
					// Catches a cancel that arrived from onStartCommand or onDestroy while tracks
					// were being added. A cancel seen before expanding has been reported already.
					if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
					} else if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylistId );
					} else if ( expanded == null ) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, sourcePlaylistId );
					} else {
						// EXPANDED is set before saving; savePlaylist then moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus( PlaylistStatus.EXPANDED );
						if ( expanded != null ) {
							currentPlaylist = expanded;
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
							sendBroadcast( broadcastIntent );
						}
						if ( saveAfterExpanding ) {
							savePlaylist( expanded, destFilename );
						}
					}
				} else {
					// No playlist is loaded, so there is nothing to expand.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, sourcePlaylistId );
				}
			} else if ( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME" );
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING
				// and an error broadcast.
				savePlaylist( currentPlaylist, filename );
			} else if ( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.action.CANCEL".equals( action ) ) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and is young
	 * enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		loader = new Playlist.FileHandler();
		if ( loader != null ) {
			try {
				// Taken before loading, so time spent reading the file doesn't add to the age.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					final long age = now - loader.timestamp;
					// For example, with a max age of 86400000 and a timestamp 90000000 ms before
					// now, the age exceeds the limit and the status is STALE. A timestamp in the
					// future gives a negative age, which also counts as stale.
					if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						playlist = loader.buildPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				} else if ( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException fnf ) {
				// Caught before IOException because it is a subclass, which keeps NOT_FOUND
				// separate from ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException ioE ) {
				ioE.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING for a
	 * null playlist, a missing filename or an IOException.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.FileHandler( playlist );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcastIntent );
				// Returning here skips the error path below, which is reached only on failure.
				return;
			} catch ( IOException ioE ) {
				ioE.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Writes the field first for broadcasts in this service, then commits synchronously on the
	 * calling thread so that getStatus in other components sees the change.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
		if ( preferences != null ) {
			final SharedPreferences.Editor ed = preferences.edit();
			if ( ed != null ) {
				ed.putString( "STATUS", status.name() );
				ed.commit();
			}
		}
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Always carries the current status name. Load and save errors pass a filename, and expand
	 * errors pass the source playlist id.
	 */
	private void broadcastError( String filename, String playlistId ) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.mivorio.dev137436.app381591.Radio84292.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( "com.mivorio.dev137436.app381591.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( broadcastIntent );
	}

}
