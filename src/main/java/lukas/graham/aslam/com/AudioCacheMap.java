/*
 * Keeps per-URI download state for the audio cache and evicts by recency. Every read or change of
 * items happens under the map's own lock; obtain and put expect that lock to be held already.
 * Eviction can happen on any set* call, because set* calls create missing entries through obtain.
 * Delete callbacks run under the lock and status notifications run after it is released. writeFile
 * and readFile keep the recency order across a save and a load.
 */
package lukas.graham.aslam.com;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread safe map from remote URI to CacheItem holding at most size items. Items are kept in
 * access order; when a new item would pass size, the least recently used one is dropped and its
 * file, if it exists, is deleted and reported to deleteCallback. Every set* creates a missing
 * item, and setStatus and setItem report to statusListener. The map is written and read as plain
 * text, one item a line: uri TAB path TAB status TAB progress TAB available.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean succeeded);
    }

    /**
     * Placeholder for "no map". Its size is 0, so it never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not set by the constructor. Null means status changes are not reported.
     */
    public AudioCacheControl.StatusListener statusListener;

    /**
     * Called from put, under the map's lock, for each evicted item whose file existed, with the
     * result of the delete.
     */
    public DeleteCallback deleteCallback;

    /**
     * The limit put enforces; 0 makes every put evict its own item.
     */
    private final int size;

    /**
     * The third argument true selects access order: get and put move an entry to the end, so
     * iteration starts with the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * containsKey does not change the order, so unlike getItem this does not count as a use.
     */
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Returns a copy of the item, or an empty item when the URI is not in the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        // get counts as a use and moves the entry to the most recent end. Returning a copy means
        // callers cannot change the stored item without the lock.
        CacheItem item = items.get(fromUri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        // The lock covers only the change; notifyStatus runs after it is released, so the listener
        // never runs while this thread holds the map's lock.
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        notifyStatus(fromUri, status);
    }

    public void setItem(String fromUri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setAvailable(String fromUri, boolean available) {
        obtain(fromUri).available = available;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    /**
     * Returns the stored path, or "" when there is none.
     */
    public synchronized String getPath(String fromUri) {
        String path = getItem(fromUri).path;
        return path != null ? path : "";
    }

    /**
     * Returns the path the file has while it is downloaded, or "" when there is no path.
     */
    public synchronized String getPartialPath(String fromUri) {
        String path = getPath(fromUri);
        // Example: "/sd/audio_cache/ab.wav" gives "/sd/audio_cache/ab.wav.part", and an item with
        // no path gives "" rather than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * A file in getDirectory() named by the SHA-1 of the URI, keeping the URI's file extension.
     * Example: "http://localhost:8099/audio/a.wav" gives ".../audio_cache/&lt;40 hex digits&gt;.wav".
     */
    public String createPath(String fromUri) {
        String name = sha1(fromUri);
        // getFileExtensionFromUrl gives an empty string when the URL has no extension, and the
        // name is then the hash alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The app's "audio_cache" folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/lukas.graham.aslam.com/audio_cache").getAbsolutePath();
    }

    /**
     * True when the item is available to be played.
     */
    public synchronized boolean isReady(String fromUri) {
        return getItem(fromUri).available;
    }

    /**
     * Copies the other map's items into this one, replacing items of the same URI.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock first and this map is locked afterwards, so
        // the two locks are never held together. Merged items become the most recent ones here and
        // may evict older items, deleting their files.
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void writeFile(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            write(writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the items of the app's private file of that name; a missing file is a
     * FileNotFoundException.
     */
    public void readFile(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException before anything is read, which lets callers
        // tell a missing file from a bad one.
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try {
            read(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Writes every item, least recently used first, so that read restores the order.
     */
    private synchronized void write(Writer writer) throws IOException {
        // Example: an item with a null path, status DOWNLOADED, progress 100 and available true is
        // written as the URI, an empty field, DOWNLOADED, 100 and true, separated by tabs. A null
        // path therefore reads back as "".
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + (item.path != null ? item.path : "") + "\t"
                    + item.status.name() + "\t" + item.progress + "\t" + item.available + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the items of text written by write. A line that cannot be parsed is an IOException.
     */
    private void read(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.length() == 0) {
                continue;
            }
            // Limit -1 keeps trailing empty strings, so a line with a stray last tab gives six
            // fields and is rejected instead of being trimmed to five.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Malformed cache line: " + line);
            }
            CacheItem item;
            try {
                // valueOf rejects an unknown status name and parseInt rejects a non-number, both
                // with IllegalArgumentException. parseBoolean never fails: anything other than
                // "true" reads as false.
                item = new CacheItem(fields[1], CacheItem.Status.valueOf(fields[2]),
                        Integer.parseInt(fields[3]), Boolean.parseBoolean(fields[4]));
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed cache line: " + line);
            }
            // Lines are put in file order, so the last line ends up the most recent. A file with
            // more lines than size evicts its earliest lines while it is read and deletes their
            // existing files. Lines read before an exception stay in the map.
            synchronized (this) {
                put(fields[0], item);
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Returns the item of the URI, creating a READY, not available one if absent. Called with
     * the lock held.
     */
    private CacheItem obtain(String fromUri) {
        // The new item goes through put, so creating it can evict another item. With size 0, as in
        // EMPTY, put drops the new item at once and the item returned is detached, so the set*
        // call stores nothing.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            put(fromUri, item);
        }
        return item;
    }

    /**
     * Stores the item and drops least recently used items while the map is over size. Called
     * with the lock held.
     */
    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Eviction walks from the eldest entry, and the new item is last, so it is removed only
        // when size is 0. Example: with size 2 holding a and b, putting c removes a and deletes
        // a's file if it exists.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            // The entry is removed even when its file cannot be deleted; in that case the callback
            // gets false.
            iterator.remove();
            String path = eldest.getValue().path;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    private void notifyStatus(String fromUri, CacheItem.Status status) {
        // Read once into a local so the null check and the call use the same value.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255 and %02x pads it to two digits:
                // byte -1 gives "ff" and byte 10 gives "0a". The 20 digest bytes give 40 digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Android device has SHA-1 and UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
