/*
 * Passes HtmlLoader callbacks to Audio314013 for one AudioItem: onResult keeps the HTML only for
 * result codes -3 and -1, and onLoaded hands the item and download result to onPageLoaded.
 */
package com.mp3.lagu.lawas.malaysia;

final class TrackInfoResultListener implements HtmlLoader.ResultListener
{
    final Audio314013 audio;
    final AudioItem item;
    
    TrackInfoResultListener(final Audio314013 theaudio,
                            final AudioItem theitem)
    {
        audio = theaudio;
        item = theitem;
    }

    @Override
    public final void onResult(final String szHtmlLoaded, final int iResult)
    {
        switch (iResult)
        {
            // Other codes leave lastBadHtml unchanged, so it holds the HTML from the latest -3 or
            // -1 result.
            case -3:
            case -1:
                audio.lastBadHtml = szHtmlLoaded;
                break;
        }
    }

    @Override
    public final void onLoaded(final DownloadResult res)
    {
        audio.onPageLoaded(item, res);
    }
    
}
