/*
 * Receives the track info result for one item and fills the owner's dialog fields from it. It
 * falls back to blank artist, album and genre when the info is null, then refreshes the dialog and
 * shows it.
 */
package lukas.graham.aslam.com;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1586151083_fddcc2550c owner;
	final AudioItem item;

	TrackInfoCallback(final Audioplayer_1586151083_fddcc2550c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audioplayer_1586151083_fddcc2550c.DIALOG_SEARCHING);
		owner.hideProgress();
		owner.dialogTitle = item.title;

		// A null result still shows the dialog, with only the item's title and details filled.
		if (null != trackInfo) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogGenre = trackInfo.genre;
		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		owner.dialogComment = "";
		owner.dialogDetails = item.details;
		owner.updateTrackDialog();
		// The dialog fields are filled and refreshed before trackInfoReady is set and the track info
		// dialog is shown.
		owner.trackInfoReady = true;
		owner.clearOfflineSearch();
		owner.showDialog(Audioplayer_1586151083_fddcc2550c.DIALOG_TRACK_INFO);
	}
}
