/*
 * Handles a track-info lookup by closing the progress dialog, filling the activity's track-info
 * fields from the item's title and description and the lookup's artist, album and year, then
 * showing the info dialog.
 */
package com.mivorio.dev341420.app419900;

final class TrackInfoUpdater implements TrackInfoListener {
	final Podcast21922 activity;
	final AudioItem item;
	TrackInfoUpdater(Podcast21922 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
			
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Podcast21922.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year ;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared and reset on both branches, because a new dialog starts with no shoutcast text
		// and at the top.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(Podcast21922.DIALOG_TRACK_INFO);
	}
}
