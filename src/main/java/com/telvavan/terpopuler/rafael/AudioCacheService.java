/*
 * Runs a service that keeps an in-memory AudioCacheMap of audio items, keyed by their source URI,
 * and tracks the cache file that map belongs to. It hands the slow work to other components by
 * intent: FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader write and read cache
 * files, and AudioCacheUpdater records downloads made for a different cache file. Their results
 * come back as local broadcasts to four inner receivers, which update item state and send this
 * service's own AudioCache broadcasts. The fields currentFile, savingFile, loadingFile,
 * pendingDownloads, activeTasks and the change timestamps are shared across all of these paths.
 * onCreate must run first, because it sets broadcastManager and registers the receivers. A static
 * registry lets a map be found by its file name through getCache.
 */
package com.telvavan.terpopuler.rafael;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service side of AudioCache. Public methods work on the current map; they are reached through the
 * binder from onBind, and onStartCommand maps intent actions onto them.
 */
public class AudioCacheService
        extends Service
        implements AudioCache
{
	/**
	 * currentFile is the cache file the current map is saved to and loaded from, and an empty
	 * string means none is chosen yet. nextFile is loaded as soon as a save ends, whatever its
	 * outcome, and is then cleared.
	 */
	private String currentFile = "", nextFile = "";
	/**
	 * Process-wide registry from cache file name to map, shared by every instance. registerCache
	 * creates it on first use, so it stays null until then and getCache returns null.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Number of downloads holding the foreground notification. startForegroundNotification adds
	 * one, finishDownloadTask takes one away, and at zero the notification is removed.
	 */
	private int activeTasks;
	/**
	 * Name of the file whose save or load is in progress, or an empty string when none is. They
	 * block a second start for the same file and filter result broadcasts that belong to other
	 * files. They stay null until onCreate sets them.
	 */
	private String savingFile, loadingFile;
	/**
	 * All start at 0. Any status change stamps lastChangeTime, startSaving stamps saveStartTime,
	 * and a SAVED for savingFile sets lastSaveTime to it, so changes made during a save still count.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Items this service is waiting on for a download result. The set is created on the first add
	 * and set back to null when it empties, so null means there are none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Turns the map's deletion results into a DELETED broadcast, or into an ERROR broadcast whose
	 * message carries the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public final void onFileDeleted(String filename, String path, boolean deleted)
		{
			if (deleted)
			{
				AudioCacheService.this.broadcastDeleted(filename, path);
			} else
			{
				AudioCacheService.this.broadcastErrorMessage(filename,
						AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Package-visible so the inner receivers can send broadcasts. It is null until onCreate runs,
	 * and every broadcast helper depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Optional second listener that gets each status change after the broadcast has gone out.
	 * While it is null only the broadcast is sent.
	 */
	private AudioCache.StatusListener externalListener;
	/**
	 * Attached to every map that becomes current. Stamping lastChangeTime here is what makes
	 * hasChanged report edits that are not yet saved, so any status change leads to a save later.
	 */
	private AudioCache.StatusListener statusListener = new AudioCache.StatusListener()
	{
		@Override
		public final void onStatusChanged(String filename, CacheItem.ItemState status)
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory("android.intent.category.DEFAULT");
			i.putExtra("com.telvavan.terpopuler.rafael.extra.STATUS", status.name());
			i.putExtra("com.telvavan.terpopuler.rafael.extra.FILE", filename);
			AudioCacheService.this.broadcastManager.sendBroadcast(i);
			if (AudioCacheService.this.externalListener != null)
			{
				AudioCacheService.this.externalListener.onStatusChanged(filename, status);
			}
		}
	};
	/**
	 * Built when the object is constructed so the field is never null before onCreate. onCreate
	 * replaces it only if it is null or is the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Sent by enqueueDownload when overwrite is off and the item's file already exists, so no
	 * download starts.
	 */
	private void broadcastAlreadyInCache(String item, String path)
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI", item);
		i.putExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Used for load and save results that were cancelled. Only the cache file name is sent.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.CANCELLED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String item, String path)
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.DELETED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI", item);
		i.putExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Shared by the downloader and updater receivers. FROM_URI is the item key and TO_PATH is the
	 * local file.
	 */
	final void broadcastDownloaded(String item, String path)
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.DOWNLOADED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI", item);
		i.putExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which file or item
	 * failed.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FILE", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.LOADED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.telvavan.terpopuler.rafael.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null map removes the entry, and a null or empty name is ignored. For example,
	 * registerCache("a.cache", m) followed by registerCache("a.cache", null) leaves
	 * getCache("a.cache") returning null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null)
			{
				if (cache != null)
				{
					caches.put(filename, cache);
				} else
				{
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name that was never registered, and before
	 * anything has been registered at all.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && caches != null)
		{
			cache = caches.get(filename);
		}
		return cache;
	}

	/**
	 * Writes the boolean key "notfound_<filename>" to the private "AudioCacheService" preferences.
	 * mergeAndDelete reads that key and never starts the loader again for a marked file. apply()
	 * writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (preferences != null && (editor = preferences.edit()) != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	// Records a download made for another cache file in that file through the updater service
	private void startUpdaterService(String filename, String item, String path, Intent source)
	{
		// Only runs when all three names are present; otherwise the update is dropped without any
		// notice.
		if (filename != null && !filename.isEmpty() && item != null && !item.isEmpty() && path != null && !path.isEmpty())
		{
			Intent i = new Intent("com.telvavan.terpopuler.rafael.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
			if (source != null)
			{
				// The source extras are copied first, so the explicit extras put below replace any
				// entries of the same name.
				i.putExtras(source.getExtras());
			}
			i.putExtra("com.telvavan.terpopuler.rafael.extra.AUDIO_CACHE_FILENAME", filename);
			i.putExtra("com.telvavan.terpopuler.rafael.extra.KEY", item);
			i.putExtra("com.telvavan.terpopuler.rafael.extra.PATH", path);
			// ContextCompat uses startForegroundService on Android O and later and plain
			// startService before that.
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * Returns the text after the last '/' and looks for '\\' only when the path has no '/'. For
	 * example, "/x/y/a.mp3" gives "a.mp3", "C:\\m\\b.ogg" gives "b.ogg", "song" comes back
	 * unchanged, and null gives "".
	 */
	private static String getFileName(String path)
	{
		String filename;
		if (path == null)
		{
			filename = "";
		} else
		{
			int slash = path.lastIndexOf('/');
			if (slash < 0)
			{
				slash = path.lastIndexOf('\\');
			}
			filename = path;
			if (slash >= 0)
			{
				filename = path.substring(slash + 1);
			}
		}
		return filename;
	}

	/**
	 * Capacity given to every map this service creates, in the field initializer, in onCreate and
	 * in selectCache.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before the receivers are registered below, and before any listener sends a
		// broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later a notification needs an existing channel. The "audio_cache" id
		// made here is the one getNotificationBuilder uses, with low importance, hidden on the
		// lock screen, and without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
		{
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.mapListener);
		}
		// Reattaches the listener in case the map came from somewhere other than this instance's
		// constructor.
		this.cache.statusListener = this.statusListener;
		if (this.downloaderReceiver == null)
		{
			// Listens for every downloader outcome. FileDownloaderReceiver then decides, from the
			// cache file name in the broadcast, whether it concerns the current map.
			IntentFilter filter = new IntentFilter("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				// savingFile is reset together with the registration, so an old name cannot block
				// the first save.
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFile = "";
			}
		}
		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters the receivers first, so no result broadcast changes state once teardown has
	 * begun.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Because savingFile is cleared here, the saveIfChanged below is not blocked even if a
			// save of currentFile is already running.
			this.savingFile = "";
		}
		if (this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Starts a final save of currentFile if anything changed after the last completed save. It
		// has to come before the map is dropped below.
		this.saveIfChanged();
		if (this.cache != null)
		{
			// The map may still be held in the static registry, so its listeners are detached to
			// stop it calling back into a destroyed service.
			this.cache.statusListener = null;
			this.cache.mapListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again to this
	 * instance.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Each bind gets a new binder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY stops the system restarting the service with a null intent after it is
	 * killed. intent.getAction() below is called without a null check.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		String filename = "";
		String item;
		// START and SET_ITEM do nothing more than bring the service up.
		if (action.equals("com.telvavan.terpopuler.rafael.AudioCache.action.START"))
		{

		} else if (action.equals("com.telvavan.terpopuler.rafael.AudioCache.action.SAVE_CACHE"))
		{
			filename = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty,
			// saveCache's own check ignores the request.
			if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
			{
				filename = this.currentFile;
			}
			// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
			// lastSaveTime.
			if (!intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.ONLY_IF_CHANGED", false) || this.hasChanged())
			{
				this.saveCache(filename);
			}
		} else if (action.equals("com.telvavan.terpopuler.rafael.AudioCache.action.LOAD_CACHE"))
		{
			item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
			if ((item == null || item.length() == 0) && this.currentFile != null && this.currentFile.length() > 0)
			{
				item = this.currentFile;
			}
			// startLoading ignores an empty name, and also a name that is already loading.
			this.startLoading(item);
		} else if (action.equals("com.telvavan.terpopuler.rafael.AudioCache.action.SET_ITEM"))
		{

		} else if (action.equals("com.telvavan.terpopuler.rafael.AudioCache.action.DOWNLOAD"))
		{
			item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY_INTENT");
			// OVERWRITE only decides whether enqueueDownload skips its already-cached check.
			this.enqueueDownload(item, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.telvavan.terpopuler.rafael.AudioCache.action.DELETE"))
		{
			item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
			this.deleteItem(item);
		}
		return START_NOT_STICKY;
	}

	/**
	 * When no map is registered for filename, a new map becomes current (with merge, holding the
	 * previous map's entries), is registered, and a load starts. The LOADED broadcast later calls this again, and that call takes the registered
	 * branch. With merge, entries of the previous map are folded into the found map. Listeners
	 * move to the new map and stay on the old one.
	 */
	private void selectCache(String filename, boolean merge)
	{
		AudioCacheMap newCache = AudioCacheService.getCache(filename);
		if (newCache == null)
		{
			AudioCacheMap gathered = this.cache;
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.mapListener);
			if (merge && gathered != null)
			{
				// mergeFrom takes entries from the map that was current, so items added before any
				// file was chosen are kept.
				this.cache.mergeFrom(gathered);
			}
			this.cache.statusListener = this.statusListener;
			AudioCacheService.registerCache(filename, this.cache);
			// The load starts before currentFile changes, but its LOADED broadcast arrives later
			// and is matched against the new currentFile set below.
			this.startLoading(filename);
		} else
		{
			newCache.mapListener = this.mapListener;
			newCache.statusListener = this.statusListener;
			if (merge && this.cache != null && newCache != this.cache)
			{
				newCache.mergeFrom(this.cache);
			}
			this.cache = newCache;
		}
		// Set in both branches, so later saves and download tags use the new file name.
		this.currentFile = filename;
	}

	// Merges a loaded cache file into the current cache, then deletes that file
	private boolean mergeCache(String filename)
	{
		// Merging currentFile into itself would end by deleting the very file the service saves
		// to, so that name is refused.
		if (filename != null && filename.length() > 0 && !filename.equals(this.currentFile))
		{
			// The loader is expected to have registered the loaded map under this name. If none is
			// found, nothing is merged and false is returned.
			AudioCacheMap mergeCache = AudioCacheService.getCache(filename);
			if (mergeCache != null)
			{
				if (mergeCache != null)
				{
					mergeCache.mapListener = this.mapListener;
					mergeCache.statusListener = this.statusListener;
					if (mergeCache != this.cache && this.cache != null)
					{
						// The current entries are folded into the loaded map. That map then
						// becomes current and is registered under currentFile, so the next save
						// writes the merged result.
						mergeCache.mergeFrom(this.cache);
					}
					this.cache = mergeCache;
					AudioCacheService.registerCache(this.currentFile, this.cache);
				}
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory.
				File deletefile = this.getFileStreamPath(filename);
				String filepath = deletefile.getAbsolutePath();
				if (deletefile.exists())
				{
					// The deletion runs in the background and its result is ignored.
					new DeleteFileTask(new DeleteFileTask.DeleteListener()
					{
						@Override
						public final void onDeleted(boolean deleted)
						{

						}
					}).execute(filepath);
				}
				// The file is marked not found so mergeAndDelete will not load it again. It is
				// also dropped from the registry, since its entries now live in the current map.
				AudioCacheService.markNotFound(this, filename);
				AudioCacheService.registerCache(filename, null);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Used at teardown and when the last download finishes. It always saves to currentFile, and
	 * startSaving ignores the request when currentFile is empty.
	 */
	private void saveIfChanged()
	{
		if (this.hasChanged())
		{
			this.startSaving(this.currentFile, this.cache);
		}
	}

	/**
	 * For example, a change at 1000 with lastSaveTime 0 gives true. A save that starts at 1500
	 * followed by a change at 1600 sets lastSaveTime to 1500 on SAVED, so this still gives true.
	 */
	private boolean hasChanged()
	{
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Built once and reused. Every later progress update changes this same builder, so the title
	 * and icon set here stay in place.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading)).setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Every download uses the same notification id, so one notification stands for all active
	 * downloads while the counter tracks how many there are.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++this.activeTasks;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * For example, with two downloads running the first finish brings the count from 2 to 1 and
	 * the notification stays. The second brings it to 0, which saves any changes and removes the
	 * notification. Extra finishes are clamped back to 0.
	 */
	private void finishDownloadTask()
	{
		--this.activeTasks;
		if (this.activeTasks <= 0)
		{
			this.activeTasks = 0;
			this.saveIfChanged();
			this.stopForeground(true);
		}
	}

	private void saveCache(String filename)
	{
		this.startSaving(filename, this.cache);
	}

	/**
	 * Ignored for an empty name, a null map, or a file that is already being saved. A different
	 * file starts at once and replaces savingFile, so a SAVED broadcast for the earlier file no
	 * longer matches.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Only the file name goes into the intent. Registering the map under that name is what
			// makes it reachable through getCache.
			AudioCacheService.registerCache(filename, cache);
			intent.putExtra("com.telvavan.terpopuler.rafael.extra.FILENAME", filename);
			this.savingFile = filename;
			// saveStartTime is stamped before the saver starts. The SAVED handler copies it into
			// lastSaveTime, so changes made while the save is running still count as unsaved.
			this.saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void startLoading(String filename)
	{
		// A repeat request for the file that is already loading is dropped, and so is an empty
		// name. Unlike saving, this uses plain startService.
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.telvavan.terpopuler.rafael.extra.FILENAME", filename);
			this.loadingFile = filename;
			this.startService(intent);
			// Starting the pending next file directly means the saver receiver has nothing left to
			// start.
			if (filename.equals(this.nextFile))
			{
				this.nextFile = "";
			}
		}
	}

	private void addPendingDownload(String item)
	{
		if (this.pendingDownloads == null)
		{
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(item);
	}

	private void removePendingDownload(String item)
	{
		if (this.pendingDownloads != null)
		{
			this.pendingDownloads.remove(item);
			if (this.pendingDownloads.isEmpty())
			{
				this.pendingDownloads = null;
			}
		}
	}

	final boolean isPendingDownload(String item)
	{
		return this.pendingDownloads != null && item != null && this.pendingDownloads.contains(item);
	}

	/**
	 * Plain download: the existing file is kept if present, there is no autoplay and no callback
	 * intent.
	 */
	public final boolean downloadFile(String item)
	{
		return this.enqueueDownload(item, false, false, null);
	}

	/**
	 * Returns true when the item is already pending, already cached with its file on disk, or
	 * newly started. It returns false for a null or empty item, a missing map, or no network. For
	 * example, an item present in the map whose file was deleted falls through here and is
	 * downloaded again.
	 */
	public final boolean enqueueDownload(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (this.isPendingDownload(item))
		{
			return true;
		}
		if (this.cache == null || item == null || item.length() <= 0)
		{
			return false;
		}
		// An item present in the map whose file is gone is not treated as cached; it goes on to a
		// new download.
		if (!overwrite && this.cache.contains(item))
		{
			String path = this.cache.getPath(item);
			File file = new File(path);
			if (file.exists())
			{
				this.cache.setStatus(item, CacheItem.ItemState.READY);
				this.broadcastAlreadyInCache(item, path);
				return true;
			}
		}
		if (!NetworkUtil.isNetworkAvailable())
		{
			return false;
		}
		// Setting QUEUED fires the status listener, which stamps a change and broadcasts
		// STATUS_CHANGE before the download begins.
		this.cache.setStatus(item, CacheItem.ItemState.QUEUED);
		// The target directory is created first so the downloader has a place to write the
		// generated path.
		new File(this.cache.getDirectory()).mkdirs();
		String fileName = this.cache.generatePath(item);
		this.cache.setPath(item, fileName);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI", item);
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH", this.cache.getPath(item));
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY", autoplay);
		// The download is tagged with the cache file that is current at this moment. If the
		// service switches files before the result arrives, the receiver treats it as a download
		// for another file.
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.AUDIO_CACHE_FILENAME", this.currentFile);
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always told not to overwrite. The overwrite argument only affects the
		// already-cached check above.
		intent.putExtra("com.telvavan.terpopuler.rafael.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		// text/html is listed as unacceptable.
		intent.putStringArrayListExtra("com.telvavan.terpopuler.rafael.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		// The notification goes up, and the counter is raised, before the downloader starts. Every
		// path that ends a pending download must call finishDownloadTask to balance this.
		this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
		this.startService(intent);
		// The DOWNLOADING broadcast adds the item again; the set ignores the duplicate.
		this.addPendingDownload(item);
		return true;
	}

	/**
	 * Returns true whenever the item is in the map and the network is available, even if its path
	 * is empty or the background deletion fails later. Without network or without the item it
	 * returns false and does nothing.
	 */
	public final boolean deleteItem(String item)
	{
		if (this.cache != null && item != null && item.length() > 0 && NetworkUtil.isNetworkAvailable() && this.cache.contains(item))
		{
			String path = this.cache.getPath(item);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					new DeleteFileTask(new DeleteFileTask.DeleteListener()
					{
						@Override
						public final void onDeleted(boolean deleted)
						{
							if (deleted)
							{
								// The flag is cleared and the status set to READY only once the
								// file has really been removed. The failure branch leaves the item
								// as it was.
								AudioCacheService.this.cache.setFlag(item, false);
								AudioCacheService.this.cache.setStatus(item, CacheItem.ItemState.READY);
								AudioCacheService.this.broadcastDeleted(item, path);
							} else
							{
								AudioCacheService.this.broadcastErrorMessage(item,
										AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else
				{
					// The file is already missing, so the item is reset straight away and no
					// DELETED broadcast is sent.
					this.cache.setFlag(item, false);
					this.cache.setStatus(item, CacheItem.ItemState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sends a cancel only for an item that is QUEUED or DOWNLOADING. The item's status is not
	 * changed here.
	 */
	public final void cancelDownload(String item)
	{
		if (this.cache != null && item != null && item.length() > 0)
		{
			CacheItem.ItemState status = this.cache.getState(item);
			if (status == CacheItem.ItemState.QUEUED || status == CacheItem.ItemState.DOWNLOADING)
			{
				Context app = this.getApplicationContext();
				Intent i = new Intent("com.telvavan.terpopuler.rafael.FileDownloader.action.CANCEL", null,
						app, FileDownloader.class);
				i.putExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI", item);
				i.putExtra("com.telvavan.terpopuler.rafael.extra.TIMESTAMP", System.currentTimeMillis());
				// Carries the current cache file name, as enqueueDownload does for the original
				// request.
				i.putExtra("com.telvavan.terpopuler.rafael.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				this.startService(i);
			}
		}
	}

	/**
	 * The setters below do nothing when there is no map, which happens after onDestroy.
	 */
	public final void setItemState(String item, int flags, CacheItem.ItemState status)
	{
		if (this.cache != null)
		{
			this.cache.setState(item, flags, status);
		}
	}

	public final void setItemFlag(String item, boolean flag)
	{
		if (this.cache != null)
		{
			this.cache.setFlag(item, flag);
		}
	}

	public final void setItemProgress(String item, int progress)
	{
		if (this.cache != null)
		{
			this.cache.setProgress(item, progress);
		}
	}

	public final void setItemStatus(String item, CacheItem.ItemState status)
	{
		if (this.cache != null)
		{
			this.cache.setStatus(item, status);
		}
	}

	/**
	 * Skips files already marked not found and the current file itself. The loader is started with
	 * MERGE_AND_DELETE, and the loader receiver passes its result to mergeCache.
	 */
	public final void mergeAndDelete(String filename)
	{
		boolean notfound = false;
		if (filename.length() > 0)
		{
			if (filename.length() > 0)
			{
				SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
				{
					notfound = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notfound && !filename.equals(this.currentFile))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.telvavan.terpopuler.rafael.extra.FILENAME", filename);
				i.putExtra("com.telvavan.terpopuler.rafael.extra.MERGE_AND_DELETE", true);
				this.startService(i);
			}
		}
	}

	/**
	 * Same name: nothing happens. No file chosen yet: the new file is selected with a merge, so
	 * entries gathered so far are kept. Otherwise the current map is registered and saved under
	 * its own name and the new file is selected without a merge. For example, switching from "a"
	 * to "b" saves "a" and shows "b" on its own.
	 */
	public final void switchCacheFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (this.cache != null)
			{
				if (!filename.equals(this.currentFile))
				{
					if (this.currentFile != null && this.currentFile.length() > 0)
					{
						AudioCacheService.registerCache(this.currentFile, this.cache);
						this.saveCache(this.currentFile);
					} else
					{
						this.selectCache(filename, true);
						return;
					}
				} else
				{
					return;
				}
			}
			// Also reached when there is no map at all, for example after onDestroy.
			this.selectCache(filename, false);
		}
	}

	/**
	 * The getters below return an empty value instead of touching a missing map:
	 * CacheItem.empty(), false or "".
	 */
	public final CacheItem getItem(String item)
	{
		CacheItem ret;
		if (this.cache != null)
		{
			ret = this.cache.getItem(item);
		} else
		{
			ret = CacheItem.empty();
		}
		return ret;
	}

	public final boolean isItemFlagged(String item)
	{
		boolean ret = false;
		if (this.cache != null)
		{
			ret = this.cache.isFlagged(item);
		}
		return ret;
	}

	public final boolean isCached(String item)
	{
		boolean ret = false;
		if (this.cache != null)
		{
			ret = this.cache.contains(item);
		}
		return ret;
	}

	public final String getItemPath(String item)
	{
		String ret = "";
		if (this.cache != null)
		{
			ret = this.cache.getPath(item);
		}
		return ret;
	}

	public final String getItemName(String item)
	{
		String ret = "";
		if (this.cache != null)
		{
			ret = this.cache.getName(item);
		}
		return ret;
	}

	public final String getCacheDirectory()
	{
		String ret = "";
		if (this.cache != null)
		{
			ret = this.cache.getDirectory();
		}
		return ret;
	}

	/**
	 * Handles the results of startUpdaterService. Only SAVED is announced as DOWNLOADED. CANCELLED
	 * and ERROR just release a pending download and its notification slot, without any broadcast.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.KEY");
				if (item != null && item.length() > 0)
				{
					String path = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent;
					// Autoplay fires only when requested and a callback intent is present. A
					// callback that has been cancelled is skipped without notice.
					if (autoplay && (autoplayIntent = intent.getParcelableExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY_INTENT")) != null)
					{
						try
						{
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException exception)
						{

						}
					}
					// A pending item was counted in activeTasks, so only a pending item releases a
					// notification slot; either way DOWNLOADED is announced.
					if (AudioCacheService.this.isPendingDownload(item))
					{
						AudioCacheService.this.removePendingDownload(item);
						AudioCacheService.this.broadcastDownloaded(item, path);
						AudioCacheService.this.finishDownloadTask();
					} else
					{
						AudioCacheService.this.broadcastDownloaded(item, path);
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.KEY");
				if (item != null && item.length() > 0 && AudioCacheService.this.isPendingDownload(item))
				{
					AudioCacheService.this.removePendingDownload(item);
					AudioCacheService.this.finishDownloadTask();
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.KEY");
				if (item != null && item.length() > 0 && AudioCacheService.this.isPendingDownload(item))
				{
					AudioCacheService.this.removePendingDownload(item);
					AudioCacheService.this.finishDownloadTask();
				}
			}
		}
	}

	/**
	 * MERGE_AND_DELETE results go to mergeCache without checking loadingFile, because
	 * mergeAndDelete starts the loader directly and never sets loadingFile. A plain LOADED is
	 * taken for currentFile; one for another file that is loadingFile is only announced (the
	 * loader registered its map) and clears loadingFile.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					if (intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.MERGE_AND_DELETE", false))
					{
						if (AudioCacheService.this.mergeCache(fileName))
						{
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					} else if (fileName.equals(AudioCacheService.this.currentFile))
					{
						// currentFile already equals fileName, so selectCache finds the registered
						// map and merges the map that was current into it.
						AudioCacheService.this.selectCache(fileName, true);
						if (fileName.equals(AudioCacheService.this.nextFile))
						{
							AudioCacheService.this.nextFile = "";
						}
						// Marks the loaded and merged map as changed so the next saveIfChanged
						// writes it back.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						AudioCacheService.this.loadingFile = "";
					} else if (fileName.equals(AudioCacheService.this.loadingFile))
					{
						AudioCacheService.this.broadcastLoaded(fileName);
						AudioCacheService.this.loadingFile = "";
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A cache file that is missing is marked so mergeAndDelete does not try it
					// again. The error is not broadcast.
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile))
				{
					// Reported through the generic error broadcast, which carries no file name.
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are dropped, and the file is not marked, so a
				// later mergeAndDelete can try it again.
				if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFile))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile))
				{
					// Only a completed save moves lastSaveTime forward. Cancelled and failed saves
					// leave hasChanged true, so the next saveIfChanged tries again.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					Intent i = new Intent();
					i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.SAVED");
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra("com.telvavan.terpopuler.rafael.extra.FILENAME", fileName);
					AudioCacheService.this.broadcastManager.sendBroadcast(i);
					AudioCacheService.this.savingFile = "";
					// Each of the three outcomes ends the save the same way: savingFile is cleared
					// and any queued nextFile is loaded.
					if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0)
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0)
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0)
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Every handler acts only on downloads tagged with currentFile, or on items whose flag is set
	 * in the current map. DOWNLOADED is also passed to the updater when it was tagged with another
	 * file.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.AUDIO_CACHE_FILENAME");
			// Whether the download belongs to the currently selected cache file
			boolean relevantFile = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFile);
			boolean autoplay;
			String item;
			PendingIntent autoplayIntent;
			// DOWNLOADING also marks the item as pending. A download started elsewhere then still
			// gets finish handling when its result arrives.
			if ("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
				if (item != null && item.length() > 0 && (relevantFile || AudioCacheService.this.cache.isFlagged(item)))
				{
					String path = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(item, CacheItem.ItemState.DOWNLOADING);
					AudioCacheService.this.addPendingDownload(item);
					Intent i = new Intent();
					i.setAction("com.telvavan.terpopuler.rafael.AudioCache.broadcast.DOWNLOADING");
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI", item);
					i.putExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH", path);
					AudioCacheService.this.broadcastManager.sendBroadcast(i);
				}
			}
			// Plain if instead of else-if; since the actions differ, at most one branch runs.
			if ("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
				if (item != null && item.length() > 0)
				{
					if (relevantFile || AudioCacheService.this.cache.isFlagged(item))
					{
						String path = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH");
						// Setting the flag makes later broadcasts for this item count even after
						// the service switches to another cache file.
						AudioCacheService.this.cache.setFlag(item, true);
						AudioCacheService.this.cache.setStatus(item, CacheItem.ItemState.DOWNLOADED);
						autoplay = intent.getBooleanExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY", false);
						if (autoplay && (autoplayIntent = intent.getParcelableExtra("com.telvavan.terpopuler.rafael.extra.AUTOPLAY_INTENT")) != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException exception)
							{

							}
						}
						// Worked out before removePendingDownload, which would otherwise always
						// make isPendingDownload false.
						boolean finish = relevantFile || AudioCacheService.this.isPendingDownload(item);
						AudioCacheService.this.removePendingDownload(item);
						AudioCacheService.this.broadcastDownloaded(item, path);
						if (finish)
						{
							AudioCacheService.this.finishDownloadTask();
						}
					}
					// Runs even after the block above, so a flagged item downloaded for another
					// file is also recorded in that file by the updater.
					if (!relevantFile)
					{
						String path = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH");
						AudioCacheService.this.startUpdaterService(audioCacheFilename, item, path, intent);
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
				if (item != null && item.length() > 0)
				{
					if (relevantFile || AudioCacheService.this.cache.isFlagged(item))
					{
						long progress = intent.getLongExtra("com.telvavan.terpopuler.rafael.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.telvavan.terpopuler.rafael.extra.TOTAL_BYTES", 0L);
						String notificationText = "";
						String path = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.TO_PATH");
						if (path != null)
						{
							notificationText = AudioCacheService.getFileName(path);
						}
						// setProgress takes int, so both byte counts are narrowed by cast. Only
						// the file's name is shown, not its full path.
						Notification notification = AudioCacheService.this.getNotificationBuilder()
								.setContentText(notificationText).setProgress((int) total, (int) progress, false)
								.build();
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
				if (item != null && item.length() > 0)
				{
					if (relevantFile || AudioCacheService.this.cache.isFlagged(item))
					{
						AudioCacheService.this.cache.setStatus(item, CacheItem.ItemState.CANCELLED);
						// Only current-file or pending downloads release a notification slot; a
						// flagged item from another file only gets its status set.
						if (relevantFile || AudioCacheService.this.isPendingDownload(item))
						{
							AudioCacheService.this.removePendingDownload(item);
							AudioCacheService.this.finishDownloadTask();
						}
					}
				}
			} else if ("com.telvavan.terpopuler.rafael.FileDownloader.broadcast.ERROR".equals(action))
			{
				item = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.FROM_URI");
				if (item != null && item.length() > 0)
				{
					if (relevantFile || AudioCacheService.this.cache.isFlagged(item))
					{
						AudioCacheService.this.cache.setStatus(item, CacheItem.ItemState.ERROR);
						String errorMessage = intent.getStringExtra("com.telvavan.terpopuler.rafael.extra.ERROR_MESSAGE");
						// An empty or missing message falls back to the generic error broadcast,
						// which carries no item.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							AudioCacheService.this.broadcastErrorMessage(item, errorMessage);
						} else
						{
							AudioCacheService.this.broadcastError();
						}
						if (relevantFile || AudioCacheService.this.isPendingDownload(item))
						{
							AudioCacheService.this.removePendingDownload(item);
							AudioCacheService.this.finishDownloadTask();
						}
					}
				}
			}
		}
	}
}
