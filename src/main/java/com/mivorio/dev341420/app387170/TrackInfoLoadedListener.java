/*
 * Handles a track info result: it dismisses dialog 3, fills the owner's fields and shows dialog 2.
 * The title and description always come from the track item; artist, album and year come from the
 * result.
 */
package com.mivorio.dev341420.app387170;

final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Audio180530 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio180530 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
