/*
 * Immutable value holding a track's artist, album and year as strings, each set once in the
 * constructor and never changed.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * Track details found in a track's web page.
 */
final class TrackMetadata
{
    final String artist;
    final String album;
    final String year;

    TrackMetadata(final String theartist,
                  final String thealbum,
                  final String theyear)
    {
        artist = theartist;
        album = thealbum;
        year = theyear;
    }
}
