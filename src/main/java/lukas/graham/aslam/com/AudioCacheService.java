/*
 * Runs an Android service that keeps one current in-memory map of remote audio items (status,
 * local path, availability). It downloads those items through FileDownloader, saves and loads
 * named maps through AudioCacheSaver and AudioCacheLoader, and reports every outcome as a local
 * broadcast. Commands arrive as start intents in onStartCommand or as direct calls from bound
 * clients, and the helper services answer through four inner receivers registered in onCreate.
 * Named maps are shared through the static cacheMaps registry, and savingFilename and
 * loadingFilename keep a save or load of the same name from being started twice. pendingDownloads
 * and foregroundCount track downloads holding the foreground notification; when the last one ends,
 * the current cache is saved if it changed and foreground is stopped.
 */
package lukas.graham.aslam.com;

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

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * First constructor argument of every AudioCacheMap this service creates; getDefaultSize
     * exposes it to other classes in the package.
     */
    private static final int DEFAULT_SIZE = 1024;

    /**
     * Static, so the maps outlive any one service instance in the process. It stays null until the
     * first putCacheMap. It is a ConcurrentHashMap, which rejects null values, so putCacheMap
     * removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name under which the current map is registered, loaded and saved; empty means no cache has
     * been opened yet. It is stamped on download and cancel intents as AUDIO_CACHE_FILENAME, so
     * the downloader's replies can be matched back to this cache.
     */
    private String currentCacheName = "";

    /**
     * Load to run once the save in progress ends. Each saver outcome (SAVED, CANCELLED, ERROR)
     * starts it and clears it, and startLoader also clears it when it starts that same name
     * directly.
     */
    private String queuedLoadName = "";

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private long lastChangeTime;

    private long lastSaveTime;

    /**
     * When the save in savingFilename was started.
     */
    private long saveStartTime;

    /**
     * URIs whose download was requested here or reported as DOWNLOADING and has not yet ended. The
     * field is set back to null whenever the set becomes empty, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Shared with every map this service creates or adopts, so a deletion done by a map becomes a
     * DELETED broadcast, or an ERROR carrying the path in its message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, toPath, succeeded) -> {
        if (succeeded) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback must stay declared above this
     * line or the map would receive null. statusListener is declared further down, so it is
     * attached in onCreate instead of here.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_SIZE,
            deleteCallback);

    // Default capacity of a cache map.
    static int getDefaultSize() {
        return DEFAULT_SIZE;
    }

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast for each status change;
     * it is skipped while null.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until a later save confirms, and broadcasts the status by its enum
     * name together with the URI. It uses localBroadcastManager, which onCreate sets before
     * attaching this listener.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("lukas.graham.aslam.com.extra.STATUS", status.name());
            intent.putExtra("lukas.graham.aslam.com.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Name handed to the saver most recently and not yet answered; empty when no save is running.
     * Saver replies for any other name are ignored.
     */
    private String savingFilename;

    /**
     * Name of the load in progress; empty when idle. startLoader refuses to start a second load of
     * the same name until a LOADED (for the current cache), CANCELLED, FILE_NOT_FOUND or ERROR
     * reply clears it.
     */
    private String loadingFilename;

    /**
     * A null or empty name does nothing. A null map removes the entry for that name. The registry
     * is created lazily on the first call with a usable name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Sets the flag notfound_<filename> in the private preferences file AudioCacheService.
     * mergeAndDeleteFile reads this flag to skip files that were already merged or were missing.
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the name travels in the intent; the map is put into the static registry under that name
     * first. A request for the name already being saved is dropped. saveStartTime is taken before
     * the saver starts, so any change made after this moment still counts as unsaved. On Android O
     * and later, ContextCompat starts the saver as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("lukas.graham.aslam.com.extra.FILENAME",
                    filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under the name, the loader is started and an empty map becomes
     * current at once; with updateStatus true the map in use stays current instead, so its items
     * are merged into the loaded map. The loader's LOADED broadcast calls back here with
     * updateStatus true to swap in the loaded map. The callbacks are rebound because a registered
     * map may carry those of an earlier instance, or none.
     */
    private void switchCache(String cacheName, boolean updateStatus) {
        // The registry may hold a map put there by an earlier openCache, by startSaver, or by a
        // loader under this name.
        AudioCacheMap cacheMap = getCacheMap(cacheName);
        if (cacheMap == null) {
            // With updateStatus true and nothing registered, the current map is registered under
            // the new name as it is. For example, openCache("a") with no current name keeps the
            // items collected so far as the contents of "a".
            if (!updateStatus) {
                this.cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteCallback);
                this.cacheMap.statusListener = statusListener;
            }
            // Registered before the loader starts, so a lookup of the name finds the current map
            // while the load runs.
            putCacheMap(cacheName, this.cacheMap);
            startLoader(cacheName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;
            // A merge happens only when the registered map is a different object from the current
            // one. If the loader left the current map itself under the name, nothing is merged.
            if (updateStatus && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set in both branches, so downloads requested before the load finishes are already tagged
        // with the new name.
        currentCacheName = cacheName;
    }

    /**
     * Unlike saveCache, this saves only when a change came after the last confirmed save. It is
     * called from onDestroy and whenever the last active download ends.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Each setter below forwards to the current map and does nothing once onDestroy has set
     * cacheMap to null.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setItemWithState(String fromUri, int progress,
                                            CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setItem(fromUri, progress, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setItemAvailable(String fromUri, boolean available) {
        if (cacheMap != null)
            cacheMap.setAvailable(fromUri, available);
    }

    /**
     * Returns the directory containing the current cache.
     */
    public final String getCacheDirectory() {
        // Returns an empty string when there is no current map.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * All broadcasts from this service go through LocalBroadcastManager, so only receivers in the
     * same app process get them. Receivers tell this message-bearing ERROR apart from
     * broadcastError by the presence of ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("lukas.graham.aslam.com.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * General ERROR with an empty FILE and no message. The saver and loader receivers use it, and
     * so does a downloader ERROR without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.FROM_URI", fromUri);
        intent.putExtra("lukas.graham.aslam.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.FROM_URI", fromUri);
        intent.putExtra("lukas.graham.aslam.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload instead of starting a download when the item is ready and its file
     * still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.FROM_URI", fromUri);
        intent.putExtra("lukas.graham.aslam.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current cache, and after a merge-and-delete load completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the FILENAME extra tells which cache was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values come from System.currentTimeMillis. lastChangeTime is set by every status change
     * and by loads. lastSaveTime is set only when the saver confirms SAVED for the file in
     * savingFilename, to the time that save was started, so changes made while it ran stay
     * unsaved. Both start at 0, so a fresh service has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Number of started downloads sharing the foreground notification. showForegroundNotification
     * raises it, and each end of a pending or current-cache download lowers it. At zero the
     * current cache is saved if changed and foreground is stopped; the count is clamped so it
     * never stays negative.
     */
    private int foregroundCount;

    /**
     * Every call uses the same notification id, so repeated calls update one notification, and the
     * count records how many downloads rely on it. PROGRESS updates use the same id, so they
     * replace this notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so text and progress set on it persist into later builds until
     * overwritten; requestDownload therefore sets the content text back to "". The channel id
     * audio_cache matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Both requestDownload and the DOWNLOADING broadcast add the same URI; being a set, it keeps
     * only one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI and while no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance and can then call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since every receiver registration and broadcast below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration, so repeated progress updates
        // stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(
                    R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map created at field initialization unless it is null or the EMPTY sentinel.
        // Either way the status listener is attached next, because the field-initialized map was
        // built without one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, so every receiver is registered
        // once per instance, and onDestroy unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lukas.graham.aslam.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lukas.graham.aslam.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("lukas.graham.aslam.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lukas.graham.aslam.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lukas.graham.aslam.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "lukas.graham.aslam.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("lukas.graham.aslam.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("lukas.graham.aslam.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The saver starts idle, so the first startSaver for any name goes through.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "lukas.graham.aslam.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("lukas.graham.aslam.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("lukas.graham.aslam.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("lukas.graham.aslam.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // The loader starts idle, so the first startLoader for any name goes through.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "lukas.graham.aslam.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no helper reply reaches this instance while it is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the SAVED reply for this final save is never
        // received and lastSaveTime is not updated.
        saveCurrentCache();

        // The map may remain in the static registry after this instance is gone, so its callbacks
        // into this service are removed; a later instance rebinds them in switchCache or onCreate.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // With cacheMap null, the public getters return their defaults and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it.
        // START_NOT_STICKY keeps the system from restarting the service with a null intent.
        String action = intent.getAction();
        // START has no work of its own; starting the service is enough to run onCreate and
        // register the receivers.
        if (action.equals("lukas.graham.aslam.com.AudioCache.action.START")) {

        } else if (action.equals("lukas.graham.aslam.com.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current cache name. If that is empty
            // too, startSaver ignores the empty name.
            String fileName = intent.getStringExtra("lukas.graham.aslam.com.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasUnsavedChanges reports a
            // change after the last confirmed save; otherwise it always runs.
            boolean onlyIfChanged
                    = intent.getBooleanExtra(
                    "lukas.graham.aslam.com.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("lukas.graham.aslam.com.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("lukas.graham.aslam.com.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            // Starts the loader without switching caches. The LOADED reply swaps maps only if the
            // name still equals currentCacheName.
            startLoader(fileName);
        } else if (action.equals("lukas.graham.aslam.com.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("lukas.graham.aslam.com.AudioCache.action.DOWNLOAD")) {
            // The result of requestDownload is dropped; callers learn the outcome only through
            // broadcasts.
            boolean overwrite
                    = intent.getBooleanExtra("lukas.graham.aslam.com.extra.OVERWRITE", false);
            boolean autoplay
                    = intent.getBooleanExtra("lukas.graham.aslam.com.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent
                    = intent.getParcelableExtra("lukas.graham.aslam.com.extra.AUTOPLAY_INTENT");
            String fromUri = intent.getStringExtra("lukas.graham.aslam.com.extra.FROM_URI");
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("lukas.graham.aslam.com.AudioCache.action.DELETE")) {
            // A null or empty URI makes deleteItem do nothing.
            String fromUri = intent.getStringExtra("lukas.graham.aslam.com.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // The service is not restarted on its own after the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * file must not be null. Files flagged notfound and the current cache are skipped. The loader
     * runs with MERGE_AND_DELETE, and the loader receiver then merges the loaded map into the
     * current one and deletes the file. loadingFilename is not touched, so this load neither
     * blocks nor is blocked by startLoader.
     */
    public final void mergeAndDeleteFile(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPrefs = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + file, false);
            }
            if (!notFound && !file.equals(currentCacheName)) {

                // Start the loader to merge the cache currently contained
                // in the file.  The merged file is deleted once it has
                // been loaded.

                Intent loaderIntent = new Intent(AudioCacheService.this,
                        AudioCacheLoader.class);
                loaderIntent.putExtra(
                        "lukas.graham.aslam.com.extra.FILENAME",
                        file);
                loaderIntent.putExtra("lukas.graham.aslam.com.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes the named cache the current one, storing and saving the
     * previous one first.
     */
    public final void openCache(String cacheName) {
        // cacheName must not be null; an empty name is ignored.
        if (cacheName.length() > 0) {
            if (cacheMap != null) {
                if (cacheName.equals(currentCacheName)) {
                    return;
                }
                // With no current name, the new name is adopted with updateStatus true, so items
                // added before any cache was opened are kept and later merged into the loaded map.
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    switchCache(cacheName, true);
                    return;
                }
                // The previous map is registered and saved under its old name before the switch,
                // whether or not it changed. For example, with "a" current, openCache("b") saves
                // "a", then makes "b" current, using either its registered map or a fresh empty
                // one while "b" loads.
                putCacheMap(currentCacheName, cacheMap);
                saveCache(currentCacheName);
            }
            // Also reached when cacheMap is null, for example after onDestroy.
            switchCache(cacheName, false);
        }
    }

    final void startLoader(String filename) {
        // A null or empty name and a name already loading are ignored. The loader is started as a
        // plain service, not a foreground one.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra("lukas.graham.aslam.com.extra.FILENAME",
                    filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * Receives broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the reply for savingFilename counts; replies for an older save that a newer
            // request replaced are ignored.
            if ("lukas.graham.aslam.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    // lastSaveTime takes the start time of the save, not the time of this reply.
                    // For example, a save starting at 1000, a change at 1500 and SAVED at 2000
                    // leave lastSaveTime 1000 below lastChangeTime 1500, so the change is still
                    // saved later.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("lukas.graham.aslam.com.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // Any queued load waits until the save ends; each of the three saver outcomes
                    // starts it.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("lukas.graham.aslam.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("lukas.graham.aslam.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lukas.graham.aslam.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete
                            = intent.getBooleanExtra("lukas.graham.aslam.com.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete loads come from mergeAndDeleteFile and do not touch
                    // loadingFilename.
                    if (mergeAndDelete) {
                        // The file has been completely merged.  Signal this by deleting
                        // it and putting the filename on the notfound list.
                        //
                        boolean success = false;
                        // A file that became the current cache meanwhile is not merged; success
                        // stays false, so no LOADED is sent.
                        if (!filename.equals(currentCacheName)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusListener = statusListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes the current map.
                                if (cacheMap != AudioCacheService.this.cacheMap
                                        && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;

                                // Preserve and save any downloads that occurred for the current
                                // file.
                                //
                                putCacheMap(currentCacheName, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter
                                            = new FileDeleter(
                                            new FileDeleter.Callback() {
                                                @Override
                                                public void onDeleted(boolean deleted) {
                                                }
                                            });
                                    deleter.execute(path);
                                }
                                // Flagged so mergeAndDeleteFile never loads this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Marks the merged map as changed, so the next saveCurrentCache writes
                            // it.
                            lastChangeTime = System.currentTimeMillis(); // status change
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheName)) {
                        // updateStatus true makes the items gathered while loading merge into the
                        // loaded map instead of being lost.
                        switchCache(filename, true); // status change
                        if (filename.equals(queuedLoadName))
                            queuedLoadName = "";
                        // Stamped after the switch, so the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("lukas.graham.aslam.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("lukas.graham.aslam.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                boolean mergeAndDelete
                        = intent.getBooleanExtra("lukas.graham.aslam.com.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged so it is not tried again. A missing normal load
                // reports a general error and leaves the current map as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("lukas.graham.aslam.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FILENAME");
                boolean mergeAndDelete
                        = intent.getBooleanExtra("lukas.graham.aslam.com.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored and the file is not flagged, so a later
                // mergeAndDeleteFile tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The downloader echoes the cache name that requestDownload or cancelDownload stamped
            // on its intent.
            String cacheFilename
                    = intent.getStringExtra("lukas.graham.aslam.com.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache
                    = cacheFilename != null
                    && cacheFilename.equals(currentCacheName);
            if ("lukas.graham.aslam.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FROM_URI");
                // An event for another cache is still applied if the current map holds the same
                // URI. For example, the same song listed in caches "a" and "b" updates "b" while
                // "b" is current.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache
                        || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "lukas.graham.aslam.com.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);  // status change

                    // Marks the URI pending even when this service did not request it, so its
                    // later end lowers foregroundCount.
                    addPendingDownload(fromUri);

                    // Forward the message
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("lukas.graham.aslam.com.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("lukas.graham.aslam.com.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // Sets the item available before the DOWNLOADED status, so a listener reacting to the
            // status change sees it as available.
            if ("lukas.graham.aslam.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache
                            || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "lukas.graham.aslam.com.extra.TO_PATH");
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);  // status change

                        boolean autoplay
                                = intent.getBooleanExtra("lukas.graham.aslam.com.extra.AUTOPLAY", false);
                        // The PendingIntent comes from the client's request. If its owner has
                        // cancelled it, the CanceledException is ignored and playback is simply
                        // not started.
                        if (autoplay) {
                            PendingIntent autoplayIntent
                                    = intent.getParcelableExtra("lukas.graham.aslam.com.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because
                        // isPending would be false afterwards.
                        boolean releaseForeground = isCurrentCache
                                || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Foreground is given back only for downloads that took part in the count.
                        // At zero the cache is saved if changed, and stopForeground(true) also
                        // removes the notification.
                        if (releaseForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // The item belongs to another cache; let AudioCacheUpdater
                    // mark it as downloaded there.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(
                                "lukas.graham.aslam.com.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent
                                    = new Intent(
                                    "lukas.graham.aslam.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras, including the autoplay ones, are
                            // copied first; KEY and PATH are then added under the names the
                            // updater reads.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("lukas.graham.aslam.com.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("lukas.graham.aslam.com.extra.KEY", fromUri);
                            updaterIntent.putExtra("lukas.graham.aslam.com.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("lukas.graham.aslam.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache
                            || cacheMap.contains(fromUri)) {
                        // Both counts default to 0 when the extras are missing.
                        long count = intent.getLongExtra("lukas.graham.aslam.com.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("lukas.graham.aslam.com.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "lukas.graham.aslam.com.extra.TO_PATH");
                        // The shown name is whatever follows the last '/', or the last backslash
                        // if there is no '/'. For example, /x/song.mp3 gives song.mp3, and a path
                        // with neither separator is shown whole.
                        String extractedFilename = "";
                        if (toPath != null) {
                            int forward = toPath.lastIndexOf('/');
                            int backward = toPath.lastIndexOf('\\');
                            int index = forward >= 0 ? forward : backward;
                            extractedFilename = index >= 0 ? toPath.substring(index + 1) : toPath;
                        }
                        // The builder takes int values, so the long byte counts are cast before
                        // use.
                        Notification n = getNotificationBuilder()
                                .setContentText(extractedFilename)
                                .setProgress((int) total, (int) count, false)
                                .build();
                        // Uses the foreground notification's id, so progress replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("lukas.graham.aslam.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache
                            || cacheMap.contains(fromUri)) {
                        // Unlike a successful download, a cancelled one sends no broadcast of its
                        // own here; clients see only the STATUS_CHANGE for CANCELLED.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);  // status change

                        // The URI leaves pendingDownloads only together with releasing its
                        // foreground slot.
                        boolean releaseForeground = isCurrentCache
                                || isPending(fromUri);
                        if (releaseForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("lukas.graham.aslam.com.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "lukas.graham.aslam.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache
                            || cacheMap.contains(fromUri)) {
                        // A downloader error that carries text is relayed with that text and the
                        // URI; one without text becomes a general ERROR.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);  // status change
                        String errorMessage = intent.getStringExtra(
                                "lukas.graham.aslam.com.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("lukas.graham.aslam.com.AudioCache.broadcast.ERROR");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sendIntent.putExtra("lukas.graham.aslam.com.extra.ERROR_MESSAGE", errorMessage);
                            sendIntent.putExtra("lukas.graham.aslam.com.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(sendIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Same release as for a cancellation: the URI leaves pendingDownloads and
                        // its foreground slot is given back.
                        boolean releaseForeground = isCurrentCache
                                || isPending(fromUri);
                        if (releaseForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Replies from the updater name the item by KEY and its file by PATH, as set in the
            // forwarding intent above.
            if ("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("lukas.graham.aslam.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("lukas.graham.aslam.com.extra.PATH");
                    boolean autoplay
                            = intent.getBooleanExtra("lukas.graham.aslam.com.extra.AUTOPLAY", false);
                    // The autoplay extras arrive here because the forwarding intent copied the
                    // downloader's extras.
                    if (autoplay) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra("lukas.graham.aslam.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending URI also releases its
                    // foreground slot.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lukas.graham.aslam.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update only gives back the foreground slot and sends no
                    // broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lukas.graham.aslam.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update only gives back the foreground slot and sends no broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a CacheItem object containing the current status of the requested
     * resource.
     */
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() when there is no current map.
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * Returns true if the file with the given remote URI is in the cache.
     */
    public final boolean hasItem(String fromUri) {
        // Returns false when there is no current map.
        boolean hasItem = false;
        if (cacheMap != null)
            hasItem = cacheMap.contains(fromUri);
        return hasItem;
    }

    /**
     * Returns true if the item with the given remote URI is downloaded and ready
     * to be played from the cache.
     */
    public final boolean isReady(String fromUri) {
        // Returns false when there is no current map.
        boolean isReady = false;
        if (cacheMap != null)
            isReady = cacheMap.isReady(fromUri);
        return isReady;
    }

    /**
     * Returns the path of the file with the given URI.
     */
    public final String getFilePath(String fromUri) {
        // Returns an empty string when there is no current map.
        String file = "";
        if (cacheMap != null)
            file = cacheMap.getPath(fromUri);
        return file;
    }

    /**
     * Returns the path of the file with the given URI before downloading
     * is complete.
     */
    public final String getPartialPath(String fromUri) {
        // Returns an empty string when there is no current map.
        String file = "";
        if (cacheMap != null)
            file = cacheMap.getPartialPath(fromUri);
        return file;
    }

    /**
     * Asynchronously downloads the media item from fromUri to the cache and broadcasts
     * DOWNLOADED.  Subscribe to this broadcast to receive the full path.
     *
     * If fromUri already exists in the cache, it broadcasts a message indicating that the
     * requested download is already in the cache.
     */
    public final boolean download(String fromUri) {
        // Never overwrites and never autoplays.
        return requestDownload(fromUri, false, false, null);
    }

    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without sending a second request.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A ready item is downloaded again only when overwrite is true or its file is gone
            // from disk.
            if (!overwrite && cacheMap.isReady(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);  // status change
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Returns false without changing anything when storage is unavailable, or, as checked
            // above, for a null map or an empty URI.
            if (StorageUtils.isStorageAvailable()) {
                // Just use an empty message.  It is an ongoing process that
                // has no specific value.
                //
                // Shown only for a download that is really started, as only its result gives the
                // slot back.
                Notification n = getNotificationBuilder()
                        .setContentText("").build();
                // The foreground slot is taken before the downloader starts; the DOWNLOADED,
                // CANCELLED or ERROR reply for this URI gives it back.
                showForegroundNotification(n);

                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);  // status change
                File cacheDir = new File(cacheMap.getDirectory());
                // Creates the cache directory if needed, so the downloader can write into it.
                cacheDir.mkdirs();
                // The path is created and stored in the map before the intent is built, and
                // getPath then reads it back.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                intent.putExtra("lukas.graham.aslam.com.extra.FROM_URI", fromUri);
                intent.putExtra("lukas.graham.aslam.com.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("lukas.graham.aslam.com.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("lukas.graham.aslam.com.extra.AUTOPLAY", autoplay);
                // Stamped so the downloader's replies can be matched to this cache even after
                // another cache has been opened.
                intent.putExtra("lukas.graham.aslam.com.extra.AUDIO_CACHE_FILENAME"
                        , currentCacheName);
                intent.putExtra("lukas.graham.aslam.com.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("lukas.graham.aslam.com.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                intent.putExtra("lukas.graham.aslam.com.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("lukas.graham.aslam.com.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);

                // Added after the downloader starts, so a second request for the URI returns early
                // above.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    public final boolean deleteItem(String fromUri) {
        boolean success = false;
        // A null map, an empty URI, unavailable storage or an item that is not ready all return
        // false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cacheMap.isReady(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter
                                    = new FileDeleter(
                                    new FileDeleter.Callback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // The item stays in the map with READY status but is
                                            // marked unavailable; only the file is removed.
                                            if (deleted) {
                                                cacheMap.setAvailable(fromUri, false);
                                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);  // status change

                                                broadcastDeleted(fromUri, path);
                                            } else {
                                                String errorMessage
                                                        = getString(R.string.unable_to_delete_file, path);
                                                broadcastErrorMessage(fromUri, errorMessage);
                                            }
                                        }
                                    });
                            deleter.execute(path);
                        } else {
                            // File did not exist, apparently.  There will not be a callback for this one.

                            cacheMap.setAvailable(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);  // status change
                        }
                    }
                    // True once the deletion is under way or done, before the asynchronous delete
                    // reports back; an empty path also counts as success.
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Cancels the download associated with the given URI.
     *
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled; anything else is ignored.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // The downloader receives a CANCEL action with the URI and cache name. Its
                // CANCELLED broadcast, handled in FileDownloaderReceiver, sets the status and
                // gives back the foreground slot.
                Intent intent
                        = new Intent("lukas.graham.aslam.com.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("lukas.graham.aslam.com.extra.FROM_URI", fromUri);
                intent.putExtra("lukas.graham.aslam.com.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("lukas.graham.aslam.com.extra.AUDIO_CACHE_FILENAME"
                        , currentCacheName);
                startService(intent);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent comp) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again.
        return true;
    }
}
