/*
 * Drives the player activity under Robolectric against a track server that runs as a separate Java
 * process on port 8099, and checks four things: the playlist reloaded from its saved file, the
 * track info dialog and its failure toast, the long-press download into the cache, and the grid's
 * span count. The class-level setup launches that process and polls its port before any test runs.
 * The per-test setup clears the cache map and the current playlist, so every start() must build
 * the list again. Tests share start(), row() and record(), which build the activity and wait for
 * both titles, fetch a list child, and collect local broadcasts.
 */
package lukas.graham.aslam.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The player screen's jobs, with the stub track server (stubs/TrackServer.java) on port 8099: the
 * saved playlist, the track info dialog and its errors, the download on a long press, the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Broadcast actions are this manager prefix plus a name such as "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = Audioplayer_1586151083_fddcc2550c_PlaylistManager.getPrefix();
    /**
     * The lookup URL for the first track, with the title's spaces sent as '+'; the activity keeps
     * it in failedUrl when that lookup fails.
     */
    private static final String MORNING = "http://localhost:8099/search?q=Morning+Light";
    /**
     * Static so every test shares one server process; the failed-search test stops it and starts
     * it again.
     */
    private static Process stub;
    private AppHost host;

    @BeforeClass
    public static void startStub() throws Exception {
        // Runs the same JVM's java launcher on a single source file; the path is relative, so the
        // working directory must hold stubs/.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackServer.java").start();
        // Retries every 100 ms; the 300th failed connect fails the assertion, giving the server
        // about 30 seconds to listen.
        for (int i = 0; ; i++) {
            // A connect that succeeds proves the port is listening, and try-with-resources closes
            // the probe socket at once.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8099)) {
                return;
            } catch (java.io.IOException e) {
                assertTrue("stub not listening", i < 300);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        // Waiting for the process to end frees port 8099 before anything else binds it, which the
        // failed-search test relies on.
        stub.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.bindable(AudioCacheService.class);
        // Drops the cache map held under CACHE_NAME so cached state from an earlier test cannot
        // reach this one.
        AudioCacheService.putCacheMap(Audioplayer_1586151083_fddcc2550c.CACHE_NAME, null);
        // With no current playlist, each new activity has to load or expand one itself.
        Audioplayer_1586151083_fddcc2550c_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Runs the activity through its full lifecycle, then waits until the adapter has rows, because
     * the list fills asynchronously; both titles must appear in this order.
     */
    private Audioplayer_1586151083_fddcc2550c start() throws Exception {
        Audioplayer_1586151083_fddcc2550c activity
                = Robolectric.buildActivity(Audioplayer_1586151083_fddcc2550c.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() > 0));
        assertEquals(Arrays.asList("Morning Light", "Harbour Night"), StartTest.listedTitles(list));
        return activity;
    }

    private static View row(Audioplayer_1586151083_fddcc2550c activity, int position) {
        // getChildAt counts laid-out children, which match adapter positions only while the list
        // is unscrolled, as it is with these two rows.
        return ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(position);
    }

    /**
     * Returns a list that fills as matching local broadcasts arrive; the receiver is never
     * unregistered, so it keeps collecting until the test ends.
     */
    private static List<Intent> record(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        Arrays.stream(actions).forEach(filter::addAction);
        // A filter with no categories matches only intents that carry none, so DEFAULT is added to
        // match broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void secondStartListsThePlaylistLoadedFromTheSavedFile() throws Exception {
        Audioplayer_1586151083_fddcc2550c first = start();
        // The first start expands the playlist and saves it; the test waits until the file exists
        // before going on.
        assertTrue(host.runUntil(first.getFileStreamPath(Audioplayer_1586151083_fddcc2550c.PLAYLIST_FILE)::exists));
        // Clearing the in-memory playlist forces the second start to read the saved file.
        Audioplayer_1586151083_fddcc2550c_PlaylistManager.setCurrentPlaylist(null);
        // Registered after the first start, so only the second start's broadcasts are counted;
        // LocalBroadcastManager is per application, so the first activity's context hears them.
        List<Intent> received = record(first, PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");

        start();
        // Exactly one broadcast, a load, shows the second start neither expanded the playlist
        // again nor failed to load it.
        assertEquals(1, received.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());
    }

    /**
     * Taps a row, waits for the activity's trackInfoReady flag, then returns the newest alert
     * dialog's title and message joined by a newline.
     */
    private String trackInfo(Audioplayer_1586151083_fddcc2550c activity, int position) throws Exception {
        row(activity, position).performClick();
        assertTrue(host.runUntil(() -> activity.trackInfoReady));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void tapShowsTheTrackInfoTheServerHasOrOnlyTitleAndDetails() throws Exception {
        Audioplayer_1586151083_fddcc2550c activity = start();
        assertEquals("Morning Light\nArtist: Clara Vennet\nAlbum: Riverside Hours\nGenre: Folk\n"
                + "Details: Recorded at dawn by the river", trackInfo(activity, 0));
        // The second track lacks artist, album and genre on the server, so only its title and
        // details are shown.
        assertEquals("Harbour Night\nDetails: Recorded at night by the quay", trackInfo(activity, 1));
    }

    @Test
    public void failedSearchShowsTheToastAndACancelledOneNothing() throws Exception {
        Audioplayer_1586151083_fddcc2550c activity = start();
        // Frees port 8099 so this test can serve its own failing answers; the finally block starts
        // the shared server again.
        stopStub();
        // arrived completes when the second track's request reaches the handler; release keeps
        // that handler blocked until the test lets it go.
        CompletableFuture<Void> arrived = new CompletableFuture<>();
        CompletableFuture<Void> release = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8099), 0);
        server.createContext("/search", exchange -> {
            // Only the Harbour query blocks; the Morning query fails at once with a 500.
            if (exchange.getRequestURI().getQuery().contains("Harbour")) {
                arrived.complete(null);
                release.join();
            }
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            row(activity, 0).performClick();
            // One 500 answer gives exactly one toast, and the failed URL is kept.
            assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 1));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(MORNING, activity.failedUrl);

            row(activity, 1).performClick();
            // The request is now held on the server, so the dialog can be cancelled while it is in
            // flight.
            assertTrue(host.runUntil(arrived::isDone));
            ShadowDialog.getLatestDialog().cancel();
            // Idling the main looper runs the cancel handling before the held request is answered.
            shadowOf(Looper.getMainLooper()).idle();
            release.complete(null);
            long end = System.currentTimeMillis() + 500;
            // Used only as a wait of about 500 ms that keeps the host running, so a late result
            // could be delivered; its result is ignored.
            host.runUntil(() -> System.currentTimeMillis() > end);
            // Still one toast, no failed URL and no ready info: the answer to the cancelled
            // request was dropped.
            assertEquals(1, ShadowToast.shownToastCount());
            assertNull(activity.failedUrl);
            assertFalse(activity.trackInfoReady);

            server.stop(0);
            // With no server at all, the failed connection shows a second toast and records the
            // same URL as the 500 did.
            row(activity, 0).performClick();
            assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 2));
            assertEquals(MORNING, activity.failedUrl);
        } finally {
            // Unblocks a handler left waiting if an assertion failed early, then restores the
            // shared server for later tests.
            release.complete(null);
            server.stop(0);
            startStub();
        }
    }

    @Test
    public void longPressDownloadsTheTrackIntoTheCache() throws Exception {
        // Set before the activity starts, so any check of external storage state made during the
        // download sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audioplayer_1586151083_fddcc2550c activity = start();
        List<Intent> downloaded = record(activity, "lukas.graham.aslam.com.AudioCache.broadcast.DOWNLOADED");

        row(activity, 0).performLongClick();
        assertTrue(host.runUntil(() -> !downloaded.isEmpty()));
        Intent intent = downloaded.get(0);
        // The long press on the first row fetches its audio URL, and the cached file must have the
        // same length as the source file the server sends.
        assertEquals("http://localhost:8099/audio/morning_light.wav",
                intent.getStringExtra("lukas.graham.aslam.com.extra.FROM_URI"));
        assertEquals(new File("stubs/audio/morning_light.wav").length(),
                new File(intent.getStringExtra("lukas.graham.aslam.com.extra.TO_PATH")).length());
    }

    /** Base 2 in a list 600 wide on a screen 400 wide; the track list is detached on the way. */
    private static int spanCount() {
        Audioplayer_1586151083_fddcc2550c activity
                = Robolectric.buildActivity(Audioplayer_1586151083_fddcc2550c.class).setup().get();
        // The original track list must lose its adapter once setContentView replaces it with the
        // custom list.
        RecyclerView tracks = activity.findViewById(R.id.track_list);
        assertNotNull(tracks.getAdapter());
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        // The new list is 600 px wide, and at mdpi that is 600 dp.
        activity.setContentView(list, new ViewGroup.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT));
        assertNull(tracks.getAdapter());
        // Idling runs the layout passes in which the grid settles its span count.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void gridPicksTheSpanCountForTheWidthOnALargeScreenOnly() {
        assertEquals(2, spanCount());
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(3, spanCount());
    }
}
