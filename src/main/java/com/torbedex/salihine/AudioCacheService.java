/*
 * Runs as an Android service that owns the app's audio cache map and exposes it through the
 * AudioCacheStore interface, passing each store call to the current map or returning an empty
 * default when the map is null. Downloads, saves and loads are handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services through startService. Their outcomes come back as
 * broadcasts to three inner receivers registered in onCreate, which update item status, clear the
 * saving or loading state, and re-broadcast results under AudioCache actions. A load requested
 * while a save is in flight waits in pendingLoadFileName and starts when that save ends by
 * success, cancel or error.
 */
package com.torbedex.salihine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	private final Handler handler = new Handler();
	
	/**
	 * External listener set through setListener; the wrapper listener installed on the map
	 * forwards each status change to it after broadcasting STATUS_CHANGE, and while it is null
	 * that forward is skipped.
	 */
	private AudioCacheStore.ChangeListener listener;
	
	/**
	 * Name of the file the current map was loaded from; onDestroy saves back to it, and while it
	 * is still empty that final save does nothing because saveCache rejects empty names.
	 */
	String cacheFileName = "";
	/**
	 * Load request held back because a save was running; the saver receiver starts it once that
	 * save ends and then clears it. An empty string means nothing is waiting.
	 */
	String pendingLoadFileName = "";
	/**
	 * Live map behind every AudioCacheStore method; it is replaced outright when a load completes
	 * and set to null in onDestroy, which is why each delegate checks for null first.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * saving makes loadCache defer its request; both flags are reset only when a result for the
	 * matching file name arrives or the service is destroyed.
	 */
	private boolean loading, saving;
	
	/**
	 * File names the loader and saver services are working on; result broadcasts naming any other
	 * file are ignored, and an empty string means nothing is in flight.
	 */
	private String loadingFileName, savingFileName;
	
	/**
	 * Mirrors FileDownloader progress into the map; each broadcast carries the source URI, and
	 * URIs that are null, empty or not held by the map are ignored, so only items this store knows
	 * about change status.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.torbedex.salihine.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.torbedex.salihine.extra.TO_PATH");
						// broadcast: downloading
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						Intent broadcast = new Intent();
						broadcast.setAction("com.torbedex.salihine.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.torbedex.salihine.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.torbedex.salihine.extra.TO_PATH", toPath);
						sendBroadcast(broadcast);
					}
				}
			}
			
			// Marks the item both as downloaded and as DOWNLOADED, then passes the autoplay flag
			// through unchanged, false when absent, so whoever receives the AudioCache DOWNLOADED
			// broadcast gets the choice made at startDownload.
			if("com.torbedex.salihine.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.torbedex.salihine.extra.TO_PATH");
						// broadcast: downloaded
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.torbedex.salihine.extra.AUTOPLAY", false);
						Intent broadcast = new Intent();
						broadcast.setAction("com.torbedex.salihine.AudioCache.broadcast.DOWNLOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.torbedex.salihine.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.torbedex.salihine.extra.TO_PATH", toPath);
						broadcast.putExtra("com.torbedex.salihine.extra.AUTOPLAY", autoPlay);
						sendBroadcast(broadcast);
					}
				}
			}
			else if("com.torbedex.salihine.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.hasItem(fromUri)) {
						// A cancelled download only changes the item's status; no AudioCache
						// broadcast is sent from this branch.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					}
				}
			}
			else if("com.torbedex.salihine.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.torbedex.salihine.extra.ERROR_MESSAGE");
						// With a message from FileDownloader the error is forwarded with the URI
						// in the FILE extra; without one, broadcastError sends the ERROR action
						// with an empty FILE extra instead.
						if(errorMessage != null && errorMessage.length() > 0) {
							// broadcast error
							Intent broadcast = new Intent();
							broadcast.setAction("com.torbedex.salihine.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.torbedex.salihine.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.torbedex.salihine.extra.FILE", fromUri);
							sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheSaver; all three outcomes end the save the same way, by
	 * clearing the saving state and then starting any load that was queued behind it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.torbedex.salihine.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
				if(fileName != null) {
					// Only a result for the file currently being saved counts; a result naming
					// another file changes nothing.
					if(fileName.equals(savingFileName)) {
						// broadcast saved
						Intent broadcast = new Intent();
						broadcast.setAction("com.torbedex.salihine.AudioCache.broadcast.SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
						
						// The saving state must be cleared before loadCache runs below, because
						// loadCache would otherwise see saving still true and just store the name
						// in pendingLoadFileName again.
						saving = false;
						savingFileName = "";
						
						if(pendingLoadFileName != null
						&& pendingLoadFileName.length() > 0) {
							loadCache(pendingLoadFileName);
							// Cleared after the call as well, because loadCache leaves
							// pendingLoadFileName alone when the same name is already loading and
							// it skips the request.
							pendingLoadFileName = "";
						}
					}
				}
			}
			else if("com.torbedex.salihine.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
				if(fileName != null) {
					if(fileName.equals(savingFileName)) {
						// broadcast cancelled
						broadcastCancelled(fileName);
						
						saving = false;
						savingFileName = "";
						
						if(pendingLoadFileName != null
						&& pendingLoadFileName.length() > 0) {
							loadCache(pendingLoadFileName);
							pendingLoadFileName = "";
						}
					}
				}
			}
			else if("com.torbedex.salihine.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
				if(fileName != null) {
					if(fileName.equals(savingFileName)) {
						// broadcast error
						broadcastError();
						
						saving = false;
						savingFileName = "";
						
						if(pendingLoadFileName != null
						&& pendingLoadFileName.length() > 0) {
							loadCache(pendingLoadFileName);
							pendingLoadFileName = "";
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheLoader; only a result for loadingFileName is accepted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.torbedex.salihine.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
				if(fileName != null) {
					if(fileName.equals(loadingFileName)) {
						
						// On success the parcelled map from the loader replaces the live one, and
						// cacheFileName now names the file onDestroy will save back to.
						cacheFileName = fileName;
						// get the cache from the intent
						cache = (AudioCacheMap)intent.getParcelableExtra("com.torbedex.salihine.extra.AUDIO_CACHE");
						
						// A load of this same name that was queued during a save would repeat the
						// work just done, so it is dropped.
						if(fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						
						// set the listener of the cache
						cache.setListener(new AudioCacheStore.ChangeListener()
						{
							// The new map carries no listener of its own, so the same wrapper as
							// in onCreate is attached: each change becomes a STATUS_CHANGE
							// broadcast and is then passed to the external listener.
							@Override
							public final void onChanged(String fileUri, CacheItem.Status status)
							{
								// broadcast the status change
								broadcastStatus(fileUri, status);
								
								// notify the registered listener
								if(listener != null) {
									listener.onChanged(fileUri, status);
								}
							}
						});
						
						// broadcast loaded
						Intent broadcast = new Intent();
						broadcast.setAction("com.torbedex.salihine.AudioCache.broadcast.LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
						
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if("com.torbedex.salihine.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
				if(fileName != null) {
					// Cancel and error leave the current map and cacheFileName untouched and only
					// report the outcome and reset the loading state.
					if(fileName.equals(loadingFileName)) {
						// broadcast cancelled
						broadcastCancelled(fileName);
						
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if("com.torbedex.salihine.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
				if(fileName != null) {
					if(fileName.equals(loadingFileName)) {
						// broadcast error
						broadcastError();
						
						loading = false;
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind hands the client a ServiceBinder built around this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		// The field initializer already creates a map, so this replaces cache only when it is null
		// or is the AudioCacheMap.EMPTY constant; either way a fresh map exists before the
		// listener is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Each status change reported by the map is turned into a STATUS_CHANGE broadcast and then
		// forwarded to the external listener, if one is set.
		cache.setListener(new AudioCacheStore.ChangeListener()
		{
			@Override
			public final void onChanged(String fileUri, CacheItem.Status status)
			{
				// broadcast the status change
				broadcastStatus(fileUri, status);
				
				// notify the registered listener
				if(listener != null) {
					listener.onChanged(fileUri, status);
				}
			}
		});
		
		// Each receiver is created and registered once, guarded by its null field, so repeated
		// setup does not register a second copy.
		if(downloaderReceiver == null) {
			IntentFilter intf = new IntentFilter("com.torbedex.salihine.FileDownloader.broadcast.DOWNLOADED");
			intf.addAction("com.torbedex.salihine.FileDownloader.broadcast.DOWNLOADING");
			intf.addAction("com.torbedex.salihine.FileDownloader.broadcast.CANCELLED");
			intf.addAction("com.torbedex.salihine.FileDownloader.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, intf);
		}
		
		if(saverReceiver == null) {
			IntentFilter intf = new IntentFilter("com.torbedex.salihine.AudioCacheSaver.broadcast.SAVED");
			intf.addAction("com.torbedex.salihine.AudioCacheSaver.broadcast.CANCELLED");
			intf.addAction("com.torbedex.salihine.AudioCacheSaver.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, intf);
			
			// Saving and loading state start empty so the first saveCache and loadCache calls are
			// not held back or ignored.
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver == null) {
			IntentFilter intf = new IntentFilter("com.torbedex.salihine.AudioCacheLoader.broadcast.LOADED");
			intf.addAction("com.torbedex.salihine.AudioCacheLoader.broadcast.CANCELLED");
			intf.addAction("com.torbedex.salihine.AudioCacheLoader.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, intf);
			
			loading = false;
			loadingFileName = "";
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// The export flag exists from Android 13 (TIRAMISU); RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps away from the receiver, and older versions use the
		// two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered and nulled first, so load, save or download results that
		// arrive after this point are no longer handled by this service.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFileName = "";
		}
		
		// save the cache
		saveCache(cacheFileName);
		
		// The saveCache call just above must run while cache is still non-null, since saveCache
		// passes the map itself to AudioCacheSaver. Detaching the listener stops later changes to
		// that map from broadcasting through this destroyed service.
		if(cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only the actions below do anything; START, SET_ITEM and unrecognised actions fall
		// through, and START_NOT_STICKY means the system does not recreate the service after
		// killing it unless it is started again.
		String action = intent.getAction();
		
		if(action.equals("com.torbedex.salihine.AudioCache.action.START")) {
			// nothing to do for this action
		}
		else if(action.equals("com.torbedex.salihine.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, the same default used
			// for loading below.
			if(fileName == null || fileName.length() == 0) {
				fileName = "com.torbedex.salihine_cache.dat";
			}
			saveCache(fileName);
		}
		else if(action.equals("com.torbedex.salihine.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
			if(fileName == null || fileName.length() == 0) {
				fileName = "com.torbedex.salihine_cache.dat";
			}
			loadCache(fileName);
		}
		else if(action.equals("com.torbedex.salihine.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		}
		else if(action.equals("com.torbedex.salihine.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torbedex.salihine.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.torbedex.salihine.extra.AUTOPLAY", false);
			// OVERWRITE and AUTOPLAY default to false when absent; a null or empty FROM_URI makes
			// startDownload return false without doing anything.
			startDownload(fromUri, overwrite, autoPlay);
		}
		else if(action.equals("com.torbedex.salihine.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
			// deleteCachedFile ignores a null or empty URI.
			deleteCachedFile(fromUri);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// request onRebind when clients bind again
		return true;
	}
	
	// --
	
	@Override
	public final CacheItem getItem(String fileUri)
	{
		// Each store method here delegates to the current map and falls back to an empty item,
		// empty string, false or NONE while cache is null, as it is after onDestroy.
		if(cache != null) {
			return cache.getItem(fileUri);
		} else {
			return CacheItem.empty();
		}
	}
	
	@Override
	public final String getCacheDirectory()
	{
		if(cache != null) {
			return cache.getCacheDirectory();
		} else {
			return "";
		}
	}
	
	@Override
	public final void setListener(AudioCacheStore.ChangeListener listener)
	{
		// Only the external listener is stored here; the map keeps the wrapper listener installed
		// in onCreate or after a load.
		this.listener = listener;
	}
	
	// --
	
	@Override
	public final void setProgress(String fileUri, int progress)
	{
		// Setters are dropped without effect while cache is null.
		if(cache != null) {
			cache.setProgress(fileUri, progress);
		}
	}
	
	@Override
	public final void setStatusProgress(String fileUri, int progress, CacheItem.Status status)
	{
		if(cache != null) {
			cache.setStatusProgress(fileUri, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String fileUri, CacheItem.Status status)
	{
		if(cache != null) {
			cache.setStatus(fileUri, status);
		}
	}

	@Override
	public final void setFilePath(String fileUri, String filePath)
	{
		if(cache != null) {
			cache.setFilePath(fileUri, filePath);
		}
	}
	
	@Override
	public final void setDownloaded(String fileUri, boolean downloaded)
	{
		if(cache != null) {
			cache.setDownloaded(fileUri, downloaded);
		}
	}

	@Override
	public final boolean hasItem(String fileUri)
	{
		if(cache != null) {
			return cache.hasItem(fileUri);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String fileUri)
	{
		if(cache != null) {
			return cache.isCached(fileUri);
		} else {
			return false;
		}
	}

	@Override
	public final CacheItem.Status getStatus(String fileUri)
	{
		if(cache != null) {
			return cache.getStatus(fileUri);
		} else {
			return CacheItem.Status.NONE;
		}
	}
	
	@Override
	public final String getFilePath(String fileUri)
	{
		if(cache != null) {
			return cache.getFilePath(fileUri);
		} else {
			return "";
		}
	}
	
	@Override
	public final String getFileName(String fileUri)
	{
		if(cache != null) {
			return cache.getFileName(fileUri);
		} else {
			return "";
		}
	}
	
	@Override
	public final String generateFilePath(String fileUri)
	{
		if(cache != null) {
			return cache.generateFilePath(fileUri);
		} else {
			return "";
		}
	}
	
	// if shouldAutoPlay is true, it will broadcast with autoPlay to true and the player can play it
	public final boolean startDownload(String fileUri, boolean overwrite, boolean shouldAutoPlay)
	{
		// Returns true when the file is already on disk or a download was handed to
		// FileDownloader, and false when cache is null, the URI is null or empty, or no network is
		// available. For example, with overwrite false and an item marked cached whose file was
		// removed, the existence check fails and a fresh download is queued.
		boolean downloaded = false;
		
		if(cache != null
		&& fileUri != null && fileUri.length() > 0) {
			
			if(!overwrite && cache.isCached(fileUri)) {
				
				String filePath = cache.getFilePath(fileUri);
				File file = new File(filePath);
				// Being marked cached in the map is not enough; the file must still exist, and
				// then the item is set READY and ALREADY_IN_CACHE carries the stored path and the
				// autoplay flag.
				if(file.exists()) {
					// broadcast: already in cache
					cache.setStatus(fileUri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.torbedex.salihine.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.torbedex.salihine.extra.FROM_URI", fileUri);
					intent.putExtra("com.torbedex.salihine.extra.TO_PATH", filePath);
					intent.putExtra("com.torbedex.salihine.extra.AUTOPLAY", shouldAutoPlay);
					sendBroadcast(intent);
					downloaded = true;
				}
			}
			
			if(!downloaded) {
				
				// Without a network the method returns false and leaves the item's status as it
				// was.
				if(NetworkUtil.isNetworkAvailable()) {
					
					// mark as queued
					cache.setStatus(fileUri, CacheItem.Status.QUEUED);
					
					// make cache directory(ies)
					File cacheDir = new File(cache.getCacheDirectory());
					cacheDir.mkdirs(); // ignore return value
					
					// A new target path is generated and stored in the map before the intent is
					// built, so TO_PATH reads that same path back from the map.
					String filePath = cache.generateFilePath(fileUri);
					cache.setFilePath(fileUri, filePath);
					
					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra("com.torbedex.salihine.extra.FROM_URI", fileUri);
					i.putExtra("com.torbedex.salihine.extra.TO_PATH", cache.getFilePath(fileUri));
					i.putExtra("com.torbedex.salihine.extra.ACCEPT_HEADER", "audio/*");
					i.putExtra("com.torbedex.salihine.extra.AUTOPLAY", shouldAutoPlay);
					// The downloader always gets OVERWRITE false; the caller's overwrite argument
					// only decides whether the existing-file shortcut above is skipped.
					i.putExtra("com.torbedex.salihine.extra.OVERWRITE", false);
					ArrayList<String> badMimeTypes = new ArrayList<String>();
					badMimeTypes.add("text/html");
					i.putStringArrayListExtra("com.torbedex.salihine.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
					startService(i);
					downloaded = true;
				}
			}
		}
		
		return downloaded;
	}
	
	public final boolean deleteCachedFile(final String fileUri)
	{
		// Needs a non-null cache, a non-empty URI, an available network and an item marked cached,
		// otherwise it returns false. Once those hold it returns true, even though the deletion
		// itself runs later in FileDeleteTask and its outcome is reported only by the DELETED or
		// ERROR broadcast.
		boolean deleted = false;
		
		if(cache != null) {
			if(fileUri != null && fileUri.length() > 0) {
				if(NetworkUtil.isNetworkAvailable()) {
					if(cache.isCached(fileUri)) {
						deleted = true;
						final String filePath = cache.getFilePath(fileUri);
						if(filePath != null && filePath.length() > 0) {
							
							final File file = new File(filePath);
							// If the file is already gone, the item is marked not downloaded and
							// READY at once, with no broadcast.
							if(file.exists()) {
								
								FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onResult(boolean success) {
										// On success the item goes back to READY with downloaded
										// false and DELETED reports the URI and removed path; on
										// failure an ERROR broadcast carries a formatted message
										// naming the path, with the URI in FILE.
										if(success) {
											// broadcast: file deleted
											cache.setDownloaded(fileUri, false);
											cache.setStatus(fileUri, CacheItem.Status.READY);
											Intent intent = new Intent();
											intent.setAction("com.torbedex.salihine.AudioCache.broadcast.DELETED");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.torbedex.salihine.extra.FROM_URI", fileUri);
											intent.putExtra("com.torbedex.salihine.extra.TO_PATH", filePath);
											sendBroadcast(intent);
										}
										else {
											// broadcast: error message
											String errorMessage = getString(R.string.unable_to_delete_file, filePath);
											Intent intent = new Intent();
											intent.setAction("com.torbedex.salihine.AudioCache.broadcast.ERROR");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.torbedex.salihine.extra.ERROR_MESSAGE", errorMessage);
											intent.putExtra("com.torbedex.salihine.extra.FILE", fileUri);
											sendBroadcast(intent);
										}
									}
								});
								deleter.execute(filePath);
							} else {
								// default considers the file already deleted
								cache.setDownloaded(fileUri, false);
								cache.setStatus(fileUri, CacheItem.Status.READY);
							}
						}
					}
				}
			}
		}
		return deleted;
	}
	
	// -- broadcast cache --
	
	final void broadcastCancelled(String fileName)
	{
		// Shared by load and save cancellations; the FILENAME extra is the cache file name passed
		// in.
		Intent intent = new Intent();
		
		// action broadcast cancelled
		intent.setAction("com.torbedex.salihine.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add cancelled fileName
		intent.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
		
		sendBroadcast(intent);
	}
	
	final void broadcastError()
	{
		// Sent for save and load failures and for download failures that came without a message;
		// its FILE extra is always empty, unlike the download error branch that names the URI.
		Intent intent = new Intent();
		
		// action broadcast error
		intent.setAction("com.torbedex.salihine.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add empty file
		intent.putExtra("com.torbedex.salihine.extra.FILE", "");
		
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(String fileUri, CacheItem.Status status)
	{
		// The status travels as its enum constant name string, together with the item's URI in
		// FILE.
		Intent intent = new Intent();
		
		// action broadcast status change
		intent.setAction("com.torbedex.salihine.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add status
		intent.putExtra("com.torbedex.salihine.extra.STATUS", status.name());
		// add fileUri
		intent.putExtra("com.torbedex.salihine.extra.FILE", fileUri);
		
		sendBroadcast(intent);
	}
	
	final void saveCache(String fileName)
	{
		// Skips an empty name, a null cache and a repeat request for the name already being saved;
		// otherwise marks the save in flight and starts AudioCacheSaver with the map as a
		// parcelable extra. The cast matches the maps this class creates and loads, which are all
		// AudioCacheMap. Asking for a different name mid-save replaces savingFileName, so results
		// for the earlier name are then ignored.
		if(fileName != null && fileName.length() > 0) {
			if(cache != null) {
				if(!fileName.equals(savingFileName)) {
					Intent i = new Intent(this, AudioCacheSaver.class);
					// set the current cache to save
					i.putExtra("com.torbedex.salihine.extra.AUDIO_CACHE", (AudioCacheMap)cache);
					// set the filename to save to
					i.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
					
					// start the saver
					saving = true;
					savingFileName = fileName;
					startService(i);
				}
			}
		}
	}
	
	final void loadCache(String fileName)
	{
		// While a save runs, the request only overwrites pendingLoadFileName, so of several loads
		// asked for during one save only the last runs. Example: saving a, then loadCache(b) and
		// loadCache(c) leave pending c, and when the save of a ends the saver receiver calls
		// loadCache(c). Otherwise a load starts unless the same name is already loading, and the
		// map is swapped in later by AudioCacheLoaderReceiver.
		if(fileName != null && fileName.length() > 0) {
			if(cache != null) {
				if(saving) {
					// held until the save in flight ends
					pendingLoadFileName = fileName;
				}
				else if(!fileName.equals(loadingFileName)) {
					Intent i = new Intent(this, AudioCacheLoader.class);
					// set the filename to load from
					i.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
					
					// start the loader
					loading = true;
					loadingFileName = fileName;
					startService(i);
					
					// clear pending filename if the same
					if(fileName.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
}
