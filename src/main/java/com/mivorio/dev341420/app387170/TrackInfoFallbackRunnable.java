/*
 * Shows dialog 2 with only the track's own title and description after dismissing dialog 3.
 * Artist, album, year and shoutcast are blanked, and the views are prepared only after these
 * fields are assigned.
 */
package com.mivorio.dev341420.app387170;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio180530 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio180530 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
