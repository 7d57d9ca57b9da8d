/*
 * Keeps a map of downloadable audio items keyed by source URI and coordinates three helper
 * services: a file downloader, a cache loader and a cache saver. Requests arrive as start-command
 * actions or as AudioCacheStore calls through a binder. Work is handed off with startService, and
 * results return as broadcasts to three inner receivers registered in onCreate; these update the
 * map and re-broadcast the service's own events. The shared state tracks the single load and
 * single save in flight, plus one load deferred until a running save ends. onDestroy unregisters
 * the receivers, saves the map to the last loaded file and drops it.
 */
package com.mp3.lagu.lawas.malaysia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{

    /**
     * Handles loader broadcasts; only those naming the file currently being loaded are acted on,
     * so results from an earlier superseded load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
		public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if(LOADER_BROADCAST_LOADED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(loadingFileName))
                {
                    // Remembered so onDestroy saves back to the file the map came from.
                    cacheFileName = fileName;

                    // set cache

                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // check for pending file

                    if(fileName.equals(pendingFileName))
                    {
                        // Clearing the pending name stops the saver receiver from loading this
                        // same file a second time when the running save ends.
                        pendingFileName = "";
                    }

                    // register a new status change listener
                    cache.setStatusListener(new AudioCacheStore.StatusListener()
                    {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.DownloadState state)
                        {
                            // broadcast status change
                            broadcastStatusChange(fromUri, state);

                            if (AudioCacheService.this.statusListener != null)
                                AudioCacheService.this.statusListener.onStatusChanged(fromUri, state);
                        }
                    });

                    // broadcast loaded
                    broadcastLoaded(fileName);

                    // Cleared last, so a loadCache for the same name stays blocked by the
                    // duplicate check until the new map is in place.
                    loading = false;
                    loadingFileName = "";
                }

            }
            else if(LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A cancelled load leaves the existing map in place and only reports the cancel.
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if(LOADER_BROADCAST_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A failed load also keeps the current map; the error broadcast carries no file
                // name.
                if(fileName != null && fileName.equals(loadingFileName))
                {

                    // broadcast error message
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // receiver for cache saver updates
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(savingFileName))
                {

                    // broadcast complete
                    broadcastSaveComplete(fileName);

                    saving = false;
                    savingFileName = "";

                    // Example: a load of a.dat requested during a save of b.dat was stored as
                    // pending; the SAVED broadcast for b.dat now calls loadCache("a.dat") and
                    // clears the pending name.
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }

                }
            }
            else if(SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(savingFileName))
                {

                    // The cancel is reported under the same broadcast used for a cancelled load,
                    // told apart only by the file name.
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }

                }
            }
            else if(SAVER_BROADCAST_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(savingFileName))
                {
                    // broadcast error message
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }

                }

            }

        }
    }

    // receive file downloader download status update and completion
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // The item must already be in the map, which startDownload ensures by setting it
                // to QUEUED before it starts the downloader.
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // set status to downloading
                    cache.setItemStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);

                    // broadcast downloading status
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Both the downloaded flag and the state are set; deleteItem later clears the flag but
            // keeps the item.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // set the item status to downloaded

                    cache.setItemDownloaded(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);

                    // check if autoplay is required
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    // broadcast downloaded status
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }

            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    // set status to cancelled

                    cache.setItemStatus(fromUri, CacheItem.DownloadState.CANCELLED);

                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {

                    // set status to error
                    cache.setItemStatus(fromUri, CacheItem.DownloadState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // The downloader's own message is passed on when it gives one; otherwise the
                    // generic error broadcast is used, which sends an empty file name.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastError(fromUri, errorMessage); // broadcast error
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Start-command actions accepted by onStartCommand.
     */
    final private static String ACTION_DOWNLOAD = "com.mp3.lagu.lawas.malaysia.AudioCache.action.DOWNLOAD";
    final private static String ACTION_DELETE = "com.mp3.lagu.lawas.malaysia.AudioCache.action.DELETE";
    final private static String ACTION_LOAD_CACHE = "com.mp3.lagu.lawas.malaysia.AudioCache.action.LOAD_CACHE";
    final private static String ACTION_SET_ITEM = "com.mp3.lagu.lawas.malaysia.AudioCache.action.SET_ITEM";
    final private static String ACTION_START = "com.mp3.lagu.lawas.malaysia.AudioCache.action.START";
    final private static String ACTION_SAVE_CACHE = "com.mp3.lagu.lawas.malaysia.AudioCache.action.SAVE_CACHE";
    /**
     * Extra keys shared with the downloader, loader and saver services and with receivers of this
     * service's broadcasts.
     */
    final private static String EXTRA_FROM_URI = "com.mp3.lagu.lawas.malaysia.extra.FROM_URI";
    final private static String EXTRA_TO_PATH = "com.mp3.lagu.lawas.malaysia.extra.TO_PATH";
    final private static String EXTRA_AUTOPLAY = "com.mp3.lagu.lawas.malaysia.extra.AUTOPLAY";
    final private static String EXTRA_FILENAME = "com.mp3.lagu.lawas.malaysia.extra.FILENAME";
    final private static String EXTRA_ACCEPT_HEADER = "com.mp3.lagu.lawas.malaysia.extra.ACCEPT_HEADER";
    final private static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mp3.lagu.lawas.malaysia.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Used when a load or save request has no file name or an empty one.
     */
    final private static String DEFAULT_CACHE_FILENAME = "com.mp3.lagu.lawas.malaysia_cache.dat";

    /**
     * Broadcasts sent by this service to report item and cache events.
     */
    final private static String BROADCAST_DOWNLOADING = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.DOWNLOADING";
    final private static String BROADCAST_DOWNLOADED = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.DOWNLOADED";
    final private static String BROADCAST_DELETED = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.DELETED";
    final private static String BROADCAST_STATUS_CHANGE = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.STATUS_CHANGE";

    final private static String BROADCAST_ALREADY_IN_CACHE = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.ALREADY_IN_CACHE";


    final private static String BROADCAST_SAVED = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.SAVED";
    final private static String BROADCAST_LOADED = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.LOADED";
    final private static String BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.ERROR";
    final private static String BROADCAST_CANCELLED = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcasts received from the downloader service.
     */
    final private static String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.DOWNLOADED";
    final private static String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.DOWNLOADING";
    final private static String DOWNLOADER_BROADCAST_CANCELLED = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.CANCELLED";
    final private static String DOWNLOADER_BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.ERROR";

    /**
     * Broadcasts received from the saver service.
     */
    final private static String SAVER_BROADCAST_SAVED = "com.mp3.lagu.lawas.malaysia.AudioCacheSaver.broadcast.SAVED";
    final private static String SAVER_BROADCAST_CANCELLED = "com.mp3.lagu.lawas.malaysia.AudioCacheSaver.broadcast.CANCELLED";
    final private static String SAVER_BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.AudioCacheSaver.broadcast.ERROR";

    /**
     * Broadcasts received from the loader service.
     */
    final private static String LOADER_BROADCAST_LOADED = "com.mp3.lagu.lawas.malaysia.AudioCacheLoader.broadcast.LOADED";
    final private static String LOADER_BROADCAST_CANCELLED = "com.mp3.lagu.lawas.malaysia.AudioCacheLoader.broadcast.CANCELLED";
    final private static String LOADER_BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.AudioCacheLoader.broadcast.ERROR";

    final private static String EXTRA_ERROR_MESSAGE = "com.mp3.lagu.lawas.malaysia.extra.ERROR_MESSAGE";
    final private static String EXTRA_OVERWRITE = "com.mp3.lagu.lawas.malaysia.extra.OVERWRITE";
    final private static String EXTRA_FILE = "com.mp3.lagu.lawas.malaysia.extra.FILE";
    final private static String EXTRA_AUDIO_CACHE = "com.mp3.lagu.lawas.malaysia.extra.AUDIO_CACHE";
    final private static String EXTRA_STATUS = "com.mp3.lagu.lawas.malaysia.extra.STATUS";

    /**
     * Outside listener set through setStatusListener; it is told of each status change after the
     * matching broadcast goes out.
     */
    private AudioCacheStore.StatusListener statusListener = null;
    /**
     * Flags and names for the single load and single save in flight; an empty name means none is
     * running.
     */
    private boolean loading = false;
    private String loadingFileName = "";
    private boolean saving = false;
    private String savingFileName = "";
    /**
     * Set only when a load finishes; while empty, the save in onDestroy does nothing because
     * saveCache rejects empty names.
     */
    String cacheFileName = "";
    /**
     * Load deferred because a save was running; the saver receiver starts it once the save ends.
     */
    String pendingFileName = "";

    private final Handler uiHandler = new Handler();
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;

    /**
     * Every assignment to this field stores an AudioCacheMap, which saveCache relies on when it
     * casts the map to put it into an intent.
     */
    AudioCacheStore cache = new AudioCacheMap();

    public AudioCacheService() {}

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a binder that wraps this service, so they can call the AudioCacheStore
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }


    @Override
    public void onCreate()
    {
        // create a new cache if none is set or the shared empty one is set
        if(cache == null || cache == AudioCacheMap.EMPTY )
        {
            cache = new AudioCacheMap();
        }

        // Forwards each change in the map as a STATUS_CHANGE broadcast and then to the outside
        // listener.
        cache.setStatusListener(new AudioCacheStore.StatusListener()
        {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.DownloadState state) {

                // broadcast status change
                broadcastStatusChange(fromUri, state);

                if(AudioCacheService.this.statusListener != null)
                    AudioCacheService.this.statusListener.onStatusChanged(fromUri, state);

            }
        });

        // Each receiver is registered only if its field is still null, and onDestroy sets it back
        // to null after unregistering, so none is registered twice.
        if (downloaderReceiver == null)
        {
            // register to downloader broadcast updates
            IntentFilter downloaderReceiverIntentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderReceiverIntentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderReceiverIntentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderReceiverIntentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            registerLocalReceiver(this, downloaderReceiver, downloaderReceiverIntentFilter);
        }

        if (saverReceiver == null)
        {
            // register to saver broadcast updates
            IntentFilter saverReceiverIntentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverReceiverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverReceiverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
            saverReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            registerLocalReceiver(this, saverReceiver, saverReceiverIntentFilter);
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            // register to loader status updates
            IntentFilter loaderReceiverIntentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderReceiverIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderReceiverIntentFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            registerLocalReceiver(this, loaderReceiver, loaderReceiverIntentFilter);
            loading = false;
            loadingFileName = "";
        }

    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it; older versions use the overload without flags.
     */
    static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the save below, so this instance never handles that save's
        // result broadcast.
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save cache to disk
        saveCache(cacheFileName);

        if(cache != null)
        {
            // Detaching the listener stops later changes to the map object from reaching this
            // destroyed service.
            cache.setStatusListener(null);
        }
        cache = null;

    }

    /**
     * This and the store methods after it forward to the current map and return a neutral value
     * when cache is null, as it is after onDestroy: an empty item, false, NONE or an empty string.
     */
    @Override
    public CacheItem getItem(String fromUri)
    {
        if (cache != null)
            return cache.getItem(fromUri);

        return CacheItem.empty();
    }

    @Override
    public void setStatusListener(final AudioCacheStore.StatusListener listener)
    {
        // Only stored here; the forwarding listeners set in onCreate and after a load call it
        // after broadcasting each change.
        statusListener = listener;
    }

    @Override
    public boolean containsItem(String fromUri)
    {
        return cache != null ? cache.containsItem(fromUri) : false;
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public void setItemProgressStatus(String fromUri, int progress, CacheItem.DownloadState status)
    {
        if (cache != null)
            cache.setItemProgressStatus(fromUri, progress, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.DownloadState status)
    {
        if (cache != null)
            cache.setItemStatus(fromUri, status);
    }

    @Override
    public CacheItem.DownloadState getItemStatus(String fromUri)
    {
        return cache != null ? cache.getItemStatus(fromUri) : CacheItem.DownloadState.NONE;
    }

    @Override
    public void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setItemProgress(fromUri, progress);
    }

    @Override
    public void setItemPath(String fromUri, String toPath)
    {
        if (cache != null)
            cache.setItemPath(fromUri, toPath);
    }

    @Override
    public String getItemPath(String fromUri)
    {
        return cache != null ? cache.getItemPath(fromUri) : "";
    }

    @Override
    public String getItemFileName(String fromUri)
    {
        return cache != null ? cache.getItemFileName(fromUri) : "";
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if (cache != null)
            cache.setItemDownloaded(fromUri, downloaded);
    }

    @Override
    public String createItemPath(String fromUri)
    {
        return cache != null ? cache.createItemPath(fromUri) : "";
    }

    @Override
    public String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }


    /*
     *
     * START COMMAND SERVICE
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // A start or set-item request only starts the service; no work is done for it here.
        if (action.equals(ACTION_START))
        {

        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // An empty or missing file name means the default cache file.
            if (fileName == null || fileName.length() == 0)
                fileName = DEFAULT_CACHE_FILENAME;

            // A load waits for a running save, which starts it once it ends.
            if (saving)
                pendingFileName = fileName;
            else
                loadCache(fileName);
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            if (fileName == null || fileName.length() == 0)
                fileName = DEFAULT_CACHE_FILENAME;

            // saveCache ignores a request for the file already being saved.
            saveCache(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {

        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The overwrite choice only decides whether an existing local file is reused; the
            // downloader itself is always told not to overwrite.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            // start downloading
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE))
        {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteItem(fromUri);
        }

        // if service is killed, then don't restart the service
        return START_NOT_STICKY;
    }

    /*
     *
     * BROADCAST UPDATES OF DOWNLOAD STATUS
     *
     *
     */

    void broadcastStatusChange (String fromUri, CacheItem.DownloadState status)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so receivers must map the string back to a
        // DownloadState.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading (String fromUri, String toPath)
    {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded (String fromUri, String toPath, boolean autoplay)
    {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent in place of DOWNLOADED when startDownload reuses a file already on disk, carrying the
     * same extras.
     */
    void broadcastAlreadyInCache (String fromUri, String toPath, boolean autoplay)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    /*
     *
     * DOWNLOAD RESOURCE / FILE USING HTTP AND SAVE TO LOCAL STORAGE
     *
     */
    public boolean startDownload (String fromUri, boolean overwrite, boolean autoplay)
    {
        // Returns false and changes nothing for an empty URI or a missing map.
        if(cache == null || fromUri == null || fromUri.length() == 0)
        {
            return false;
        }

        // if resource exists then broadcast downloaded
        if (!overwrite && cache.containsItem(fromUri))
        {
            // check whether the file already exists
            String toPath = cache.getItemPath(fromUri);

            final File file = new File(toPath);

            if (file.exists())
            {
                // mark as ready
                cache.setItemStatus(fromUri, CacheItem.DownloadState.READY);

                // broadcast already in cache
                broadcastAlreadyInCache(fromUri, toPath, autoplay);

                return true;
            }
        }

        // check if network is available
        if (!NetworkUtil.isOnline())
        {
            return false;
        }

        // QUEUED also adds the item to the map if needed, so the downloader receiver's hasItem
        // check passes once its broadcasts arrive.
        cache.setItemStatus(fromUri, CacheItem.DownloadState.QUEUED);

        // The cache directory is created before the path is made, so the downloader can write into
        // it.
        new File(cache.getCacheDirectory()).mkdirs();

        final String toPath = cache.createItemPath(fromUri);

        cache.setItemPath(fromUri, toPath); // set path nevertheless

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*"); // important to set the default accept type
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        intent.putExtra(EXTRA_OVERWRITE, false); // do not overwrite, if the data already exists
        // text/html replies are listed as unacceptable, so a web page returned in place of audio
        // is not stored as an item.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(intent);

        return true;
    }

    /*
     *
     * DELETE A FILE
     *
     */
    public boolean deleteItem (final String fromUri)
    {
        // Returns false when there is no map or the URI is empty or not in it.
        if (cache == null || fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri))
        {
            return false;
        }

        final String cachePath = cache.getItemPath(fromUri);

        // An item with no path is left untouched, yet the call still returns true.
        if (cachePath != null && cachePath.length() > 0)
        {
            // check if file exists

            final File localFile = new File(cachePath);

            if (localFile.exists())
            {
                // delete the file in the background

                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        // Runs after the background delete; on success the item stays in the cache
                        // as READY with downloaded=false. The service's own setters are used, since
                        // onDestroy may have dropped the cache by then.
                        if (success)
                        {
                            // mark as not downloaded
                            AudioCacheService.this.setItemDownloaded(fromUri, false);
                            AudioCacheService.this.setItemStatus(fromUri, CacheItem.DownloadState.READY);

                            // broadcast deleted
                            broadcastDeleted(fromUri, cachePath);

                        } else
                        {
                            // broadcast error
                            broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                        }
                    }
                });

                fileDeleteTask.execute(cachePath);
            } else
            {
                // set status to just ready
                cache.setItemDownloaded(fromUri, false);
                cache.setItemStatus(fromUri, CacheItem.DownloadState.READY);
            }
        }

        return true;
    }

    void broadcastLoaded(String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    void broadcastSaveComplete(String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath)
    {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error carrying an empty file name and no message.
     */
    void broadcastError()
    {
        broadcastError("");
    }

    void broadcastError(String file)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    void broadcastError(String fromUri, String errorMessage)
    {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for cancelled loads and cancelled saves.
     */
    void broadcastCancelled(String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    void loadCache(String fileName)
    {

        // A request for the file already being loaded is ignored, so repeated requests start only
        // one loader.
        if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(loadingFileName))
            return;

        // start loading the cache file

        final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
        loadCacheIntent.putExtra(EXTRA_FILENAME, fileName);

        // The flags are set before startService, so a second request for the same name made
        // meanwhile hits the duplicate check above.
        loading = true;
        loadingFileName = fileName;

        startService(loadCacheIntent);

        // A load started here takes the place of the deferred one when the names match.
        if(fileName.equals(pendingFileName))
        {
            pendingFileName = "";
        }

    }

    void saveCache(String fileName)
    {

        // A request for the file already being saved is dropped; saves of different files replace
        // savingFileName, and only the latest one's result broadcast is matched.
        if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFileName))
            return;

        // start saving the cache file
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map's current contents travel in the intent, so changes made after this call are not
        // part of this save.
        saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache); // cast to parcelable
        saverIntent.putExtra(EXTRA_FILENAME, fileName);

        saving = true;
        savingFileName = fileName;

        startService(saverIntent);
    }
}
