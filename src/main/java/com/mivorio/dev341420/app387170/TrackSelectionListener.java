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
    public final void onError(String responseStringOrNull, int errorCode) {
        // Only codes -3 and -1 keep the raw response on the owner; any other code is ignored.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = responseStringOrNull;
            break;
        default:
            break;
        }
    }
}
