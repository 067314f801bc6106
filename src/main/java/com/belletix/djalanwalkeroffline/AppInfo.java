/*
 * Derives the station id from the application's label resource and turns an id back into its
 * string, both read fresh from the given Context each time.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;

/**
 * The station is the app itself: its id is the string resource of the app's label, and its name
 * is what the screens share when they have no track to describe.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
