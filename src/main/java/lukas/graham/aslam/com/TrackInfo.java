/*
 * Holder of three final strings, which SearchRequest.parse fills from the artist, album and genre
 * keys of one track.
 */
package lukas.graham.aslam.com;

/**
 * What the track search server knows about one track: its artist, album and genre.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
