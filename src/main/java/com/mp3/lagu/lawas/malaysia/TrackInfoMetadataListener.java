/*
 * Answers a metadata request for an AudioItem by filling Audio314013's track-info fields, taking
 * artist, album and year from the metadata and the title and description from the item, then
 * removing dialog 3 and the spinner, adding the ad banner if needed and showing dialog 2.
 */
package com.mp3.lagu.lawas.malaysia;

final class TrackInfoMetadataListener implements MetadataListener
{
    final Audio314013 audio;
    final AudioItem item;
    
    TrackInfoMetadataListener(final Audio314013 theaudio,
                            final AudioItem theitem)
    {
        audio = theaudio;
        item = theitem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.dismissProgressSpinner();
        
        audio.trackInfoTitle = item.title;
        // Null metadata blanks the three fields instead of leaving values from a track shown
        // earlier.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.clearTrackInfoList();
        
        audio.showingTrackInfo = true;
        audio.addTrackInfoAdBannerIfNeeded();
        audio.showDialog(2);
    }
}
