/*
 * Drains Robolectric's queue of started-service intents, creating each Service once and reusing
 * it, while each IntentService is built, run and destroyed per intent. serve() idles the main
 * looper between intents so broadcasts and posted work land in order, and waitFor repeats serve
 * for work finished on background threads. startApp builds the launcher activity, then serves what
 * it started.
 */
package com.mp3.lagu.lawas.malaysia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Android host's part under Robolectric: hands each started service its intent (a
 * started Service lives on, an IntentService handles one intent and goes) and delivers the
 * broadcasts. Its test runs the app as the README says: mvn test -Dtest=AppHost
 * (-Dtap=N downloads track N, -Dinfo=N long-presses it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    /**
     * One instance per service class, kept across serve calls so later intents reach the same
     * object and its state; a new AppHost starts with none.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared across all services, so start ids run 1, 2, 3 in the order intents are served.
     */
    private int startId;

    // runs every started service until none is left, delivering the broadcasts in between
    @SuppressWarnings("unchecked")
    void serve() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        // Idling first runs anything already posted to the main thread, such as startService calls
        // made by the activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes the intent from the queue, and intents started while handling one join
        // the queue, so the loop ends only when no service start is pending.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // The intent must name an explicit component; its class decides which path runs.
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls))
            {
                Robolectric.buildIntentService((Class<IntentService>)cls, intent).create().handleIntent().destroy();
            }
            else
            {
                Service service = services.get(cls);
                if (service == null)
                {
                    service = Robolectric.buildService((Class<Service>)cls).create().get();
                    services.put(cls, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idling after each intent delivers the broadcasts and posted results it caused before
            // the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // for work on other threads: serves and waits until the condition holds
    void waitFor(final BooleanSupplier condition) throws Exception
    {
        // A ten-second deadline, polled every 10 ms with a serve between checks so intents started
        // by other threads also run.
        final long end = System.currentTimeMillis() + 10000;
        serve();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            serve();
        }
    }

    <T extends Service> T service(final Class<T> cls)
    {
        // null when no instance of that class has been started through this host.
        return cls.cast(services.get(cls));
    }

    ActivityController<Audio314013> startApp() throws Exception
    {
        // setup() takes the activity through create, start and resume, after which serve runs the
        // services it started.
        final ActivityController<Audio314013> app = Robolectric.buildActivity(Audio314013.class).setup();
        serve();
        return app;
    }

    static ListView trackList(final Audio314013 activity)
    {
        return activity.findViewById(R.id.tracks);
    }

    // the texts that dialog 2 lists under its title
    static List<String> trackInfoFields(final Dialog dialog)
    {
        final List<String> fields = new ArrayList<>();
        // Searches the dialog's decor view depth-first for the first ListView; with none the
        // result is empty.
        final ListView list = findListView(dialog.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getCount(); i++)
        {
            fields.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return fields;
    }

    private static ListView findListView(final View view)
    {
        if (view instanceof ListView)
        {
            return (ListView)view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            final ListView found = findListView(((ViewGroup)view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception
    {
        ActivityController<Audio314013> app = startApp();
        final ListView list = trackList(app.get());
        System.out.println("Main screen, " + list.getCount() + " tracks:");
        for (int i = 0; i < list.getCount(); i++)
        {
            System.out.println("  " + i + ": " + list.getItemAtPosition(i));
        }
        // tap and info are read from system properties such as -Dtap=N; each is a list position
        // parsed as int.
        final String tap = System.getProperty("tap");
        if (tap != null)
        {
            System.out.println("Tap on " + tap + ": " + tap(list, Integer.parseInt(tap)));
        }
        final String info = System.getProperty("info");
        if (info != null)
        {
            final Audio314013 activity = app.get();
            final int toasts = ShadowToast.shownToastCount();
            // The long-press listener is called directly with a null view, the position and id 0.
            list.getOnItemLongClickListener().onItemLongClick(list, null, Integer.parseInt(info), 0);
            // Either the track-info dialog or a new toast ends the wait, so a failure is printed
            // as the toast's text.
            waitFor(() -> activity.showingTrackInfo || ShadowToast.shownToastCount() > toasts);
            System.out.println("Long press on " + info + ": " + (activity.showingTrackInfo
                    ? shadowOf(ShadowDialog.getLatestDialog()).getTitle() + " " + trackInfoFields(ShadowDialog.getLatestDialog())
                    : ShadowToast.getTextOfLatestToast()));
        }

        // the app goes away and is started again
        app.pause().stop().destroy();
        // Serving after destroy runs any service the closing activity started before the app is
        // built again.
        serve();
        app = startApp();
        System.out.println("Started again: playlist " + Audio314013_PlaylistManager.readStatus(app.get())
                           + ", " + trackList(app.get()).getCount() + " tracks");
        if (tap != null)
        {
            System.out.println("Tap on " + tap + ": " + tap(trackList(app.get()), Integer.parseInt(tap)));
        }
    }

    private String tap(final ListView list, final int position) throws Exception
    {
        // The toast count taken before the click lets the wait detect the toast this tap causes.
        final int toasts = ShadowToast.shownToastCount();
        list.performItemClick(null, position, 0);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }
}
