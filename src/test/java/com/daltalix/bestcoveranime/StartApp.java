/*
 * Builds each launcher activity of this package in turn and lets the shared ScreenHost run. It
 * then lays out the window's decor view and draws it into a bitmap. The picture is saved as a PNG;
 * the title and every visible, non-empty text go to a text file. Both files are named after the
 * class's simple name.
 */
package com.daltalix.bestcoveranime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;

/**
 * Starts the app in its host, Robolectric: every launcher screen of the manifest is opened as
 * the launcher opens it, and what it shows is left in target/screens as NAME.png and NAME.txt
 * (its visible text). Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        ScreenHost host = new ScreenHost();
        File dir = new File("target/screens");
        dir.mkdirs();
        // setPackage limits the query to this app's own launcher activities. The copy made below
        // keeps the action and category, so each screen starts with an intent like the launcher's.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens =
            RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens)
        {
            String name = screen.activityInfo.name;
            Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, name);
            // asSubclass throws ClassCastException if a matched class is not an Activity. setup
            // takes the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            host.run(5000);
            View root = activity.getWindow().getDecorView();
            // Measuring with EXACTLY at the window's current size and then laying out at that size
            // lays the tree out again after host.run, so draw paints its latest state.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // For com.daltalix.bestcoveranime.Audio517264 this gives Audio517264. A name with no
            // dot gives the whole name, since lastIndexOf returns -1.
            String simpleName = name.substring(name.lastIndexOf('.') + 1);
            try (FileOutputStream out = new FileOutputStream(new File(dir, simpleName + ".png")))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder text = new StringBuilder(activity.getTitle() + "\n");
            collectText(root, text);
            try (FileWriter out = new FileWriter(new File(dir, simpleName + ".txt")))
            {
                out.write(text.toString());
            }
        }
    }

    /**
     * Walks the tree depth first, in child order. An INVISIBLE or GONE view ends the walk for its
     * whole subtree. Button extends TextView, so button labels are collected too.
     */
    private static void collectText(View view, StringBuilder text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
