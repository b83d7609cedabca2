/*
 * Persists a cache handed over in an intent. The map is flattened into a Parcel and its marshalled
 * bytes are written to a private file. A SAVED or ERROR broadcast then returns the file name.
 */
package com.torbedex.salihine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, marshalled, to the app's private file FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheMap cache = intent.getParcelableExtra("com.torbedex.salihine.extra.AUDIO_CACHE");
		String fileName = intent.getStringExtra("com.torbedex.salihine.extra.FILENAME");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		// MODE_PRIVATE truncates an existing file; a directory at that name makes opening fail,
		// which gives ERROR.
		try(FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			out.write(parcel.marshall());
		} catch(IOException e) {
			result = "ERROR";
		}
		parcel.recycle();
		Intent broadcast = new Intent("com.torbedex.salihine.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbedex.salihine.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
