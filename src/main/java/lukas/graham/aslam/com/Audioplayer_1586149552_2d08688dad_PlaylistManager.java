/*
 * Runs playlist work in the background: it loads a playlist file, expands the current playlist
 * from string-array resources, and saves a playlist to a file, each triggered by an action intent.
 * Work intents are handled one at a time on the IntentService worker thread, and each outcome is
 * reported as a local broadcast. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, which the static helpers read. The static currentPlaylist is written
 * by a successful load or expand and read by EXPAND and SAVE, so those need a prior load or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, and onHandleIntent checks for it after
 * loading or building returns.
 */
package lukas.graham.aslam.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586149552_2d08688dad_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so a cancel or destroy only reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PREFIX = "lukas.graham.aslam.com.Audioplayer_1586149552_2d08688dad.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    public Audioplayer_1586149552_2d08688dad_PlaylistManager() {
        super(Audioplayer_1586149552_2d08688dad_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
     * file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context,
                Audioplayer_1586149552_2d08688dad_PlaylistManager.class);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service can see it;
     * it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "lukas.graham.aslam.com.Audioplayer_1586149552_2d08688dad.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress, but a pending or running expansion
        // is cancelled in every case.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra("lukas.graham.aslam.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null filename leaves the FILENAME extra out of the error broadcast, while an
                // empty one is sent as "".
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result, so even a successfully loaded playlist is
                    // dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is
                    // reported.
                    if ((cancelled) || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers can
                            // fetch the playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader reported failure or
                            // cancellation itself.
                            notLoadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the current playlist so that later changes to the static
                // field don't affect this expansion.
                final Playlist origPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (null != origPlaylist) {
                    final String expandedPlaylistId = origPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // The four array ids default to 0, so callers must supply all of them for
                    // getStringArray to find real arrays.
                    final int filesResId = intent.getIntExtra(
                            "lukas.graham.aslam.com.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("lukas.graham.aslam.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "lukas.graham.aslam.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "lukas.graham.aslam.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test too, so the save flag is read and
                    // savePlaylist later reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "lukas.graham.aslam.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (null != res) {
                            // The builder copies the id, title, poolIndex, destination, category
                            // and tag from the original, so the expanded playlist keeps the
                            // original's identity.
                            expander = new Playlist.PlaylistBuilder(
                                    origPlaylist.id, origPlaylist.title);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.poolIndex = origPlaylist.poolIndex;
                            expander.destination = origPlaylist.destination;
                            expander.category = origPlaylist.category;
                            expander.tag = origPlaylist.tag;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // This second check catches a cancel that arrived while the builder was
                    // running.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // This receives the expanded playlist, which replaces currentPlaylist
                            // just below.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                            // Saving sets the status to SAVING and then SAVED or ERROR_SAVING,
                            // replacing EXPANDED, and sends its own saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((PREFIX + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null unless the file loaded, was not cancelled or failed, and is fresh. Every null
     * path except loader failure or cancellation sets a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is captured before loading, so the time spent reading doesn't count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            final long fileDateTime = loader.lastModified;
            long lastModifiedMillisAgo = now - fileDateTime;
            // Example: with maxAge 86400000 and a file modified 90000000 ms ago, the age exceeds
            // maxAge and the result is STALE. A negative age, meaning a modification time in the
            // future, is also treated as stale. A maxAge of 0 skips the check.
            if (maxAge > 0
                    && (lastModifiedMillisAgo < 0 || lastModifiedMillisAgo > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it reports
     * SAVED or ERROR_SAVING through a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist for writing; onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra carries the failure reason, and the filename and playlist id are attached
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and the persisted copy together so in-process and static readers agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "lukas.graham.aslam.com.Audioplayer_1586149552_2d08688dad.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call right after this step already
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL takes effect without
        // waiting behind the work queued on the worker thread. The intent is still passed to
        // super, so it is queued and reaches onHandleIntent, where it does nothing.
        if (null != intent) {
            if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true; // Checked after loading or expanding.
                if (null != loader) {
                    // Marks the current loader cancelled through its state field; loadPlaylist and
                    // onHandleIntent check for this after load returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This and the next two helpers test the persisted status, which keeps its value after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns the playlist from the last successful load or expand, or the last one passed to
     * setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
