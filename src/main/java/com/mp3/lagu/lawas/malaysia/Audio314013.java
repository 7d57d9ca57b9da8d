/*
 * Runs the main screen. It asks the playlist service to load the saved playlist and the cache
 * service to load its cache, then fills the track list when the playlist broadcast arrives. Both
 * services answer through one receiver, registered in onCreate before either service is started.
 * If no saved playlist loads, the receiver sets an empty playlist built from the string resources
 * and has the service expand it from the resource arrays and save it. A tap asks the cache service
 * to download the track. A long press shows dialog 3, then fills dialog 2 either at once or after
 * an HtmlLoader has fetched the track's page on its own thread.
 */
package com.mp3.lagu.lawas.malaysia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ads.AdBanner;

/**
 * Main screen: the playlist's artwork and tracks. A tap on a track downloads it into the audio
 * cache; a long press shows its track info (dialog 2, with dialog 3 while it is fetched).
 */
public class Audio314013 extends Activity
{
    final private static String FILENAME = "com.mp3.lagu.lawas.malaysia_playlist.dat";

    /**
     * Actions and extras sent to Audio314013_PlaylistManager, and the broadcasts it answers with,
     * which receiver below tells apart by these exact strings.
     */
    final private static String PLAYLIST_ACTION_LOAD = "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.LOAD";
    final private static String PLAYLIST_ACTION_EXPAND = "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.action.EXPAND";
    final private static String PLAYLIST_BROADCAST_LOADED = "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final private static String PLAYLIST_BROADCAST_NOT_LOADED = "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final private static String PLAYLIST_BROADCAST_EXPANDED = "com.mp3.lagu.lawas.malaysia.Audio314013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final private static String PLAYLIST_EXTRA_FILENAME = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILENAME";
    final private static String PLAYLIST_EXTRA_FILES_RES_ID = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.FILES_RES_ID";
    final private static String PLAYLIST_EXTRA_TITLES_RES_ID = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.TITLES_RES_ID";
    final private static String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final private static String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final private static String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mp3.lagu.lawas.malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions and extras for AudioCacheService. receiver turns the DOWNLOADED, ALREADY_IN_CACHE
     * and ERROR broadcasts into toasts.
     */
    final private static String ACTION_DOWNLOAD = "com.mp3.lagu.lawas.malaysia.AudioCache.action.DOWNLOAD";
    final private static String ACTION_LOAD_CACHE = "com.mp3.lagu.lawas.malaysia.AudioCache.action.LOAD_CACHE";
    final private static String ACTION_SAVE_CACHE = "com.mp3.lagu.lawas.malaysia.AudioCache.action.SAVE_CACHE";
    final private static String EXTRA_FROM_URI = "com.mp3.lagu.lawas.malaysia.extra.FROM_URI";
    final private static String EXTRA_ERROR_MESSAGE = "com.mp3.lagu.lawas.malaysia.extra.ERROR_MESSAGE";
    final private static String BROADCAST_DOWNLOADED = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.DOWNLOADED";
    final private static String BROADCAST_ALREADY_IN_CACHE = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.ALREADY_IN_CACHE";
    final private static String BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.AudioCache.broadcast.ERROR";

    // what dialog 2 shows; set by the TrackInfo classes before they show it
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo = false;
    volatile String lastBadHtml = null;

    /**
     * Kept in the same order as trackTitles, so the position of a clicked row indexes the
     * AudioItem for that row.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> trackTitles;
    private View progressSpinner;
    private ArrayAdapter<String> trackInfoList;
    private LinearLayout trackInfoView;
    /**
     * Null until the first call to addTrackInfoAdBannerIfNeeded, which uses this to add the banner
     * only once.
     */
    private AdBanner trackInfoAdBanner = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // An expanded playlist is shown the same way as a loaded one. Both read the playlist
            // that the service holds as current, not anything carried in the intent.
            if (PLAYLIST_BROADCAST_LOADED.equals(action) || PLAYLIST_BROADCAST_EXPANDED.equals(action))
            {
                showPlaylist(Audio314013_PlaylistManager.getCurrentPlaylist());
            }
            else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action))
            {
                // expand the header playlist from the resource arrays, and save it for next time
                Audio314013_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(getString(R.string.playlist_id),
                                                     getString(R.string.playlist_name)).build());

                final Intent expand = new Intent(Audio314013.this, Audio314013_PlaylistManager.class);
                expand.setAction(PLAYLIST_ACTION_EXPAND);
                expand.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME);
                // True asks for the expanded playlist to be saved to FILENAME, the same file the
                // LOAD request in onCreate names.
                expand.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            }
            else if (BROADCAST_DOWNLOADED.equals(action))
            {
                Toast.makeText(Audio314013.this, R.string.track_downloaded, Toast.LENGTH_SHORT).show();
            }
            else if (BROADCAST_ALREADY_IN_CACHE.equals(action))
            {
                Toast.makeText(Audio314013.this, R.string.track_already_downloaded, Toast.LENGTH_SHORT).show();
            }
            else if (BROADCAST_ERROR.equals(action))
            {
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A missing or empty message shows no toast at all.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Audio314013.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        progressSpinner = findViewById(R.id.progress);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView trackList = findViewById(R.id.tracks);
        trackList.setAdapter(trackTitles);
        // The position maps straight into tracks because showPlaylist fills tracks and trackTitles
        // in step.
        trackList.setOnItemClickListener((parent, view, position, id) -> download(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) ->
        {
            showTrackInfo(tracks.get(position));
            return true;
        });

        // dialog 2's content: the track's fields, and the ad banner once it is added
        trackInfoList = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Built once and handed to dialog 2 when that dialog is first created. showDialog then
        // reuses that dialog, so this same view stays attached to it.
        final ListView trackInfoListView = new ListView(this);
        trackInfoListView.setAdapter(trackInfoList);
        trackInfoView = new LinearLayout(this);
        trackInfoView.setOrientation(LinearLayout.VERTICAL);
        trackInfoView.addView(trackInfoListView);

        final IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
        filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
        filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
        filter.addAction(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_ERROR);
        // Every broadcast handled here carries CATEGORY_DEFAULT, and a filter matches an intent
        // only if the filter lists all of that intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before either service is started, so the services' first broadcasts are not
        // missed.
        AudioCacheService.registerLocalReceiver(this, receiver, filter);

        // The cache load is requested first, then the playlist load. The screen itself waits only
        // for the playlist's broadcasts.
        startService(new Intent(this, AudioCacheService.class).setAction(ACTION_LOAD_CACHE));
        startService(new Intent(this, Audio314013_PlaylistManager.class)
                             .setAction(PLAYLIST_ACTION_LOAD)
                             .putExtra(PLAYLIST_EXTRA_FILENAME, FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is removed first, so no more broadcasts reach this activity. Then the cache
        // service is asked to save its cache.
        unregisterReceiver(receiver);
        startService(new Intent(this, AudioCacheService.class).setAction(ACTION_SAVE_CACHE));
        super.onDestroy();
    }

    /**
     * Replaces the whole list. It hides the spinner even when playlist is null, which leaves the
     * list empty.
     */
    private void showPlaylist(final Playlist playlist)
    {
        tracks.clear();
        trackTitles.clear();
        if (playlist != null)
        {
            for (final AudioItem item : playlist.tracks)
            {
                tracks.add(item);
                trackTitles.add(item.title);
            }
        }
        dismissProgressSpinner();
    }

    private void download(final AudioItem item)
    {
        startService(new Intent(this, AudioCacheService.class)
                             .setAction(ACTION_DOWNLOAD)
                             .putExtra(EXTRA_FROM_URI, item.file));
    }

    /**
     * Shows the loading dialog first. A "page" track is looked up on the HtmlLoader's thread,
     * through a TrackInfoResultListener. Any other type goes at once to TrackInfoDisplayRunnable,
     * on the calling thread, with no network access.
     */
    void showTrackInfo(final AudioItem item)
    {
        showDialog(3);
        if ("page".equals(item.type))
        {
            new HtmlLoader(item.file, new TrackInfoResultListener(this, item)).start();
        }
        else
        {
            new TrackInfoDisplayRunnable(this, item).run();
        }
    }

    // called on the HtmlLoader's thread
    void onPageLoaded(final AudioItem item, final DownloadResult res)
    {
        // Code -2 means the page was not loaded. Every other code, including -1 for a non-HTML
        // answer and -3 for HTML without details, goes to the metadata listener; in those two
        // cases res.metadata is null. Both branches post to the UI thread.
        if (res.code == -2)
        {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        }
        else
        {
            runOnUiThread(() -> new TrackInfoMetadataListener(this, item).onMetadata(res.metadata));
        }
    }

    void dismissProgressSpinner()
    {
        progressSpinner.setVisibility(View.GONE);
    }

    /**
     * Adds at most one banner, below the info list in the vertical trackInfoView, however often it
     * is called.
     */
    void addTrackInfoAdBannerIfNeeded()
    {
        if (trackInfoAdBanner == null)
        {
            trackInfoAdBanner = new AdBanner(this);
            trackInfoView.addView(trackInfoAdBanner);
        }
    }

    /**
     * fillTrackInfo only appends to this list, so this is the shown way the rows are emptied
     * between tracks.
     */
    void clearTrackInfoList()
    {
        trackInfoList.clear();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
                // showDialog creates this once and keeps it. The builder's title is read only at
                // creation, which is why fillTrackInfo sets the title again on every show.
                final AlertDialog trackInfo = new AlertDialog.Builder(this)
                        .setTitle(trackInfoTitle)
                        .setView(trackInfoView)
                        .create();
                trackInfo.setOnShowListener(dialog -> fillTrackInfo(trackInfo));
                trackInfo.setOnDismissListener(dialog -> showingTrackInfo = false);
                return trackInfo;
            case 3:
                // Indeterminate, because HtmlLoader reports no progress, only a final result.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.loading_track_info));
                return progress;
        }
        return super.onCreateDialog(id);
    }

    // dialog 2 lists the non-empty fields under the track's title, filled each time it shows
    private void fillTrackInfo(final Dialog dialog)
    {
        dialog.setTitle(trackInfoTitle);
        addTrackInfo(R.string.track_info_artist, trackInfoArtist);
        addTrackInfo(R.string.track_info_album, trackInfoAlbum);
        addTrackInfo(R.string.track_info_year, trackInfoYear);
        addTrackInfo(R.string.track_info_shoutcast, trackInfoShoutcast);
        // The description is added as a bare row, without a label.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            trackInfoList.add(trackInfoDescription);
        }
    }

    /**
     * getString formats the label resource with value as its argument. For a label of "Artist:
     * %1$s" and the value "X", the row reads "Artist: X". A null or empty value adds no row.
     */
    private void addTrackInfo(final int labelResId, final String value)
    {
        if (value != null && value.length() > 0)
        {
            trackInfoList.add(getString(labelResId, value));
        }
    }
}
