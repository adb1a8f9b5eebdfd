/*
 * Plain mutable record that AudioCacheMap stores and guards with its own lock. Its fields are
 * public and unchecked, so any path, status or progress can be set.
 */
package lukas.graham.aslam.com;

/**
 * One entry of the audio cache: the local path of the file, the state of its download, the
 * download progress and whether the file is available to be played.
 */
public class CacheItem {

    /**
     * READY means idle: both "already in cache" and "file deleted" leave an item READY.
     */
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path;

    public Status status;

    public int progress;

    public boolean available;

    public CacheItem(String path, Status status, int progress, boolean available) {
        this.path = path;
        this.status = status;
        this.progress = progress;
        this.available = available;
    }

    /**
     * Copies each field; AudioCacheMap hands out these copies so callers never hold the stored
     * instance.
     */
    public CacheItem(CacheItem other) {
        this(other.path, other.status, other.progress, other.available);
    }

    /**
     * An idle item with no path that is not available.
     */
    public static CacheItem empty() {
        return new CacheItem("", Status.READY, 0, false);
    }
}
