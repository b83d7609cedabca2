/*
 * Declares the reads and updates of per-URI download state. AudioCacheMap implements it, and the
 * bound service is handed to clients as one.
 */
package com.torbedex.salihine;

/**
 * The audio cache: one item per file URI.
 */
public interface AudioCacheStore
{
	interface ChangeListener
	{
		/**
		 * In AudioCacheMap, fired by every setStatus and setStatusProgress.
		 */
		void onChanged(String fileUri, CacheItem.Status status);
	}
	
	CacheItem getItem(String fileUri);
	
	String getCacheDirectory();
	
	void setListener(ChangeListener listener);
	
	void setProgress(String fileUri, int progress);
	
	void setStatusProgress(String fileUri, int progress, CacheItem.Status status);
	
	void setStatus(String fileUri, CacheItem.Status status);
	
	void setFilePath(String fileUri, String filePath);
	
	void setDownloaded(String fileUri, boolean downloaded);
	
	boolean hasItem(String fileUri);
	
	boolean isCached(String fileUri);
	
	CacheItem.Status getStatus(String fileUri);
	
	String getFilePath(String fileUri);
	
	String getFileName(String fileUri);
	
	/**
	 * Returns a free path under getCacheDirectory without creating the file.
	 */
	String generateFilePath(String fileUri);
}
