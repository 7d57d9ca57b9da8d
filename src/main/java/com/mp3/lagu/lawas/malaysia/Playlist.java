/*
 * Holds a playlist's header and an unmodifiable track list, and the two ways to produce one.
 * PlaylistFile reads and writes it in a fixed binary layout: six strings, a save time, a count and
 * four strings per track. PlaylistBuilder assembles it from parallel arrays. Both keep a volatile
 * state that another thread may set to cancelled, checked between tracks so long work stops early.
 */
package com.mp3.lagu.lawas.malaysia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header (id, name, details, artwork, category, settings) and its tracks.
 * PlaylistFile saves and loads one; PlaylistBuilder makes one from the playlist's resource arrays.
 */
final class Playlist
{
    final String id;
    final String name;
    final String details;
    final String artwork;
    final String category;
    final String settings;
    final List<AudioItem> tracks;

    /**
     * The list is wrapped, not copied, so later changes to the passed list would show through;
     * every caller here passes a list no one else holds.
     */
    private Playlist(final String theid,
                     final String thename,
                     final String thedetails,
                     final String theartwork,
                     final String thecategory,
                     final String thesettings,
                     final List<AudioItem> thetracks)
    {
        id = theid;
        name = thename;
        details = thedetails;
        artwork = theartwork;
        category = thecategory;
        settings = thesettings;
        tracks = Collections.unmodifiableList(thetracks);
    }

    // the playlist that a file has loaded
    Playlist(final PlaylistFile file,
             final Context context)
    {
        // The file must hold a playlist, from a completed load or from PlaylistFile(Playlist);
        // otherwise file.playlist is null and this throws NullPointerException.
        this(file.playlist.id,
             file.playlist.name,
             file.playlist.details,
             file.playlist.artwork,
             file.playlist.category,
             file.playlist.settings,
             file.playlist.tracks);
    }

    /**
     * A playlist as saved in a private file: the header, the time it was saved and every track.
     * state may be set to CANCELLED from another thread, which ends a load early.
     */
    static final class PlaylistFile
    {
        enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the loop in load at its
         * next track.
         */
        volatile FileState state = FileState.NONE;
        /**
         * Milliseconds since the epoch, read from the file by load or set to the current time by
         * write.
         */
        long savedTime;
        private Playlist playlist;

        PlaylistFile()
        {
        }

        PlaylistFile(final Playlist theplaylist)
        {
            playlist = theplaylist;
        }

        boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        // reads the app's private file szFilename; FileNotFoundException when there is none
        void load(final Context context,
                  final String szFilename) throws IOException
        {
            state = FileState.LOADING;
            // try-with-resources closes the stream on every way out, including the early return on
            // cancel and a rethrown error.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(szFilename))))
            {
                // Reads follow the order write uses: six header strings, the save time, then the
                // track count.
                final String theid = in.readUTF();
                final String thename = in.readUTF();
                final String thedetails = in.readUTF();
                final String theartwork = in.readUTF();
                final String thecategory = in.readUTF();
                final String thesettings = in.readUTF();
                final long thesavedTime = in.readLong();
                final int count = in.readInt();
                // A negative count can only come from a damaged file; the throw lands in the catch
                // below, which marks the file FAILED.
                if (count < 0)
                {
                    throw new IOException("bad track count " + count);
                }
                final List<AudioItem> thetracks = new ArrayList<>();
                for (int i = 0; i < count; i++)
                {
                    // Checked before each track, so a cancel stops reading within one track; the
                    // early return leaves playlist and savedTime as they were and state CANCELLED.
                    if (isCancelled())
                    {
                        return;
                    }
                    thetracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(theid, thename, thedetails, theartwork, thecategory, thesettings, thetracks);
                savedTime = thesavedTime;
                // A cancel that arrives after the last track still leaves a complete playlist but
                // keeps state CANCELLED.
                if (!isCancelled())
                {
                    state = FileState.LOADED;
                }
            }
            catch (IOException e)
            {
                // A cancel wins over FAILED; the exception, including FileNotFoundException when
                // no file exists, is rethrown either way.
                if (!isCancelled())
                {
                    state = FileState.FAILED;
                }
                throw e;
            }
        }

        // writes the playlist, stamped with the current time as savedTime
        void write(final DataOutputStream out) throws IOException
        {
            // The time is stamped before any byte is written, so savedTime changes even if the
            // write then fails.
            savedTime = System.currentTimeMillis();
            // writeUTF rejects a string whose modified UTF-8 form exceeds 65535 bytes, so every
            // header field and track string must fit that.
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            out.writeUTF(playlist.details);
            out.writeUTF(playlist.artwork);
            out.writeUTF(playlist.category);
            out.writeUTF(playlist.settings);
            out.writeLong(savedTime);
            // Example: two tracks give six strings, the long, the int 2, then eight strings in
            // file, title, description, type order, which load reads back into AudioItem's
            // constructor.
            out.writeInt(playlist.tracks.size());
            for (final AudioItem item : playlist.tracks)
            {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }
    }

    /**
     * Builds a playlist from a header and the four arrays of its tracks. cancel() may be called
     * from another thread; build() then returns null.
     */
    static final class PlaylistBuilder
    {
        enum BuildState { PENDING, BUILDING, BUILT, CANCELLED }

        /**
         * Volatile so cancel() from another thread stops the loop in addTracks and makes build()
         * return null.
         */
        volatile BuildState state = BuildState.PENDING;
        final String id;
        final String name;
        /**
         * Optional header fields default to empty and may be set directly before build().
         */
        String details = "";
        String artwork = "";
        String category = "";
        String settings = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(final String theid,
                        final String thename)
        {
            id = theid;
            name = thename;
        }

        // one track per index of the arrays
        PlaylistBuilder addTracks(final String[] files,
                                  final String[] titles,
                                  final String[] descriptions,
                                  final String[] trackTypes)
        {
            // Moves to BUILDING only when not already cancelled, so a cancel made before this call
            // is not overwritten.
            if (!isCancelled())
            {
                state = BuildState.BUILDING;
            }
            // The count comes from files; the other arrays must be at least as long, e.g. three
            // files with two titles throws ArrayIndexOutOfBoundsException at index 2. Calls may
            // repeat to append more tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build()
        {
            if (isCancelled())
            {
                return null;
            }
            state = BuildState.BUILT;
            // Copying the list keeps the built playlist unchanged if addTracks is called again
            // afterwards.
            return new Playlist(id, name, details, artwork, category, settings, new ArrayList<>(tracks));
        }

        void cancel()
        {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == BuildState.CANCELLED;
        }
    }
}
