/*
 * AudioCacheMap calls onStatusChanged only after releasing its lock, so an implementation may call
 * back into the map.
 */
package lukas.graham.aslam.com;

/**
 * Implemented by AudioCacheService. Holds the listener type through which cache maps report
 * status changes of their items.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
