/*
 * Holds one playlist's metadata and tracks and moves them in and out of storage. PlaylistLoader
 * parses an app-private JSON file into a Playlist or writes one back, and guards load with a state
 * that another thread may set to CANCELLED. PlaylistBuilder collects tracks from parallel arrays
 * and copies them, with its metadata, into a new Playlist. Both use LoadState and make no state
 * change once cancelled.
 */
package lukas.graham.aslam.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A named list of tracks with its metadata. PlaylistLoader reads and writes it as an app file,
 * PlaylistBuilder makes one from arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String title;
    /**
     * Stored as a JSON number and read back with optInt, so a file without it gives 0.
     */
    public int poolIndex;
    public String destination;
    public String category;
    public String tag;
    public String description;
    public String author;
    public String artworkPath;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from an app file (JSON) or saves one to it. Another thread cancels a load by
     * setting state to CANCELLED; the loader never changes a CANCELLED state.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Lets moveTo compare-and-set the volatile field without a lock; the string must name that
         * field, or initializing the class fails.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

        /**
         * Package-private and volatile so another thread can write CANCELLED directly and the
         * loader reads it fresh.
         */
        volatile LoadState state = LoadState.PENDING;
        /** Modification time of the file last loaded, in milliseconds since the epoch. */
        long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader for saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return LoadState.PENDING == state;
        }

        public boolean isRunning() {
            return LoadState.RUNNING == state;
        }

        public boolean isCancelled() {
            return LoadState.CANCELLED == state;
        }

        public boolean hasFailed() {
            return LoadState.FAILED == state;
        }

        /**
         * Reads the playlist from the app file. A missing file throws FileNotFoundException; a file
         * that is not a valid playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call returns at once, without opening the file.
            if (!moveTo(LoadState.RUNNING))
                return;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    lastModified = context.getFileStreamPath(filename).lastModified();
                    // If CANCELLED was set during the read, the playlist is still stored here, but
                    // the state stays CANCELLED because moveTo never leaves it.
                    playlist = fromJson(new JSONObject(readText(in)));
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                return;
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            moveTo(LoadState.DONE);
        }

        /**
         * The context is unused; the result is null until a load has parsed a file, unless the
         * playlist came from the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor to the app file. */
        public void save(Context context, String filename) throws IOException {
            byte[] bytes;
            try {
                // Encoding before the file is opened means a JSONException leaves an existing file
                // untouched.
                bytes = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }

        /** Sets the state unless it is CANCELLED; returns false when it is. */
        private boolean moveTo(LoadState next) {
            // Loops because state may change between the read and the compare-and-set; e.g. if
            // CANCELLED is written in between, the CAS fails, and the next pass sees CANCELLED and
            // returns false.
            LoadState current;
            do {
                current = state;
                if (LoadState.CANCELLED == current)
                    return false;
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoding only after all bytes are in keeps a UTF-8 character whole even when two
            // reads split it.
            return new String(bytes.toByteArray(), "UTF-8");
        }

        /**
         * org.json's put with a null value removes the key, so null fields are left out and
         * fromJson reads them back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("poolIndex", playlist.poolIndex);
            json.put("destination", playlist.destination);
            json.put("category", playlist.category);
            json.put("tag", playlist.tag);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artworkPath", playlist.artworkPath);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("details", item.details);
                track.put("type", item.type);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.poolIndex = json.optInt("poolIndex");
            playlist.destination = json.optString("destination", null);
            playlist.category = json.optString("category", null);
            playlist.tag = json.optString("tag", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artworkPath = json.optString("artworkPath", null);
            // Unlike the other keys, tracks is required: getJSONArray throws when it is missing,
            // and load turns that into FAILED.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("url", null),
                        track.optString("title", null), track.optString("details", null),
                        track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from arrays of track data, keeping the metadata set in its fields. Once
     * cancelled, build returns null.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Shares the loader's LoadState but guards it with this object's lock instead of a CAS;
         * FAILED is never used here.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        public int poolIndex;
        public String destination;
        public String category;
        public String tag;
        public String description;
        public String author;
        public String artworkPath;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per file; the other arrays give its title, details and type by index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The result of moveTo is ignored, so tracks are still added after cancel and only
            // build checks the state. The three other arrays need at least files.length entries,
            // or ArrayIndexOutOfBoundsException is thrown with the earlier tracks already added.
            moveTo(PlaylistLoader.LoadState.RUNNING);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // DONE is not final: a later addTracks moves back to RUNNING and build can run again,
            // each time returning a new Playlist.
            if (!moveTo(PlaylistLoader.LoadState.DONE))
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.poolIndex = poolIndex;
            playlist.destination = destination;
            playlist.category = category;
            playlist.tag = tag;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkPath = artworkPath;
            // Copies the list, so tracks added later don't reach the returned playlist; the
            // AudioItem objects themselves are shared.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Synchronized with moveTo so a cancel can't be overwritten by a change that read the old
         * state; a playlist that build has already returned is unaffected.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return PlaylistLoader.LoadState.CANCELLED == state;
        }

        public boolean isPending() {
            return PlaylistLoader.LoadState.PENDING == state;
        }

        public boolean isRunning() {
            return PlaylistLoader.LoadState.RUNNING == state;
        }

        /** Sets the state unless it is CANCELLED; returns false when it is. */
        private synchronized boolean moveTo(PlaylistLoader.LoadState next) {
            if (PlaylistLoader.LoadState.CANCELLED == state)
                return false;
            state = next;
            return true;
        }
    }
}
