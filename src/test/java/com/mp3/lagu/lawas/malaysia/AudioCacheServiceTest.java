/*
 * Exercises AudioCacheService through real intents: setUp loads the cache, then tests save and
 * reload it, download from a local HttpServer, delete cached files and listen through the bound
 * store. Results are checked by the broadcasts the service sends, whose list grows through each
 * test, and by the service object AppHost keeps, so later calls see the state earlier ones left.
 */
package com.mp3.lagu.lawas.malaysia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// AudioCacheService and the services it starts, run by AppHost as the Android host runs them
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String ACTION = "com.mp3.lagu.lawas.malaysia.AudioCache.action.";
    private static final String BROADCAST = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.";
    private static final String FROM_URI = "com.mp3.lagu.lawas.malaysia.extra.FROM_URI";
    /**
     * Eight bytes starting with RIFF; the download test compares the cached file with them byte
     * for byte.
     */
    private static final byte[] SONG = {'R', 'I', 'F', 'F', 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * One entry per request to the song, so its size counts how many times the track was actually
     * fetched.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String song;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange ->
        {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SONG);
            }
        });
        // An HTML reply with an empty body, used to show that a non-audio content type is refused.
        server.createContext("/page.html", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 makes HttpServer send a chunked body, which closing the stream leaves
            // empty.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
        // Every test starts with the service created and its cache loaded, which sends one LOADED
        // broadcast.
        start("LOAD_CACHE", null);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void start(final String action, final String fromUri) throws Exception
    {
        // Each start is served at once, so its broadcasts exist when the next line checks them.
        app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + action).putExtra(FROM_URI, fromUri));
        host.serve();
    }

    /**
     * Scans every broadcast sent since the test began, so counts are cumulative.
     */
    private List<Intent> broadcasts(final String action)
    {
        final List<Intent> found = new ArrayList<>();
        for (final Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if ((BROADCAST + action).equals(intent.getAction()))
            {
                found.add(intent);
            }
        }
        return found;
    }

    private AudioCacheService service()
    {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void cacheIsSavedAndLoadsBackTheSame() throws Exception
    {
        assertEquals(1, broadcasts("LOADED").size());
        assertFalse(service().hasItem(song));
        service().setItemPath(song, "/cache/song.wav");
        service().setItemDownloaded(song, true);
        service().setItemStatus(song, CacheItem.DownloadState.READY);
        start("SAVE_CACHE", null);
        assertEquals(1, broadcasts("SAVED").size());

        // a parcel carries the cache in the same format
        final Parcel parcel = Parcel.obtain();
        ((AudioCacheMap)service().cache).writeToParcel(parcel, 0);
        // Rewinding to position 0 is required before CREATOR reads what was just written.
        parcel.setDataPosition(0);
        assertEquals("/cache/song.wav", AudioCacheMap.CREATOR.createFromParcel(parcel).getItemPath(song));

        // what the service holds when it goes is saved to the file it loaded
        service().setItemStatus(song, CacheItem.DownloadState.DOWNLOADED);
        // onDestroy is called directly; the check below on a fresh service shows it saved
        // DOWNLOADED to the file.
        service().onDestroy();
        host.serve();

        // A fresh host holds no service instances, so the next serve creates a new service that
        // loads the file.
        final AppHost next = new AppHost();
        app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + "LOAD_CACHE"));
        next.serve();
        final AudioCacheService loaded = next.service(AudioCacheService.class);
        assertTrue(loaded.containsItem(song));
        assertEquals("/cache/song.wav", loaded.getItemPath(song));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, loaded.getItemStatus(song));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception
    {
        start("DOWNLOAD", song);
        assertEquals(1, broadcasts("DOWNLOADED").size());
        assertEquals("audio/*", acceptHeaders.get(0));
        final File file = new File(service().getItemPath(song));
        // The cached file is named after the URL's last path segment inside the cache directory.
        assertEquals(new File(service().getCacheDirectory(), "song.wav"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service().containsItem(song));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service().getItemStatus(song));

        start("DOWNLOAD", song);
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
        // Still one request: a track already in the cache is not fetched again.
        assertEquals(1, acceptHeaders.size());

        final String page = song.replace("song.wav", "page.html");
        start("DOWNLOAD", page);
        final Intent error = broadcasts("ERROR").get(0);
        // The error message names the refused content type, the item is marked ERROR and no file
        // remains at its path.
        assertTrue(error.getStringExtra("com.mp3.lagu.lawas.malaysia.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.DownloadState.ERROR, service().getItemStatus(page));
        assertFalse(new File(service().getItemPath(page)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        start("DOWNLOAD", song);
        final File file = new File(service().getItemPath(song));
        start("DELETE", song);
        // Deletion finishes off the test thread, so the test polls for the DELETED broadcast.
        host.waitFor(() -> broadcasts("DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(service().containsItem(song));
        // After deletion the item is no longer cached and its state returns to READY.
        assertEquals(CacheItem.DownloadState.READY, service().getItemStatus(song));

        // a folder with a file in it can't be deleted
        final File folder = new File(service().getCacheDirectory(), "folder");
        // mkdirs makes folder with a subfolder inside, so File.delete on folder fails.
        assertTrue(new File(folder, "inside").mkdirs());
        service().setItemPath(song, folder.getPath());
        service().setItemDownloaded(song, true);
        start("DELETE", song);
        host.waitFor(() -> broadcasts("ERROR").size() == 1);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                     broadcasts("ERROR").get(0).getStringExtra("com.mp3.lagu.lawas.malaysia.extra.ERROR_MESSAGE"));

        // the service goes while the file is being deleted
        service().setItemPath(song, file.getPath());
        start("DOWNLOAD", song);
        // deleteItem reports true, then onDestroy runs at once; waiting for a second DELETED
        // broadcast shows the delete still finishes.
        assertTrue(service().deleteItem(song));
        service().onDestroy();
        host.waitFor(() -> broadcasts("DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsEveryStatusChangeAfterItsBroadcast() throws Exception
    {
        // onBind returns the ServiceBinder, whose service is used through the AudioCacheStore
        // type.
        final AudioCacheStore store =
                ((ServiceBinder<AudioCacheService>)service().onBind(new Intent(app, AudioCacheService.class))).getService();
        final List<String> heard = new ArrayList<>();
        // Each entry records the state heard and how many STATUS_CHANGE broadcasts had been sent
        // by then.
        store.setStatusListener((fromUri, state) -> heard.add(state + " after " + broadcasts("STATUS_CHANGE").size()));

        start("DOWNLOAD", song);

        // Counts 1, 2, 3 show each state change is broadcast before the listener hears it.
        assertEquals("[QUEUED after 1, DOWNLOADING after 2, DOWNLOADED after 3]", heard.toString());
        assertEquals(CacheItem.DownloadState.DOWNLOADED, store.getItemStatus(song));
    }
}
