package com.telvavan.terpopuler.rafael;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that private file and answers SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.telvavan.terpopuler.rafael.extra.FILENAME";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, the saver and the updater are in the foreground while
	 * they work. The channel is the one AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
		stopForeground(true);
	}
}
