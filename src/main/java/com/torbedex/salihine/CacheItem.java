/*
 * Mutable state of one URI's file, with fields that AudioCacheMap writes directly.
 */
package com.torbedex.salihine;

/**
 * The state of one cached file.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}
	
	Status status = Status.NONE;
	int progress;
	String filePath = "";
	boolean downloaded;
	
	/**
	 * A new instance on each call, never shared.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
