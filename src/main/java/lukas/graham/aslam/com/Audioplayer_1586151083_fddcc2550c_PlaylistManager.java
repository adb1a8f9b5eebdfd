/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * work from intent actions built on getPrefix(). Each step records a PlaylistStatus through
 * setStatus, both in a field and in private shared preferences, so other components can poll
 * progress with the static readStatus helpers without binding to the service. Results go out as
 * local broadcasts carrying the file name, playlist id or status name. The loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE both read, so with no current playlist
 * they report ERROR_EXPANDING or ERROR_SAVING. A CANCEL intent is caught in onStartCommand, flags
 * cancellation and stops the service.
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

public class Audioplayer_1586151083_fddcc2550c_PlaylistManager extends IntentService
{
    /**
     * Written from onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so volatile makes the write visible; no shown code resets it to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives a destroyed service instance for as long as the process lives, and
     * the static getter and setter share it with other classes.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader store;
    private volatile PlaylistStatus status;
    
    public Audioplayer_1586151083_fddcc2550c_PlaylistManager() {
        super("Audioplayer_1586151083_fddcc2550c_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; preferences are untouched until the first
        // setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default (86400000
     * ms) used when the extra is missing.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audioplayer_1586151083_fddcc2550c_PlaylistManager.class);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public static String getPrefix() {
        return "lukas.graham.aslam.com.Audioplayer_1586151083_fddcc2550c.PlaylistManager.";
    }
    
    /**
     * Returns the playlist only on success, with status FRESH; returns null on cancellation,
     * loader failure, a stale file or an exception. On cancellation or failure the status is left
     * as the caller's LOADING. Example with maxAge 86400000: a file last modified 90000000 ms ago
     * gives age 90000000 > maxAge, so the status becomes STALE and null is returned. The loader is
     * stored in a field so onDestroy and onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before loading, so time spent in load does not count toward the
            // playlist's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.store.load(this, fileName);
            final long age = currentTimeMillis - this.store.lastModified;
            if (this.store.isCancelled() || this.store.hasFailed()) {
                return null;
            }
            // A positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and broadcasts it.
            playlist = this.store.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the same preferences file and "STATUS" key that setStatus writes, and returns UNKNOWN
     * when the preferences are null or the key is absent; valueOf throws IllegalArgumentException
     * for a stored string that names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("lukas.graham.aslam.com.Audioplayer_1586151083_fddcc2550c.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences == null) {
            return status;
        }
        if (sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The STATUS extra comes from the current field, so callers set the status before calling
     * this; null file names or ids are simply left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the calling thread and its result is ignored.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("lukas.graham.aslam.com.Audioplayer_1586151083_fddcc2550c.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, playlistStatus.name());
        edit.commit();
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1586151083_fddcc2550c_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty name is reported as ERROR_SAVING together with the given
     * name. The store field is replaced by a loader wrapping the playlist, and onDestroy leaves it
     * alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlist);
        try {
            this.store.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * The field feeds the STATUS extra in broadcasts, while the preferences copy serves the static
     * readers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1586151083_fddcc2550c_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as busy in this check and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled on destroy unless a save is in progress, so a
        // save is not cut short; the builder is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the file name is checked, so an empty name goes LOADING
                // then ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("lukas.graham.aslam.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins over the result: a loaded
                // playlist is then neither stored in currentPlaylist nor broadcast as loaded.
                if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    Audioplayer_1586151083_fddcc2550c_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                    // without an exception.
                    notLoadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
                return;
            }
            // Builds a new playlist that keeps the current one's id, title and metadata and takes
            // its tracks from four string-array resources; each id extra must name such a
            // resource, since a missing extra yields 0.
            if ((getPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1586151083_fddcc2550c_PlaylistManager.currentPlaylist;
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("lukas.graham.aslam.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("lukas.graham.aslam.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("lukas.graham.aslam.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty name; a null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("lukas.graham.aslam.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    // Checked before any work, so a cancel that arrived earlier skips the build
                    // entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        final Resources resources = this.getResources();
                        // With no resources, expanded stays null and the branch below reports
                        // ERROR_EXPANDING.
                        if (resources != null) {
                            this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.builder.description = currentPlaylist.description;
                            this.builder.author = currentPlaylist.author;
                            this.builder.artworkPath = currentPlaylist.artworkPath;
                            this.builder.category = currentPlaylist.category;
                            expanded = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A builder cancelled during build discards any result and reports
                    // CANCELLED_EXPANDING instead.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1586151083_fddcc2550c_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist to expand.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else if ((getPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or moves to
                // ERROR_SAVING when they are not.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1586151083_fddcc2550c_PlaylistManager.currentPlaylist, intent.getStringExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here because onHandleIntent runs queued intents one at a time
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // The worker thread sees this flag at its next check in onHandleIntent.
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        // super is still called for CANCEL, which hands the intent on to onHandleIntent, where it
        // matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
