package com.mivorio.dev341420.app387170;

final class TrackSelectionListener implements TrackLookup.TrackLookupCallback {
    final Audio174091 owner;
    final AudioItem item;
    
    TrackSelectionListener(Audio174091 audio, AudioItem i) {
        owner = audio;
        item = i;
    }
    
    @Override
    public final void onResolved(ResolvedTrack match) {
        owner.showTrackInfo(item, match);
    }
    
    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only a missing status line and a bad URL keep the URL on the owner; any other code is
        // ignored.
        switch (errorCode) {
        case TrackLookup.ERROR_NO_STATUS:
        case TrackLookup.ERROR_BAD_URL:
            owner.lastBadStreamUrl = streamUrl;
            break;
        default:
            break;
        }
    }
}
