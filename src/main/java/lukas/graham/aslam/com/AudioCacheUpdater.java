/*
 * Records one download per request on the IntentService worker thread. A map that is registered in
 * AudioCacheService is changed in place, so its status listener is told. Otherwise a fresh,
 * unregistered map is read, changed, written back and then discarded. Any action other than
 * SET_DOWNLOADED only enters and leaves the foreground and sends no broadcast.
 */
package lukas.graham.aslam.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one. For SET_DOWNLOADED it takes
 * the map registered under AUDIO_CACHE_FILENAME, or else reads that file (a missing file gives an
 * empty map), marks KEY available and DOWNLOADED at PATH and writes the file. Started as a
 * foreground service like AudioCacheSaver. Reports SAVED with the request's extras, or ERROR with
 * KEY, as a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification,
                R.string.status_updating_cache);

        if ("lukas.graham.aslam.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("lukas.graham.aslam.com.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("lukas.graham.aslam.com.extra.KEY");
            String path = intent.getStringExtra("lukas.graham.aslam.com.extra.PATH");
            boolean saved = false;
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // Built with the default size and no delete callback. Reading more lines than
                    // that size evicts the earliest lines and deletes their files.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                    try {
                        cacheMap.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        // No file yet: the item is recorded in an empty map.
                    }
                }
                // Each setter creates the item if it is missing. setStatus is the call that
                // reports to a listener, and it runs before setPath, so a listener that reads the
                // path at that moment still sees the old one.
                cacheMap.setAvailable(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.setPath(key, path);
                cacheMap.writeFile(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent result = new Intent();
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (saved) {
                result.setAction("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.SAVED");
                // Every extra of the request is sent back, so receivers get the file name, key and
                // path.
                result.putExtras(intent.getExtras());
            } else {
                result.setAction("lukas.graham.aslam.com.AudioCacheUpdater.broadcast.ERROR");
                result.putExtra("lukas.graham.aslam.com.extra.KEY", key);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }

        stopForeground(true);
    }
}
