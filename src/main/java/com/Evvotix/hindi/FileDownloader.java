/*
 * Fetches a URL over HTTP into a temporary file beside the target path and renames it onto the
 * target once the whole body is written, reporting each stage by local broadcast. Requests run one
 * at a time on the IntentService worker thread; a non-2xx code, a refused content type, a read or
 * write failure or a failed rename all end in ERROR, with the temp file removed.
 */
package com.Evvotix.hindi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, writing the partial file at the temp path the cache map gives and
 * moving it into place when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each
 * carrying the request's extras back.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here, not in the constructor, because the service has no usable context until it
        // is created.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every reply copies all of the request's extras, so a receiver can tell which download it is
     * about by FROM_URI or TO_PATH.
     */
    private Intent reply(String action, Intent request) {
        return new Intent("com.example.hindi.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String toPath = intent.getStringExtra("com.example.hindi.extra.TO_PATH");
        // Example: a TO_PATH of audio/word.mp3 downloads into audio/word.mp3.part.
        final File tempFile = new File(AudioCacheMap.toTempPath(toPath));
        localBroadcastManager.sendBroadcast(reply("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.hindi.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.hindi.extra.ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            // Example: a 404 throws here and ends in ERROR with a message beginning HTTP 404.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.example.hindi.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // is checked as text/html; a missing header or a missing list skips the check.
            if (null != contentType && null != badMimeTypes && badMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // Is -1 when the server sends no length, and TOTAL_BYTES then carries that -1.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                // Stops when read returns -1; one PROGRESS broadcast goes out per chunk read, each
                // at most 8192 bytes, carrying the running total.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    localBroadcastManager.sendBroadcast(reply("PROGRESS", intent)
                            .putExtra("com.example.hindi.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.hindi.extra.TOTAL_BYTES", total));
                }
            }
            // Runs only after the try block has closed both streams, so the file is complete when
            // it is moved.
            if (!tempFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + tempFile + " to " + toPath);
            }
            localBroadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            // Also removes a complete temp file whose rename failed.
            tempFile.delete();
            localBroadcastManager.sendBroadcast(reply("ERROR", intent)
                    .putExtra("com.example.hindi.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
