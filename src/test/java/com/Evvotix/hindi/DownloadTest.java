/*
 * Drives the audio cache service's download path end to end against a local JDK HttpServer on a
 * free port. The server returns a fixed 20000-byte audio body, an HTML page for paths containing
 * "page", and a 404 for paths containing "missing". Each test selects a named cache with
 * TestSupport.selected, records local broadcasts with record, and polls with runUntil until the
 * awaited reply arrives. It then checks the broadcast order, per-path request counts, stored
 * bytes, notification progress, and the cache as AudioCacheLoader reads it back from storage. A
 * fresh broadcast manager is set up before each test.
 */
package com.Evvotix.hindi;

import static com.Evvotix.hindi.TestSupport.app;
import static com.Evvotix.hindi.TestSupport.of;
import static com.Evvotix.hindi.TestSupport.record;
import static com.Evvotix.hindi.TestSupport.runUntil;
import static com.Evvotix.hindi.TestSupport.selected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Evvotix.hindi.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Action prefix of the cache service's broadcasts; tests append DOWNLOADED, ERROR, SAVED and
     * the other reply names.
     */
    private static final String BROADCAST = "com.example.hindi.AudioCache.broadcast.";
    /**
     * Filled in serve with the pattern i*31 truncated to a byte, so the byte comparison of stored
     * files checks real, varying content.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    /**
     * Counts requests per path; it is concurrent because the server's handler thread writes it
     * while the test thread reads it through fetched.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    @Before
    public void serve() throws Exception {
        TestSupport.freshBroadcastManager();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port, which uri reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // merge starts a path at 1 and adds 1 on each later request, so fetched can prove a
            // file was requested once or not at all.
            requests.merge(path, 1, Integer::sum);
            byte[] body = path.contains("page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declaring the body length sends a fixed Content-Length; paths containing "missing"
            // get 404 with the audio body still attached.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges, so each test gets its own server.
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private int fetched(String name) {
        return requests.getOrDefault("/" + name, 0);
    }

    /** Downloads and waits until the service relays DOWNLOADED, ERROR or ALREADY_IN_CACHE. */
    private static List<Intent> download(AudioCacheService service, String uri, boolean overwrite) throws Exception {
        // The recorder is registered before the download starts, so even a reply that arrives at
        // once is captured; callers read the first element as the outcome.
        final List<Intent> replies = record(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE");
        // download returns true when the request is accepted; the calls with an empty URI and
        // offline return false.
        assertTrue(service.download(uri, overwrite, false, null));
        runUntil(() -> !replies.isEmpty());
        return replies;
    }

    @Test
    public void downloadsStoreTheServedBytesAndSaveTheCache() throws Exception {
        final AudioCacheService service = selected("downloads");
        final List<Intent> intents = record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "SAVED");
        final List<String> shown = new ArrayList<>();
        final NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter("com.example.hindi.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast snapshots the download notification's text and progress, so
        // shown holds the sequence of notification states.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);

        String word = uri("word.mp3");
        assertTrue(service.download(word, false, false, null));
        // The same URI is requested twice before anything finishes, yet it is fetched once, as the
        // count of 1 below checks.
        assertTrue(service.download(word, false, false, null));
        assertTrue(service.downloadFile(uri("other.mp3")));
        // The wait is for SAVED rather than DOWNLOADED, so the cache file is written before the
        // test reads it back at the end.
        runUntil(() -> !of(intents, BROADCAST + "SAVED").isEmpty());

        List<String> statuses = new ArrayList<>();
        // Only the word's status changes are kept, because other.mp3 interleaves its own QUEUED
        // and DOWNLOADING changes.
        for (Intent intent : of(intents, BROADCAST + "STATUS_CHANGE")) {
            if (word.equals(intent.getStringExtra("com.example.hindi.extra.FILE"))) {
                statuses.add(intent.getStringExtra("com.example.hindi.extra.STATUS"));
            }
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(2, of(intents, BROADCAST + "DOWNLOADING").size());
        assertEquals(2, of(intents, BROADCAST + "DOWNLOADED").size());
        assertEquals(1, fetched("word.mp3"));
        for (String uri : new String[] {word, uri("other.mp3")}) {
            assertTrue(service.isItemSaved(uri));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        }
        // The reduce keeps the last progress entry for the word, which must show the full length,
        // 20000/20000.
        assertEquals("word.mp3 " + AUDIO.length + "/" + AUDIO.length, shown.stream().filter(s -> s.startsWith("word.mp3")).reduce((a, b) -> b).get());
        // The service leaves the foreground once the queued work is done.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Status.DOWNLOADED, AudioCacheLoader.read(app(), "downloads").getItem(word).status);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
        AudioCacheService service = selected("cached");
        String word = uri("word.mp3");
        // The first download fills the cache so the next request finds the file.
        download(service, word, false);

        // Without overwrite the service replies ALREADY_IN_CACHE, the item becomes READY, and the
        // server sees no new request.
        List<Intent> replies = download(service, word, false);
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", replies.get(0).getAction());
        assertEquals(Status.READY, service.getItem(word).status);
        assertEquals(1, fetched("word.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Records the file downloader's own DOWNLOADED broadcast to check that the overwrite flag
        // reached it.
        List<Intent> fetches = record("com.example.hindi.FileDownloader.broadcast.DOWNLOADED");
        replies = download(service, word, true);
        assertEquals(BROADCAST + "DOWNLOADED", replies.get(0).getAction());
        assertTrue(fetches.get(0).getBooleanExtra("com.example.hindi.extra.OVERWRITE", false));
        // With overwrite, the cached file is fetched again, bringing the count to two.
        assertEquals(2, fetched("word.mp3"));
    }

    @Test
    public void aRefusedDownloadIsAnErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = selected("errors");
        // Covers both refusals: a 404 status and a response whose type is HTML instead of audio.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String uri = uri(name);
            Intent error = download(service, uri, false).get(0);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra("com.example.hindi.extra.FILE"));
            // The message is also the assertion text, so a failure shows what the service
            // reported.
            assertTrue(error.getStringExtra("com.example.hindi.extra.ERROR_MESSAGE"),
                    error.getStringExtra("com.example.hindi.extra.ERROR_MESSAGE").contains(name.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            // Neither the final file nor its temporary download path may be left behind.
            assertFalse(new File(AudioCacheMap.toTempPath(service.getItemPath(uri))).exists());
        }
        assertFalse(service.download("", false, false, null));
    }

    @Test
    public void autoplaySendsTheIntentWhenTheDownloadCompletes() throws Exception {
        AudioCacheService service = selected("autoplay");
        final List<Intent> downloaded = record(BROADCAST + "DOWNLOADED");
        // An immutable broadcast PendingIntent that the service is expected to send when the
        // autoplay download completes.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Calls onStartCommand directly with the extras a client would put in a DOWNLOAD intent.
        service.onStartCommand(new Intent("com.example.hindi.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.hindi.extra.FROM_URI", uri("word.mp3"))
                .putExtra("com.example.hindi.extra.AUTOPLAY", true)
                .putExtra("com.example.hindi.extra.AUTOPLAY_INTENT", play), 0, 1);
        runUntil(() -> !downloaded.isEmpty());
        // The first broadcast sent through the application must be the play intent.
        assertEquals("play", shadowOf((android.app.Application) app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void offlineNothingIsFetched() throws Exception {
        AudioCacheService service = selected("offline");
        ConnectivityManager connectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; the download is refused before any
        // service start or request.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("word.mp3"), false, false, null));
        assertNull(shadowOf(service).peekNextStartedService());
        assertEquals(0, fetched("word.mp3"));
    }

    @Test
    public void aDownloadForAnEarlierCacheIsSavedInThatCache() throws Exception {
        AudioCacheService service = selected("earlier");
        final List<Intent> intents = record(BROADCAST + "DOWNLOADED", "com.example.hindi.AudioCacheUpdater.broadcast.SAVED");
        String word = uri("word.mp3");
        assertTrue(service.downloadFile(word));
        // Switching caches while the download is in flight tests that the result goes to the cache
        // selected when the download was requested.
        service.selectCache("later", false);
        runUntil(() -> !of(intents, BROADCAST + "DOWNLOADED").isEmpty());

        assertEquals(1, of(intents, "com.example.hindi.AudioCacheUpdater.broadcast.SAVED").size());
        // The later cache never loads the word, while the earlier cache's stored copy shows it as
        // saved.
        assertFalse(service.isItemLoaded(word));
        assertTrue(AudioCacheLoader.read(app(), "earlier").isSaved(word));
        // Selecting the earlier cache again loads the entry the updater wrote.
        service.selectCache("earlier", false);
        assertTrue(service.isItemSaved(word));
    }

    @Test
    public void theUpdaterWritesACacheThatIsNotRegistered() throws Exception {
        final List<Intent> saved = record("com.example.hindi.AudioCacheUpdater.broadcast.SAVED");
        // Starts the updater directly for a cache name no service has selected; it still writes
        // the cache and broadcasts the path, and the service's registry stays without an entry.
        app().startService(new Intent("com.example.hindi.AudioCacheUpdater.action.SET_DOWNLOADED", null, app(), AudioCacheUpdater.class)
                .putExtra("com.example.hindi.extra.AUDIO_CACHE_FILENAME", "unregistered")
                .putExtra("com.example.hindi.extra.KEY", "http://example.com/word.mp3")
                .putExtra("com.example.hindi.extra.PATH", "/audio/word.mp3"));
        runUntil(() -> !saved.isEmpty());
        assertEquals("/audio/word.mp3", saved.get(0).getStringExtra("com.example.hindi.extra.PATH"));
        AudioCacheMap written = AudioCacheLoader.read(app(), "unregistered");
        assertTrue(written.isSaved("http://example.com/word.mp3"));
        assertEquals(Status.DOWNLOADED, written.getItem("http://example.com/word.mp3").status);
        assertNull(AudioCacheService.getCache("unregistered"));
    }
}
