package com.telvavan.terpopuler.rafael;

/**
 * One entry of an AudioCacheMap: where the item's file is, its flags, status and progress.
 */
public class CacheItem {
	public enum ItemState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int flags;
	public ItemState status = ItemState.READY;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
