/*
 * Drives the playlist service through its intent interface under Robolectric. Each test builds
 * action intents, hands them to onHandleIntent (or to onStartCommand for CANCEL), then checks the
 * application's last broadcast and the static current playlist. EXPAND fills the header playlist
 * from resource arrays and saves it to a file, and LOAD reads that file back within a maximum age.
 * Because the current playlist is static and outlives a service instance, setUp clears it before
 * building a fresh service for every test.
 */
package com.mp3.lagu.lawas.malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Audio314013_PlaylistManager driven through onHandleIntent and onStartCommand, as its host does
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts use this longer prefix with the Audio314013 segment, while extras use
     * the shorter one below.
     */
    private static final String PREFIX = "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.";
    private static final String EXTRA = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio314013_PlaylistManager manager;

    @Before
    public void setUp()
    {
        // Without this reset a playlist left by an earlier test would stay in place, and
        // expandAndSaveErrors relies on starting with none.
        Audio314013_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildIntentService(Audio314013_PlaylistManager.class).create().get();
    }

    /**
     * maxAge is in milliseconds, and a saved file older than this is reported as STALE.
     */
    private static Intent load(final String file, final long maxAge)
    {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                                                 .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(final String file)
    {
        // One EXPAND carries all four resource arrays plus the save flag, so it both fills the
        // playlist and writes the file that later LOAD intents read.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist header()
    {
        return new Playlist.PlaylistBuilder("id", "name").build();
    }

    // the action of the last broadcast, with its STATUS extra when it has one
    private String lastBroadcast()
    {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This throws if nothing was broadcast, so it is only called after a handled intent.
        final Intent last = sent.get(sent.size() - 1);
        final String status = last.getStringExtra(EXTRA + "STATUS");
        // For example, action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
        // "broadcast.PLAYLIST_NOT_LOADED STALE".
        return last.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
    }

    @Test
    public void expandSavesAndLoadReadsItBack()
    {
        Audio314013_PlaylistManager.setCurrentPlaylist(header());
        manager.onHandleIntent(expand("list.dat"));
        final Playlist expanded = Audio314013_PlaylistManager.getCurrentPlaylist();
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        // the status as another component reads it
        assertEquals(LoadStatus.SAVED, Audio314013_PlaylistManager.readStatus(app));
        assertFalse(Audio314013_PlaylistManager.isSavingOrExpanding(app));
        assertEquals(4, expanded.tracks.size());
        assertEquals("page", expanded.tracks.get(3).type);

        // The playlist is cleared so that the one checked below can only have come from the file.
        Audio314013_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load("list.dat", 60000));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        final Playlist loaded = Audio314013_PlaylistManager.getCurrentPlaylist();
        assertEquals("id", loaded.id);
        assertEquals("name", loaded.name);
        for (int i = 0; i < 4; i++)
        {
            final AudioItem a = expanded.tracks.get(i);
            final AudioItem b = loaded.tracks.get(i);
            // Joining the four fields compares a whole track in a single assertion.
            assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
        }
    }

    @Test
    public void loadAnswersNotLoadedWithTheReason() throws Exception
    {
        Audio314013_PlaylistManager.setCurrentPlaylist(header());
        manager.onHandleIntent(expand("list.dat"));
        // A 20 ms wait against a 10 ms maximum age makes the saved file too old.
        Thread.sleep(20);
        manager.onHandleIntent(load("list.dat", 10));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        manager.onHandleIntent(load("none.dat", 60000));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        // Mode 0 is MODE_PRIVATE, and these three bytes are not a saved playlist.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0))
        {
            out.write(new byte[] {0, 1, 'x'});
        }
        manager.onHandleIntent(load("bad.dat", 60000));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());

        manager.onHandleIntent(load("", 60000));
        // An empty file name yields the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("broadcast.ERROR ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void expandAndSaveErrors()
    {
        // No header playlist is set, so expanding has nothing to fill.
        manager.onHandleIntent(expand("list.dat"));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", lastBroadcast());

        Audio314013_PlaylistManager.setCurrentPlaylist(header());
        // This SAVE carries no FILENAME extra.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE"));
        assertEquals("broadcast.ERROR ERROR_SAVING", lastBroadcast());
    }

    @Test
    public void cancelEndsExpandingAndLoading()
    {
        Audio314013_PlaylistManager.setCurrentPlaylist(header());
        // CANCEL arrives through onStartCommand, ahead of the worker queue, and the later EXPAND
        // and LOAD both see it.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand("list.dat"));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio314013_PlaylistManager.readStatus(app));
        // Because the expansion was cancelled, no file is written.
        assertFalse(app.getFileStreamPath("list.dat").exists());

        manager.onHandleIntent(load("list.dat", 60000));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", lastBroadcast());
    }
}
