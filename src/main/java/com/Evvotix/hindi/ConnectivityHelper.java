package com.Evvotix.hindi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    /**
     * @return True if the active network is connected, false if there is none or it is not.
     */
    static boolean isConnected() {
        // Uses the application context, so HindiApplication must have been created first.
        ConnectivityManager connectivityManager = (ConnectivityManager) HindiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return null != networkInfo && networkInfo.isConnected();
    }
}
