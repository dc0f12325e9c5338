package com.mivorio.dev341420.app387170;

final class TrackLookupListener implements TrackLookup.TrackLookupCallback {

    final Audio180530 owner;
    final AudioItem item;

    TrackLookupListener(Audio180530 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onResolved(ResolvedTrack metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 record the message; all other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
