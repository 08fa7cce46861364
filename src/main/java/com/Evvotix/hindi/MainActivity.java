/*
 * Builds a grid view as the screen, keeps the audio cache service both started and bound, selects
 * the cache named audio_cache once bound, and asks the playlist manager to load the playlist named
 * playlist.
 */
package com.Evvotix.hindi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;

/**
 * The launcher: shows the grid, starts and binds the audio cache service, selects the app's
 * cache, and starts loading the playlist.
 */
public class MainActivity extends Activity {

    static final String CACHE_NAME = "audio_cache";
    static final String PLAYLIST_NAME = "playlist";

    /**
     * Selection waits for the connection because the service object is only reachable through the
     * binder, and the cast holds only when the service's onBind returns a ServiceBinder.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService().selectCache(CACHE_NAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        setContentView(grid);

        Intent cacheIntent = new Intent("com.example.hindi.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting as well as binding keeps the service running after onDestroy unbinds it.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_NAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bind in onCreate so the connection is not left registered after the
        // activity is gone.
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
