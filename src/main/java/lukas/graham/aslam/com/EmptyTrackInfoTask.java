/*
 * Closes the owner's searching dialog and progress indicator and clears its offline search. It
 * then fills the track dialog with only the item's title and details, leaving artist, album, genre
 * and comment blank, and shows the track info dialog once the fields are ready.
 */
package lukas.graham.aslam.com;

final class EmptyTrackInfoTask implements Runnable {
	final Audioplayer_1586151083_fddcc2550c owner;
	final AudioItem item;

	EmptyTrackInfoTask(final Audioplayer_1586151083_fddcc2550c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1586151083_fddcc2550c.DIALOG_SEARCHING);
		owner.hideProgress();
		owner.clearOfflineSearch();
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogComment = "";
		owner.dialogDetails = item.details;
		owner.updateTrackDialog();
		owner.trackInfoReady = true;
		owner.showDialog(Audioplayer_1586151083_fddcc2550c.DIALOG_TRACK_INFO);
	}
}
