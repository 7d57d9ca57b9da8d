/*
 * Declares the operations AudioCacheMap implements: reading and updating the state of each URI,
 * building a local path for a URI, and reporting status changes to a single StatusListener.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * The audio cache's items by the URI they are fetched from. hasItem is true for any item the
 * cache holds; containsItem only once its file has been downloaded.
 */
interface AudioCacheStore
{
    /**
     * In AudioCacheMap this is called after the status is stored, outside the map's lock, on the
     * thread that set the status.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.DownloadState state);
    }

    CacheItem getItem(String fromUri);

    void setStatusListener(StatusListener listener);

    boolean containsItem(String fromUri);

    boolean hasItem(String fromUri);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.DownloadState status);

    void setItemStatus(String fromUri, CacheItem.DownloadState status);

    CacheItem.DownloadState getItemStatus(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemPath(String fromUri, String toPath);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    void setItemDownloaded(String fromUri, boolean downloaded);

    String createItemPath(String fromUri);

    String getCacheDirectory();
}
