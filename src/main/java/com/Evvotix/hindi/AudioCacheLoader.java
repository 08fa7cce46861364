package com.Evvotix.hindi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with AudioCacheService under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the app's private cache file of the given name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The new map has the default capacity. When the file holds more items than that, readFrom
        // drops the earliest items read, and the saved files of those items are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // When there is no file, FILE_NOT_FOUND is sent and no cache is registered under the name.
        if (getFileStreamPath(filename).exists()) {
            try {
                // The map is registered only after the whole file has been read, so a read that
                // fails leaves the old registration in place.
                AudioCacheService.registerCache(filename, read(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The request's extras, FILENAME included, come back on the reply so a receiver can match
        // it to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.hindi.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
