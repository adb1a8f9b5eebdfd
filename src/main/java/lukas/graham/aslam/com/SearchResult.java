/*
 * Holds the list as given, with no copy made, so later changes to that list show here.
 */
package lukas.graham.aslam.com;

import java.util.List;

/**
 * The tracks a track search found, in the order the server gave them.
 */
final class SearchResult {
	final List<TrackInfo> tracks;

	SearchResult(final List<TrackInfo> tracks) {
		this.tracks = tracks;
	}
}
