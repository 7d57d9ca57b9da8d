/*
 * Runs on the IntentService worker thread. It takes the AudioCacheMap out of the request, writes
 * it with AudioCacheMap.write into the named private file, replacing any earlier contents, and
 * broadcasts SAVED or ERROR with the file name echoed.
 */
package com.mp3.lagu.lawas.malaysia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the cache file named by EXTRA_FILENAME among
 * the app's private files and answers SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    final private static String EXTRA_FILENAME = "com.mp3.lagu.lawas.malaysia.extra.FILENAME";
    final private static String EXTRA_AUDIO_CACHE = "com.mp3.lagu.lawas.malaysia.extra.AUDIO_CACHE";

    final private static String SAVER_BROADCAST_SAVED = "com.mp3.lagu.lawas.malaysia.AudioCacheSaver.broadcast.SAVED";
    final private static String SAVER_BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

        // Starts as ERROR, so a missing cache extra and a failed write both end in the same
        // answer.
        String action = SAVER_BROADCAST_ERROR;
        if (cache != null)
        {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))))
            {
                cache.write(out);
                // Reached only when write returned without throwing.
                action = SAVER_BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
