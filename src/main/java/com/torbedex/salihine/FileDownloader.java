/*
 * Fetches one URI per intent on the IntentService worker thread, so downloads queue and run in
 * order. Each outcome is a broadcast carrying FROM_URI. It sends CANCELLED when the target exists
 * and OVERWRITE is off. Otherwise it sends DOWNLOADING before the request, then DOWNLOADED with
 * the path and AUTOPLAY, or ERROR with a message once the partial file is removed.
 */
package com.torbedex.salihine;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one at a time, and tells the cache service by broadcasts.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.torbedex.salihine.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.torbedex.salihine.extra.TO_PATH");
		File file = new File(toPath);
		// This check also covers two URIs given one generated path: the later one is cancelled
		// rather than replacing the earlier file.
		if(file.exists() && !intent.getBooleanExtra("com.torbedex.salihine.extra.OVERWRITE", false)) {
			sendBroadcast(broadcast("CANCELLED", fromUri));
			return;
		}
		sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.torbedex.salihine.extra.TO_PATH", toPath));
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.torbedex.salihine.extra.ACCEPT_HEADER"));
			// Integer division groups codes by class: 200 and 206 give 2, while 404 gives 4 and
			// throws.
			if(connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// Example: "text/html; charset=utf-8" becomes "text/html"; a missing type becomes the
			// text null.
			String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.torbedex.salihine.extra.UNACCEPTABLE_MIME_TYPES");
			if(badMimeTypes != null && badMimeTypes.contains(mimeType)) {
				throw new IOException(mimeType);
			}
			try(InputStream in = connection.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Intent broadcast = broadcast("DOWNLOADED", fromUri);
			broadcast.putExtra("com.torbedex.salihine.extra.TO_PATH", toPath);
			broadcast.putExtra("com.torbedex.salihine.extra.AUTOPLAY", intent.getBooleanExtra("com.torbedex.salihine.extra.AUTOPLAY", false));
			sendBroadcast(broadcast);
		} catch(IOException e) {
			// If the new fetch fails, this also removes a file that was kept for OVERWRITE.
			file.delete();
			String errorMessage = getString(R.string.unable_to_download_file, fromUri, e.getMessage());
			sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.torbedex.salihine.extra.ERROR_MESSAGE", errorMessage));
		}
	}
	
	private Intent broadcast(String action, String fromUri)
	{
		Intent broadcast = new Intent("com.torbedex.salihine.FileDownloader.broadcast." + action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torbedex.salihine.extra.FROM_URI", fromUri);
		return broadcast;
	}
}
