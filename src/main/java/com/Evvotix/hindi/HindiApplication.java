package com.Evvotix.hindi;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context to the helpers that have no context of their own
 * (ConnectivityHelper and the cache map's directory).
 */
public class HindiApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so they can all use
        // getContext.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
