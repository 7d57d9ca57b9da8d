/*
 * Runs on the IntentService worker thread. It opens the named file among the app's private files,
 * parses it with AudioCacheMap.read, and broadcasts the map back in the LOADED intent. The file
 * name is echoed in every answer.
 */
package com.mp3.lagu.lawas.malaysia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME among the app's private files and answers LOADED
 * with the AudioCacheMap, or ERROR. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    final private static String EXTRA_FILENAME = "com.mp3.lagu.lawas.malaysia.extra.FILENAME";
    final private static String EXTRA_AUDIO_CACHE = "com.mp3.lagu.lawas.malaysia.extra.AUDIO_CACHE";

    final private static String LOADER_BROADCAST_LOADED = "com.mp3.lagu.lawas.malaysia.AudioCacheLoader.broadcast.LOADED";
    final private static String LOADER_BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        final Intent broadcastIntent = new Intent();
        // Every answer carries CATEGORY_DEFAULT and the file name, whichever action it ends up
        // with.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        AudioCacheMap cache;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
        {
            cache = AudioCacheMap.read(in);
        }
        catch (FileNotFoundException e)
        {
            // On a first run there is no file yet, and that counts as success with an empty cache,
            // not as an error.
            cache = new AudioCacheMap();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Any other read failure, including an unknown status name that read turns into an
            // IOException, yields ERROR with no cache extra.
            cache = null;
        }

        if (cache != null)
        {
            broadcastIntent.setAction(LOADER_BROADCAST_LOADED);
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        else
        {
            broadcastIntent.setAction(LOADER_BROADCAST_ERROR);
        }
        sendBroadcast(broadcastIntent);
    }
}
