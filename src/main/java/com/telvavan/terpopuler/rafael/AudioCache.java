package com.telvavan.terpopuler.rafael;

/**
 * The audio cache that AudioCacheService implements.
 */
public interface AudioCache {
	/**
	 * Told of each status change of a cache item.
	 */
	interface StatusListener {
		void onStatusChanged(String item, CacheItem.ItemState status);
	}
}
