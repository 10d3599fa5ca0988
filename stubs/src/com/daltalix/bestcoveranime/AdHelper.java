/*
 * Both methods have empty bodies and ignore their arguments.
 */
package com.daltalix.bestcoveranime;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this program: it shows no ad. The screens
 * call it where the real service would fill their ad layout.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would load an ad into the layout; the stand-in leaves the layout empty.
     */
    public static void loadInto(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would resume the ad after the screen comes back; the stand-in has none.
     */
    public static void resume()
    {
    }
}
