/*
 * Closes the owner's searching dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package lukas.graham.aslam.com;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1586151083_fddcc2550c owner;

	TrackInfoErrorTask(final Audioplayer_1586151083_fddcc2550c owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1586151083_fddcc2550c.DIALOG_SEARCHING);
		Toast
				.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
