package com.torbedex.salihine;

/**
 * The audio cache: one item a file URI (every fileName or fileUri here is that URI).
 */
public interface AudioCacheStore
{
	interface ChangeListener
	{
		void onChanged(String fileName, CacheItem.Status status);
	}
	
	CacheItem getItem(String fileUri);
	
	String getCacheDirectory();
	
	void setListener(ChangeListener listener);
	
	void setProgress(String fileName, int progress);
	
	void setStatusProgress(String fileName, int progress, CacheItem.Status status);
	
	void setStatus(String fileName, CacheItem.Status status);
	
	void setFilePath(String fileName, String filePath);
	
	void setDownloaded(String fileName, boolean downloaded);
	
	boolean hasItem(String fileUri);
	
	boolean isCached(String fileUri);
	
	CacheItem.Status getStatus(String fileName);
	
	String getFilePath(String fileName);
	
	String getFileName(String fileName);
	
	String generateFilePath(String fileName);
}
