/*
 * Robolectric tests of AudioCacheService working with FileDownloader, AudioCacheSaver and
 * AudioCacheLoader. setUp starts an HttpServer on a free port serving stubs/www, with slow,
 * cut-off and HTML variants, and registers a receiver that collects every cache and downloader
 * broadcast into received. A test drives the cache directly or through onStartCommand and then
 * calls waitFor, which runs the recorded service starts, idles the main looper so broadcasts
 * arrive, and polls a condition built from got or find. The two latches let a test hold a download
 * after its first 4 KB and know when that point is reached.
 */
package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev137436.app381591.CacheItem.Priority;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache's jobs, with a content server on 127.0.0.1 and the host's part done here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix of every action, broadcast and extra name used below.
     */
    private static final String P = "com.mivorio.dev137436.app381591.";

    private HttpServer server;
    private String base;
    /**
     * Opened by a test, or by tearDown, to let /slow/ responses send the rest of their body.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counted down once the first 4 KB of a slow or cut response is flushed, so a test knows the
     * transfer is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private Application app;
    /**
     * A synchronized list, and find holds its lock while scanning, so an add cannot interleave
     * with a scan.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * One FileDownloader instance receives all downloader starts, as a running service would;
     * startId numbers those starts so stopSelf ids can be checked.
     */
    private FileDownloader downloader;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // stubs/www as the content server hands it out; /slow/ holds back all but 4 KB until the
        // gate opens, /cut/ breaks off after 4 KB, /page is an HTML page.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/page")) {
                send(ex, "text/html", "<html></html>".getBytes(), -1);
                return;
            }
            // cut is 1 for /slow/ (hold after 4 KB), 2 for /cut/ (throw after 4 KB) and 0
            // otherwise; the prefix is then stripped, so /slow/audio/track1.wav reads
            // stubs/www/audio/track1.wav.
            int cut = path.startsWith("/slow/") ? 1 : path.startsWith("/cut/") ? 2 : 0;
            File file = new File("stubs/www", path.replaceFirst("^/(slow|cut)/", "/"));
            if (!file.isFile()) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            send(ex, "audio/x-wav", Files.readAllBytes(file.toPath()), cut);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The receiver sees only the actions listed here; CATEGORY_DEFAULT is added too, so an
        // intent carrying that category still matches.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "STATUS_CHANGE", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.ACTION_PROGRESS);
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void send(HttpExchange ex, String type, byte[] body, int cut) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length is always the full body, so a cut or held response leaves the client
        // short of the announced bytes.
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        // With cut set, the body must be longer than 4096 bytes, since the first write sends
        // exactly 4096.
        if (cut > 0) {
            out.write(body, 0, 4096);
            out.flush();
            firstChunkSent.countDown();
            if (cut == 2) {
                // leaves the connection to the server, which drops it
                throw new IllegalStateException("cut off");
            }
            try {
                // Waits at most 10 s; on timeout the rest is written anyway.
                gate.await(10, TimeUnit.SECONDS);
                out.write(body, 4096, body.length - 4096);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        } else {
            out.write(body);
        }
        ex.close();
    }

    @After
    public void tearDown() {
        // Opens the gate so a handler still waiting on it ends at once instead of after up to 10
        // s.
        gate.countDown();
        server.stop(0);
    }

    private AudioCacheService startCache() {
        // Each call builds and creates a new service; the save-and-load test calls it twice to get
        // two instances.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** The host's part: runs each service start that the app recorded. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // FileDownloader is driven through onStartCommand so its own queue and stopSelf
            // bookkeeping run; saver and loader get a fresh instance and handle the intent on this
            // thread.
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Waits until condition holds, delivering broadcasts and running started services meanwhile. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about 10 s plus the work done per round, before
        // failing.
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private Intent find(String action, String uri) {
        synchronized (received) {
            for (Intent intent : received) {
                // A null uri matches any intent with the action; otherwise the FROM_URI extra must
                // equal it. The first match in arrival order is returned.
                if (intent.getAction().equals(action)
                        && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                    return intent;
                }
            }
        }
        return null;
    }

    private Callable<Boolean> got(final String action, final String uri) {
        return () -> find(action, uri) != null;
    }

    @Test
    public void downloadIntentFetchesFileThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/audio/track1.wav";
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true);
        // The download is queued synchronously, which the next assertion checks before any service
        // has run.
        cache.onStartCommand(download, 0, 1);
        assertEquals(Priority.QUEUED, cache.getPriority(uri));
        waitFor(got(P + "AudioCache.broadcast.DOWNLOADED", uri));

        Intent done = find(P + "AudioCache.broadcast.DOWNLOADED", uri);
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // track1.wav as served is 16044 bytes; the progress broadcast's total below must agree
        // with the file.
        assertEquals(16044, file.length());
        assertEquals(file.getPath(), cache.getString(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(Priority.DOWNLOADED, cache.getPriority(uri));
        assertNotNull(find(P + "AudioCache.broadcast.DOWNLOADING", uri));
        Intent progress = find(FileDownloader.ACTION_PROGRESS, uri);
        assertEquals(16044, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) > 0);

        // The same intent again: the file is cached, so no downloader start is recorded and the
        // ALREADY_IN_CACHE broadcast arrives on the next idle.
        cache.onStartCommand(download, 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(P + "AudioCache.broadcast.ALREADY_IN_CACHE", uri).getBooleanExtra(P + "extra.AUTOPLAY", false));
        // After that answer the entry reads READY rather than DOWNLOADED.
        assertEquals(Priority.READY, cache.getPriority(uri));
    }

    @Test
    public void cachedFlagWithoutItsFileDownloadsAgain() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/audio/track2.wav";
        cache.setBoolean(uri, true);
        // Marks the uri cached with a path that does not exist, so download must notice the file
        // is gone.
        cache.setString(uri, new File(cache.getCacheFolder(), "gone.wav").getPath());
        // Accepted even though the map says cached, and no ALREADY_IN_CACHE answer may follow.
        assertTrue(cache.download(uri, false, false));
        waitFor(got(P + "AudioCache.broadcast.DOWNLOADED", uri));
        assertTrue(new File(cache.getString(uri)).isFile());
        assertNull(find(P + "AudioCache.broadcast.ALREADY_IN_CACHE", uri));
    }

    @Test
    public void refusedOrBrokenDownloadEndsInErrorWithNoFile() throws Exception {
        AudioCacheService cache = startCache();
        String page = base + "/page";
        String cut = base + "/cut/audio/track1.wav";
        // /page answers 200 with text/html, which must be refused by content type; the /cut/ body
        // breaks off after 4 KB.
        cache.download(page, false, false);
        cache.download(cut, false, false);
        waitFor(() -> find(P + "AudioCache.broadcast.ERROR", page) != null
                && find(P + "AudioCache.broadcast.ERROR", cut) != null);

        assertEquals("Unacceptable content-type.",
                find(P + "AudioCache.broadcast.ERROR", page).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNotNull(find(P + "AudioCache.broadcast.ERROR", cut).getStringExtra(P + "extra.ERROR_MESSAGE"));
        for (String uri : new String[] {page, cut}) {
            assertEquals(Priority.ERROR, cache.getPriority(uri));
            assertFalse(cache.isCached(uri));
            // The path recorded for a failed download must not exist afterwards, so no partial
            // file is left.
            assertFalse(new File(cache.getString(uri)).exists());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndTheQueueRuns() throws Exception {
        AudioCacheService cache = startCache();
        String slow = base + "/slow/audio/track1.wav";
        String next = base + "/audio/track2.wav";
        cache.download(slow, false, false);
        // Both are queued behind one another; the second can finish only if cancelling the first
        // frees the queue.
        cache.download(next, false, false);
        runStartedServices();
        // Waits for the server to flush the first 4 KB and then for the cache to report
        // DOWNLOADING, so the cancel hits a transfer in progress.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getPriority(slow) == Priority.DOWNLOADING);

        cache.cancelDownload(slow);
        // The cancel reaches the downloader as another start; handling it must not make the
        // downloader stop itself while work remains.
        runStartedServices();
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // The start id the cancel got; the downloader's last stopSelf must carry it, showing the
        // cancel was the last start it finished.
        final int cancelId = startId;
        // Releases the held response so the server side finishes; the client has already given it
        // up.
        gate.countDown();
        waitFor(got(P + "AudioCache.broadcast.DOWNLOADED", next));
        // The cancel request has gone through the downloader's queue too.
        waitFor(() -> shadowOf(downloader).getStopSelfId() == cancelId);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Priority.CANCELLED, cache.getPriority(slow));
        assertNotNull(find(FileDownloader.ACTION_CANCELLED, slow));
        assertFalse(new File(cache.getString(slow)).exists());
        assertTrue(new File(cache.getString(next)).isFile());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsFailure() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/audio/track1.wav";
        cache.download(uri, false, false);
        waitFor(got(P + "AudioCache.broadcast.DOWNLOADED", uri));
        File file = new File(cache.getString(uri));

        // Deletes through the intent path, with start id 2.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        waitFor(got(P + "AudioCache.broadcast.DELETED", uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // A deleted entry goes back to READY.
        assertEquals(Priority.READY, cache.getPriority(uri));

        // A folder that holds a file can't be deleted.
        File folder = new File(cache.getCacheFolder(), "busy");
        // mkdirs makes busy and busy/inside; busy is then registered as the cached path, and
        // File.delete on a non-empty directory returns false.
        assertTrue(new File(folder, "inside").mkdirs());
        cache.setBoolean(uri, true);
        cache.setString(uri, folder.getPath());
        // The request is accepted; the failure arrives later as an ERROR broadcast and the entry
        // stays cached.
        assertTrue(cache.deleteCachedFile(uri));
        waitFor(got(P + "AudioCache.broadcast.ERROR", uri));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                find(P + "AudioCache.broadcast.ERROR", uri).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(uri));

        // A delete that ends after the service is destroyed is still reported.
        assertTrue(new File(folder, "inside").delete());
        // Cleared so the next wait cannot match the DELETED broadcast from the first delete.
        received.clear();
        assertTrue(cache.deleteCachedFile(uri));
        // The service is destroyed before the result arrives, yet DELETED must still be broadcast.
        cache.onDestroy();
        waitFor(got(P + "AudioCache.broadcast.DELETED", uri));
        assertFalse(folder.exists());
    }

    @Test
    public void cacheMapIsSavedAndLoadedAndReportsPriorityChanges() throws Exception {
        final List<String> changes = new ArrayList<String>();
        AudioCacheService first = startCache();
        // Loads the map from test_cache.dat, which broadcasts LOADED; the map then has no entry
        // for a.
        first.selectFile("test_cache.dat");
        waitFor(got(P + "AudioCache.broadcast.LOADED", null));
        assertFalse(first.hasItem("a"));

        first.registerListener((key, priority) -> changes.add(key + "=" + priority));
        // Three setters on one key give a single listener call: only the priority change is
        // reported, not the boolean or string changes.
        first.setIntWithPriority("a", 1234, Priority.PAUSED);
        first.setBoolean("a", true);
        first.setString("a", "/x/a.wav");
        assertEquals(Collections.singletonList("a=PAUSED"), changes);
        // The STATUS_CHANGE broadcast is delivered only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PAUSED", find(P + "AudioCache.broadcast.STATUS_CHANGE", null).getStringExtra(P + "extra.STATUS"));

        // Saving runs as an AudioCacheSaver start, which waitFor executes.
        first.startSave("test_cache.dat");
        waitFor(got(P + "AudioCache.broadcast.SAVED", null));
        received.clear();
        // A fresh service shows the values come from the file, loaded through the LOAD_CACHE
        // intent.
        AudioCacheService second = startCache();
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        waitFor(got(P + "AudioCache.broadcast.LOADED", null));
        assertEquals(1234, second.getInt("a"));
        assertEquals(Priority.PAUSED, second.getPriority("a"));
        assertTrue(second.isCached("a"));
        assertEquals("/x/a.wav", second.getString("a"));

        second.registerListener((key, priority) -> changes.add(key + "=" + priority));
        // The loaded service reports priority changes to its own listener too.
        second.setPriority("a", Priority.PLAYING);
        assertEquals("a=PLAYING", changes.get(changes.size() - 1));
    }

    @Test
    public void cachePrefsStorageState() {
        // setUp set the state to mounted; read-only media counts as not ready.
        assertTrue(CachePrefs.isStorageReady());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(CachePrefs.isStorageReady());
    }
}
