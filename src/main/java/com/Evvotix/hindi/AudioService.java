package com.Evvotix.hindi;

/**
 * The app's audio service as far as this project reaches: it takes the playlist that the playlist
 * manager hands it. The player that plays it is not part of this project.
 */
final class AudioService {

    /**
     * volatile because the playlist manager sets it from its worker thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
