/*
 * Stands in for the parts of Android that Robolectric leaves to the test. Each constructor resets
 * static state as a new process would, starts the stub stream server, gives every MediaPlayer
 * source a 30-second duration, and binds the real AudioCacheService and AudioService. The services
 * map keeps one instance per class, so the service a screen binds, the one started intents reach,
 * and the one a test inspects are the same object. The tests call run instead of waiting in real
 * time: it feeds started intents to onStartCommand and idles the main looper until the app stays
 * quiet. The static helpers lay out the track list and build a row's context menu the way a long
 * press would.
 */
package com.daltalix.bestcoveranime;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StreamServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, as Android itself would do it: the stub
 * server for the remote tracks, the real services handed to bindService, the intents given to
 * startService delivered to the services, and media info for each MediaPlayer data source.
 */
final class ScreenHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name and filled on first request by service.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Passed to onStartCommand and incremented for every delivered intent, starting at 1.
     */
    private int startId = 1;

    ScreenHost() throws Exception
    {
        // A new process: no broadcast manager holding the receivers of an earlier test, no cache
        // maps and playlists kept in static fields.
        forget(LocalBroadcastManager.class, "mInstance");
        forget(AudioCacheService.class, "cacheMaps");
        Audio517264_PlaylistManager.setCurrentPlaylist(null);
        Audio517270_PlaylistManager.setCurrentPlaylist(null);
        StreamServer.start();
        // Every data source reports a duration of 30000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // bindService with this exact intent hands back the cache service's binder; onBind runs
        // once, here.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
            cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        // AudioService is matched by component name instead, so any intent aimed at it binds this
        // instance.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * Uses reflection to set a private static field to null; throws if the field does not exist.
     */
    private static void forget(Class<?> owner, String staticField) throws Exception
    {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The one instance of a service class, created the first time it is asked for. */
    <T extends Service> T service(Class<T> serviceClass)
    {
        Service service = services.get(serviceClass.getName());
        if (service == null)
        {
            // Robolectric creates the service and calls onCreate before it is stored.
            service = Robolectric.setupService(serviceClass);
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Delivers every started intent to its service and lets the main looper and the services'
     * worker threads run until nothing more happens for a while (at most the given time).
     */
    void run(long maxMillis) throws Exception
    {
        // Stops at the deadline, or once 300 ms pass with no started intent and no pending
        // main-looper task. For example, run(500) on an idle app returns after about 300 ms.
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300)
        {
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null)
            {
                // Any delivered intent counts as activity and restarts the quiet window.
                quietSince = System.currentTimeMillis();
                // Robolectric lists the intents of bindService among the started ones; Android
                // starts nothing for them.
                if (new Intent(app, AudioCacheService.class).filterEquals(intent)
                    || (intent.getAction() != null && intent.getAction().endsWith(".audio.action.START")))
                {
                    continue;
                }
                // The service class is taken from the intent's explicit component, so started
                // intents must name one.
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, startId++);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                quietSince = System.currentTimeMillis();
                // Runs everything queued on the main looper, including local broadcasts and
                // results posted by worker threads.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The pause gives the services' own threads time to post work before the next check.
            Thread.sleep(20);
        }
    }

    /** Lets the host run until the condition holds (at most 10 s), and asserts that it does. */
    void runUntil(Callable<Boolean> condition) throws Exception
    {
        // At most 20 runs of up to 500 ms, about 10 s, checking the condition between runs.
        for (int i = 0; i < 20 && !condition.call(); i++)
        {
            run(500);
        }
        assertTrue(condition.call());
    }

    /** A row of the screen's track list, laid out as on a 720 x 1600 screen. */
    static View row(Activity screen, int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out with exact sizes makes RecyclerView create view holders;
        // without it the lookup below finds none and throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1600);
        // A position past the visible rows has no holder, and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu of a row, built as a long press builds it. */
    static Menu contextMenu(Activity screen, int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own context menu listener fills the builder, as it would on a long press.
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The menu's entry with this title, or null. */
    static MenuItem entry(Menu menu, CharSequence title)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            // Titles are compared as strings, so styled text still matches plain text.
            if (title.toString().equals(menu.getItem(i).getTitle().toString()))
            {
                return menu.getItem(i);
            }
        }
        // Null when no entry has this title, which lets a test check that an entry is absent.
        return null;
    }
}
