package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from the file, else a new one), writes that file and answers
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST_PREFIX = "com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.telvavan.terpopuler.rafael.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.ItemState.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
		stopForeground(true);
	}
}
