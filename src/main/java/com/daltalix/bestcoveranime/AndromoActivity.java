/*
 * Gives every screen of the app a shared lifecycle: onCreate lets the subclass install its layout,
 * then hides the support action bar when the subclass turns the toolbar off. onPostCreate resolves
 * the theme's toolbar colours and passes them down once the views exist. Subclasses answer a set
 * of abstract questions about themselves. ParentChecker uses one of them,
 * getParentClassNamesArray, to test whether any parent screen is declared in this app.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the layout through the subclass's setContentView()
 * hook; the toolbar is the action bar of the AppCompat theme. Once the subclass has built its
 * views, onToolbarSwatchReady gets the toolbar colours of the theme. No Up arrow is shown.
 */
public abstract class AndromoActivity
    extends AppCompatActivity
{
    /**
     * Tells whether a parent screen of an activity is part of this app.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * True if one of the parent classes the activity names (getParentClassNamesArray) is an
         * activity of this app. The style names the look of the parent screens; there is only
         * one here, so it does not narrow the search.
         */
        public boolean isReachable(Context context, String style)
        {
            // Any other context has no parent list to ask, so it counts as unreachable; an empty
            // list also ends in false.
            if (context instanceof AndromoActivity)
            {
                for (String className : ((AndromoActivity) context).getParentClassNamesArray())
                {
                    // setClassName(context, ...) takes the package from the context, so only
                    // classes of this app are looked for. resolveActivity with no flags gives null
                    // when no such activity is declared, and the loop stops at the first one that
                    // resolves.
                    Intent intent = new Intent().setClassName(context, className);
                    if (context.getPackageManager().resolveActivity(intent, 0) != null)
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate and before getSupportActionBar, so the subclass's layout is in
        // place before the action bar is looked at.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then there is nothing to hide.
        if (actionBar != null && !isToolbarEnabled())
        {
            actionBar.hide();
        }
    }

    /**
     * Hands the theme's toolbar colours to the subclass once its onCreate has built the views:
     * the primary colour as tint, and the text colour of R.attr.toolbar_theme (-1 when the theme
     * sets none).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // A result of 0 is taken as no toolbar theme, and the text colour becomes -1 instead of a
        // colour read from a themed context.
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
            toolbarTheme != 0 ?
            ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme)) : -1);
    }

    /**
     * Sets the title of the toolbar.
     */
    protected void setToolbarTitle(@StringRes int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Called by subclasses at the end of their onCreateOptionsMenu. The base screen adds no
     * items of its own, so addBaseItems changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        // The platform's default returns true, so the menu is shown whatever addBaseItems says.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads an ad that was held back; subclasses load theirs after calling this. The base shows
     * no ad of its own.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Sets the layout (setContentView(int)); called from onCreate before any view is looked up.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar colours: a tint for the controls' background and a text colour, each
     * -1 when the theme gives none.
     */
    protected abstract void onToolbarSwatchReady(int tintColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True if the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens this one is reached from.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * True if a parent screen exists in this app.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the toolbar.
     */
    protected abstract boolean isToolbarEnabled();
}
