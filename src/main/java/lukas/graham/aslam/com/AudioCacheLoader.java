/*
 * Loads a cache map from its private file on the IntentService worker thread, one request at a
 * time. The fresh map reaches AudioCacheService only when the whole file was read; after any
 * failure the partly filled map is dropped. MERGE_AND_DELETE is not used here but is sent back, so
 * the receiver of the broadcast decides what to do with it.
 */
package lukas.graham.aslam.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it in
 * AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast
 * carrying FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("lukas.graham.aslam.com.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("lukas.graham.aslam.com.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // Built with no delete callback, so items evicted while reading more lines than the
            // default size have their files deleted with no report.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            cacheMap.readFile(this, filename);
            AudioCacheService.putCacheMap(filename, cacheMap);
            action = "lukas.graham.aslam.com.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "lukas.graham.aslam.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "lukas.graham.aslam.com.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("lukas.graham.aslam.com.extra.FILENAME", filename);
        result.putExtra("lukas.graham.aslam.com.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
