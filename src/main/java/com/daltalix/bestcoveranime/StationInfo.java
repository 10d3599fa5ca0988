/*
 * Finds the station's name from the app label, through its string resource when there is one and
 * otherwise through the package manager.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;

/**
 * The station this app plays: its name is the app's label, named by a string resource.
 */
public final class StationInfo
{
    private StationInfo()
    {
    }

    /**
     * The id of the string resource naming the station (the app label's); 0 when the label is
     * not a resource.
     */
    public static int loadStationId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The station name, which the share text falls back to.
     */
    public static String getStationName(Context context, int stationId)
    {
        // loadStationId gives 0 when the label is plain text, and that case skips getString here.
        if (stationId > 0)
        {
            return context.getString(stationId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
