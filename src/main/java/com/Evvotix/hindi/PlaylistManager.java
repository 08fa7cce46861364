/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast that carries
 * a filename, a playlist id or a status name. Every status change goes through setStatus, which
 * updates the volatile field and also writes the status name to private shared preferences, so the
 * static helpers can query progress from any ContextWrapper without a service instance. The loaded
 * or expanded playlist is kept in a static field that outlives each service instance: expanding
 * works on whatever was loaded before, and saving writes it out. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the shared loader and expander that the worker is
 * using.
 */
package com.Evvotix.hindi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share the prefix from getPackagePrefix, which these static
     * initializers can call because it is a static method.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    /**
     * Extra keys use a fixed prefix of their own rather than getPackagePrefix; EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID below are package-private so broadcast receivers can read them.
     */
    private static final String EXTRA_FILENAME = "com.example.hindi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.example.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Resource IDs of the string arrays used when expanding a playlist
    private static final String EXTRA_FILES_RES_ID = "com.example.hindi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.hindi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Receivers register for these actions; each result path in onHandleIntent and savePlaylist
     * sends exactly one of them, apart from expand-and-save, which sends an expanded broadcast and
     * then a saved or error broadcast.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    static final String EXTRA_STATUS = "com.example.hindi.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.hindi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The preference file holds the single key PREF_STATUS, whose value is a PlaylistStatus name.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.example.hindi.Audioplayer_1603536307_7e379b04cc.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read or written by onStartCommand and
     * onDestroy on the main thread, so volatile makes each write visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // The currently loaded/expanded playlist in memory
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit class routes the intent to this service; because the max age extra is
        // always set here, the one-day default in onHandleIntent applies only to intents built
        // elsewhere.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale, finds no file or throws; the status
     * records which, except that a cancelled or FAILED load leaves the status as LOADING. Example:
     * with a max age of 86400000 and a file timestamp 90000000 ms before now, the age exceeds the
     * limit, so the status becomes STALE and null is returned; a negative age from a future
     * timestamp is also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before load runs so that onStartCommand or onDestroy can mark this
        // loader cancelled while it is reading.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Skip if the loading was cancelled or failed
                if (!loader.isCancelled()) {
                    if (loader.state != Playlist.PlaylistFile.PlaylistLoadState.FAILED) {
                        // Check for truly ancient load
                        long age = now - loader.timestamp;
                        if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                            // We're too old
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // Let's convert
                            playlist = new Playlist(loader, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent stores
                            // it as current and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the preference file is unavailable or the key was never written;
     * otherwise the stored name is turned back into the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking the worker thread until the status is
                // stored.
                editor.commit();
            }
        }
    }

    /**
     * The single point for status changes, which keeps the field and the persisted value in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent; filename and playlist id are added only when non-null.
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status rather than an instance field, so they answer
     * without a running or bound service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If saving, let it finish...
        if (status != PlaylistStatus.SAVING) {
            // A running load is marked cancelled only when not saving, since a save also runs
            // through the loader field; a running expander is cancelled in either case.
            if (loader != null &&
                    (loader.state == Playlist.PlaylistFile.PlaylistLoadState.STARTED
                            || loader.state == Playlist.PlaylistFile.PlaylistLoadState.IN_PROGRESS)) {
                loader.state = Playlist.PlaylistFile.PlaylistLoadState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.STARTED
                        || expander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS)) {
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling queued intents one after another in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day (24 × 60 × 60 × 1000).
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked in three places: the service flag, the loader and
                    // the expander; any of them turns even a loaded playlist into
                    // CANCELLED_LOADING with an error broadcast.
                    if (! cancelled && (loader == null || !loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast playlist loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            // Send filename and playlist Id
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            // Broadcast could not load
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader ended in FAILED.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on the playlist that an earlier load or expand left in the
                // static field.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String originalPlaylistId = playlist.id;
                    // Missing resource id extras come back as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag set still
                    // asks for a save, and savePlaylist then reports ERROR_SAVING.
                    boolean andSave = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check if cancelling already
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        // Use the resource ids passed in with the intent
                        Resources resources = getResources();
                        // Make sure we have resources
                        if (resources != null) {
                            // Make our expander from the existing playlist...
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Each array is read through the resource id given in the intent,
                                // and the four arrays go to expand in the same order.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageName = playlist.imageName;
                                // expand fills the expander from the arrays and build produces the
                                // new playlist; a cancel from onStartCommand during this call is
                                // caught by the check below.
                                expanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Check if cancelled during expansion, just stop
                    if (expander != null && expander.isCancelled()) {
                        // The id saved before expansion is used because the expander may not have
                        // produced a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the playlist to the service
                        AudioService.onPlaylistExpanded(expanded);
                        // Broadcast playlist expanded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // We keep a currently opened (and expanded) playlist
                        currentPlaylist = expanded;    // Keep as currently opened playlist
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                        // If asked to save, just save expanded playlist here.....
                        if (andSave) {
                            // Saving runs after the expanded broadcast, so receivers see EXPANDED
                            // before SAVED or the saving error.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and reports ERROR_SAVING when there is no
                // current playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts as true so that every path that does not reach a successful save, including
        // rejected arguments and IOException, ends in ERROR_SAVING.
        boolean error = true;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a new playlist file object from the playlist object
            loader = new Playlist.PlaylistFile(playlist);
            // Now, just save the loader!
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work at once instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel loader
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistLoadState.CANCELLED;
            }
            // Cancel expander
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed on to the superclass below, so it also reaches
            // onHandleIntent, which does nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Public and static so the static field initializers above can build names from it.
     */
    public static String getPackagePrefix() {
        return "com.example.hindi.Audioplayer_1603536307_7e379b04cc.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
