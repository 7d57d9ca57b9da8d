/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves a playlist to private storage, each chosen
 * by an intent action and answered with a broadcast. Requests are queued and handled one at a time
 * on the worker thread in onHandleIntent, while a CANCEL intent is caught earlier, in
 * onStartCommand on the main thread, and flags the running request through volatile fields that
 * the worker checks after each stage. Every stage records its LoadStatus in shared preferences
 * through setStatus, so other components can poll progress with the static helpers. The playlist
 * that was loaded or expanded is held in a static field that outlives the service instance.
 */
package com.mp3.lagu.lawas.malaysia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// loads, saves & expands playlists as a service

// Intent actions this service responds to
// Load        = "..Audio314013.PlaylistManager.action.LOAD"
// Expand      = "..Audio314013.PlaylistManager.action.EXPAND"
// Save        = "..Audio314013.PlaylistManager.action.SAVE"
// Cancel      = "..Audio314013.PlaylistManager.action.CANCEL"

// Broadcasts this service returns:
// PlaylistLoaded      = "..Audio314013.PlaylistManager.broadcast.PLAYLIST_LOADED"
//      extra ..PlaylistManager.extra.FILENAME
// PlaylistNotLoaded   = "..Audio314013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
//      extras ..PlaylistManager.extra.FILENAME, ..PlaylistManager.extra.STATUS
// PlaylistSaved       = "..Audio314013.PlaylistManager.broadcast.PLAYLIST_SAVED"
//      extra ..PlaylistManager.extra.FILENAME
// PlaylistExpanded    = "..Audio314013.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
//      extra ..PlaylistManager.extra.PLAYLIST_ID
// ErrorLoading        = "..Audio314013.PlaylistManager.broadcast.ERROR"
//      extras ..PlaylistManager.extra.FILENAME, ..PlaylistManager.extra.STATUS, ..PlaylistManager.extra.PLAYLIST_ID

// SharedPreferences that records progress
// SharedPref = "..Audio314013.PlaylistManager"

public class Audio314013_PlaylistManager extends IntentService
{

    /**
     * Static, so it stays set after this service instance is destroyed and is shared with callers
     * of getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it before
     * broadcasting, so receivers can read the new playlist at once.
     */
    private static Playlist    currentPlaylist;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast send its name, so it must be set before they are called.
     */
    private volatile LoadStatus    status = LoadStatus.UNKNOWN;
    /**
     * The file being loaded or saved; onStartCommand and onDestroy switch its state to CANCELLED
     * from another thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile  pendingFile;
    /**
     * Builder for the expansion in progress; kept in a field so a cancel from onStartCommand or
     * onDestroy can reach it while build() runs.
     */
    private volatile Playlist.PlaylistBuilder     expander;
    /**
     * Set only by a CANCEL intent and never cleared by any method here, so once set every later
     * LOAD or EXPAND handled by this instance reports as cancelled.
     */
    private volatile boolean    cancelled;
    
    
    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio314013_PlaylistManager()
    {
        super("Audio314013_PlaylistManager");
    }

    // returns the loaded playlist, or null if it couldn't be loaded or is too old
    // on return, status is set to indicate a result
    private Playlist loadPlaylist(final String szFilename,
                                  final long lifetimeMilliseconds)
    {
        // Stays null on cancel, failed load, stale file or exception; in the cancelled and failed
        // cases status is left as the caller set it.
        Playlist plResult = null;

        pendingFile = new Playlist.PlaylistFile();
        try
        {
            // Taken before reading, so the age is measured from the start of the load rather than
            // its end.
            final long now = System.currentTimeMillis();

            pendingFile.load(this, szFilename);
            if (!pendingFile.isCancelled()
                && pendingFile.state != Playlist.PlaylistFile.FileState.FAILED)
            {
                // Example with the default one-day lifetime: a file saved 2 hours ago has an age
                // well under 86,400,000 ms and loads as FRESH, one saved 25 hours ago is STALE,
                // and a saved time later than now gives a negative age and is also STALE.
                final long age = now - pendingFile.savedTime;

                // loaded good as long as not too old
                if (lifetimeMilliseconds <= 0
                    || (age >= 0 && age <= lifetimeMilliseconds))
                {
                    plResult = new Playlist(pendingFile, this);
                    setStatus(LoadStatus.FRESH);
                }
                else
                {
                    setStatus(LoadStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Listed before IOException because it is a subclass; a missing file gets its own
            // status instead of ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return plResult;
    }
    
    /**
     * Reads the status that setStatus persisted, so it works from any component without a
     * reference to the running service; with no stored value it returns UNKNOWN.
     */
    static LoadStatus readStatus(final ContextWrapper cw)
    {
        LoadStatus statusResult = LoadStatus.UNKNOWN;
        
        // The preference file name and the "STATUS" key must match those in setStatus.
        SharedPreferences prefs = cw.getSharedPreferences("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager",
                                                          MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                statusResult = LoadStatus.valueOf(prefs.getString("STATUS",
                                                                 LoadStatus.UNKNOWN.name()));
            }
        }
        
        return statusResult;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // saves a playlist to a private file and broadcasts the result
    private void savePlaylist(final Playlist playlist,
                              final String szFilename)
    {
        // A null playlist, a null filename or an empty one skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null
            && szFilename != null
            && !"".equals(szFilename))
        {
            setStatus(LoadStatus.SAVING);

            // Wraps the playlist for writing and replaces any earlier pendingFile, so a cancel
            // arriving now marks this save.
            pendingFile = new Playlist.PlaylistFile(playlist);
            
            try
            {
                pendingFile.state = Playlist.PlaylistFile.FileState.SAVING;
                DataOutputStream outstream = null;
                // The inner try marks the file FAILED and rethrows to the outer catch; the finally
                // flushes and then closes even when flush throws, and an exception from either
                // also lands in the outer catch.
                try
                {
                    // MODE_PRIVATE writes to the app's own files directory and replaces any
                    // existing file of that name.
                    outstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(szFilename,
                                                                                             MODE_PRIVATE)));
                    pendingFile.write(outstream);
                    pendingFile.state = Playlist.PlaylistFile.FileState.SAVED;
                }
                catch (IOException e)
                {
                    pendingFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e;
                }
                finally
                {
                    if (outstream != null)
                    {
                        try
                        {
                            outstream.flush();
                        }
                        finally
                        {
                            outstream.close();
                        }
                    }
                }

                // Reached only when writing, flushing and closing all succeeded.
                setStatus(LoadStatus.SAVED);
                
                final Intent intentSaved =
                    new Intent();

                intentSaved.setAction("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME",
                                     szFilename);
                sendBroadcast(intentSaved);
                // Returning here keeps the success path away from the error status and broadcast
                // below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments or any IOException caught above.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(szFilename, null);
    }

    /**
     * Updates the field and commits synchronously, so the stored value is current by the time any
     * broadcast that follows is received.
     */
    private void setStatus(final LoadStatus ls)
    {
        status = ls;
        SharedPreferences prefs = getSharedPreferences("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", ls.name());
                // commit blocks until the value is written, which is acceptable here because
                // callers run on the worker thread, apart from none shown on the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id extras are added only when
     * not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String szFilename, String szPlaylistId)
    {
        Intent intentError =
            new Intent();
        
        intentError.setAction("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.STATUS",
                             status.name());
        if (szFilename != null)
        {
            intentError.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME",
                                 szFilename);
        }
        if (szPlaylistId != null)
        {
            intentError.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.PLAYLIST_ID",
                                 szPlaylistId);
        }
        
        sendBroadcast(intentError);
    }

    /**
     * Like the two helpers below, decides from the persisted status, so it reflects the last stage
     * recorded even if the service is no longer running.
     */
    static boolean isExpanding(final ContextWrapper cw)
    {
        return (readStatus(cw) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw)
    {
        final LoadStatus status = readStatus(cw);
        return (status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw)
    {
        final LoadStatus status = readStatus(cw);
        return (status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Marks an unfinished load as cancelled and cancels an unfinished expansion, but leaves a file
     * alone while status is SAVING so that write can run on.
     */
    @Override
    public void onDestroy()
    {
        // wrap up I/O operations
        if (status != LoadStatus.SAVING)
        {
            if (pendingFile != null
                && (pendingFile.state == Playlist.PlaylistFile.FileState.LOADING
                    || pendingFile.state == Playlist.PlaylistFile.FileState.SAVING))
            {
                pendingFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Only a builder still pending or building is cancelled; a finished one keeps its state.
        if (expander != null
            && (expander.state == Playlist.PlaylistBuilder.BuildState.PENDING
                || expander.state == Playlist.PlaylistBuilder.BuildState.BUILDING))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.LOAD".equals(action))
            {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                setStatus(LoadStatus.LOADING);
                
                // find out what has to be loaded
                final String szFilename = intent.getStringExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME");
                // With no max-age extra a file older than one day is treated as stale.
                final long timeMaxAgeMilliSecs = intent.getLongExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                     DateUtils.DAY_IN_MILLIS);
                
                // load it
                // got to check here and after each point as things might have been cancelled
                if (szFilename == null || "".equals(szFilename))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(szFilename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(szFilename,
                                                     timeMaxAgeMilliSecs);
                    // Checked after the load because a cancel may have arrived while it ran; any
                    // cancel flag sends CANCELLED_LOADING as an error instead of a loaded or
                    // not-loaded broadcast.
                    if (!cancelled
                        && (pendingFile == null || !pendingFile.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // notify any UI that it loaded
                            Intent intentLoaded =
                                new Intent();
                            intentLoaded.setAction("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME",
                                                  szFilename);
                            sendBroadcast(intentLoaded);
                        }
                        else
                        {
                            Intent intentNotLoaded =
                                new Intent();
                            intentNotLoaded.setAction("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, so receivers can tell why.
                            intentNotLoaded.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.STATUS",
                                                     status.name());
                            intentNotLoaded.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME",
                                                     szFilename);
                            sendBroadcast(intentNotLoaded);
                        }
                    }
                    else
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(szFilename, null);
                    }
                }
            }
            else if ("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(LoadStatus.EXPANDING);
                
                // expand & notify UI that it is expanded
                final Playlist plSrc = currentPlaylist;
                if (plSrc != null)
                {
                    // Captured now so error broadcasts name the source playlist even though
                    // currentPlaylist is replaced on success.
                    final String srcPlaylistId = plSrc.id;
                    // Each resource id defaults to zero when its extra is missing.
                    final int iFilesResId = intent.getIntExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int iTitlesResId = intent.getIntExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int iDescriptionsResId = intent.getIntExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int iTrackTypesResId = intent.getIntExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final boolean fSaveAfterExpanding;
                    final String szTargetFilename =
                            intent.getStringExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME");
                    // An empty filename always turns saving off; a missing one still reads the
                    // flag, and if that is true savePlaylist then reports ERROR_SAVING.
                    if ("".equals(szTargetFilename))
                    {
                        fSaveAfterExpanding = false;
                    }
                    else
                    {
                        fSaveAfterExpanding =
                                intent.getBooleanExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    Resources resources = null;
                    Playlist playlist = null;
            
                    // Checked only once before building; a cancel before or during the build is
                    // reported once, by the check below.
                    if (!cancelled
                        && (resources = getResources()) != null)
                    {
                        // Published in the field before building so a cancel from onStartCommand
                        // can stop this build.
                        expander = new Playlist.PlaylistBuilder(plSrc.id,
                                                                plSrc.name);

                        final String[] szaFiles = resources.getStringArray(iFilesResId);
                        final String[] szaTitles = resources.getStringArray(iTitlesResId);
                        final String[] szaDescriptions = resources.getStringArray(iDescriptionsResId);
                        final String[] szaTrackTypes = resources.getStringArray(iTrackTypesResId);

                        // Copies the source's details, artwork, category and settings, so the
                        // expanded playlist keeps them while its tracks come from the four
                        // parallel arrays.
                        expander.details = plSrc.details;
                        expander.artwork = plSrc.artwork;
                        expander.category = plSrc.category;
                        expander.settings = plSrc.settings;
                        playlist =
                                expander.addTracks(szaFiles,
                                                   szaTitles,
                                                   szaDescriptions,
                                                   szaTrackTypes)
                                .build();
                    }
                    
                    // unless it was cancelled, notify any UI whether it expanded
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                    else
                    {
                        // A null result here means the build ran without a cancel but produced
                        // nothing, or getResources returned null.
                        if (playlist != null)
                        {
                            setStatus(LoadStatus.EXPANDED);

                            // notify any UI that it worked
                            Intent intentExpanded =
                                new Intent();
                            intentExpanded.setAction("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before broadcasting, as the load path
                            // does.
                            currentPlaylist = playlist;
                            intentExpanded.putExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.PLAYLIST_ID",
                                                    playlist.id);
                            sendBroadcast(intentExpanded);
                            
                            // Saving happens only after the expanded broadcast, so receivers learn
                            // of the expansion even if the save then fails.
                            if (fSaveAfterExpanding)
                            {
                                savePlaylist(playlist,
                                             szTargetFilename);
                            }
                        }
                        else
                        {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.SAVE".equals(action))
            {
                // save the current playlist
                setStatus(LoadStatus.SAVING);

                final String szFilename =
                        intent.getStringExtra("com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none loaded savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             szFilename);
            }
            else if ("com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so it can flag a request the worker is
     * still processing; CANCEL is still passed on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null
                && "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // abort the request in progress
            cancelled = true;

            // Marking the file state lets the loader see the cancel mid-read through isCancelled.
            if (pendingFile != null)
            {
                pendingFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asks the service to stop once the worker finishes; onDestroy then cancels any file
            // or builder still in progress.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
