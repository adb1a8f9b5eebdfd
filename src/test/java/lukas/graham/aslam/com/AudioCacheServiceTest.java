/*
 * Drives AudioCacheService end to end under Robolectric. Each test binds it through ServiceBinder,
 * starts work with its actions or with direct calls, and waits with AppHost.runUntil for the
 * broadcasts that Heard collects. A loopback HttpServer serves the audio: its gate holds /slow.wav
 * halfway so a running download can be cancelled or overtaken, and hits shows whether a request
 * reached the server. tearDown releases the gate, stops the server and destroys the bound
 * instances.
 */
package lukas.graham.aslam.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs of AudioCacheService, bound through ServiceBinder and started with its
 * actions, with AppHost running the services it starts and a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of broadcast actions and extra keys; tests append names such as DOWNLOADED or
     * FROM_URI.
     */
    static final String AC = "lukas.graham.aslam.com.AudioCache.broadcast.";
    static final String FD = "lukas.graham.aslam.com.FileDownloader.broadcast.";
    static final String X = "lukas.graham.aslam.com.extra.";

    /**
     * Created with the test instance, before setUp registers Heard, so the reset in its
     * constructor can't discard that registration.
     */
    private final AppHost host = new AppHost();
    /**
     * Updated from the server's thread and read by the test thread.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Holds back the second half of /slow.wav until counted down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Bound instances for tearDown; destroy removes from it, so none is destroyed twice.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Heard heard;

    /** Records the local broadcasts of the cache service and of FileDownloader. */
    static final class Heard extends BroadcastReceiver {
        final List<Intent> got = new ArrayList<>();

        Heard() {
            IntentFilter filter = new IntentFilter();
            for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                    "LOADED", "ERROR"}) {
                filter.addAction(AC + a);
            }
            for (String a : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
                filter.addAction(FD + a);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                    .registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }

        /** The last broadcast of the action, from the URI when one is given, or null. */
        Intent find(String action, String uri) {
            // Later matches overwrite earlier ones, so the last one wins; a null uri matches
            // whatever FROM_URI holds.
            Intent found = null;
            for (Intent i : got) {
                if (i.getAction().equals(action)
                        && (uri == null || uri.equals(i.getStringExtra(X + "FROM_URI")))) {
                    found = i;
                }
            }
            return found;
        }

        void stop() {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                    .unregisterReceiver(this);
        }
    }

    /**
     * Serves any path as a small audio/wav body, except /missing.wav (404), /page (text/html) and
     * /slow.wav (3 MB, then a wait for the gate, then 3 MB more). Counts requests by path.
     */
    static HttpServer serve(Map<String, Integer> hits, CountDownLatch gate) throws IOException {
        // Port 0 lets the system choose a free loopback port, which baseUrl reads back.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            x.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/wav");
            try (OutputStream out = x.getResponseBody()) {
                if (path.equals("/missing.wav")) {
                    x.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow.wav")) {
                    // A length of 0 makes the server send a chunked body, so clients get no
                    // Content-Length.
                    x.sendResponseHeaders(200, 0);
                    // 3 << 20 is 3145728 bytes; flush sends them before the wait so progress can
                    // be reported.
                    out.write(new byte[3 << 20]);
                    out.flush();
                    // Gives up after ten seconds if never released, then sends the rest anyway.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[3 << 20]);
                } else {
                    x.sendResponseHeaders(200, 0);
                    // A 12-byte body; the cancel test compares the next downloaded file with these
                    // exact bytes.
                    out.write("RIFF\0\0\0\0WAVE".getBytes("US-ASCII"));
                }
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
        });
        server.start();
        return server;
    }

    static String baseUrl(HttpServer server) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    @Before
    public void setUp() throws Exception {
        // Makes Environment report mounted storage, which is what StorageUtils.isStorageAvailable
        // checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = serve(hits, gate);
        base = baseUrl(server);
        heard = new Heard();
    }

    @After
    public void tearDown() {
        // Released first so that a /slow.wav handler still waiting finishes before the server
        // stops.
        gate.countDown();
        server.stop(0);
        heard.stop();
        // Unregisters the receivers, which would otherwise hear later tests' broadcasts.
        new ArrayList<>(services).forEach(this::destroy);
    }

    /** Binds as the app does and returns the service from its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AppHost host) throws InterruptedException {
        // Must come before bindService so the connection receives this host's instance.
        host.bindable(AudioCacheService.class);
        // A one-element array, because the anonymous connection can't assign a captured local.
        AudioCacheService[] bound = new AudioCacheService[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, which runUntil idles.
        assertTrue(host.runUntil(() -> bound[0] != null));
        services.add(bound[0]);
        return bound[0];
    }

    private void destroy(AudioCacheService service) {
        services.remove(service);
        // Called on the instance directly, not through AppHost, which still holds the controller;
        // only the test's list forgets it.
        service.onDestroy();
    }

    private Intent action(String action, String extra, String value) {
        // The explicit component is needed because AppHost.start reads the class name from it.
        return new Intent("lukas.graham.aslam.com.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(X + extra, value);
    }

    private void await(String action, String uri) throws InterruptedException {
        // The action is the failure message, so a timeout names the missing broadcast.
        assertTrue(action, host.runUntil(() -> heard.find(action, uri) != null));
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        // A separate map, so the test sees what the file holds rather than the service's live
        // state.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        map.readFile(host.app, name);
        return map;
    }

    /** Writes a cache file holding one downloaded item. */
    private void writeCacheFile(String name, String uri, String path) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            // Tab-separated fields ending in a newline; the merge test checks that the path comes
            // back unchanged.
            out.write((uri + "\t" + path + "\tDOWNLOADED\t100\ttrue\n").getBytes("UTF-8"));
        }
    }

    @Test
    public void downloadsIntoTheCacheAnswersAlreadyInCacheAndReportsAFailedDownload()
            throws Exception {
        AudioCacheService service = bind(host);
        String uri = base + "/a.wav";
        // Sent as a started DOWNLOAD intent rather than as a direct call.
        host.start(action("DOWNLOAD", "FROM_URI", uri));
        await(AC + "DOWNLOADED", uri);

        String path = heard.find(AC + "DOWNLOADED", uri).getStringExtra(X + "TO_PATH");
        assertEquals(service.getFilePath(uri), path);
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertTrue(new File(path).isFile());
        assertTrue(service.getItem(uri).available);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);

        // The second request must not reach the server, which the hit count of 1 confirms.
        host.start(action("DOWNLOAD", "FROM_URI", uri));
        await(AC + "ALREADY_IN_CACHE", uri);
        assertEquals(path, heard.find(AC + "ALREADY_IN_CACHE", uri).getStringExtra(X + "TO_PATH"));
        assertEquals(1, (int) hits.get("/a.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String missing = base + "/missing.wav";
        // A direct call this time: the 404 must end in an ERROR broadcast that names the file and
        // the status, and in an item with ERROR status.
        service.download(missing);
        // A null uri matches any ERROR; none came earlier in this test.
        await(AC + "ERROR", null);
        Intent error = heard.find(AC + "ERROR", null);
        assertEquals(missing, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
    }

    @Test
    public void cancelsARunningDownloadLeavingNoFileThenDownloadsTheNextTrack() throws Exception {
        AudioCacheService service = bind(host);
        String uri = base + "/slow.wav";
        service.download(uri);
        // The FD PROGRESS broadcast means the first 3 MB has arrived while the server holds the
        // rest behind the gate.
        await(FD + "PROGRESS", uri);

        service.cancelDownload(uri);
        // The item turns CANCELLED while the worker's read is still blocked.
        assertTrue(host.runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED));
        // Lets the server send the rest, so the blocked read ends and the worker reports.
        gate.countDown();
        // The worker's own result carries the request's TO_PATH.
        assertTrue(host.runUntil(() -> heard.got.stream().anyMatch(i -> i.hasExtra(X + "TO_PATH")
                && (i.getAction().equals(FD + "CANCELLED") || i.getAction().equals(FD + "DOWNLOADED")))));
        assertNull(heard.find(FD + "DOWNLOADED", uri));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // No file may be left at the item's path.
        assertFalse(new File(service.getFilePath(uri)).exists());

        // The downloader stopped itself, so the next download is done by a new one.
        String next = base + "/n.wav";
        // The new downloader must fetch the file whole: exactly the 12 bytes the server sends.
        service.download(next);
        await(AC + "DOWNLOADED", next);
        assertTrue(service.isReady(next));
        assertArrayEquals("RIFF\0\0\0\0WAVE".getBytes("US-ASCII"),
                Files.readAllBytes(new File(service.getFilePath(next)).toPath()));
    }

    @Test
    public void deletesADownloadedItemAndRefusesAnItemNotReady() throws Exception {
        AudioCacheService service = bind(host);
        String uri = base + "/d.wav";
        service.download(uri);
        await(AC + "DOWNLOADED", uri);
        String path = service.getFilePath(uri);

        host.start(action("DELETE", "FROM_URI", uri));
        await(AC + "DELETED", uri);
        assertEquals(path, heard.find(AC + "DELETED", uri).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isReady(uri));
        // Deleting an item that is no longer ready is refused with false.
        assertFalse(service.deleteItem(uri));
    }

    @Test
    public void savesTheOpenedCacheAndANewInstanceLoadsItAgain() throws Exception {
        AudioCacheService service = bind(host);
        String uri = base + "/s.wav";
        // Opened first, so the download goes into the c4 map.
        service.openCache("c4");
        service.download(uri);
        await(AC + "DOWNLOADED", uri);
        // Cleared so that the SAVED found next comes from this save.
        heard.got.clear();

        host.start(action("SAVE_CACHE", "FILENAME", "c4"));
        await(AC + "SAVED", null);
        assertEquals("c4", heard.find(AC + "SAVED", null).getStringExtra(X + "FILENAME"));
        assertTrue(readCacheFile("c4").isReady(uri));

        // A change made after a save started still counts as unsaved once that save is done.
        heard.got.clear();
        host.start(action("SAVE_CACHE", "FILENAME", "c4"));
        // Lets at least two milliseconds pass between starting the save and changing the status.
        Thread.sleep(2);
        service.setItemStatus(uri, CacheItem.Status.READY);
        await(AC + "SAVED", null);
        heard.got.clear();
        // With ONLY_IF_CHANGED the save must still happen, because the status change came after
        // the previous save began.
        host.start(action("SAVE_CACHE", "FILENAME", "c4").putExtra(X + "ONLY_IF_CHANGED", true));
        await(AC + "SAVED", null);

        // A new process: the old instance is gone and no map is registered.
        destroy(service);
        // Clears the map kept under c4 in the service class, so the new instance must read the
        // file.
        AudioCacheService.putCacheMap("c4", null);
        AppHost next = new AppHost();
        // The new host reset LocalBroadcastManager, so a receiver is registered on the fresh
        // instance.
        heard = new Heard();
        AudioCacheService reopened = bind(next);
        reopened.openCache("c4");
        assertTrue(next.runUntil(() -> heard.find(AC + "LOADED", null) != null));
        assertEquals("c4", heard.find(AC + "LOADED", null).getStringExtra(X + "FILENAME"));
        assertTrue(reopened.isReady(uri));
        assertTrue(new File(reopened.getFilePath(uri)).isFile());

        heard.got.clear();
        // No file named none4 exists, so loading it must report ERROR.
        next.start(action("LOAD_CACHE", "FILENAME", "none4"));
        assertTrue(next.runUntil(() -> heard.find(AC + "ERROR", null) != null));
    }

    @Test
    public void keepsTheItemsInUseWhenTheFirstCacheOpenedIsLoaded() throws Exception {
        String old = base + "/o8.wav";
        // The item's path is never created; the test only checks that the item is listed as ready.
        writeCacheFile("c8", old, "/x/o8.wav");
        AudioCacheService service = bind(host);
        String uri = base + "/n8.wav";
        service.download(uri);
        await(AC + "DOWNLOADED", uri);

        // Loading c8 while n8 is in the map must keep n8 alongside o8.
        service.openCache("c8");
        await(AC + "LOADED", null);
        assertTrue(service.isReady(uri));
        assertTrue(service.isReady(old));
    }

    @Test
    public void mergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
        String uri = base + "/m.wav";
        writeCacheFile("other5", uri, "/x/m.wav");
        AudioCacheService service = bind(host);
        service.openCache("cur5");
        // cur5 has no file, so opening it reports ERROR.
        await(AC + "ERROR", null);

        service.mergeAndDeleteFile("other5");
        File other = host.app.getFileStreamPath("other5");
        // Both must hold: the LOADED broadcast for other5 has come and its file is deleted.
        assertTrue(host.runUntil(() -> heard.find(AC + "LOADED", null) != null && !other.exists()));
        assertEquals("other5", heard.find(AC + "LOADED", null).getStringExtra(X + "FILENAME"));
        assertTrue(service.isReady(uri));
        // The path comes from the merged file as written, not from the cache directory.
        assertEquals("/x/m.wav", service.getFilePath(uri));

        // Waits until no started service is pending, so the check below sees only what the second
        // merge starts.
        assertTrue(host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null));
        service.mergeAndDeleteFile("other5");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadOfAnotherCacheInThatCachesFile() throws Exception {
        AudioCacheService service = bind(host);
        String uri = base + "/slow.wav";
        service.openCache("a6");
        // a6 has no file yet, so opening it reports ERROR; the download then belongs to a6.
        await(AC + "ERROR", null);
        heard.got.clear();

        service.download(uri);
        // Switched while the slow download is held at the gate; the test waits for a SAVED and for
        // an ERROR, since b6 has no file.
        service.openCache("b6");
        assertTrue(host.runUntil(() -> heard.find(AC + "SAVED", null) != null
                && heard.find(AC + "ERROR", null) != null));
        // Only now can the download finish; its result must reach a6's file, not b6's map.
        gate.countDown();
        await(AC + "DOWNLOADED", uri);

        String path = heard.find(AC + "DOWNLOADED", uri).getStringExtra(X + "TO_PATH");
        assertTrue(new File(path).isFile());
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = readCacheFile("a6");
        assertTrue(saved.isReady(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertEquals(path, saved.getPath(uri));
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemOfAFullMap() throws Exception {
        AudioCacheService service = bind(host);
        String a = base + "/a7.wav";
        String b = base + "/b7.wav";
        String c = base + "/c7.wav";
        // Room for two items, registered under c7 so that openCache uses it instead of reading a
        // file.
        AudioCacheService.putCacheMap("c7", new AudioCacheMap(2, null));
        service.openCache("c7");
        service.download(a);
        service.download(b);
        assertTrue(host.runUntil(() -> service.isReady(a) && service.isReady(b)));
        String pathA = service.getFilePath(a);
        String pathB = service.getFilePath(b);

        // Using a again makes b the least recently used, so the order becomes b, a.
        service.download(a);
        await(AC + "ALREADY_IN_CACHE", a);
        // c overflows the map, so b is evicted: its file is deleted and DELETED is broadcast with
        // its path, while a stays.
        service.download(c);
        await(AC + "DELETED", b);
        assertEquals(pathB, heard.find(AC + "DELETED", b).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(pathB).exists());
        assertFalse(service.hasItem(b));
        assertTrue(new File(pathA).exists());
        await(AC + "DOWNLOADED", c);
    }
}
