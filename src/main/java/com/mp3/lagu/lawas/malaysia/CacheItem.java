/*
 * A mutable record whose package-level fields AudioCacheMap reads and writes under its own lock. A
 * new item starts with an empty path, zero progress, status NONE and downloaded false.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * One entry of the audio cache: the URI it is fetched from, the local path it is stored at, and
 * how far it has got.
 */
final class CacheItem
{
    enum DownloadState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    final String uri;
    String path = "";
    int progress;
    DownloadState status = DownloadState.NONE;
    boolean downloaded;

    CacheItem(final String theuri)
    {
        uri = theuri;
    }

    // the item answered for a URI that the cache does not hold
    static CacheItem empty()
    {
        return new CacheItem("");
    }
}
