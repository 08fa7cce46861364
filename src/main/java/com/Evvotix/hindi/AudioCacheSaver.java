package com.Evvotix.hindi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they run in the foreground.
     */
    static Notification notification(Context context) {
        // The saver and the updater both use the same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of this name. A write that fails can leave the
        // file partly written.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, so the service is in the foreground while it writes.
        startForeground(R.id.audio_cache_notification, notification(this));
        final String filename = intent.getStringExtra("com.example.hindi.extra.FILENAME");
        // Only a map already registered with the service is written. Unlike the updater, the saver
        // never reads the file.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (null != map) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The request's extras come back on the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.hindi.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
