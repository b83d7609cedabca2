/*
 * Drives a service from the command line. Each word becomes one intent, which is sent and settled
 * before the next one, and the broadcasts it caused are printed. Then every item is listed and the
 * service is stopped, and the broadcasts of that stop are printed as well.
 */
package com.torbedex.salihine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: sends the service each intent of -Dintents, as "ACTION[=FILENAME or FROM_URI][,OVERWRITE][,AUTOPLAY]"
 * separated by spaces, and prints what it broadcast and what its cache holds. Not one of the tests.
 */
public class AudioCacheServiceRun extends AudioCacheHost
{
	@Test
	public void run()
	{
		for(String word : System.getProperty("intents", "START").trim().split("\\s+")) {
			String[] parts = word.split(",");
			String[] action = parts[0].split("=", 2);
			String extra = action[0].equals("DOWNLOAD") || action[0].equals("DELETE") ? "FROM_URI" : "FILENAME";
			Intent intent = intent(action[0], extra, action.length > 1 ? action[1] : null);
			intent.putExtra(PREFIX + "extra.OVERWRITE", word.contains(",OVERWRITE"));
			intent.putExtra(PREFIX + "extra.AUTOPLAY", word.contains(",AUTOPLAY"));
			System.out.println("> " + word);
			send(intent);
			printBroadcasts();
		}
		for(Map.Entry<String, CacheItem> entry : ((AudioCacheMap)service.cache).items.entrySet()) {
			CacheItem item = entry.getValue();
			System.out.println(entry.getKey() + " " + item.status + " " + item.filePath + " cached=" + item.downloaded);
		}
		System.out.println("> stop");
		service.onDestroy();
		// Stopping queues a save, so settle runs it before the last print.
		settle();
		printBroadcasts();
	}
	
	/**
	 * Number of broadcasts already printed, so each call prints only the new ones.
	 */
	private int printed;
	
	private void printBroadcasts()
	{
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for(Intent intent : sent.subList(printed, sent.size())) {
			if(intent.getAction().startsWith(PREFIX + "AudioCache.broadcast.")) {
				StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
				for(String key : new TreeSet<String>(intent.getExtras().keySet())) {
					// Keys are sorted for a stable line and cut to their last segment; for example
					// com.torbedex.salihine.extra.FROM_URI prints as FROM_URI.
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
		}
		printed = sent.size();
	}
}
