/*
 * Keeps cache entries keyed by source URI in insertion order, guarded by the object's own lock so
 * one map can be shared between threads. read and write define a binary layout: an int count, then
 * for each item its URI, path, progress, status name and downloaded flag. The Parcelable methods
 * wrap that same layout in a byte array. Any setter creates the entry for its URI if it is
 * missing, while getters for an absent URI answer from a fresh empty CacheItem without adding one.
 * Status changes go to one optional listener.
 */
package com.mp3.lagu.lawas.malaysia;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory. A parcel carries it in the same format as the cache file that
 * AudioCacheLoader and AudioCacheSaver read and write. Setting an item's value creates the item.
 */
final class AudioCacheMap implements AudioCacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source)
        {
            try
            {
                // Creator cannot throw checked exceptions, so a parcel that does not hold a valid
                // layout surfaces as IllegalStateException.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size)
        {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so write emits items in the order they were first added
     * and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Volatile because setItemStatus reads it outside the lock.
     */
    private volatile StatusListener statusListener;

    /**
     * Not synchronized, since the map is new and not yet visible to other threads. A stored status
     * name that no DownloadState matches becomes an IOException. A repeated URI in the stream
     * keeps the later item, at the earlier item's position.
     */
    static AudioCacheMap read(final DataInputStream in) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap();
        final int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            final CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            try
            {
                item.status = CacheItem.DownloadState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            map.items.put(item.uri, item);
        }
        return map;
    }

    /**
     * Holds the lock across the whole loop, so the count written first matches the items that
     * follow it.
     */
    synchronized void write(final DataOutputStream out) throws IOException
    {
        out.writeInt(items.size());
        for (final CacheItem item : items.values())
        {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // Serialising to memory lets the parcel carry the exact file layout. An IOException is
        // wrapped because writeToParcel may not throw checked exceptions.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            write(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    /**
     * Callers hold the lock, which keeps this get-then-put from racing. All shown callers are
     * synchronized.
     */
    private CacheItem item(final String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String fromUri)
    {
        final CacheItem item = items.get(fromUri);
        // empty() builds a new object on each call, so changing the returned item never changes
        // the map. That item has path "" and status NONE.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setStatusListener(final StatusListener listener)
    {
        statusListener = listener;
    }

    @Override
    public synchronized boolean containsItem(final String fromUri)
    {
        final CacheItem item = items.get(fromUri);
        // An entry whose downloaded flag is false, such as one only queued, answers false here but
        // true from hasItem.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized boolean hasItem(final String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public void setItemProgressStatus(final String fromUri, final int progress, final CacheItem.DownloadState status)
    {
        // Progress is stored before the status change is reported, so a listener that reads the
        // item sees the new progress.
        setItemProgress(fromUri, progress);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(final String fromUri, final CacheItem.DownloadState status)
    {
        synchronized (this)
        {
            item(fromUri).status = status;
        }
        // The listener is copied to a local, so a concurrent setStatusListener(null) cannot clear
        // it between the check and the call. The call runs outside the lock.
        final StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized CacheItem.DownloadState getItemStatus(final String fromUri)
    {
        // An unknown URI answers NONE, taken from the empty item.
        return getItem(fromUri).status;
    }

    @Override
    public synchronized void setItemProgress(final String fromUri, final int progress)
    {
        item(fromUri).progress = progress;
    }

    @Override
    public synchronized void setItemPath(final String fromUri, final String toPath)
    {
        item(fromUri).path = toPath;
    }

    @Override
    public synchronized String getItemPath(final String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getItemFileName(final String fromUri)
    {
        // For an unknown URI the path is "", and a File for "" has the name "".
        return new File(getItem(fromUri).path).getName();
    }

    @Override
    public synchronized void setItemDownloaded(final String fromUri, final boolean downloaded)
    {
        item(fromUri).downloaded = downloaded;
    }

    // a path in the cache directory named from the URI's file name
    @Override
    public String createItemPath(final String fromUri)
    {
        String szName = Uri.parse(fromUri).getLastPathSegment();
        if (szName == null || szName.length() == 0)
        {
            szName = Integer.toHexString(fromUri.hashCode());
        }
        return new File(getCacheDirectory(), szName).getPath();
    }

    // the app's cache folder on external storage, which needs no Context to find
    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.mp3.lagu.lawas.malaysia/cache").getPath();
    }
}
