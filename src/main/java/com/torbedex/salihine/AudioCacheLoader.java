/*
 * Rebuilds a saved cache on the worker thread. The file's bytes are unmarshalled into a Parcel and
 * read back by AudioCacheMap.CREATOR, the reverse of AudioCacheSaver's write. The reply is a
 * LOADED broadcast with the map, or an ERROR broadcast without one, and both carry the file name.
 */
package com.torbedex.salihine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
		Intent broadcast = new Intent("com.torbedex.salihine.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try {
			// a file not saved yet loads as a new empty cache
			AudioCacheMap cache = new AudioCacheMap();
			File file = getFileStreamPath(fileName);
			if(file.exists()) {
				byte[] data = Files.readAllBytes(file.toPath());
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the position at the end of the data, so reading without
				// rewinding would find nothing.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			broadcast.putExtra("com.torbedex.salihine.extra.AUDIO_CACHE", cache);
		} catch(IOException | RuntimeException e) {
			// A status name that isn't a Status constant makes CREATOR throw
			// IllegalArgumentException, which ends up here as ERROR.
			broadcast.setAction("com.torbedex.salihine.AudioCacheLoader.broadcast.ERROR");
		}
		parcel.recycle();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
