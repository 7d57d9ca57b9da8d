/*
 * Drives the app from its launcher activity under Robolectric, with AppHost running the services
 * it starts and a local HttpServer standing in for track and page hosts. The tests cover the
 * shipped playlist being saved on first start and loaded from file on the next, downloads reported
 * by toast, the long-press dialog, and track pages parsed into artist, album and year.
 */
package com.mp3.lagu.lawas.malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// the app started from its launcher activity, with AppHost playing the host's part
@RunWith(RobolectricTestRunner.class)
public class Audio314013Test
{
    /**
     * The album tag lists content before name, and the test expects all three values, so both
     * attribute orders are read.
     */
    private static final String DETAILS = "<html><head><meta name=\"artist\" content=\"A\">"
            + "<meta content=\"B\" name=\"album\"><meta name=\"year\" content=\"1970\"></head></html>";
    /**
     * A page with a title but no meta tags, which the app keeps as lastBadHtml.
     */
    private static final String PLAIN = "<html><head><title>T</title></head></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; url is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/details.html", "text/html", DETAILS);
        serve("/plain.html", "text/html", PLAIN);
        serve("/song.wav", "audio/x-wav", "RIFF");
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(final String path, final String type, final String body)
    {
        // Every registered path answers 200 with its fixed body; a path with no context gets
        // HttpServer's 404, which the missing-file checks rely on.
        server.createContext(path, exchange ->
        {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the exact byte length lets the client read the body to its end.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static List<String> titles(final Audio314013 activity)
    {
        final ListView list = AppHost.trackList(activity);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
        {
            titles.add((String)list.getItemAtPosition(i));
        }
        return titles;
    }

    @Test
    public void startListsTheShippedPlaylistAndLoadsItFromItsFileNextTime() throws Exception
    {
        final List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        ActivityController<Audio314013> started = host.startApp();
        // No playlist file exists on first start, so the shipped arrays are saved and the status
        // reads SAVED.
        assertEquals(LoadStatus.SAVED, Audio314013_PlaylistManager.readStatus(app));
        assertEquals(shipped, titles(started.get()));
        assertEquals(View.GONE, started.get().findViewById(R.id.progress).getVisibility());
        final View artwork = started.get().findViewById(R.id.artwork);
        assertTrue(artwork.getMeasuredHeight() > 0);
        // Width twice the height within one pixel, the 2:1 shape the artwork keeps.
        assertEquals(2 * artwork.getMeasuredHeight(), artwork.getMeasuredWidth(), 1);

        started.pause().stop().destroy();
        // Serving after destroy runs anything the closing activity started before the second
        // start.
        host.serve();
        started = host.startApp();
        // The second start finds the saved file, so the status is FRESH and the titles match the
        // shipped ones.
        assertEquals(LoadStatus.FRESH, Audio314013_PlaylistManager.readStatus(app));
        assertEquals(shipped, titles(started.get()));
    }

    @Test
    public void tapDownloadsTheTrackAndAToastSaysHowItWent() throws Exception
    {
        final Audio314013 activity = host.startApp().get();
        AppHost.trackList(activity).performItemClick(null, 1, 0);
        // Taking the intent off the queue keeps the host from fetching the shipped track's real
        // address.
        final Intent tap = shadowOf(app).getNextStartedService();
        assertEquals("com.mp3.lagu.lawas.malaysia.AudioCache.action.DOWNLOAD", tap.getAction());
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1],
                     tap.getStringExtra("com.mp3.lagu.lawas.malaysia.extra.FROM_URI"));

        // the same request for a track on this test's server
        activity.startService(tap.putExtra("com.mp3.lagu.lawas.malaysia.extra.FROM_URI", url + "/song.wav"));
        host.serve();
        assertEquals(app.getString(R.string.track_downloaded), ShadowToast.getTextOfLatestToast());

        activity.startService(tap.putExtra("com.mp3.lagu.lawas.malaysia.extra.FROM_URI", url + "/missing.wav"));
        host.serve();
        // missing.wav has no context, so the server's 404 appears in the toast text.
        assertEquals(app.getString(R.string.download_http_error, 404), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTracksTitleAndDescription() throws Exception
    {
        final Audio314013 activity = host.startApp().get();
        final ListView list = AppHost.trackList(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Idling the main looper shows the dialog without any service work.
        shadowOf(Looper.getMainLooper()).idle();

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo);
        // Track 0's title and description come from the shipped playlist resources.
        assertEquals("Song One", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("A short tone in A"), AppHost.trackInfoFields(dialog));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void trackPageGivesItsDetailsOrAnError() throws Exception
    {
        final Audio314013 activity = host.startApp().get();

        // A track of type page first shows a progress dialog and fetches the page off the main
        // thread, hence waitFor.
        activity.showTrackInfo(new AudioItem(url + "/details.html", "Title", "About", "page"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.waitFor(() -> activity.showingTrackInfo);
        // Artist, album and year lines come before the description.
        assertEquals(Arrays.asList("Artist: A", "Album: B", "Year: 1970", "About"),
                     AppHost.trackInfoFields(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // HTML without details: title and description only, and the page kept as bad HTML
        activity.showTrackInfo(new AudioItem(url + "/plain.html", "Title", "About", "page"));
        host.waitFor(() -> activity.showingTrackInfo);
        assertEquals(Arrays.asList("About"), AppHost.trackInfoFields(ShadowDialog.getLatestDialog()));
        assertEquals(PLAIN, activity.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        activity.showTrackInfo(new AudioItem(url + "/missing.html", "Title", "About", "page"));
        // No earlier step in this test showed a toast, so a count of 1 means the error toast for
        // the 404.
        host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }
}
