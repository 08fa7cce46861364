/*
 * Starts MainActivity under Robolectric, with a test AudioCacheService handed to the activity's
 * bind request. It then checks that the content grid uses ColumnGridLayoutManager and that the
 * activity started the cache service and the playlist loader. It also checks that the activity
 * selected its cache on the bound service and unbinds when destroyed.
 */
package com.Evvotix.hindi;

import static com.Evvotix.hindi.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheGridAndSetsTheServicesGoing() throws Exception {
        TestSupport.freshBroadcastManager();
        ShadowApplication application = shadowOf((Application) app());
        AudioCacheService service = TestSupport.cacheService();
        // Robolectric answers bindService for this component with the test service's binder, so
        // the activity works with the same instance the test inspects.
        application.setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), service.onBind(null));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Running queued main-looper work delivers the bind callback and the requests it triggers
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(((RecyclerView) content.getChildAt(0)).getLayoutManager() instanceof ColumnGridLayoutManager);
        List<String> started = new ArrayList<>();
        // Drains the queue of started services, recording each as action, class and playlist
        // filename extra; the extra reads as null when absent, as in the cache START intent.
        for (Intent next = application.getNextStartedService(); null != next; next = application.getNextStartedService()) {
            started.add(next.getAction() + " " + next.getComponent().getClassName() + " " + next.getStringExtra("com.example.hindi.PlaylistManager.extra.FILENAME"));
        }
        assertTrue(started.toString(), started.contains("com.example.hindi.AudioCache.action.START " + AudioCacheService.class.getName() + " null"));
        assertTrue(started.toString(), started.contains(PlaylistManager.getPackagePrefix() + "action.LOAD "
                + PlaylistManager.class.getName() + " " + MainActivity.PLAYLIST_NAME));
        assertEquals(1, application.getBoundServiceConnections().size());
        // The bound service's current file name shows which cache the activity selected.
        assertEquals(MainActivity.CACHE_NAME, service.currentFileName);

        // Destroying the activity must release its single binding.
        controller.destroy();
        assertTrue(application.getBoundServiceConnections().isEmpty());
    }
}
