/*
 * Checks DELETE across four cases. A downloaded file is removed, and its item is reset to READY
 * and uncached, with a DELETED reply. A file that is already gone is reset without a reply. A
 * failed delete keeps the item cached and reports ERROR, and unknown or null URIs are ignored.
 */
package com.torbedex.salihine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileDeleteTaskTest extends AudioCacheHost
{
	Intent delete(String uri)
	{
		return intent("DELETE", "FROM_URI", uri);
	}
	
	@Test
	public void deletesCachedFiles() throws IOException
	{
		String[] uris = {uri("/delete-first.mp3"), uri("/delete-second.mp3")};
		for(int i = 0; i < 2; i++) {
			send(download(uris[i]));
			String path = service.getFilePath(uris[i]);
			send(delete(uris[i]));
			assertFalse(new File(path).exists());
			assertFalse(service.isCached(uris[i]));
			// After deletion the item is READY rather than NONE.
			assertEquals(CacheItem.Status.READY, service.getStatus(uris[i]));
			Intent deleted = broadcasts("DELETED").get(i);
			assertEquals(uris[i], deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
			assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
		}
		send(download(uris[0]));
		// Two downloads plus this one: a deleted URI is fetched again.
		assertEquals(3, requests.size());
		assertTrue(service.isCached(uris[0]));
	}
	
	@Test
	public void fileAlreadyGoneIsNoLongerCached()
	{
		client.setFilePath("http://a/gone.mp3", new File(service.getCacheDirectory(), "never-written.mp3").getPath());
		client.setDownloaded("http://a/gone.mp3", true);
		send(delete("http://a/gone.mp3"));
		assertFalse(service.isCached("http://a/gone.mp3"));
		assertEquals(CacheItem.Status.READY, service.getStatus("http://a/gone.mp3"));
		// Nothing was deleted, so there is no DELETED, though the item is still reset.
		assertTrue(broadcasts("DELETED").isEmpty());
	}
	
	@Test
	public void failedDeleteKeepsItemCached() throws IOException
	{
		// File.delete fails on a directory that isn't empty, which gives the failure case.
		File folder = Files.createTempDirectory("audio").toFile();
		new File(folder, "inside.mp3").createNewFile();
		client.setFilePath("http://a/folder", folder.getPath());
		client.setDownloaded("http://a/folder", true);
		send(delete("http://a/folder"));
		Intent error = broadcasts("ERROR").get(0);
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(folder.getPath()));
		assertEquals("http://a/folder", error.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(service.isCached("http://a/folder"));
		
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		send(delete("http://a/unknown.mp3"));
		send(delete(null));
		// No broadcast of any kind is sent for a URI the cache doesn't know or for a null one.
		assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
