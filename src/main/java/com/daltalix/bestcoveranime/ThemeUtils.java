/*
 * Static helpers that read values out of a context's theme. resolveColor is the base of the two
 * colour helpers, and its -1 result for an unset attribute is the sentinel that getSecondaryColor
 * checks for. resolveThemeRes and getThemeContext can be combined to apply a theme that an
 * attribute names.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme resources from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The colour a theme attribute holds (a colour value or a colour resource); -1 when the
     * theme does not set it.
     */
    public static int resolveColor(Context context, int attr)
    {
        // The TypedArray comes from a pool, so recycle runs once the colour is read; -1 equals
        // 0xFFFFFFFF, opaque white, so an opaque white attribute reads the same as an unset one.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute refers to, such as the theme of R.attr.toolbar_theme;
     * 0 when the attribute is not set.
     */
    public static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so resourceId names
        // the resource that the attribute ends at; a false result means the theme lacks the
        // attribute.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context getThemeContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme; -1 when the theme sets none.
     */
    public static int getPrimaryColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour with the transparency of the theme's secondary text colour, as used for
     * controls that are off; the primary colour itself when the theme sets no secondary colour.
     */
    public static int getSecondaryColor(Context context, int primaryColor)
    {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        // This uses the same -1 sentinel, so an unset secondary colour returns the primary colour
        // unchanged, alpha included.
        if (secondary == -1)
        {
            return primaryColor;
        }
        // This keeps the alpha byte of the secondary colour and the RGB of the primary: secondary
        // 0x8A000000 with primary 0xFF336699 gives 0x8A336699.
        return (secondary & 0xFF000000) | (primaryColor & 0x00FFFFFF);
    }
}
