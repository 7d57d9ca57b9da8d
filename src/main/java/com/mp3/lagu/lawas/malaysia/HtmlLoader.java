/*
 * Runs a single HTTP GET on its own thread and reads the whole body as UTF-8. It classifies the
 * result by status and Content-Type, then scans the meta tags with regular expressions. The
 * listener is called twice on this thread: first onResult with the raw HTML and the code, then
 * onLoaded with the same code and any metadata. Callers must switch to the UI thread themselves
 * before touching views.
 */
package com.mp3.lagu.lawas.malaysia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a track's web page on its own thread and finds the track details in its
 * &lt;meta name="artist|album|year" content="..."&gt; tags.
 * Result codes: 0 a page with track details; -1 the answer is not HTML; -2 not loaded (an I/O
 * error, or an HTTP status other than 200); -3 HTML without track details.
 */
final class HtmlLoader extends Thread
{
    interface ResultListener
    {
        void onResult(String szHtmlLoaded, int iResult);

        void onLoaded(DownloadResult res);
    }

    /**
     * Matches a whole meta tag up to its first '>', so a '>' inside an attribute value cuts the
     * tag short.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The value runs from the first quote to the next quote of either kind, so a value that holds
     * the other quote mark is cut there.
     */
    private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT = Pattern.compile("\\bcontent\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    private final String url;
    private final ResultListener listener;

    HtmlLoader(final String theurl,
               final ResultListener thelistener)
    {
        super("HtmlLoader");
        url = theurl;
        listener = thelistener;
    }

    @Override
    public void run()
    {
        String szHtml = null;
        TrackMetadata metadata = null;
        int iResult;
        try
        {
            final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    iResult = -2;
                }
                else
                {
                    // The body is read before the type is checked, so onResult gets the text even
                    // for code -1.
                    szHtml = read(connection.getInputStream());
                    final String szType = connection.getContentType();
                    // Only a type that starts with text/html counts. "text/html; charset=utf-8"
                    // passes, while "application/xhtml+xml" gives -1.
                    if (szType == null || !szType.toLowerCase(Locale.ROOT).startsWith("text/html"))
                    {
                        iResult = -1;
                    }
                    else
                    {
                        metadata = findMetadata(szHtml);
                        iResult = metadata != null ? 0 : -3;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // szHtml stays null here, because an exception inside read happens before the
            // assignment.
            iResult = -2;
        }

        listener.onResult(szHtml, iResult);
        listener.onLoaded(new DownloadResult(iResult, metadata));
    }

    // returns null when the page names none of artist, album and year
    private static TrackMetadata findMetadata(final String szHtml)
    {
        String artist = "";
        String album = "";
        String year = "";
        boolean found = false;

        final Matcher tag = META_TAG.matcher(szHtml);
        while (tag.find())
        {
            final Matcher name = NAME.matcher(tag.group());
            final Matcher content = CONTENT.matcher(tag.group());
            // Name and content may appear in either order within a tag, and names match
            // case-insensitively. A later tag with the same name overwrites an earlier one, and a
            // matching tag with empty content still counts as found. For <meta content="1975"
            // name="Year">, year becomes "1975".
            if (name.find() && content.find())
            {
                switch (name.group(1).toLowerCase(Locale.ROOT))
                {
                    case "artist": artist = content.group(1); found = true; break;
                    case "album": album = content.group(1); found = true; break;
                    case "year": year = content.group(1); found = true; break;
                }
            }
        }

        return found ? new TrackMetadata(artist, album, year) : null;
    }

    private static String read(final InputStream in) throws IOException
    {
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
        finally
        {
            // Closes the stream on every way out, including a failed read.
            in.close();
        }
    }
}
