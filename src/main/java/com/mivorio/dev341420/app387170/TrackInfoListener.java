package com.mivorio.dev341420.app387170;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio174091 owner;
    final AudioItem item;
    
    TrackInfoListener(Audio174091 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description; 
        owner.prepareTrackInfoViews();
        // Set before showDialog(2) so the owner already marks the dialog as shown while it is
        // prepared.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
    
}
