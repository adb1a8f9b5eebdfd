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

    /** The held playlist is dropped when it is the one that was expanded. */
    static synchronized void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
