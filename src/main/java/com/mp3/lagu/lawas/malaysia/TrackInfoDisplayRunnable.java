/*
 * Fills the track-info fields of Audio314013 from an AudioItem's own title and description,
 * blanking artist, album, year and the shoutcast field, then removes dialog 3 and the spinner and
 * shows dialog 2.
 */
package com.mp3.lagu.lawas.malaysia;

final class TrackInfoDisplayRunnable implements Runnable
{
    final Audio314013 audio;
    final AudioItem item;
    
    TrackInfoDisplayRunnable(final Audio314013 theaudio,
                             final AudioItem theitem)
    {
        audio = theaudio;
        item = theitem;
    }

    public final void run()
    {
        audio.removeDialog(3);
        audio.dismissProgressSpinner();
        audio.addTrackInfoAdBannerIfNeeded();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.clearTrackInfoList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
