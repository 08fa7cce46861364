/*
 * Holds a playlist's details and its own copy of its track list, and gives two ways to fill one:
 * PlaylistFile reads or writes an app-private binary file, and PlaylistExpander builds tracks from
 * parallel arrays. Both keep a volatile state that another thread can set to CANCELLED; their
 * loops test it before each track, and advance never moves the state off CANCELLED, so a cancelled
 * run keeps the tracks read so far and ends still CANCELLED.
 */
package com.Evvotix.hindi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, with its saved form (PlaylistFile) and the builder that fills it from
 * string arrays (PlaylistExpander).
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String name;
    String title;
    String description;
    String author;
    String imageName;
    final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String author, String imageName,
                     List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageName = imageName;
        // Copying means later adds to the expander's or loader's list never change a built
        // playlist.
        this.tracks = new ArrayList<>(tracks);
    }

    /**
     * Needs a PlaylistFile that holds a playlist, either one made with a playlist or one whose
     * load got as far as building it; the context is not read.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name, file.playlist.title, file.playlist.description,
                file.playlist.author, file.playlist.imageName, file.playlist.tracks);
    }

    /**
     * The saved form of a playlist: the app's private file of the given name, holding the time it
     * was saved, the playlist and its tracks.
     */
    static class PlaylistFile {

        enum PlaylistLoadState {
            STARTED, IN_PROGRESS, CANCELLED, FAILED, FINISHED
        }

        /**
         * Volatile so that CANCELLED written by another thread is seen by the loop in load.
         */
        volatile PlaylistLoadState state = PlaylistLoadState.STARTED;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistLoadState.CANCELLED;
        }

        /**
         * Keeps CANCELLED final: a cancelled load is never marked IN_PROGRESS, FINISHED or FAILED.
         */
        private void advance(PlaylistLoadState next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * Reads the file, stopping when the state is set to CANCELLED.
         * @throws java.io.FileNotFoundException If there is no such file.
         * @throws IOException If it cannot be read.
         */
        void load(Context context, String filename) throws IOException {
            // A missing file throws from openFileInput inside this try, so the catch below still
            // marks the state FAILED.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                advance(PlaylistLoadState.IN_PROGRESS);
                // Fields are read in exactly the order save writes them: timestamp, six strings,
                // track count, then four strings per track.
                timestamp = in.readLong();
                String id = readString(in), name = readString(in), title = readString(in),
                        description = readString(in), author = readString(in), imageName = readString(in);
                List<Track> tracks = new ArrayList<>();
                // Example: with a count of 10 and a cancel after 3 tracks, the rest of the file is
                // left unread and the playlist below is built from 3 tracks.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = new Playlist(id, name, title, description, author, imageName, tracks);
                advance(PlaylistLoadState.FINISHED);
            } catch (IOException e) {
                advance(PlaylistLoadState.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            // Set before the write, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.author);
                writeString(out, playlist.imageName);
                // The count goes first so load knows how many four-string tracks follow.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A false flag byte alone stands for null; otherwise writeUTF's two-byte length and
            // modified UTF-8 bytes follow.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A string whose encoding exceeds 65535 bytes makes writeUTF throw
            // UTFDataFormatException.
            out.writeBoolean(null != value);
            if (null != value) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from arrays of track files, titles, descriptions
     * and types, stopping when cancelled.
     */
    static class PlaylistExpander {

        enum ExpandState {
            STARTED, IN_PROGRESS, CANCELLED, FINISHED
        }

        private final String id;
        private final String name;
        /**
         * Set directly before build; expand does not fill them.
         */
        String title;
        String description;
        String author;
        String imageName;
        volatile ExpandState state = ExpandState.STARTED;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Synchronized with advance so a cancel cannot land between advance's check and its write
         * and then be overwritten.
         */
        synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private synchronized void advance(ExpandState next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * Adds one track for each file, taking the title, description and type at the same index.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(ExpandState.IN_PROGRESS);
            // The other arrays must be at least as long as files, or indexing throws; their extra
            // entries are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop leaves the state CANCELLED along with the tracks added so
            // far.
            advance(ExpandState.FINISHED);
            return this;
        }

        /**
         * Can be called more than once; each call copies the current tracks, and a further expand
         * appends to the same list.
         */
        Playlist build() {
            return new Playlist(id, name, title, description, author, imageName, tracks);
        }
    }
}
