/*
 * Single-method callback that receives a track's metadata when its lookup ends.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * Told the metadata of a track once it is known; null when none was found.
 */
interface MetadataListener
{
    void onMetadata(TrackMetadata metadata);
}
