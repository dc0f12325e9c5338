/*
 * Runnable that replaces the loading dialog with the track info dialog, using only the item's
 * title and description and clearing artist, album, year and shoutcast. It refreshes the views
 * before assigning the new values, then prepares them and marks the dialog as shown before showing
 * it.
 */
package com.mivorio.dev341420.app387170;

final class TrackInfoUpdateRunnable implements Runnable {
        final Audio174091 owner;
        final AudioItem item;
        
        TrackInfoUpdateRunnable(Audio174091 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void run() {
            owner.removeDialog(Audio174091.DIALOG_LOADING_TRACK_INFO);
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
            owner.showDialog(Audio174091.DIALOG_TRACK_INFO);
        }
    }
