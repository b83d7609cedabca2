/*
 * Keeps each URI's CacheItem in a map and tells a single listener about status changes only.
 * Setters create an item on first use through item(). Getters return a throwaway empty item for an
 * unknown URI, so reads never add entries. writeToParcel and CREATOR share one field order, and
 * that order is how AudioCacheSaver stores the map and AudioCacheLoader reads it back.
 */
package com.torbedex.salihine;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from file URI to its item; it travels to the saver and from the
 * loader as a Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * A shared empty map: filling it throws.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(Collections.<String, CacheItem>emptyMap());
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less gives an empty map; a URI read twice merges into one item,
			// with the later fields winning.
			for(int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				// valueOf throws on a name that isn't a Status constant, so one bad status fails
				// the whole read.
				item.status = CacheItem.Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.filePath = in.readString();
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
	
	/**
	 * Package-visible so the command-line runner can print every item.
	 */
	final Map<String, CacheItem> items;
	
	private ChangeListener listener;
	
	public AudioCacheMap()
	{
		this(new HashMap<String, CacheItem>());
	}
	
	private AudioCacheMap(Map<String, CacheItem> items)
	{
		this.items = items;
	}
	
	// the item of a URI, created when the URI has none
	private CacheItem item(String fileUri)
	{
		CacheItem item = items.get(fileUri);
		if(item == null) {
			item = CacheItem.empty();
			items.put(fileUri, item);
		}
		return item;
	}
	
	@Override
	public CacheItem getItem(String fileUri)
	{
		// The empty item isn't stored, so changes made to it are lost and hasItem stays false.
		CacheItem item = items.get(fileUri);
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public String getCacheDirectory()
	{
		// on a device java.io.tmpdir is the app's cache directory
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}
	
	@Override
	public void setListener(ChangeListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void setProgress(String fileUri, int progress)
	{
		item(fileUri).progress = progress;
	}
	
	@Override
	public void setStatusProgress(String fileUri, int progress, CacheItem.Status status)
	{
		// Progress is set first, so the listener called from setStatus already sees it.
		item(fileUri).progress = progress;
		setStatus(fileUri, status);
	}
	
	@Override
	public void setStatus(String fileUri, CacheItem.Status status)
	{
		item(fileUri).status = status;
		// Called on every status set, even when the status is unchanged; changes to progress, path
		// or downloaded never notify.
		if(listener != null) {
			listener.onChanged(fileUri, status);
		}
	}
	
	@Override
	public void setFilePath(String fileUri, String filePath)
	{
		item(fileUri).filePath = filePath;
	}
	
	@Override
	public void setDownloaded(String fileUri, boolean downloaded)
	{
		item(fileUri).downloaded = downloaded;
	}
	
	@Override
	public boolean hasItem(String fileUri)
	{
		return items.containsKey(fileUri);
	}
	
	@Override
	public boolean isCached(String fileUri)
	{
		return getItem(fileUri).downloaded;
	}
	
	@Override
	public CacheItem.Status getStatus(String fileUri)
	{
		return getItem(fileUri).status;
	}
	
	@Override
	public String getFilePath(String fileUri)
	{
		return getItem(fileUri).filePath;
	}
	
	@Override
	public String getFileName(String fileUri)
	{
		return new File(getFilePath(fileUri)).getName();
	}
	
	@Override
	public String generateFilePath(String fileUri)
	{
		// named after the URI's last segment, numbered while a file holds the name
		String name = Uri.parse(fileUri).getLastPathSegment();
		File file = new File(getCacheDirectory(), name);
		// Example: for .../a.mp3 it tries a.mp3, then 1-a.mp3, then 2-a.mp3, and takes the first
		// that is absent. Nothing is created, so two URIs with one last segment get the same path
		// until a file is written.
		for(int i = 1; file.exists(); i++) {
			file = new File(getCacheDirectory(), i + "-" + name);
		}
		return file.getPath();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// Stored by name, so reordering Status is harmless, but renaming a constant breaks
			// loading of files already saved.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.filePath);
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}
}
