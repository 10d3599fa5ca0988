/*
 * Small static helpers that read the theme's accent colour and the application label from a
 * context; the class cannot be instantiated.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;

/**
 * The app's accent colour and name.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /**
     * The accent colour of the context's theme (R.attr.colorAccent); -1 when the theme sets none.
     */
    public static int getAccentColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name as plain text. The accent colour is what a styled name would be drawn in;
     * plain text carries no colour, so it does not change the result.
     */
    public static String getAppName(Context context, int accentColor)
    {
        // loadLabel falls back to the package name when the manifest gives the application no
        // label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
