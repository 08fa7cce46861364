/*
 * Tests the PlaylistManager service by starting it with action intents and waiting for its local
 * broadcasts: loaded, not loaded, expanded, saved and error. Playlists are written to app storage
 * with Playlist.PlaylistFile, and the leading long of each file is rewritten to give it an age.
 * After each request the tests check the reply's status extra, the manager's static current
 * playlist, AudioService.playlist, and the status the manager stores in shared preferences. The
 * current playlist is static, so it is cleared before each test.
 */
package com.Evvotix.hindi;

import static com.Evvotix.hindi.TestSupport.app;
import static com.Evvotix.hindi.TestSupport.record;
import static com.Evvotix.hindi.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.example.hindi.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used both as the file age and as the maximum age passed to LOAD.
     */
    private static final long DAY = 86400000L;

    private List<Intent> broadcasts;
    private ServiceController<PlaylistManager> manager;

    @Before
    public void start() throws Exception {
        TestSupport.freshBroadcastManager();
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        manager = Robolectric.buildService(PlaylistManager.class).create();
    }

    /** Sends the request to the manager and returns the broadcasts it gives. */
    private List<Intent> send(Intent request, int replies) throws Exception {
        // Cleared first so the returned list holds only the replies to this request.
        broadcasts.clear();
        manager.withIntent(request).startCommand(0, 1);
        // Waits until at least the expected number of replies has arrived, then returns a copy so
        // later broadcasts cannot change what the caller inspects.
        runUntil(() -> broadcasts.size() >= replies);
        return new ArrayList<>(broadcasts);
    }

    private static Intent request(String action) {
        // An explicit intent naming the manager class, with the action built from the package
        // prefix.
        return new Intent(PREFIX + "action." + action, null, app(), PlaylistManager.class);
    }

    private static Intent expand() {
        // Passes resource ids of four parallel arrays: files, titles, descriptions and track
        // types.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Saves a playlist of one track, with the given age. */
    private static void savePlaylist(String filename, long age) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("lessons", "Lessons");
        expander.title = "Greetings";
        expander.description = "First words";
        expander.author = "Evvotix";
        expander.imageName = "greetings.png";
        // Builds one track from position 0 of each parallel array: file a.mp3, title A,
        // description Aa, type vowel.
        Playlist playlist = expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"Aa"}, new String[] {"vowel"}).build();
        new Playlist.PlaylistFile(playlist).save(app(), filename);
        // Overwrites the first eight bytes with a timestamp age milliseconds in the past; a
        // negative age puts it in the future.
        try (RandomAccessFile file = new RandomAccessFile(app().getFileStreamPath(filename), "rw")) {
            file.writeLong(System.currentTimeMillis() - age);
        }
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadGivesThePlaylistToTheAudioService() throws Exception {
        savePlaylist("lessons", 0);
        Intent loaded = send(PlaylistManager.createLoadIntent(app(), "lessons"), 1).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("lessons", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("lessons", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Greetings", playlist.title);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertEquals("vowel", playlist.tracks.get(0).trackType);
        // Loading hands the very same object to AudioService, not a copy.
        assertSame(playlist, AudioService.playlist);
        // A file with age 0 loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus((ContextWrapper) app()));

        Intent missing = send(PlaylistManager.createLoadIntent(app(), "missing"), 1).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // An empty filename yields an ERROR broadcast, whereas a missing file yields
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        Intent empty = send(PlaylistManager.createLoadIntent(app(), ""), 1).get(0);
        assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", status(empty));
    }

    @Test
    public void anOldOrFutureFileIsStaleAndAnUnreadableOneAnError() throws Exception {
        // With a maximum age of one day, a file two days old and one dated a day ahead both count
        // as STALE.
        savePlaylist("old", 2 * DAY);
        savePlaylist("future", -DAY);
        for (String name : new String[] {"old", "future"}) {
            Intent reply = send(request("LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), 1).get(0);
            assertEquals(name, "STALE", status(reply));
        }
        // Three bytes cannot be read as a playlist, so loading reports ERROR_LOADING.
        try (FileOutputStream out = app().openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent unreadable = send(PlaylistManager.createLoadIntent(app(), "unreadable"), 1).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", status(unreadable));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        savePlaylist("lessons", 0);
        send(PlaylistManager.createLoadIntent(app(), "lessons"), 1);
        // SAVE_AFTER_EXPANDING makes the manager reply twice: PLAYLIST_EXPANDED first, then
        // PLAYLIST_SAVED.
        List<Intent> replies = send(expand().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", replies.get(0).getAction());
        assertEquals("lessons", replies.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", replies.get(1).getAction());

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The loaded playlist's header fields survive expansion unchanged.
        assertEquals("Lessons Greetings First words Evvotix greetings.png",
                expanded.name + " " + expanded.title + " " + expanded.description + " " + expanded.author + " " + expanded.imageName);
        String[] files = app().getResources().getStringArray(R.array.playlist_files);
        String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        // The expanded tracks match the resource arrays position by position.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.tracks.get(i).file);
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }

        // Reloading the saved file checks that the expansion was written, down to the last track,
        // with the original id.
        send(PlaylistManager.createLoadIntent(app(), "expanded"), 1);
        Playlist reloaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(files[files.length - 1], reloaded.tracks.get(files.length - 1).file);
        assertEquals("lessons", reloaded.id);
    }

    @Test
    public void expandOrSaveWithoutAPlaylistIsAnError() throws Exception {
        // With no current playlist, both expand and save report errors.
        assertEquals("ERROR_EXPANDING", status(send(expand(), 1).get(0)));
        assertEquals("ERROR_SAVING", status(send(request("SAVE").putExtra(EXTRA + "FILENAME", "none"), 1).get(0)));
        // A failed save leaves no file behind.
        assertFalse(app().getFileStreamPath("none").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        savePlaylist("lessons", 0);
        send(PlaylistManager.createLoadIntent(app(), "lessons"), 1);
        Intent saved = send(request("SAVE").putExtra(EXTRA + "FILENAME", "copy"), 1).get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("copy", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus((ContextWrapper) app()));
        assertTrue(app().getFileStreamPath("copy").exists());

        // An empty filename makes the save fail.
        assertEquals("ERROR_SAVING", status(send(request("SAVE").putExtra(EXTRA + "FILENAME", ""), 1).get(0)));
    }

    @Test
    public void cancelCancelsTheLaterRequestsOfTheInstance() throws Exception {
        savePlaylist("lessons", 0);
        // CANCEL goes straight to the same service instance, so the requests that follow on it
        // report cancelled instead of running.
        manager.get().onStartCommand(request("CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING", status(send(PlaylistManager.createLoadIntent(app(), "lessons"), 1).get(0)));
        assertNull(PlaylistManager.getCurrentPlaylist());
        // A cancelled load sets no playlist and leaves no loading status behind.
        assertFalse(PlaylistManager.isLoadingOrExpanding((ContextWrapper) app()));

        // Even with a playlist present, EXPAND on the cancelled instance is cancelled.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        assertEquals("CANCELLED_EXPANDING", status(send(expand(), 1).get(0)));
    }

    @Test
    public void statusQueriesFollowTheSavedStatus() {
        ContextWrapper context = (ContextWrapper) app();
        String[] statuses = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // Each expected string gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for
        // the status at the same index; for example, EXPANDING counts for all three and SAVED for
        // none.
        String[] expected = {"true true true", "false true false", "false false true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status string straight into the manager's preferences file, so the
            // queries are tested without running any request.
            context.getSharedPreferences("com.example.hindi.Audioplayer_1603536307_7e379b04cc.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i], PlaylistManager.isExpanding(context) + " "
                    + PlaylistManager.isLoadingOrExpanding(context) + " "
                    + PlaylistManager.isSavingOrExpanding(context));
        }
    }
}
