/*
 * Shows the track-info dialog for an audio item using only its title and description, after
 * closing the progress dialog, clearing the pending task and track, blanking artist, album, year
 * and shoutcast, and resetting the scroll position.
 */
package com.mivorio.dev341420.app419900;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast21922 activity;
	final AudioItem item;
	ShowTrackInfoRunnable(Podcast21922 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Podcast21922.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Podcast21922.DIALOG_TRACK_INFO);
	}
}
