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
    public final void onError(String streamUrl, int errorCode) {
        // Only a missing status line and a bad URL record the URL; all other codes are ignored.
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
