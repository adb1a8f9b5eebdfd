/*
 * Compares Environment's external storage state with MEDIA_MOUNTED, so a read-only mount or
 * removed storage gives false.
 */
package lukas.graham.aslam.com;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
