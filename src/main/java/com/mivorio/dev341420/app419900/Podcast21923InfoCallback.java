/*
 * Receives the result of a track info lookup for one AudioItem and copies it into Podcast21923's
 * trackInfo fields, then swaps dialog 3 for dialog 2. Clearing trackInfoTask and
 * pendingTrackInfoItem marks the lookup as finished. Resetting trackInfoScrollY makes the shown
 * text start at the top.
 */
package com.mivorio.dev341420.app419900;

final class Podcast21923InfoCallback implements com.mivorio.dev341420.app419900.TrackInfoListener {
final com.mivorio.dev341420.app419900.Podcast21923 podcast;
final com.mivorio.dev341420.app419900.AudioItem item;

	Podcast21923InfoCallback (com.mivorio.dev341420.app419900.Podcast21923 podcast,
			com.mivorio.dev341420.app419900.AudioItem item) {
	this.podcast = podcast;
	this.item = item;
}

/**
 * Fills the track info fields and shows it. Title and description always come from the item, and
 * Shoutcast is always cleared. A null TrackInfo leaves artist, album and year empty.
 */
@Override
public final void onTrackInfo (com.mivorio.dev341420.app419900.TrackInfo ti) {
	podcast.removeDialog (3);
	podcast.trackInfoTask = null;
	podcast.trackInfoTitle = item.title;
	if (ti != null) {
		podcast.trackInfoArtist = ti.artist;
		podcast.trackInfoAlbum = ti.album;
		podcast.trackInfoYear = ti.year;
	}
	else {
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
	}
	podcast.trackInfoShoutcast = "";
	podcast.trackInfoDescription = item.description;
	// Runs after trackInfoDescription has been assigned.
	podcast.trackInfoScrollY = 0;
	podcast.showingTrackInfo = true;
	podcast.pendingTrackInfoItem = null;
	// Called last, after every trackInfo field and showingTrackInfo are set, so whatever builds
	// dialog 2 sees the complete set of values.
	podcast.showDialog (2);
	
}
}
