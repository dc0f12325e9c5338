/*
 * Callback that, when track info arrives, closes the loading dialog and shows the track info
 * dialog on the owner, filling its fields from the item and the info. A null info leaves artist,
 * album and year empty; the title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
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
        owner.removeDialog(Audio174091.DIALOG_LOADING_TRACK_INFO);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Empty strings rather than nulls keep the views that prepareTrackInfoViews fills from
            // receiving null text.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description; 
        owner.prepareTrackInfoViews();
        // Set before showDialog so the owner already marks the dialog as shown while it is
        // prepared.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(Audio174091.DIALOG_TRACK_INFO);
    }
    
}
