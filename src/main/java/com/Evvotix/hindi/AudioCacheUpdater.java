package com.Evvotix.hindi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Evvotix.hindi.CacheItem.Status;

import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks the item KEY saved and DOWNLOADED in the cache named
 * AUDIO_CACHE_FILENAME, a cache that need not be the service's current one, writes that cache to its
 * file, and broadcasts SAVED, or ERROR when it cannot, with the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        final String filename = intent.getStringExtra("com.example.hindi.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.hindi.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null == map) {
                // When no map is registered under the name, the file is read, or a new map is
                // made. This lets the update work while the service holds another cache. A new map
                // written here holds only this key.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The flag is set before the status, so a status listener already sees the item as
            // saved.
            map.setFlag(key, true);
            map.setStatus(key, Status.DOWNLOADED);
            // The whole map is written, not just this item.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            // A read or write failure leaves the result as ERROR.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.hindi.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
