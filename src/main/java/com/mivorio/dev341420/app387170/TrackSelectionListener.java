package com.mivorio.dev341420.app387170;

final class TrackSelectionListener implements TrackLookupCallback {
    final Audio178612 owner;
    final AudioItem item;
    
    TrackSelectionListener(Audio178612 audio, AudioItem i) {
        owner = audio;
        item = i;
    }
    
    @Override
    public final void onTrackResolved(TrackMetadata match) {
        owner.showTrackInfo(item, match);
    }
    
    @Override
    public final void onLookupError(String responseStringOrNull, int errorCode) {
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
