/*
 * Runs the same tests against two playlist manager services, each described by one parameter row.
 * A row gives the service class, its action prefix and method references for its load intent,
 * status reader, three status predicates, current-playlist getter and setter, and the metadata
 * fields it copies. setUp clears the current playlist and AudioService.playlist, and records every
 * broadcast carrying the prefix into received. next() then consumes those broadcasts strictly in
 * order through the handled counter, so each test must read them in the order the manager sends
 * them. Results are checked through broadcast extras, the persisted status and the current
 * playlist.
 */
package lukas.graham.aslam.com;

import static lukas.graham.aslam.com.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of both playlist managers: expand, load, save, cancel and the persisted status checks,
 * each test run once per manager with its intents, broadcasts and preferences file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for both managers; only action and broadcast names use the
     * per-manager prefix.
     */
    private static final String EXTRA = "lukas.graham.aslam.com.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(row(Audioplayer_1586149552_2d08688dad_PlaylistManager.class, Audioplayer_1586149552_2d08688dad_PlaylistManager.getPrefix(),
                Audioplayer_1586149552_2d08688dad_PlaylistManager::createLoadIntent, Audioplayer_1586149552_2d08688dad_PlaylistManager::getStatus,
                Audioplayer_1586149552_2d08688dad_PlaylistManager::isExpanding, Audioplayer_1586149552_2d08688dad_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1586149552_2d08688dad_PlaylistManager::isSavingOrExpanding, Audioplayer_1586149552_2d08688dad_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586149552_2d08688dad_PlaylistManager::setCurrentPlaylist, p -> Arrays.asList(p.poolIndex, p.destination, p.category, p.tag)),
            row(Audioplayer_1586151083_fddcc2550c_PlaylistManager.class, Audioplayer_1586151083_fddcc2550c_PlaylistManager.getPrefix(),
                Audioplayer_1586151083_fddcc2550c_PlaylistManager::createLoadIntent, Audioplayer_1586151083_fddcc2550c_PlaylistManager::readStatus,
                Audioplayer_1586151083_fddcc2550c_PlaylistManager::isExpanding, Audioplayer_1586151083_fddcc2550c_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1586151083_fddcc2550c_PlaylistManager::isSavingOrExpanding, Audioplayer_1586151083_fddcc2550c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586151083_fddcc2550c_PlaylistManager::setCurrentPlaylist, p -> Arrays.asList(p.description, p.author, p.artworkPath, p.category)));
    }

    private static Object[] row(Class<?> c, String prefix, BiFunction<Context, String, Intent> load,
            Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> e,
            Predicate<ContextWrapper> le, Predicate<ContextWrapper> se, Supplier<Playlist> get,
            Consumer<Playlist> set, Function<Playlist, List<Object>> metadata) {
        return new Object[] {c, prefix, load, status, e, le, se, get, set, metadata};
    }

    @Parameter(0) public Class<?> service;
    @Parameter(1) public String prefix;
    @Parameter(2) public BiFunction<Context, String, Intent> loadIntent;
    @Parameter(3) public Function<ContextWrapper, PlaylistStatus> status;
    @Parameter(4) public Predicate<ContextWrapper> expanding;
    @Parameter(5) public Predicate<ContextWrapper> loadingOrExpanding;
    @Parameter(6) public Predicate<ContextWrapper> savingOrExpanding;
    @Parameter(7) public Supplier<Playlist> current;
    @Parameter(8) public Consumer<Playlist> setCurrent;
    /** The metadata this manager copies when expanding. */
    @Parameter(9) public Function<Playlist, List<Object>> metadata;

    private AppHost host;
    /**
     * Filled on the main thread by the receiver; handled is the index of the next broadcast not
     * yet checked.
     */
    private final List<Intent> received = new ArrayList<>();
    private int handled;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        setCurrent.accept(null);
        // Cleared because a manager sets AudioService.playlist to the playlist it produces, which
        // the tests check by identity.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Needed to match broadcasts sent with the DEFAULT category; a filter without categories
        // matches only intents that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, host.app, service);
    }

    /** Waits for the manager's next broadcast and checks that it is the one named. */
    private Intent next(String name) throws InterruptedException {
        // Fails if no unread broadcast arrives in time; handled moves past the intent even when
        // its action turns out wrong.
        assertTrue(host.runUntil(() -> received.size() > handled));
        Intent intent = received.get(handled++);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    private Intent expand(String filename) {
        // The four arrays are read at the same index to build each track, and SAVE_AFTER_EXPANDING
        // makes a SAVED broadcast follow the EXPANDED one.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Sets the metadata fields of both managers, so either manager's chosen subset holds real
     * values.
     */
    private static Playlist original() {
        Playlist playlist = new Playlist("walks", "Walks");
        playlist.poolIndex = 3;
        playlist.destination = "home";
        playlist.category = "field";
        playlist.tag = "river";
        playlist.description = "Two walks";
        playlist.author = "Ann";
        playlist.artworkPath = "walks.png";
        return playlist;
    }

    /**
     * Flattens the id and title, then the url, title, details and type of each track, so playlists
     * can be compared without their metadata.
     */
    private static List<String> content(Playlist playlist) {
        List<String> content = new ArrayList<>(Arrays.asList(playlist.id, playlist.title));
        for (AudioItem track : playlist.tracks) {
            content.addAll(Arrays.asList(track.url, track.title, track.details, track.type));
        }
        return content;
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadsBackEqual() throws Exception {
        host.start(expand("walks.json"));
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        assertEquals(ERROR_EXPANDING.name(), next("ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist original = original();
        setCurrent.accept(original);
        AudioService.playlist = original;
        host.start(expand("walks.json"));
        // EXPANDED arrives before SAVED, and next() checks that order.
        assertEquals("walks", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("walks.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, status.apply(host.app));
        Playlist expanded = current.get();
        // The manager hands the same object to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        Resources res = host.app.getResources();
        List<String> expected = new ArrayList<>(Arrays.asList("walks", "Walks"));
        // Builds the expected content for the first two tracks: for i = 0 it is files[0],
        // titles[0], descriptions[0], types[0], then the same for i = 1, in the order content()
        // uses.
        for (int i = 0; i < 2; i++) {
            for (int id : new int[] {R.array.playlist_files, R.array.playlist_titles,
                    R.array.playlist_descriptions, R.array.playlist_track_types}) {
                expected.add(res.getStringArray(id)[i]);
            }
        }
        assertEquals(expected, content(expanded));
        // Expanding keeps the current playlist's metadata on the new playlist.
        assertEquals(metadata.apply(original), metadata.apply(expanded));

        setCurrent.accept(null);
        host.start(loadIntent.apply(host.app, "walks.json"));
        assertEquals("walks", next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load persists FRESH, and the result matches the expanded playlist in both
        // tracks and metadata.
        assertEquals(FRESH, status.apply(host.app));
        assertEquals(content(expanded), content(current.get()));
        assertEquals(metadata.apply(expanded), metadata.apply(current.get()));
        assertSame(current.get(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        host.start(loadIntent.apply(host.app, "missing.json"));
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, not as an ERROR.
        assertEquals(NOT_FOUND.name(), next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(original()).save(host.app, "old.json");
        // The file is dated 7,200,000 ms (two hours) back, past the 3,600,000 ms limit, so the
        // load is refused as STALE.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 7200000L);
        host.start(loadIntent.apply(host.app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
        assertEquals(STALE.name(), next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is an ERROR_LOADING, and no current playlist is set.
        host.start(loadIntent.apply(host.app, ""));
        assertEquals(ERROR_LOADING.name(), next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(current.get());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        setCurrent.accept(original());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(SAVED, status.apply(host.app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reading the file back through PlaylistLoader shows the SAVE wrote the current playlist's
        // tracks.
        loader.load(host.app, "saved.json");
        assertEquals(content(original()), content(loader.getPlaylist(host.app)));

        setCurrent.accept(null);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        // With no current playlist, SAVE fails; ERROR_SAVING is both broadcast and persisted.
        assertEquals(ERROR_SAVING.name(), next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(ERROR_SAVING, status.apply(host.app));
    }

    @Test
    public void aLoadAfterCancelIsDoneAndLoadAndExpandReportCancelledWhileBound() throws Exception {
        new Playlist.PlaylistLoader(original()).save(host.app, "walks.json");
        // With no client bound, the manager that handled CANCEL is gone by the time the load is
        // started, so the load completes.
        host.start(intent("CANCEL"));
        host.start(loadIntent.apply(host.app, "walks.json"));
        assertEquals("walks", next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // A bound client keeps the manager that stopped itself, so it goes on cancelling.
        host.bindable(service.asSubclass(Service.class));
        Playlist original = original();
        setCurrent.accept(original);
        // Now bound, the cancelled manager turns the next load and expand into CANCELLED errors.
        host.start(intent("CANCEL"));
        host.start(loadIntent.apply(host.app, "walks.json"));
        assertEquals(CANCELLED_LOADING.name(), next("ERROR").getStringExtra(EXTRA + "STATUS"));

        host.start(expand("walks.json"));
        Intent error = next("ERROR");
        assertEquals(CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand still names the playlist it would have built.
        assertEquals("walks", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.start(intent("SAVE"));
        assertEquals(ERROR_SAVING.name(), next("ERROR").getStringExtra(EXTRA + "STATUS"));
        // None of the cancelled or failed operations replaced the current playlist object.
        assertSame(original, current.get());
    }

    @Test
    public void statusChecksFollowThePersistedStatus() {
        // Nothing is stored yet, which reads as UNKNOWN.
        assertEquals(UNKNOWN, status.apply(host.app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // The preferences file is named by the prefix without its last character, and "STATUS"
            // holds the enum name; commit writes it before the read below.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status.apply(host.app));
            // EXPANDING is the one status that satisfies all three predicates; LOADING or SAVING
            // satisfies only its own combined check.
            assertEquals(s == EXPANDING, expanding.test(host.app));
            assertEquals(s == LOADING || s == EXPANDING, loadingOrExpanding.test(host.app));
            assertEquals(s == SAVING || s == EXPANDING, savingOrExpanding.test(host.app));
        }
    }
}
