/*
 * Keeps an in-memory map of downloaded audio items for the selected cache file and drives the
 * helper services that load it, save it, download items into it and update it. Every result is
 * reported as a local broadcast. Requests arrive as onStartCommand actions or as calls from bound
 * clients such as download and deleteFile; each one starts another service with intent extras.
 * Four inner receivers, registered in onCreate, take that service's reply broadcasts and update
 * the map, the pending-download set and the foreground notification. A static registry shared
 * across instances hands cache maps around by file name, and savingFileName, loadingFileName and
 * pendingLoadFileName keep a load and a save of the same file from overlapping. onCreate must run
 * before any broadcast method, because it sets localBroadcastManager.
 */
package com.Evvotix.hindi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Evvotix.hindi.AudioCacheMap.CacheMapListener;
import com.Evvotix.hindi.CacheItem.Status;
import com.Evvotix.hindi.FileDeleteTask.DeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Set in onCreate. Every broadcast method and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional second listener. statusListener calls it after broadcasting each change. Nothing in
     * this class assigns it, so it stays null unless something else in the package sets it.
     */
    private StatusListener listener;

    /**
     * Name of the cache file that the current cacheMap belongs to. selectCache sets it. The
     * downloader and loader receivers compare incoming file names with it to decide whether a
     * reply concerns the map in memory. It is empty until a cache is selected.
     */
    String currentFileName = "";
    /**
     * A load request that arrived while the same file was being saved. The saver receiver replays
     * it through loadFile once that save ends, whether the save succeeded, was cancelled or
     * failed.
     */
    private String pendingLoadFileName = "";

    /**
     * Keys of downloads started here or announced as running. The set is created lazily and set
     * back to null when its last key is removed, so every reader must check for null first;
     * isPendingDownload does this.
     */
    private Set<String> pendingDownloads;

    /**
     * Both are wall-clock milliseconds, and both start at zero. The cache counts as modified while
     * the last activity is later than the last successful save, so a fresh service with no status
     * changes is not modified.
     */
    private long lastActivityTime;
    private long lastSavedTime;

    /**
     * Names of the files a loader or saver is working on, empty when idle. They stop a second
     * identical load or save from starting and let the receivers drop replies about other files.
     */
    private String loadingFileName, savingFileName;

    /**
     * Number of queued downloads that hold the service in the foreground. It is raised in
     * startForegroundNotification and lowered by the reply handlers.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and then reused, so each progress update edits the same
     * notification settings instead of starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Turns delete results reported by a cache map into broadcasts: DELETED on success, otherwise
     * ERROR with a localised message that includes the path.
     */
    private CacheMapListener cacheMapListener = new CacheMapListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if(result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This field initialiser runs before onCreate, so a map exists even before any cache file is
     * selected. onCreate replaces it only when it is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheMapListener);

    /**
     * Static, so every instance of this service shares one registry keyed by cache file name. It
     * is created lazily by registerCache as a concurrent map and is null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> caches;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Attached to whichever cache map becomes current. On each item status change it stamps
     * lastActivityTime, which makes isCacheModified true so the next saveCurrentCache writes the
     * map. It then broadcasts the key and the status name, and finally calls the optional
     * listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.hindi.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.hindi.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.hindi.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (null != listener) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each queued download posts the notification again under the same id, so repeated calls
     * refresh one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        // The counter rises once per call. It falls only in the DOWNLOADED, CANCELLED and ERROR
        // handlers, which clamp it at zero and stop the foreground state when it reaches zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the cache map in memory, associating it with the supplied file name.
     * The cache map can be retrieved later by calling getCache().
     * @param filename The name of the cache file
     * @param cache The cache map for that file
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. A null cache removes the name, so the same call both
        // registers and unregisters.
        if(null != filename && filename.length() > 0) {
            if (null == caches) {
                caches = new ConcurrentHashMap<>();
            }
            if(null != caches) {
                if (null != cache) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Creates an association with the supplied name in the preferences data stored in the supplied context,
     * noting that a cache with that name is known to be not found.
     * @param context The context
     * @param filename The name of the cache
     */
    private static void markNotFound(Context context, String filename) {
        if(null != filename && filename.length() > 0) {
            // The flag is stored under "notfound_" plus the name, in this service's private
            // preferences file. apply updates the in-memory preferences at once and writes them to
            // disk in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if(null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start an asynchronous operation to save the cache map with the supplied name.
     * @param filename The name of the cache map to save.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // Nothing starts without a non-empty name and a map, or while the same file is already
        // being saved. The saver intent carries only the file name, so the map is put in the
        // shared registry under that name first. Setting savingFileName before the start drops any
        // repeat request until the saver's reply clears it.
        if(null != filename && filename.length() > 0 && null != map && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saverIntent.putExtra("com.example.hindi.extra.FILENAME", filename);
            savingFileName = filename;
            // On newer platforms the started service must call startForeground soon after this. On
            // older ones ContextCompat falls back to a plain startService.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Obtain the cache map for the cache with the supplied name.
     * @param filename The name of the cache map to get.
     * @return Return the cache map, or null if a cache for this name has not been registered or cannot be retrieved.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        // Returns null for a null or empty name, and before anything has been registered, because
        // the registry only comes into being in registerCache.
        if(null != filename && filename.length() > 0 && null != caches) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Retrieves the default cache size.
     * @return The default cache size.
     */
    static int getDefaultCacheSize() {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Saves only when some status change has happened since the last successful save, and always
     * under currentFileName. It is called when the last active download ends and from onDestroy.
     */
    private void saveCurrentCache() {
        if (isCacheModified()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.hindi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.hindi.extra.FROM_URI", key);
        intent.putExtra("com.example.hindi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isCacheModified() {
        // Example: a status change at 5000 ms with the last save at 4000 ms gives true. Once the
        // saver reports SAVED, lastSavedTime moves later and this returns false until the next
        // status change.
        return (lastActivityTime > lastSavedTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily on the "audio_cache" channel that onCreate creates. It is ongoing and
        // alerts only once, so progress updates cannot be swiped away and do not sound again.
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // An ArraySet holds each key once. A key added both by download and again by the
        // DOWNLOADING broadcast therefore leaves a single entry.
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);

    }

    /**
     * Start an asynchronous operation to save the cache map with the supplied name.
     * @param filename The name of the cache map to save.
     */
    final void saveCache(String filename) {
        // Always saves the current in-memory map, under whatever name is given. A name other than
        // currentFileName also registers the current map under that name.
        startSaving(filename, cacheMap);
    }

    /**
     * Updates the progress of the cache item with the supplied key.
     * @param key The key of the cache item to update.
     * @param progress The new progress value.
     */
    public final void setItemProgress(String key, int progress) {
        // This setter and the ones below forward to the current map. After onDestroy, when the map
        // is null, calls are silently ignored.
        if (null != cacheMap) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Updates both the progress and the status of the cache item with the supplied key.
     * @param key The key of the cache item to update.
     * @param progress The new progress value.
     * @param status The new update status.
     */
    public final void setItemProgressAndStatus(String key, int progress, Status status) {
        if (null != cacheMap) cacheMap.setProgress(key, progress, status);
    }

    /**
     * Updates the status of the cache item with the supplied key.
     * @param key The key of the cache item to update.
     */
    public final void setItemStatus(String key, Status status) {
        if (null != cacheMap) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String key, String newPath) {
        Intent intent = new Intent();
        // Carries the source URI and the final path. It is sent both for downloads completed in
        // the current cache and for those completed through the updater.
        intent.setAction("com.example.hindi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.hindi.extra.FROM_URI", key);
        intent.putExtra("com.example.hindi.extra.TO_PATH", newPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void selectCache(String filename, boolean merge) {
        // With no map registered under the name, a fresh empty map becomes current at once and a
        // load is started. The loader's LOADED reply for that file calls back here with merge set;
        // if a different map is registered by then, the interim map is passed to its merge method
        // and it becomes current. With a map already registered, that map takes over both
        // listeners so its changes reach this service. In both paths currentFileName is set last.
        AudioCacheMap theCache = getCache(filename);
        if (null == theCache) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheMapListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            theCache.listener = cacheMapListener;
            theCache.statusListener = statusListener;
            if (merge && cacheMap != null && theCache != cacheMap) theCache.merge(cacheMap);
            cacheMap = theCache;
        }
        currentFileName = filename;
    }

    /**
     * Start an asynchronous operation to download the file with the supplied URI,
     * only if it is not already present.
     * @param uriString A string giving the URI to download from.
     * @param overwrite set to true to overwrite an existing file.
     *                  If false and the file exists, no download takes place.
     * @param autoplay Set to true if the audio should start when the download is complete.
     * @param autoplayIntent The intent to fire to start autoplay, or null if no autoplay is to take place.
     * @return True if the download was started, already pending or already present in the cache,
     * false otherwise.
     */
    public final boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once and starts nothing, so repeated requests do
        // not queue duplicates.
        if (isPendingDownload(uriString)) return true;
        boolean result = false;
        if(null != cacheMap && null != uriString && uriString.length() > 0) {
            // Without overwrite, an item the map reports as saved is reused only if its file is
            // still on disk. It is then marked READY and ALREADY_IN_CACHE is broadcast in place of
            // a download. A saved item whose file has gone falls through to a new download.
            if(!overwrite && cacheMap.isSaved(uriString)) {
                File targetFile;
                String toPath = cacheMap.getPath(uriString);
                targetFile = new File(toPath);
                if(targetFile.exists()) {
                    cacheMap.setStatus(uriString, Status.READY);
                    broadcastAlreadyInCache(uriString, toPath);
                    result = true;
                }
            }
            // When offline with nothing usable cached, the method returns false and leaves the
            // map, the counter and the pending set unchanged.
            if (!result && ConnectivityHelper.isConnected()) {
                // The foreground state is entered only for a download that is queued, so each
                // raise of the count has a reply that lowers it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(uriString, Status.QUEUED);
                // Creates the cache directory before the downloader needs it. When the directory
                // already exists, mkdirs just returns false.
                new File(cacheMap.getDirectory()).mkdirs();
                // The temporary path is recorded on the item, while the downloader gets the final
                // path as TO_PATH. The current cache file name and a timestamp go with the
                // request, so later replies can be matched to the cache in memory.
                String tempPath = cacheMap.getTempPath(uriString);
                cacheMap.setTempPath(uriString, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.hindi.extra.FROM_URI", uriString);
                downloadIntent.putExtra("com.example.hindi.extra.TO_PATH", cacheMap.getPath(uriString));
                downloadIntent.putExtra("com.example.hindi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.hindi.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.example.hindi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.hindi.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    downloadIntent.putExtra("com.example.hindi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.hindi.extra.OVERWRITE", overwrite);
                final ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.hindi.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloadIntent);
                // Recorded as pending only after the start. From then on, repeat calls return
                // early and the reply receivers lower activeDownloads for this key.
                addPendingDownload(uriString);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the directory in which this cache service places downloaded files.
     * @return The path of the cache directory, or an empty String if there is no cache map.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        // Without a map the result is an empty string, not null.
        if(null != cacheMap) {
            cacheDirectory = cacheMap.getDirectory();
        }
        return cacheDirectory;
    }

    /**
     * Start an asynchronous operation to load the cache map with the supplied name.
     * @param filename The name of the cache map to load.
     */
    final void loadFile(String filename) {
        // A null or empty name starts nothing, and a file that is already loading is not started
        // twice. Clearing pendingLoadFileName after starting keeps a deferred load from being
        // replayed a second time.
        if(null != filename && filename.equals(savingFileName)) {
            // A load of the file being saved waits. The saver's reply starts it.
            pendingLoadFileName = filename;
        } else if(null != filename && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.hindi.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            if(filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
        }
    }

    final void broadcastDeleted(String key, String path) {
        // Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so one receiver
        // can read both.
        Intent intent = new Intent();
        intent.setAction("com.example.hindi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.hindi.extra.FROM_URI", key);
        intent.putExtra("com.example.hindi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the item flag of the cache item with the supplied key.
     * @param key The key of the cache item to update.
     * @param flag True to set the flag, false to unset it.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (null != cacheMap) {
            cacheMap.setFlag(key, flag);
        }
    }


    final void broadcastError() {
        // A generic ERROR with an empty FILE extra and no message, for failures that are not tied
        // to one item.
        Intent intent = new Intent();
        intent.setAction("com.example.hindi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.hindi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.hindi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.hindi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.hindi.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String key) {
        // Null-safe: returns false for a null key and once the set has been dropped after
        // emptying.
        return (null != pendingDownloads && null != key && pendingDownloads.contains(key));
    }

    /**
     * Start an asynchronous operation to download the file with the supplied URI,
     * only if it is not already present.
     * @param uriString A string giving the URI to download from.
     * @return True if the download was started, already pending or already present in the cache,
     * false otherwise.
     */
    public final boolean downloadFile(String uriString) {
        // Shorthand for download with no overwrite, no autoplay and no autoplay intent.
        return download(uriString, false, false, null);
    }

    /**
     * Start an asynchronous operation to delete the file with the supplied URI.
     * @param uriString A string giving the URI of the file to delete.
     * @return True if the item is saved in the cache and its deletion was handled, false otherwise.
     */
    public final boolean deleteFile(String uriString) {
        boolean result = false;
        // Offline, or for an item the map does not report as saved, nothing happens and false is
        // returned.
        if (null != cacheMap && null != uriString && uriString.length() > 0 && ConnectivityHelper.isConnected()
                && cacheMap.isSaved(uriString)) {
            final String path = cacheMap.getPath(uriString);
            if (null != path && path.length() > 0) {
                final String fileName = uriString;
                File targetFile = new File(path);
                // An existing file is deleted by a FileDeleteTask. The item is unflagged and set
                // to READY only after that succeeds; a failure broadcasts an error and leaves the
                // item as it was. When the file is already gone, the item is reset at once and no
                // broadcast is sent.
                if (targetFile.exists()) {
                    new FileDeleteTask(new DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cacheMap.setFlag(fileName, false);
                                cacheMap.setStatus(fileName, Status.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setFlag(fileName, false);
                    cacheMap.setStatus(fileName, Status.READY);
                }
            }
            // Returns true as soon as the request is handled, before any asynchronous deletion
            // finishes, and also when the stored path is empty.
            result = true;
        }
        return result;
    }

    /**
     * Retrieves the cache item corresponding to the supplied key.
     * @param key The key of the cache item to retrieve.
     * @return The CacheItem corresponding to this key, or an empty item if there is no cache map.
     */
    public final CacheItem getItem(String key) {
        if (null != cacheMap) {
            // Without a map, CacheItem.empty() is returned instead of null.
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Determine whether the key is present in the cache map.
     * @param key The key to check.
     * @return True if the key is present in the cache map linked to this instance, false otherwise.
     */
    public final boolean isItemLoaded(String key) {
        if (null != cacheMap) {
            return cacheMap.isLoaded(key);
        }
        return false;
    }

    /**
     * Determine whether the specified item has been successfully saved.
     * @param key The key of the item to check.
     * @return True if this is the case, false in any other case, e.g. if no item of this key exists in the current cache,
     * or the cache is null.
     */
    public final boolean isItemSaved(String key) {
        if (null != cacheMap) {
            return cacheMap.isSaved(key);
        }
        return false;
    }

    /**
     * Return the path of the item of the given key in the current cache map.
     * This item may or may not be saved.
     * @param key The key of the item whose path is required.
     * @return The path of that item, or an empty String if the current cache map is null.
     */
    public final String getItemPath(String key) {
        if (null != cacheMap) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Obtain the filename under which the item with the supplied key is saved.
     * @param key The key of the item whose filename is required.
     * @return The filename, or an empty String if the current cache map is null.
     */
    public final String getItemFilename(String key) {
        if (null != cacheMap) {
            return cacheMap.getFilename(key);
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.hindi.AudioCache.broadcast.LOADED");
        // Sent only after the loader's reply has been applied to the map, so receivers see the
        // loaded items.
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.hindi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Posts a message indicating that the specified name operation has been cancelled.
     * @param filename The name of the cache map that operation was working on.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.hindi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.hindi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's three outcomes. Only replies naming the file currently being saved
     * count; all others are dropped. Each counted outcome clears savingFileName and then starts
     * any load that was deferred while this file was saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.hindi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                if(null != filename && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSavedTime forward. After a cancel or an
                    // error the cache stays modified, so the next saveCurrentCache tries again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.hindi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.hindi.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if("com.example.hindi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                if(null != filename && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if("com.example.hindi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                if(null != filename && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(null != pendingLoadFileName && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles loader replies. A reply flagged MERGE_AND_DELETE concerns a secondary file to be
     * folded into the current cache; any other reply answers the request made by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.hindi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.hindi.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        // For a merge reply naming another file, the map registered under that
                        // name takes in the current map, becomes current and is re-registered
                        // under currentFileName. The source file is then deleted from app storage,
                        // marked not found and dropped from the registry. If no map is registered
                        // under that name, nothing changes and LOADED is not broadcast.
                        if (null != filename && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap tempCache = getCache(filename);
                            if (null != tempCache) {
                                tempCache.listener = cacheMapListener;
                                tempCache.statusListener = statusListener;
                                if (tempCache != cacheMap && null != cacheMap)
                                    tempCache.merge(cacheMap);
                                cacheMap = tempCache;
                                registerCache(currentFileName, cacheMap);

                                File tempFile = getFileStreamPath(filename);
                                final String tempPath = tempFile.getAbsolutePath();
                                if(tempFile.exists()) {
                                    new FileDeleteTask(new DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    }).execute(tempPath);
                                }
                                // This preference entry is written even though the file has just
                                // been read; FILE_NOT_FOUND merge replies below write the same
                                // entry.
                                markNotFound(AudioCacheService.this, filename);
                                if(null != filename && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED reply is applied only when it names the current file.
                        // selectCache with merge then adopts the map registered under that name.
                        // Any deferred load of the same file is cleared, since the data is now in
                        // memory.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.example.hindi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                if(null != filename && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("com.example.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                // FILE_NOT_FOUND for a merge source only records the name as not found. For an
                // ordinary load it becomes an ERROR broadcast, but only if it names the file being
                // loaded. ERROR replies for merge sources are ignored.
                if (intent.getBooleanExtra("com.example.hindi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(null != filename && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.example.hindi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.hindi.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles replies from the updater, which the downloader receiver starts for downloads that
     * belong to another cache file. SAVED fires any autoplay intent and broadcasts DOWNLOADED.
     * Only keys still pending here lower the download count; CANCELLED and ERROR change nothing
     * else.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.hindi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.KEY");
                if(null != key && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.hindi.extra.PATH");
                    if (intent.getBooleanExtra("com.example.hindi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.hindi.extra.AUTOPLAY_INTENT");
                        if(null != autoplayIntent) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as complete.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (null != pendingDownloads && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last active download ends, the current cache is saved if it
                        // changed and the notification is removed with the foreground state.
                        // Example: two queued downloads raise the count to 2. The first reply
                        // drops it to 1 and keeps the notification; the second reaches 0, saves
                        // and stops.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.hindi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if(null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.example.hindi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.KEY");
                if (null != key && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        if(null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches each downloader broadcast to the current cache, either by the cache file name
     * carried in the request or because the key is already in the current map. Each action is
     * checked with its own if statement, and a broadcast that matches neither way changes no state
     * here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentFilename = intent.getStringExtra("com.example.hindi.extra.AUDIO_CACHE_FILENAME");
            // False when the request named a different cache file or none at all.
            final boolean filenameIsCurrent = (null != intentFilename && intentFilename.equals(currentFileName));
            if("com.example.hindi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.FROM_URI");
                if (null != key && key.length() > 0 && (filenameIsCurrent || cacheMap.isLoaded(key))) {
                    final String toPath = intent.getStringExtra("com.example.hindi.extra.TO_PATH");
                    cacheMap.setStatus(key, Status.DOWNLOADING);
                    // The key is added to the pending set here as well, so a download announced
                    // only by this broadcast is still matched by the later replies that check
                    // isPendingDownload.
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.hindi.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.hindi.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.hindi.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.example.hindi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.FROM_URI");
                if(null != key && key.length() > 0) {
                    if(filenameIsCurrent || cacheMap.isLoaded(key)) {
                        final String newPath = intent.getStringExtra("com.example.hindi.extra.TO_PATH");
                        // The flag and the DOWNLOADED status are set on the current map before the
                        // broadcast, so listeners see the item already updated.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.hindi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.hindi.extra.AUTOPLAY_INTENT");
                            if(null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the key is removed from the set, because the removal
                        // would otherwise make isPendingDownload return false.
                        boolean wasPending = filenameIsCurrent || isPendingDownload(key);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, newPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested under another cache file is handed to the updater with
                    // the SET_DOWNLOADED action; its reply comes back to the updater receiver. A
                    // download that matched the current map only by key takes both paths.
                    if (!filenameIsCurrent) {
                        final String newPath = intent.getStringExtra("com.example.hindi.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && newPath != null && !newPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.hindi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            //Copy over extras from outermost intent.
                            if (null != intent) {
                                // putExtras copies every extra first. The three puts after it then
                                // overwrite any entries with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            //Replace/add specific extras:
                            updaterIntent.putExtra("com.example.hindi.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.example.hindi.extra.KEY", key);
                            updaterIntent.putExtra("com.example.hindi.extra.PATH", newPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if("com.example.hindi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.FROM_URI");
                if(null != key && key.length() > 0) {
                    if(filenameIsCurrent || cacheMap.isLoaded(key)) {
                        // Byte counts are cast to int for the progress bar. For example, 1500 of
                        // 3000 bytes draws the bar half full.
                        long progress = intent.getLongExtra("com.example.hindi.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.hindi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.hindi.extra.TO_PATH");
                        // The text shown is the part of TO_PATH after the last slash; a backslash
                        // is tried only when there is no forward slash. For example,
                        // "/data/cache/a.mp3" shows "a.mp3", a path with no separator is shown
                        // whole, and a missing path shows empty text.
                        String fileName = "";
                        if(null != toPath) {
                            fileName = toPath;
                            int slashPos = fileName.lastIndexOf('/');
                            if(slashPos < 0) {
                                slashPos = fileName.lastIndexOf('\\');
                            }
                            if(slashPos >= 0) {
                                slashPos++;
                                fileName = fileName.substring(slashPos);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // replaced in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("com.example.hindi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.FROM_URI");
                if(null != key && key.length() > 0) {
                    if (filenameIsCurrent || cacheMap.isLoaded(key)) {
                        // The status is set for any matching item. The count is lowered only when
                        // the request was for the current file or the key was pending.
                        cacheMap.setStatus(key, Status.CANCELLED);
                        if (filenameIsCurrent || isPendingDownload(key)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.example.hindi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.hindi.extra.FROM_URI");
                if(null != key && key.length() > 0) {
                    if (filenameIsCurrent || cacheMap.isLoaded(key)) {
                        cacheMap.setStatus(key, Status.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded with the key. Otherwise the
                        // generic error is sent, which carries no key.
                        String errorMessage = intent.getStringExtra("com.example.hindi.extra.ERROR_MESSAGE");
                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.hindi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.hindi.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.hindi.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);

                        } else {
                            broadcastError();
                        }
                        if (filenameIsCurrent || isPendingDownload(key)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, which is how clients
        // reach the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel on Android O and later, a usable
        // cache map with the status listener, and the four receivers. Each receiver is created and
        // registered only when its field is null. Registering the saver and loader receivers also
        // resets the matching in-progress name.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one in getNotificationBuilder. The channel is low
            // importance, hidden on the lock screen, and uses no badge, lights or vibration.
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if(null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheMapListener);
        }
        cacheMap.statusListener = statusListener;
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.hindi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.hindi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.hindi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.hindi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.hindi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(null == saverReceiver) {
            final IntentFilter filter = new IntentFilter("com.example.hindi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.hindi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.hindi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if(null == loaderReceiver) {
            final IntentFilter filter = new IntentFilter("com.example.hindi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.hindi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.hindi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.hindi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            final IntentFilter filter = new IntentFilter("com.example.hindi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.hindi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.hindi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply reaches the service during teardown. The
        // save that follows must run before cacheMap is set to null, because it reads that field.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (null != cacheMap) {
            // Detaching both listeners stops the map, which may stay in the static registry, from
            // calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFileName when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only
        // when a status change followed the last save. START and SET_ITEM do nothing beyond
        // starting the service.
        final String action = intent.getAction();
        if(action.equals("com.example.hindi.AudioCache.action.START")) {
        } else if(action.equals("com.example.hindi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
            if (null == filename || filename.length() == 0) {
                filename = currentFileName;
            }
            if(null != filename && filename.length() > 0) {
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.hindi.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isCacheModified()) {
                    saveCache(filename);
                }
            }
        } else if(action.equals("com.example.hindi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
            if (null == filename || filename.length() == 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if(action.equals("com.example.hindi.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.example.hindi.AudioCache.action.DOWNLOAD")) {
            // The results of download and deleteFile are ignored here; callers learn the outcome
            // only from the broadcasts.
            download(intent.getStringExtra("com.example.hindi.extra.FROM_URI"), intent.getBooleanExtra("com.example.hindi.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.hindi.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.hindi.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.example.hindi.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.example.hindi.extra.FROM_URI"));
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another start request arrives.
        return START_NOT_STICKY;
    }
}
