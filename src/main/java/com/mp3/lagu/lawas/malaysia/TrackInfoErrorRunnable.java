/*
 * Removes dialog 3 from the Audio314013 screen and shows a long toast saying track info could not
 * be fetched.
 */
package com.mp3.lagu.lawas.malaysia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio314013 audio;
    
    TrackInfoErrorRunnable(final Audio314013 theaudio)
    {
        audio = theaudio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
