/*
 * Loads one saved audio cache file and publishes it to the rest of the app. The request's FILENAME
 * extra names the private file, AudioCacheMap.read parses it, and AudioCacheService.registerCache
 * makes the map available under that same name. A local broadcast whose action ends in the outcome
 * then answers the requester, echoing its MERGE_AND_DELETE flag, which defaults to false.
 */
package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME, registers its map under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.telvavan.terpopuler.rafael.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
