package com.Evvotix.hindi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app's services as the system would, and records their local broadcasts. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * LocalBroadcastManager is one instance a process, and a test's process outlives its
     * application: each test starts with a new one, so that no earlier test's receiver answers.
     */
    static void freshBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so there is no receiver object; the next getInstance builds a
        // manager for the current application.
        instance.set(null, null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static AudioCacheService cacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** A service that has selected the named cache, once the loader answered. */
    static AudioCacheService selected(String name) throws Exception {
        AudioCacheService service = cacheService();
        // Recorded before selecting so a quick reply is not missed; LOADED and ERROR alike end the
        // wait.
        final List<Intent> replies = record("com.example.hindi.AudioCache.broadcast.LOADED", "com.example.hindi.AudioCache.broadcast.ERROR");
        service.selectCache(name, false);
        runUntil(() -> !replies.isEmpty());
        return service;
    }

    /** The local broadcasts of the given actions, from now on. */
    static List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        // The receiver stays registered until freshBroadcastManager drops the manager.
        return intents;
    }

    /** The recorded broadcasts of one action. */
    static List<Intent> of(List<Intent> intents, String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Starts each service that was asked to start, and idles every looper, until done holds.
     */
    @SuppressWarnings("unchecked")
    static void runUntil(BooleanSupplier done) throws Exception {
        // Ten seconds of wall-clock time; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (null != next) {
                // The intent must name its component, as the app's explicit intents do; each start
                // gets a new service instance.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            }
            // Background loopers idle first, so what they post to the main looper is delivered in
            // the same pass.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (null == next) {
                // Sleeps only when nothing was started, giving real threads time without slowing a
                // queue of starts.
                Thread.sleep(5);
            }
        }
    }
}
