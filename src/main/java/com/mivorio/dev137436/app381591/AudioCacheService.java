/*
 * Android service that fronts an audio file cache: it holds a key-to-entry CacheStore (normally an
 * AudioCacheMap), forwards the CacheStore reads and writes to it, and drives three helper services
 * by intents: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for persisting
 * the store. Their results come back as broadcasts caught by three inner receivers registered in
 * onCreate, which update entry priorities and re-broadcast under the AudioCache action prefix.
 * Saves and loads are tracked by savingFilename and loadingFilename so that only replies for the
 * request in flight are acted on. selectFile chains a save of the loaded file before a load of
 * another one through pendingFilename. Changes reported by the store's listener are broadcast as
 * STATUS_CHANGE and then passed to the listener set by registerListener.
 */
package com.mivorio.dev137436.app381591;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app381591.CacheItem.Priority;

import java.io.File;
import java.util.ArrayList;

/**
 * Audio Cache interface service.
 * 
 *  Keeps the cache map of downloaded audio files, starts and cancels downloads through
 *  FileDownloader, and loads and saves the map through the AudioCacheLoader and
 *  AudioCacheSaver services. Status changes are broadcast and passed to the listener
 *  registered with registerListener.
 */
public class AudioCacheService extends Service implements CacheStore
{
	///////////////////////////
	// Private variables
	///////////////////////////
	
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Caller's listener, set by registerListener and called after each status broadcast; it may be
	 * null, in which case only the broadcast happens.
	 */
	private CacheStore.ChangeListener listener;
	/**
	 * Each receiver field is non-null only while registered: onCreate registers a receiver only
	 * when its field is null, and onDestroy unregisters it and nulls the field.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;
	/**
	 * Set true when a request starts and false when a matching reply arrives or the receivers are
	 * removed.
	 */
	private boolean saving, loading;
	/**
	 * loadedFilename names the file whose contents are in cache, and empty means none yet.
	 * loadingFilename and savingFilename name the request in flight, so replies with other names
	 * are ignored. pendingFilename is a file to load once the current save ends.
	 */
	private String loadedFilename = "", loadingFilename, savingFilename, pendingFilename = "";
	private final Handler handler = new Handler();

	////////////////////////////
	// Inner classes
	////////////////////////////
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			// A downloader reply is applied only when its FROM_URI is non-empty and is already a
			// key in the current cache; replies for other keys are dropped without any broadcast.
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Update status in cache then re-broadcast message without sender's action
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.TO_PATH");
					cache.setPriority(fromUri, Priority.DOWNLOADING);
					broadcastDownloadingStarted(fromUri, toPath);
				}
			}
			// This is a separate if rather than else-if, but an intent carries one action, so at
			// most one branch runs.
			if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Update status in cache then re-broadcast message without sender's action
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.TO_PATH");
					// The boolean flag set true here is reset to false by deleteCachedFile once
					// the file is gone.
					cache.setBoolean(fromUri, true);
					cache.setPriority(fromUri, Priority.DOWNLOADED);
					// AUTOPLAY defaults to false when the downloader omits it, and is passed on
					// unchanged.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// No broadcast; only the item's status is updated
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setPriority(fromUri, Priority.CANCELLED);
				}
			} else if ("com.mivorio.dev137436.app381591.FileDownloader.broadcast.ERROR".equals(action)) {
				// Mark item as failed, then re-broadcast the error
				// (a generic one if sender doesn't provide a message)
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setPriority(fromUri, Priority.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(fromUri, errorMessage);
					} else {
						// The no-argument form sends only an empty FILE extra, so listeners cannot
						// tell which item failed.
						broadcastError();
					}
				}
			}
		}
	};
	
	/**
	 * The three save outcomes end the same way: only a reply naming savingFilename counts, the
	 * save state is cleared, and a load deferred by selectFile is started. Example: with "a.dat"
	 * loaded, selectFile("b.dat") sets pendingFilename to "b.dat" and saves "a.dat"; the SAVED
	 * reply for "a.dat" then calls startLoad("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				// When no save is in flight, savingFilename is empty, so no reply with a real name
				// matches.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastSaved(filename);
					saving = false;
					// Clearing the name lets a later startSave of the same file run, since
					// startSave skips a name equal to savingFilename.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
					    // startLoad already clears a matching pendingFilename; this also clears it
					    // when startLoad returned early, for example with cache null.
					    pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
					    pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
					    pendingFilename = "";
					}
				}
			}
		}
	};
	
	/**
	 * Only a reply naming loadingFilename is used. On LOADED, the map carried in the intent
	 * replaces cache wholesale, so the service's listener must be attached to the new map before
	 * LOADED is broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// loadedFilename is set first so a later selectFile or onDestroy save uses the
					// name of the file now held.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app381591.extra.AUDIO_CACHE");
					// A loaded file that was also queued as pending is dropped from the queue, so
					// a later save reply does not load it a second time.
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					// The new map has its own listener slot, so the same broadcast-then-callback
					// listener built in onCreate is attached again here.
					cache.registerListener(new CacheStore.ChangeListener() {
						@Override
						public final void onChange(String key, Priority status) {
							// Broadcast status change then callback to display update
							broadcastStatus(key, status);
							if (listener != null) {
								listener.onChange(key, status);
							}
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					// A cancelled or failed load leaves loadedFilename and cache as they were, so
					// the previous map stays in use.
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	};
	
	////////////////////////////////
	// Lifecycle management
	////////////////////////////////
	@Override
	public IBinder onBind(Intent intent) {
		// Returns a LocalBinder holding this service typed as CacheStore, so bound clients call
		// the CacheStore methods below on it.
		return new LocalBinder<CacheStore>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return (true);
	}

	@Override
	public void onCreate() {
		// Replace a missing cache or the shared map instance with a new map
		if (cache == null || cache == AudioCacheMap.INSTANCE) {
			// The service keeps a map of its own rather than the shared AudioCacheMap.INSTANCE, so
			// the listener below is attached only to the service's map.
			cache = new AudioCacheMap();
		}
		
		// Any status change is broadcast before being sent to caller's listener
		cache.registerListener(new CacheStore.ChangeListener() {
			@Override
			public final void onChange(String key, Priority status) {
				// Broadcast status change then callback to display update
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onChange(key, status);
				}
			}
		});
		
		// If service isn't already receiving broadcast messages from FileDownloader
		if (downloadReceiver == null) {
			// An intent matches a filter only if each of its categories is listed, so
			// CATEGORY_DEFAULT is added to accept broadcasts that carry it, as the ones this
			// service sends do.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app381591.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app381591.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerAppReceiver(downloadReceiver, filter);
			}
		}
				
		// If service isn't already receiving broadcast messages from AudioCacheSaver
		if (saveReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app381591.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null) {
				registerAppReceiver(saveReceiver, filter);
				// Save state is reset with registration so that no reply is awaited when the
				// service starts.
				saving = false;
				savingFilename = "";
			}
		}
		
		// If service isn't already receiving broadcast messages from AudioCacheLoader
		if (loadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app381591.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null) {
				registerAppReceiver(loadReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU) the three-argument form takes an export flag;
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the
	 * two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stop receiving broadcasts
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (saveReceiver != null) {
			unregisterReceiver(saveReceiver);
			saveReceiver = null;
			saving = false;
			savingFilename = "";
		}
		
		if (loadReceiver != null) {
			unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// Receivers are already gone, so the reply to this save is not handled here. startSave
		// returns at once when no file has been loaded, because loadedFilename is then empty.
		startSave(loadedFilename);
		
		// Unregister listener owned by service
		if (cache != null) {
			// Detaching the service's listener stops map changes from calling back into a
			// destroyed service.
			cache.registerListener(null);
		}		
		// With cache null, every CacheStore read below returns its default and every setter does
		// nothing.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assign the action provided by client
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app381591.AudioCache.action.START")) {
			// Nothing to do; intent exists to instantiate the service
			// (in case it wasn't already running)
		} else if (action.equals("com.mivorio.dev137436.app381591.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE share this default file name when FILENAME is missing
				// or empty.
				filename = "com.mivorio.dev137436.app381591_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.mivorio.dev137436.app381591.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev137436.app381591_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.mivorio.dev137436.app381591.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev137436.app381591.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app381591.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", false);
			// The boolean result is not used here; the outcome is reported through broadcasts.
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev137436.app381591.AudioCache.action.DELETE")) {
			// Deletes the specified file that is currently cached
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until another start or bind.
		return START_NOT_STICKY;
	}
	
	////////////////////////////////////////////////////
	// Interface implementation
	////////////////////////////////////////////////////
	@Override
	public final boolean hasItem(String key) {
		// Each read forwards to the current cache, which a load can replace and onDestroy nulls;
		// with no cache the defaults are false, CacheItem.empty(), -1, an empty string or
		// Priority.NONE.
		return (cache != null ? cache.hasItem(key) : false);
	}

	@Override
	public final CacheItem getItem(String key) {
		return (cache != null ? cache.getItem(key) : CacheItem.empty());
	}

	@Override
	public final int getInt(String key) {
		return (cache != null ? cache.getInt(key) : -1);
	}

	@Override
	public final String getString(String key) {
		return (cache != null ? cache.getString(key) : ""); 
	}
	
	@Override
	public final String getDownloadPath(String key) {
		return (cache != null ? cache.getDownloadPath(key) : "");
	}
	
	@Override
	public final String getFileName(String key) {
		return (cache != null ? cache.getFileName(key) : "");
	}
	
	@Override
	public final boolean isCached(String key) {
		return (cache != null ? cache.isCached(key) : false);
	}

	@Override
	public final Priority getPriority(String key) {
		return (cache != null ? cache.getPriority(key) : Priority.NONE);
	}

	@Override
	public final String getCacheFolder() {
		return (cache != null ? cache.getCacheFolder() : "");
	}

	@Override
	public final void setInt(String key, int value) {
		// Setters forward to the current cache and are silently dropped while it is null.
		if (cache != null) {
			cache.setInt(key, value);
		}
	}

	@Override
	public final void setIntWithPriority(String key, int value, Priority status) {
		if (cache != null) {
			cache.setIntWithPriority(key, value, status);
		}
	}

	@Override
	public final void setString(String key, String value) {
		if (cache != null) {
			cache.setString(key, value);
		}
	}

	@Override
	public final void setBoolean(String key, boolean value) {
		if (cache != null) {
			cache.setBoolean(key, value);
		}
	}

	@Override
	public final void setPriority(String key, Priority status) {
		if (cache != null) {
			cache.setPriority(key, status);
		}
	}

	@Override
	public final void registerListener(ChangeListener listener) {
		// Only the caller's listener is stored here; the map keeps the service's own listener,
		// which broadcasts and then calls this one. A second call replaces the first, and null
		// stops callbacks but not broadcasts.
		this.listener = listener;
	}
	
	//////////////////////////////////////////////
	// Public / internal methods
	//////////////////////////////////////////////
	
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
		// Returns true when the file is already on disk or a download was requested, and false
		// when cache is null, fromUri is null or empty, or CachePrefs disables caching. Example: a
		// cached key whose file no longer exists falls through and is downloaded again.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// If not allowed to overwrite cache and is cached
			if (!overwrite && cache.isCached(fromUri)) {
				// For a cached entry the stored string is the local file path.
				final String pathName = cache.getString(fromUri);
				File file = new File(pathName);
				// If file actually exists
				if (file.exists()) {
					// READY, not DOWNLOADED, marks an entry served from a file already on disk.
					cache.setPriority(fromUri, Priority.READY);
					broadcastAlreadyInCache(fromUri, pathName, autoplay);
					return true;
			    }
			}
			
			// Else if allowed by prefs
			if (CachePrefs.isEnabled()) {
				// QUEUED holds until FileDownloader broadcasts DOWNLOADING; cancelDownload ignores
				// entries still QUEUED.
				cache.setPriority(fromUri, Priority.QUEUED);
				// Ensure cache folders exist before anything new can be downloaded into them
				File cacheFolder = new File(cache.getCacheFolder());
				// mkdirs returns false when the folder already exists; the result is not checked.
				cacheFolder.mkdirs();
				final String toPath = cache.getDownloadPath(fromUri);
				// The stored path is reset to the download path before TO_PATH is read back from it
				// below, so the downloader receives that path.
				cache.setString(fromUri, toPath);
			    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			    intent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
			    intent.putExtra("com.mivorio.dev137436.app381591.extra.TO_PATH", cache.getString(fromUri));
			    intent.putExtra("com.mivorio.dev137436.app381591.extra.ACCEPT_HEADER", "audio/*");
			    intent.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", autoplay);
				// Never overwrite an existing file
			    intent.putExtra("com.mivorio.dev137436.app381591.extra.OVERWRITE", false);
		        ArrayList<String> unacceptableMimes = new ArrayList<String>();
			    unacceptableMimes.add("text/html");
			    intent.putStringArrayListExtra("com.mivorio.dev137436.app381591.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
				// startService returns at once; the result arrives later through
				// FileDownloaderReceiver.
				startService(intent);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Each broadcast below uses an AudioCache action with CATEGORY_DEFAULT, matching filters that
	 * list that category.
	 */
	final void broadcastError() {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FILE", "");
		sendBroadcast(message);
	};
	
	/**
	 * Carries the failing key and the downloader's message, unlike the no-argument form.
	 */
	final void broadcastError(String fromUri, String errorMessage) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
		message.putExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(message);
	}

	/**
	 * The status is sent by enum name, so receivers can turn it back with Priority.valueOf; the
	 * key goes in FILE rather than FROM_URI.
	 */
	final void broadcastStatus(String key, Priority status) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.STATUS_CHANGE");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.STATUS", status.name());
		message.putExtra("com.mivorio.dev137436.app381591.extra.FILE", key);
		sendBroadcast(message);
	}

	final void broadcastDownloadingStarted(String fromUri, String toPath) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADING");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
	    message.putExtra("com.mivorio.dev137436.app381591.extra.TO_PATH", toPath);
		sendBroadcast(message);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.DOWNLOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
	    message.putExtra("com.mivorio.dev137436.app381591.extra.TO_PATH", toPath);
	    message.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", autoplay);
		sendBroadcast(message);
	}
	
	/**
	 * Used for both save and load cancellations; the FILENAME extra alone does not say which.
	 */
	final void broadcastCancelled(String filename) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.CANCELLED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FILENAME", filename);
		sendBroadcast(message);
	}
	
	final void broadcastAlreadyInCache(String fromUri, String pathName, boolean autoplay) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ALREADY_IN_CACHE");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
	    message.putExtra("com.mivorio.dev137436.app381591.extra.TO_PATH", pathName);
	    message.putExtra("com.mivorio.dev137436.app381591.extra.AUTOPLAY", autoplay);
		sendBroadcast(message);
	}
	
	final void broadcastLoaded(String filename) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.LOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FILENAME", filename);
		sendBroadcast(message);
	}
	
	final void broadcastSaved(String filename) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.SAVED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FILENAME", filename);
		sendBroadcast(message);
	}
	
	/**
	 * Skips an empty name, a null cache and a save of the name already in flight. The whole map
	 * goes into the intent as a Parcelable extra, so the cast needs cache to be an AudioCacheMap.
	 */
	final void startSave(String filename) {
		// Saving is done by a separate service so the main thread isn't blocked
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFilename)) {
			return;
		}
		
		Intent mapIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		mapIntent.putExtra("com.mivorio.dev137436.app381591.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		mapIntent.putExtra("com.mivorio.dev137436.app381591.extra.FILENAME", filename);
		// savingFilename decides which SAVED, CANCELLED or ERROR reply the saver receiver acts on.
		saving = true;
		savingFilename = filename;
		startService(mapIntent);
	}
	
	/**
	 * Only the file name is sent; the map arrives in the LOADED reply and replaces cache. A
	 * request for the name already loading is skipped, and a different name replaces
	 * loadingFilename, so replies for the earlier load are then ignored.
	 */
	final void startLoad(String filename) {
		// Loading is done by a separate service so the main thread isn't blocked
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFilename)) {
			return;
		}
		
		Intent mapIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		mapIntent.putExtra("com.mivorio.dev137436.app381591.extra.FILENAME", filename);
		loading = true;
		loadingFilename = filename;
		startService(mapIntent);
		// Clears pendingFilename when this is the load that selectFile deferred.
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * filename must not be null. Nothing loaded: load at once. Another file loaded: remember it
	 * and save the current file first. Same file: drop any pending switch. Example: with "a"
	 * loaded, selectFile("b") then selectFile("a") before the save ends clears the pending name,
	 * so "a" stays loaded.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0) {
				startLoad(filename);
			} else if (!filename.equals(loadedFilename)) {
				// Save the current cache first; the new one is loaded once saving ends
				pendingFilename = filename;
				// If this save is skipped because the same name is already saving, the pending
				// load still runs when that save's reply arrives.
				startSave(loadedFilename);
			} else {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent; its CANCELLED priority is set later from
	 * FileDownloader's CANCELLED broadcast. Every other status is left alone.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			Priority status = cache.getPriority(fromUri);
			if (status == Priority.QUEUED) {
				// Queued requests are not cancelled
			} else if (status == Priority.DOWNLOADING) {
				// Action, no data and an explicit component, so the intent goes to FileDownloader
				// with the CANCEL action.
				Intent cancelIntent = new Intent("com.mivorio.dev137436.app381591.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);	
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns true whenever the key is cached and caching is enabled, even if the path is empty or
	 * the deletion later fails; failures are reported by broadcast. A file already missing just
	 * has its entry reset, with no DELETED broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null) {
			// If caller provided specified key and it is cached and is allowed by preferences
			if (fromUri != null && fromUri.length() > 0 && CachePrefs.isEnabled() && cache.isCached(fromUri)) {
				final String path = cache.getString(fromUri);
				if (path != null && path.length() > 0) {
					// If file still exists
					File file = new File(path);
					if (file.exists()) {
						// The result goes to the map that holds the entry, even when a load has
						// replaced it or the service has been destroyed since.
						final CacheStore entryCache = cache;
						// DeleteFileTask runs the deletion and reports the outcome later through
						// onResult.
						DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public final void onResult(boolean confirmed) {
								if (confirmed) {
									entryCache.setBoolean(fromUri, false);
									entryCache.setPriority(fromUri, Priority.READY);
									broadcastFileDeleted(fromUri, path);
								} else {
									// The path is the format argument of
									// R.string.unable_to_delete_file.
									String errorMessage = getString(R.string.unable_to_delete_file, path);
									broadcastDeleteError(fromUri, errorMessage);
								}
							}
						});
						task.execute(path);
					} else {
						// The file is already gone, so the entry is reset at once without a
						// DELETED broadcast.
						cache.setBoolean(fromUri, false);
						cache.setPriority(fromUri, Priority.READY);
					}
				}
				return true;
			}
		}
		return false;
	};
	
	/**
	 * DELETED carries the removed path as TO_PATH, the same extra name as the download broadcasts.
	 */
	private final void broadcastFileDeleted(String fromUri, String pathName) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.DELETED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
	    message.putExtra("com.mivorio.dev137436.app381591.extra.TO_PATH", pathName);
		sendBroadcast(message);
	}

	/**
	 * Uses the same ERROR action and extras as download errors, so receivers handle both alike.
	 */
	private final void broadcastDeleteError(String fromUri, String errorMessage) {
		Intent message = new Intent();
		message.setAction("com.mivorio.dev137436.app381591.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE", errorMessage);
		message.putExtra("com.mivorio.dev137436.app381591.extra.FROM_URI", fromUri);
		sendBroadcast(message);
	}
}
