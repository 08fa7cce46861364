/*
 * Robolectric tests that run AudioCacheService, AudioCacheMap, AudioCacheLoader and
 * AudioCacheSaver together on the simulated Android runtime. Most tests set up a named cache
 * through TestSupport, collect broadcasts by action with record, and wait with runUntil for work
 * done on service or background threads before asserting; the map tests call AudioCacheMap
 * directly.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.Evvotix.hindi.CacheItem.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String URI = "http://example.com/audio/word.mp3";
    private static final String OTHER_URI = "http://example.com/audio/other.mp3";
    private static final String BROADCAST = "com.example.hindi.AudioCache.broadcast.";
    private static final String FILENAME = "com.example.hindi.extra.FILENAME";

    @Before
    public void fresh() throws Exception {
        TestSupport.freshBroadcastManager();
    }

    /** Writes a cache file holding the key saved. */
    private static void writeSavedCache(String name, String key) throws Exception {
        // Same default capacity as the loader, and the same flag and DOWNLOADED status the updater
        // sets, so the file holds what a finished download leaves.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setFlag(key, true);
        map.setStatus(key, Status.DOWNLOADED);
        AudioCacheSaver.write(app(), name, map);
    }

    private static Intent action(String action) {
        // Example: action("LOAD_CACHE") targets AudioCacheService with action
        // com.example.hindi.AudioCache.action.LOAD_CACHE.
        return new Intent("com.example.hindi.AudioCache.action." + action, null, app(), AudioCacheService.class);
    }

    @Test
    public void selectingACacheLoadsItsSavedItems() throws Exception {
        writeSavedCache("saved", URI);
        final List<Intent> loaded = record(BROADCAST + "LOADED");
        AudioCacheService service = selected("saved");
        // Selecting the cache gives exactly one LOADED broadcast.
        assertEquals(1, loaded.size());
        assertTrue(service.isItemLoaded(URI));
        assertTrue(service.isItemSaved(URI));
        // The stored path was worked out when the file was written: the files directory, then
        // audio, then the URI's last segment word.mp3.
        assertEquals(new File(app().getFilesDir(), "audio/word.mp3").getPath(), service.getItemPath(URI));

        // A second LOAD_CACHE reloads the same cache, and its LOADED reply names saved.
        service.onStartCommand(action("LOAD_CACHE"), 0, 1);
        runUntil(() -> loaded.size() == 2);
        assertEquals("saved", loaded.get(1).getStringExtra(FILENAME));
    }

    @Test
    public void aMissingOrUnreadableCacheFileGivesAnError() throws Exception {
        List<Intent> replies = record(BROADCAST + "ERROR", "com.example.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.example.hindi.AudioCacheLoader.broadcast.ERROR");
        // No file of that name exists, so the loader answers FILE_NOT_FOUND.
        selected("missing");
        try (FileOutputStream out = app().openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            // The test expects the loader to fail reading these bytes and answer ERROR.
            out.write(new byte[] {0, 0, 0, 3, 1, 2});
        }
        selected("unreadable");
        // The service's own ERROR follows both the missing and the unreadable file.
        assertEquals(2, of(replies, BROADCAST + "ERROR").size());
        assertEquals("missing", of(replies, "com.example.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND").get(0).getStringExtra(FILENAME));
        assertEquals("unreadable", of(replies, "com.example.hindi.AudioCacheLoader.broadcast.ERROR").get(0).getStringExtra(FILENAME));
    }

    @Test
    public void savedCacheLoadsBackAndIsNotSavedAgainUnchanged() throws Exception {
        AudioCacheService service = selected("saving");
        service.setItemFlag(URI, true);
        service.setItemStatus(URI, Status.DOWNLOADED);
        final List<Intent> saved = record(BROADCAST + "SAVED");
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        runUntil(() -> !saved.isEmpty());
        assertEquals("saving", saved.get(0).getStringExtra(FILENAME));

        // Nothing changed since the save, so ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(action("SAVE_CACHE").putExtra("com.example.hindi.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(service).peekNextStartedService());

        // Drops the registered map for that name before selecting it again, so the assertions
        // below check what came back from the file.
        AudioCacheService.registerCache("saving", null);
        AudioCacheService fresh = selected("saving");
        assertTrue(fresh.isItemSaved(URI));
        assertEquals(Status.DOWNLOADED, fresh.getItem(URI).status);

        final List<Intent> replies = record(BROADCAST + "SAVED", BROADCAST + "LOADED");
        fresh.onStartCommand(action("SAVE_CACHE"), 0, 3);
        fresh.onStartCommand(action("LOAD_CACHE"), 0, 4);
        // The load waits for the save to end.
        Intent saver = shadowOf(fresh).getNextStartedService();
        // Only the saver has been started; no loader is queued behind it yet.
        assertNull(shadowOf(fresh).peekNextStartedService());
        // Starting the saver here is what lets the load go ahead, so the first reply must be
        // SAVED.
        app().startService(saver);
        runUntil(() -> !of(replies, BROADCAST + "LOADED").isEmpty());
        assertEquals(BROADCAST + "SAVED", replies.get(0).getAction());
    }

    @Test
    public void aTemporaryCacheIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        writeSavedCache("temporary", OTHER_URI);
        AudioCacheService service = selected("current");
        service.setItemStatus(URI, Status.QUEUED);
        final List<Intent> loaded = record(BROADCAST + "LOADED");
        app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(FILENAME, "temporary")
                .putExtra("com.example.hindi.extra.MERGE_AND_DELETE", true));
        // The loader is expected to delete the temporary file after merging, so the wait also
        // covers its removal.
        final File tempFile = app().getFileStreamPath("temporary");
        runUntil(() -> !loaded.isEmpty() && !tempFile.exists());

        assertEquals("temporary", loaded.get(0).getStringExtra(FILENAME));
        assertTrue(service.isItemSaved(OTHER_URI));
        // The current map's own QUEUED item survives the merge.
        assertEquals(Status.QUEUED, service.getItem(URI).status);
        // The temporary name is left with no registered map, while the current name still maps to
        // the service's own map object.
        assertNull(AudioCacheService.getCache("temporary"));
        assertSame(service.cacheMap, AudioCacheService.getCache("current"));
        // A preference named notfound_ followed by the filename is expected to be set to true.
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_temporary", false));
    }

    @Test
    public void itemCallsThroughTheBinder() throws Exception {
        // Creates and binds the service without selecting a cache, then calls it through the
        // binder as MainActivity does.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
        List<Intent> changes = record(BROADCAST + "STATUS_CHANGE");

        service.setItemStatus(URI, Status.QUEUED);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // recorded list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The STATUS_CHANGE broadcast carries the status name and the item's key as FILE.
        assertEquals("QUEUED", changes.get(0).getStringExtra("com.example.hindi.extra.STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra("com.example.hindi.extra.FILE"));

        service.setItemProgress(URI, 40);
        assertEquals(40, service.getItem(URI).progress);
        // Sets progress and status in one call; the progress is stored as given, 100 here.
        service.setItemProgressAndStatus(URI, 100, Status.DOWNLOADING);
        assertEquals(100, service.getItem(URI).progress);
        assertEquals(Status.DOWNLOADING, service.getItem(URI).status);
        assertFalse(service.isItemSaved(URI));
        service.setItemFlag(URI, true);
        assertTrue(service.isItemSaved(URI));
        assertTrue(service.isItemLoaded(URI));
        assertFalse(service.isItemLoaded(OTHER_URI));
        assertEquals("word.mp3", service.getItemFilename(URI));
        assertEquals(new File(app().getFilesDir(), "audio").getPath(), service.getCacheDirectory());
        assertEquals(new File(service.getCacheDirectory(), "word.mp3").getPath(), service.getItemPath(URI));

        // After destroy, the item reads as a default READY one and the key is no longer loaded.
        controller.destroy();
        assertEquals(Status.READY, service.getItem(URI).status);
        assertFalse(service.isItemLoaded(URI));
    }

    @Test
    public void deletingASavedItemRemovesItsFile() throws Exception {
        AudioCacheService service = selected("deleting");
        service.setItemFlag(URI, true);
        final File file = new File(service.getItemPath(URI));
        // A real file must exist at the item's path for the delete to have something to remove.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        final List<Intent> deleted = record(BROADCAST + "DELETED");

        // The DELETED reply names both the URI and the path, and the item's saved flag is cleared.
        service.onStartCommand(action("DELETE").putExtra("com.example.hindi.extra.FROM_URI", URI), 0, 1);
        runUntil(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isItemSaved(URI));
        assertEquals(URI, deleted.get(0).getStringExtra("com.example.hindi.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.example.hindi.extra.TO_PATH"));

        service.setItemStatus(OTHER_URI, Status.ERROR);
        // An item that was never saved gives false and keeps its ERROR status.
        assertFalse(service.deleteFile(OTHER_URI));
        assertEquals(Status.ERROR, service.getItem(OTHER_URI).status);
    }

    @Test
    public void mergeKeepsTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(URI, Status.ERROR);
        map.setStatus("http://example.com/kept.mp3", Status.READY);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setStatus(URI, Status.DOWNLOADED);
        newer.setFlag(OTHER_URI, true);

        // Example: URI goes from ERROR to newer's DOWNLOADED, OTHER_URI arrives saved, and the key
        // held only by map stays.
        map.merge(newer);
        assertEquals(Status.DOWNLOADED, map.getItem(URI).status);
        assertTrue(map.isSaved(OTHER_URI));
        assertTrue(map.isLoaded("http://example.com/kept.mp3"));
    }

    @Test
    public void theCapacityDropsTheEldestAndDeletesItsFile() throws Exception {
        final List<String> results = new ArrayList<>();
        // Capacity 2; the listener records key, path and delete result as one string.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> results.add(key + " " + path + " " + result));
        map.setFlag(URI, true);
        final File file = new File(map.getPath(URI));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus(OTHER_URI, Status.READY);
        // Two items, so nothing is dropped yet; reading URI again does not move it, as the map
        // keeps insertion order.
        assertTrue(map.isLoaded(URI));

        // Worked case: the third key makes the size 3, above 2, so the eldest entry, URI, is
        // removed, and because it is flagged and its file exists a FileDeleteTask removes the
        // file.
        map.setStatus("http://example.com/third.mp3", Status.QUEUED);
        assertFalse(map.isLoaded(URI));
        assertTrue(map.isLoaded(OTHER_URI));
        // The delete runs as an AsyncTask, so the result arrives later.
        runUntil(() -> !results.isEmpty());
        assertArrayEquals(new String[] {URI + " " + file.getPath() + " true"}, results.toArray());
        assertFalse(file.exists());
    }

    @Test
    public void savingANameWithNoMapIsAnError() throws Exception {
        final List<Intent> errors = record("com.example.hindi.AudioCacheSaver.broadcast.ERROR");
        // No map is registered under this name, so the saver skips writing.
        app().startService(new Intent(app(), AudioCacheSaver.class).putExtra(FILENAME, "unregistered"));
        runUntil(() -> !errors.isEmpty());
        assertEquals("unregistered", errors.get(0).getStringExtra(FILENAME));
        // No file is created for the unregistered name.
        assertFalse(app().getFileStreamPath("unregistered").exists());
    }
}
