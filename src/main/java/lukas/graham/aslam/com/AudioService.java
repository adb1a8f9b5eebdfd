/*
 * Both callbacks just replace one static reference. The volatile field lets threads that read it
 * without the lock see the latest playlist.
 */
package lukas.graham.aslam.com;

/**
 * Holds the playlist that playback would use. The playlist managers report here when a playlist
 * is loaded or expanded; nothing plays audio yet.
 */
public class AudioService {
    static volatile Playlist playlist;

    /** The loaded playlist becomes the one held. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist becomes the one held, as it is now the managers' current one. */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
