/*
 * Drives a single screen from three asynchronous sources. onCreate starts and binds
 * AudioCacheService and asks the playlist manager to load the playlist file. The manager's
 * broadcasts then either fill the list or, when nothing was loaded, trigger expandPlaylist, whose
 * result comes back as another broadcast. A tap runs a search on a new thread; handleSearchResult
 * gets the result on that worker and posts UI work to the main thread. The dialog* fields feed the
 * track info dialog. A long press passes the track's URL to the bound cache service.
 */
package lukas.graham.aslam.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start screen: lists the tracks of its playlist (loaded from its file, or built from the
 * playlist arrays when there is none), shows a track's info from the track search server on a tap
 * and downloads the track into the audio cache on a long press.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1586151083_fddcc2550c extends Activity {
    static final String CACHE_NAME = "audioplayer_cache";
    static final String PLAYLIST_FILE = "audioplayer_playlist.json";
    static final String PLAYLIST_ID = "audioplayer";
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * refreshes the track dialog each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SEARCHING = 3;

    /** The url of the last search that failed; written by SearchResultListener on the worker. */
    volatile String failedUrl;
    /**
     * All start empty. trackMessage skips empty fields, so a field that is never set adds no line.
     */
    String dialogTitle = "";
    String dialogArtist = "";
    String dialogAlbum = "";
    String dialogGenre = "";
    String dialogComment = "";
    String dialogDetails = "";
    /**
     * showTrackInfo resets this to false before each search.
     */
    boolean trackInfoReady;

    private ProgressBar progressBar;
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. It is only used on the
     * main thread, where connection callbacks arrive.
     */
    private AudioCacheService cacheService;
    /**
     * volatile because the search worker writes it and the dialog's cancel listener reads it on
     * the main thread.
     */
    private volatile SearchRequest offlineSearch;
    /**
     * Kept so updateTrackDialog can change the single instance that showDialog reuses; null until
     * that dialog is first built.
     */
    private AlertDialog trackDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Throws ClassCastException unless the binder is a ServiceBinder. openCache runs again
            // on every reconnection.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.openCache(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the adapter and the views can
            // be changed here.
            String notLoaded = Audioplayer_1586151083_fddcc2550c_PlaylistManager.getPrefix()
                    + "broadcast.PLAYLIST_NOT_LOADED";
            if (notLoaded.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager has set the current playlist.
                adapter.setTracks(Audioplayer_1586151083_fddcc2550c_PlaylistManager
                        .getCurrentPlaylist().tracks);
                // The progress bar stays up during expansion and is hidden only once a playlist is
                // in the list.
                hideProgress();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        startService(new Intent("lukas.graham.aslam.com.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        String prefix = Audioplayer_1586151083_fddcc2550c_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load request is sent: local broadcasts are not kept for receivers
        // that register later, so an early result would be lost.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1586151083_fddcc2550c_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist file yet: builds the playlist from the resource arrays and saves it, so the next
     * start loads it.
     */
    private void expandPlaylist() {
        // The receiver later reads getCurrentPlaylist().tracks, so once EXPANDED arrives the list
        // shows whatever the manager then holds as current.
        Audioplayer_1586151083_fddcc2550c_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.playlist_title)));
        Intent intent = new Intent(Audioplayer_1586151083_fddcc2550c_PlaylistManager.getPrefix()
                + "action.EXPAND", null, this, Audioplayer_1586151083_fddcc2550c_PlaylistManager.class);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILES_RES_ID",
                R.array.playlist_files);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.TITLES_RES_ID",
                R.array.playlist_titles);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.playlist_descriptions);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.playlist_track_types);
        // With SAVE_AFTER_EXPANDING, FILENAME names the same file onCreate loads, so the next
        // start finds it.
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("lukas.graham.aslam.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    void clearOfflineSearch() {
        offlineSearch = null;
    }

    /**
     * Shows the searching dialog and looks the track's title up on a worker thread; the listener
     * and the tasks it posts show the result.
     */
    void showTrackInfo(final AudioItem item) {
        trackInfoReady = false;
        showDialog(DIALOG_SEARCHING);
        // Inside the lambda, this is still the activity, because a lambda has no this of its own.
        new Thread(() -> {
            String url;
            try {
                // The resource format string gets the URL-encoded title, so a title "My Song" goes
                // in as "My+Song".
                url = String.format(getString(R.string.track_search_url),
                        URLEncoder.encode(item.title, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                runOnUiThread(new TrackInfoErrorTask(this));
                return;
            }
            // Cleared before the search, so a failure left from an earlier search is not taken as
            // this one's.
            failedUrl = null;
            SearchRequest search = new SearchRequest(url, new SearchResultListener(this, item));
            offlineSearch = search;
            // run is called directly, so whatever it does happens on this worker before failedUrl
            // is checked.
            search.run();
            if (url.equals(failedUrl)) {
                runOnUiThread(new TrackInfoErrorTask(this));
            }
        }).start();
    }

    /** Called on the search's worker thread with what the server found. */
    void handleSearchResult(final AudioItem item, final SearchResult result) {
        // Views and dialogs must change on the main thread, so both branches post their work
        // there. Only the first track of a non-empty result is used.
        if (result.tracks.isEmpty()) {
            runOnUiThread(new EmptyTrackInfoTask(this, item));
        } else {
            final TrackInfo first = result.tracks.get(0);
            runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(first));
        }
    }

    /**
     * A long press before the service is bound does nothing and gives no feedback.
     */
    private void downloadTrack(AudioItem item) {
        if (cacheService != null) {
            cacheService.download(item.url);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SEARCHING:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.searching_track_info));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                // Cancelling stops the running search, if any, and clears the reference so a later
                // cancel does not reach it again.
                progress.setOnCancelListener(dialog -> {
                    SearchRequest search = offlineSearch;
                    if (search != null) {
                        search.cancel();
                    }
                    clearOfflineSearch();
                });
                return progress;
            case DIALOG_TRACK_INFO:
                // Built once from the fields as they are now; later shows reuse this instance and
                // rely on onPrepareDialog to refresh it.
                trackDialog = new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setMessage(trackMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                return trackDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackDialog();
        }
    }

    /** Puts the current dialog fields into the track info dialog, once it exists. */
    void updateTrackDialog() {
        // Can be called before the dialog exists; onCreateDialog then picks up the fields when it
        // builds the dialog.
        if (trackDialog != null) {
            trackDialog.setTitle(dialogTitle);
            trackDialog.setMessage(trackMessage());
        }
    }

    /** One labelled line for each non-empty field. */
    private String trackMessage() {
        // Example: artist "A", an empty album and genre "Rock" give two labelled lines joined by
        // one newline, with no album line.
        StringBuilder message = new StringBuilder();
        appendLine(message, R.string.label_artist, dialogArtist);
        appendLine(message, R.string.label_album, dialogAlbum);
        appendLine(message, R.string.label_genre, dialogGenre);
        appendLine(message, R.string.label_comment, dialogComment);
        appendLine(message, R.string.label_details, dialogDetails);
        return message.toString();
    }

    private void appendLine(StringBuilder message, int labelId, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        // A newline goes only before the second and later lines, so the message neither starts nor
        // ends with one.
        if (message.length() > 0) {
            message.append('\n');
        }
        message.append(getString(labelId, value));
    }

    /** Lists the track titles; a tap shows the track's info, a long press downloads it. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        void setTracks(List<AudioItem> items) {
            // Copies into the adapter's own list, so later changes to the playlist's list do not
            // show until setTracks is called again.
            tracks.clear();
            tracks.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners are set on every bind because holders are recycled; each lambda captures
            // the item for the current position.
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
            holder.itemView.setOnLongClickListener(v -> {
                downloadTrack(item);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
        }
    }
}
