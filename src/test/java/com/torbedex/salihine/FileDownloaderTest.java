/*
 * Checks downloads against the loopback server. Two URIs are fetched in order with the expected
 * notifications, headers, paths and bodies. A cached URI is answered from the cache unless it is
 * overwritten or its file is gone. Failures, name clashes and empty URIs leave no file and cause
 * no extra requests.
 */
package com.torbedex.salihine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

public class FileDownloaderTest extends AudioCacheHost
{
	@Test
	public void downloadsTwoUrisIntoCache() throws Exception
	{
		String first = uri("/first.mp3"), second = uri("/second.mp3");
		send(download(first).putExtra(PREFIX + "extra.AUTOPLAY", true));
		send(download(second));
		
		// Each download is heard as QUEUED, DOWNLOADING, DOWNLOADED, and the first finishes before
		// the second is queued because each send settles.
		assertEquals(Arrays.asList("QUEUED " + first, "DOWNLOADING " + first, "DOWNLOADED " + first,
			"QUEUED " + second, "DOWNLOADING " + second, "DOWNLOADED " + second), heard);
		assertEquals(6, broadcasts("STATUS_CHANGE").size());
		assertEquals(Arrays.asList("/first.mp3 audio/*", "/second.mp3 audio/*"), requests);
		for(int i = 0; i < 2; i++) {
			String uri = i == 0 ? first : second;
			Intent downloading = broadcasts("DOWNLOADING").get(i), downloaded = broadcasts("DOWNLOADED").get(i);
			assertEquals(uri, downloading.getStringExtra(PREFIX + "extra.FROM_URI"));
			assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
			// The default is the opposite of the expected value, so a missing extra fails: the
			// first expects true and the second false.
			assertEquals(i == 0, downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", i != 0));
			File file = new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
			assertEquals(file.getPath(), downloading.getStringExtra(PREFIX + "extra.TO_PATH"));
			assertEquals(file.getPath(), service.getFilePath(uri));
			assertEquals(service.getCacheDirectory(), file.getParent());
			// The server's body is the request path, so the file holds, for example, /first.mp3.
			assertEquals(new URI(uri).getPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			assertTrue(service.isCached(uri));
		}
	}
	
	@Test
	public void cachedUriIsNotFetchedAgainUnlessOverwrittenOrGone() throws Exception
	{
		String uri = uri("/cached.mp3");
		send(download(uri));
		String path = service.getFilePath(uri);
		
		// With the file present, the reply comes from the cache, with READY and no new request.
		send(download(uri));
		Intent already = broadcasts("ALREADY_IN_CACHE").get(0);
		assertEquals(uri, already.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(path, already.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getStatus(uri));
		assertEquals(1, requests.size());
		
		// OVERWRITE fetches again, into a different path.
		send(download(uri).putExtra(PREFIX + "extra.OVERWRITE", true));
		String newPath = service.getFilePath(uri);
		assertNotEquals(path, newPath);
		assertTrue(new File(newPath).exists());
		assertEquals(2, requests.size());
		
		// With the file gone the cached flag isn't trusted: the URI is fetched and reaches
		// DOWNLOADED without a new ALREADY_IN_CACHE.
		new File(newPath).delete();
		send(download(uri));
		assertEquals(3, requests.size());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
		assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
	}
	
	@Test
	public void failedDownloadLeavesNoFile() throws Exception
	{
		// A 404 and a text/html response both fail.
		for(String uri : new String[] {uri("/missing.mp3"), uri("/page.html")}) {
			send(download(uri));
			assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		assertEquals(2, broadcasts("ERROR").size());
		Intent error = broadcasts("ERROR").get(1);
		assertEquals(uri("/page.html"), error.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(uri("/page.html")));
		
		// two new URIs of one name queued together: the second finds the first's file and is cancelled
		String first = uri("/twin.mp3"), second = uri("/other/twin.mp3");
		// Queued without settling, so the second URI gets the same path before the first file
		// exists.
		service.onStartCommand(download(first), 0, 1);
		send(download(second));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(first));
		assertEquals(CacheItem.Status.CANCELLED, service.getStatus(second));
		
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		send(download(null));
		send(download(""));
		assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		// Still three requests: missing, page and the first twin.
		assertEquals(3, requests.size());
	}
}
