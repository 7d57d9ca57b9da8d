/*
 * Holds one playlist track as four immutable strings set once in the constructor. The main screen
 * downloads file on a tap and, for a track of type "page", loads file as HTML to get its details.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * One track of a playlist. For a track of type "page" the file is a web page about the track.
 */
final class AudioItem
{
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(final String thefile,
              final String thetitle,
              final String thedescription,
              final String thetype)
    {
        file = thefile;
        title = thetitle;
        description = thedescription;
        type = thetype;
    }
}
