/*
 * Checks the service as a store. START registers a receiver for each worker's reply. Both the
 * service and a bound client read and write items, and their status changes are heard by the
 * listener and broadcast.
 */
package com.torbedex.salihine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class AudioCacheServiceTest extends AudioCacheHost
{
	@Test
	public void startRegistersReceiversAndReadiesCache()
	{
		send(intent("START", "FILENAME", null));
		for(String action : new String[] {"FileDownloader.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}) {
			// The workers' broadcasts carry CATEGORY_DEFAULT, so the lookup includes it to match
			// the registered filters.
			Intent broadcast = new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT);
			assertEquals(action, 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).size());
		}
		// Calling the service directly also broadcasts, with the status given as its name.
		service.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
		assertEquals("QUEUED", broadcasts("STATUS_CHANGE").get(0).getStringExtra(PREFIX + "extra.STATUS"));
	}
	
	@Test
	public void boundClientSetsAndReadsItems()
	{
		client.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
		client.setStatusProgress("http://a/1.mp3", 40, CacheItem.Status.DOWNLOADING);
		// setFilePath, setDownloaded and setProgress don't notify, which is why heard ends with
		// just two entries.
		client.setFilePath("http://a/1.mp3", "/cache/1.mp3");
		client.setDownloaded("http://a/1.mp3", true);
		client.setProgress("http://b/2.mp3", 7);
		client.setFilePath("http://b/2.mp3", "/cache/2.mp3");
		
		assertEquals(CacheItem.Status.DOWNLOADING, client.getStatus("http://a/1.mp3"));
		assertEquals(40, client.getItem("http://a/1.mp3").progress);
		assertEquals("/cache/1.mp3", client.getFilePath("http://a/1.mp3"));
		assertEquals("1.mp3", client.getFileName("http://a/1.mp3"));
		assertTrue(client.isCached("http://a/1.mp3"));
		// Setting only progress and path creates the item but leaves its status NONE.
		assertEquals(CacheItem.Status.NONE, client.getStatus("http://b/2.mp3"));
		assertEquals(7, client.getItem("http://b/2.mp3").progress);
		assertEquals("/cache/2.mp3", client.getFilePath("http://b/2.mp3"));
		assertFalse(client.isCached("http://b/2.mp3"));
		
		// An unknown URI reads as the defaults (NONE, empty path, not cached) without being added.
		assertFalse(client.hasItem("http://c/3.mp3"));
		assertEquals(CacheItem.Status.NONE, client.getStatus("http://c/3.mp3"));
		assertEquals("", client.getFilePath("http://c/3.mp3"));
		assertFalse(client.isCached("http://c/3.mp3"));
		
		assertEquals(Arrays.asList("QUEUED http://a/1.mp3", "DOWNLOADING http://a/1.mp3"), heard);
		// Index 1 is the second change, the DOWNLOADING one.
		Intent change = broadcasts("STATUS_CHANGE").get(1);
		assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals("http://a/1.mp3", change.getStringExtra(PREFIX + "extra.FILE"));
	}
}
