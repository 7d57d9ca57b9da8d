/*
 * Handles one request at a time on the IntentService worker thread. It first checks whether an
 * existing target file may be kept. Otherwise it sends DOWNLOADING, opens an HTTP connection with
 * an optional Accept header, and rejects non-200 answers and refused MIME types before copying the
 * body. The body goes to a .part file beside the target, which is renamed into place at the end.
 * Every answer echoes the request's source URI, target path and autoplay flag, so a receiver can
 * match it to its request.
 */
package com.mp3.lagu.lawas.malaysia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH and answers DOWNLOADING, then DOWNLOADED or
 * ERROR with EXTRA_ERROR_MESSAGE. A response whose MIME type is in EXTRA_UNACCEPTABLE_MIME_TYPES is
 * refused, and without EXTRA_OVERWRITE a file already at the path is kept as it is.
 */
public class FileDownloader extends IntentService
{
    final private static String EXTRA_FROM_URI = "com.mp3.lagu.lawas.malaysia.extra.FROM_URI";
    final private static String EXTRA_TO_PATH = "com.mp3.lagu.lawas.malaysia.extra.TO_PATH";
    final private static String EXTRA_AUTOPLAY = "com.mp3.lagu.lawas.malaysia.extra.AUTOPLAY";
    final private static String EXTRA_ACCEPT_HEADER = "com.mp3.lagu.lawas.malaysia.extra.ACCEPT_HEADER";
    final private static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mp3.lagu.lawas.malaysia.extra.UNACCEPTABLE_MIME_TYPES";
    final private static String EXTRA_OVERWRITE = "com.mp3.lagu.lawas.malaysia.extra.OVERWRITE";
    final private static String EXTRA_ERROR_MESSAGE = "com.mp3.lagu.lawas.malaysia.extra.ERROR_MESSAGE";

    final private static String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.DOWNLOADED";
    final private static String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.DOWNLOADING";
    final private static String DOWNLOADER_BROADCAST_ERROR = "com.mp3.lagu.lawas.malaysia.FileDownloader.broadcast.ERROR";

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File file = new File(toPath);

        // Without OVERWRITE, an existing file counts as done: DOWNLOADED is sent at once, with no
        // DOWNLOADING before it and no network access.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists())
        {
            broadcast(DOWNLOADER_BROADCAST_DOWNLOADED, intent, null);
            return;
        }

        broadcast(DOWNLOADER_BROADCAST_DOWNLOADING, intent, null);
        try
        {
            final HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
            try
            {
                final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }
                // Anything but exactly 200 is an error, including other 2xx codes, and the message
                // carries the numeric code.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    broadcast(DOWNLOADER_BROADCAST_ERROR, intent, getString(R.string.download_http_error, code));
                    return;
                }
                String type = connection.getContentType();
                // Parameters and case are dropped before the check, so "Text/HTML; charset=UTF-8"
                // becomes "text/html". A missing header becomes "", which is refused only if the
                // list holds "".
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // A null list refuses nothing.
                if (unacceptable != null && unacceptable.contains(type))
                {
                    broadcast(DOWNLOADER_BROADCAST_ERROR, intent, getString(R.string.download_refused, type));
                    return;
                }

                // written beside the target first, so that no partial file stands at the path
                final File part = new File(toPath + ".part");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part))
                {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream. The loop also stops on 0.
                    while ((n = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, n);
                    }
                }
                // renameTo reports failure only by returning false, so that is turned into an
                // IOException and reaches the same ERROR answer as a failed copy.
                if (!part.renameTo(file))
                {
                    throw new IOException(toPath);
                }
            }
            finally
            {
                // Runs on every way out of the inner try, including the early returns after an
                // error broadcast.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // The message embeds the exception's toString, which gives its class and message.
            broadcast(DOWNLOADER_BROADCAST_ERROR, intent, getString(R.string.download_io_error, String.valueOf(e)));
            return;
        }

        broadcast(DOWNLOADER_BROADCAST_DOWNLOADED, intent, null);
    }

    /**
     * Autoplay defaults to false when the request lacked it. When there is no error, the error
     * message extra is left out rather than set to null.
     */
    private void broadcast(final String action, final Intent request, final String errorMessage)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcastIntent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (errorMessage != null)
        {
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }
}
