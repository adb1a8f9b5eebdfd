/*
 * A single-method callback, so a lambda can implement it.
 */
package lukas.graham.aslam.com;

/**
 * Receives the track info found for a track.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
