/*
 * Checks the cache round trip through the saver and loader services. It covers saving to a named
 * or default file and restoring every field. It also covers rejecting a corrupt file without
 * losing the current cache, loading a missing file as empty, holding a load until a pending save
 * replies, and saving on stop.
 */
package com.torbedex.salihine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class AudioCacheSaverLoaderTest extends AudioCacheHost
{
	static final String FIRST = "http://a/1.mp3", SECOND = "http://b/2.mp3";
	
	/**
	 * FIRST ends downloaded with a path. SECOND has only an error status and progress 30, so both
	 * kinds of item go through the file.
	 */
	void fill()
	{
		client.setFilePath(FIRST, "/cache/1.mp3");
		client.setDownloaded(FIRST, true);
		client.setStatus(FIRST, CacheItem.Status.DOWNLOADED);
		client.setStatusProgress(SECOND, 30, CacheItem.Status.ERROR);
	}
	
	// destroys the service and loads the file into a new one
	void reload(String fileName)
	{
		// settle runs the save that stopping queues, so the new service loads what the old one
		// held; heard is cleared so only later notifications count.
		service.onDestroy();
		settle();
		createService();
		heard.clear();
		send(intent("LOAD_CACHE", "FILENAME", fileName));
	}
	
	@Test
	public void savesToNamedAndDefaultFile()
	{
		fill();
		send(intent("SAVE_CACHE", "FILENAME", "named.dat"));
		// A null name falls back to the default file name, which the SAVED reply reports.
		send(intent("SAVE_CACHE", "FILENAME", null));
		assertEquals("named.dat", broadcasts("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals("com.torbedex.salihine_cache.dat", broadcasts("SAVED").get(1).getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(service.getFileStreamPath("named.dat").length() > 0);
		assertTrue(service.getFileStreamPath("com.torbedex.salihine_cache.dat").length() > 0);
	}
	
	@Test
	public void loadsSavedMissingAndCorruptFiles() throws IOException
	{
		fill();
		send(intent("SAVE_CACHE", "FILENAME", "named.dat"));
		reload("named.dat");
		assertEquals("named.dat", broadcasts("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals(CacheItem.Status.DOWNLOADED, client.getStatus(FIRST));
		assertEquals("/cache/1.mp3", client.getFilePath(FIRST));
		assertTrue(client.isCached(FIRST));
		assertEquals(CacheItem.Status.ERROR, client.getStatus(SECOND));
		assertEquals(30, client.getItem(SECOND).progress);
		assertFalse(client.isCached(SECOND));
		
		// The loaded map is wired up: setting a status reaches both the bound listener and a
		// STATUS_CHANGE broadcast.
		client.setStatus(SECOND, CacheItem.Status.QUEUED);
		assertEquals(Arrays.asList("QUEUED " + SECOND), heard);
		List<Intent> changes = broadcasts("STATUS_CHANGE");
		assertEquals(SECOND, changes.get(changes.size() - 1).getStringExtra(PREFIX + "extra.FILE"));
		
		// a cache file whose item has a status that doesn't exist
		Parcel parcel = Parcel.obtain();
		// The file holds a count, a URI and an unknown status name; CREATOR stops at valueOf, so
		// the rest of the item need not be written.
		parcel.writeInt(1);
		parcel.writeString(FIRST);
		parcel.writeString("LOST");
		Files.write(service.getFileStreamPath("corrupt.dat").toPath(), parcel.marshall());
		send(intent("LOAD_CACHE", "FILENAME", "corrupt.dat"));
		// The failed load sends ERROR and no second LOADED, and it leaves the current cache in
		// place.
		assertEquals(1, broadcasts("ERROR").size());
		assertEquals(1, broadcasts("LOADED").size());
		assertTrue(client.isCached(FIRST));
		
		send(intent("LOAD_CACHE", "FILENAME", "missing.dat"));
		assertEquals(2, broadcasts("LOADED").size());
		// A missing file still loads, as an empty cache that replaces the current one.
		assertFalse(client.hasItem(FIRST));
	}
	
	@Test
	public void loadWaitsForSaveInFlight()
	{
		fill();
		send(intent("SAVE_CACHE", "FILENAME", "named.dat"));
		// A directory at that name makes the second save fail.
		new File(service.getFilesDir(), "folder.dat").mkdir();
		// the save succeeds, then fails, and the load waits for each
		for(String saved : new String[] {"named.dat", "folder.dat"}) {
			service.onStartCommand(intent("SAVE_CACHE", "FILENAME", saved), 0, 1);
			// Both intents go in without settling, yet only the saver starts, because the load is
			// held until the save replies.
			service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "named.dat"), 0, 1);
			List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
			assertEquals(1, started.size());
			assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
			settle();
		}
		// There are two SAVED, from the setup save and the loop's first save, and one ERROR from
		// folder.dat, and both held loads ran.
		assertEquals(2, broadcasts("SAVED").size());
		assertEquals(1, broadcasts("ERROR").size());
		assertEquals(2, broadcasts("LOADED").size());
		assertTrue(client.isCached(FIRST));
	}
	
	@Test
	public void stopSavesToLoadedFile()
	{
		// Loading a missing file names the cache file, and stopping later saves to that file.
		send(intent("LOAD_CACHE", "FILENAME", "named.dat"));
		fill();
		reload("named.dat");
		assertTrue(client.isCached(FIRST));
		assertEquals(CacheItem.Status.ERROR, client.getStatus(SECOND));
	}
}
