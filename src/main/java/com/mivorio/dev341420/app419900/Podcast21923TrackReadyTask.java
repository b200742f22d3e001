/*
 * A Runnable that opens track info for one AudioItem without any fetched TrackInfo. It makes the
 * same field updates as Podcast21923InfoCallback does for a null result, except that
 * pendingTrackInfoItem is cleared before the fields instead of after them.
 */
package com.mivorio.dev341420.app419900;

final class Podcast21923TrackReadyTask implements Runnable {
final com.mivorio.dev341420.app419900.Podcast21923 podcast;
final com.mivorio.dev341420.app419900.AudioItem item;

	Podcast21923TrackReadyTask (com.mivorio.dev341420.app419900.Podcast21923 podcast,
			com.mivorio.dev341420.app419900.AudioItem item) {
	this.podcast = podcast;
	this.item = item;
}

/**
 * Shows track info using only the item's title and description. Every other field is set to empty.
 */
@Override
public final void run () {
	podcast.removeDialog (3);
	podcast.trackInfoTask = null;
	podcast.pendingTrackInfoItem = null;
	podcast.trackInfoTitle = item.title;
	podcast.trackInfoArtist = "";
	podcast.trackInfoAlbum = "";
	podcast.trackInfoYear = "";
	podcast.trackInfoShoutcast = "";
	podcast.trackInfoDescription = item.description;
	// Runs after trackInfoDescription has been assigned.
	podcast.trackInfoScrollY = 0;
	podcast.showingTrackInfo = true;
	// Opened last, so dialog 2 is built from the fields just set.
	podcast.showDialog (2);
}
}
