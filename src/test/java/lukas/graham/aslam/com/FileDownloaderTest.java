/*
 * Starts FileDownloader directly through the host against a local HTTP server built by
 * AudioCacheServiceTest.serve, and hears its broadcasts through AudioCacheServiceTest.Heard. The
 * server records the paths it is asked for in hits, and it is handed gate, which the tests open to
 * let the slow download finish. tearDown opens the gate before stopping the server, so no request
 * stays held. Tests queue several intents and then look up each result by action and source URL.
 */
package lukas.graham.aslam.com;

import static lukas.graham.aslam.com.AudioCacheServiceTest.FD;
import static lukas.graham.aslam.com.AudioCacheServiceTest.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * FileDownloader started on its own with its intents: what it reports for bad requests, bad
 * answers and an existing target, and a CANCEL older than the running download.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final AppHost host = new AppHost();
    /**
     * Concurrent because server threads write it while the test thread reads it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheServiceTest.Heard heard;

    @Before
    public void setUp() throws Exception {
        server = AudioCacheServiceTest.serve(hits, gate);
        base = AudioCacheServiceTest.baseUrl(server);
        heard = new AudioCacheServiceTest.Heard();
    }

    @After
    public void tearDown() {
        // Opened first so a request still held on the gate can finish before the server stops.
        gate.countDown();
        server.stop(0);
        heard.stop();
    }

    /**
     * Every request gets a FROM_URI; TO_PATH is added only when a target is given, so a null
     * target makes a request that lacks it.
     */
    private Intent download(String path, File target) {
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", base + path);
        return target == null ? intent : intent.putExtra(X + "TO_PATH", target.getPath());
    }

    /**
     * Fetches the ERROR_MESSAGE text from the ERROR broadcast for that URL.
     */
    private String error(String path) {
        return heard.find(FD + "ERROR", base + path).getStringExtra(X + "ERROR_MESSAGE");
    }

    @Test
    public void reportsBadRequestsAndAnswersAsErrorsAndAnExistingTargetAsDownloaded()
            throws Exception {
        File dir = host.app.getCacheDir();
        File missing = new File(dir, "m.wav");
        File page = new File(dir, "p.wav");
        File existing = new File(dir, "e.wav");
        assertTrue(existing.createNewFile());
        // With no target the request is rejected as invalid parameters, and the server is never
        // contacted.
        host.start(download("/x.wav", null));
        host.start(download("/missing.wav", missing));
        // The page is answered as text/html, a type listed as unacceptable, so the download is
        // refused and no file is left behind.
        host.start(download("/page", page).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Collections.singletonList("text/html"))));
        // The target already exists and OVERWRITE is false, so DOWNLOADED is reported with that
        // path and no request is sent.
        host.start(download("/e.wav", existing).putExtra(X + "OVERWRITE", false));
        // Waits for the last queued result before reading all four.
        assertTrue(host.runUntil(() -> heard.find(FD + "DOWNLOADED", base + "/e.wav") != null));

        assertEquals(host.app.getString(R.string.error_invalid_parameters), error("/x.wav"));
        assertTrue(error("/missing.wav").contains("404"));
        assertTrue(error("/page").contains("text/html"));
        assertFalse(missing.exists() || page.exists());
        assertEquals(existing.getPath(),
                heard.find(FD + "DOWNLOADED", base + "/e.wav").getStringExtra(X + "TO_PATH"));
        assertFalse(hits.containsKey("/e.wav") || hits.containsKey("/x.wav"));
    }

    @Test
    public void ignoresACancelOlderThanTheRunningDownload() throws Exception {
        File target = new File(host.app.getCacheDir(), "s.wav");
        host.start(download("/slow.wav", target).putExtra(X + "TIMESTAMP", 1000L));
        // Waiting for PROGRESS makes sure the download is running before the CANCEL is sent.
        assertTrue(host.runUntil(() -> heard.find(FD + "PROGRESS", null) != null));

        // The CANCEL carries timestamp 999, older than the running download's 1000, so it must not
        // stop that download.
        host.start(new Intent("lukas.graham.aslam.com.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(X + "FROM_URI", base + "/slow.wav")
                .putExtra(X + "TIMESTAMP", 999L));
        gate.countDown();
        assertTrue(host.runUntil(() -> heard.find(FD + "DOWNLOADED", null) != null));
        assertNull(heard.find(FD + "CANCELLED", null));
        // 6 << 20 is 6,291,456 bytes, so the whole body was written despite the CANCEL.
        assertEquals(6 << 20, target.length());
        // A later request's answer shows the queued CANCEL was handled, reporting nothing.
        host.start(download("/x.wav", null));
        assertTrue(host.runUntil(() -> heard.find(FD + "ERROR", base + "/x.wav") != null));
        assertNull(heard.find(FD + "ERROR", base + "/slow.wav"));
    }
}
