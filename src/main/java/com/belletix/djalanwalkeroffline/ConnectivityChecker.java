/*
 * Answers network and storage questions from static code. It reaches the running Application by
 * reflection on ActivityThread and asks ConnectivityManager for the active network. Whenever no
 * context, manager or network is found, the checks report false.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the device state for callers that hold no Context. The running application is
 * found through ActivityThread.currentApplication().
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * The running application, or null before it exists.
     */
    static Context getApplicationContext() {
        try {
            // currentApplication is static, so invoke gets null as its target; any reflection
            // failure yields null, which the network checks treat as offline.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = getApplicationContext();
        // A missing context or missing manager becomes a null network, so callers see "not
        // connected" instead of an exception.
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when a network is connected, so a download can start now.
     */
    public static boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /**
     * True when a network is connected or connecting.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * True when the external storage that holds the audio cache is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
