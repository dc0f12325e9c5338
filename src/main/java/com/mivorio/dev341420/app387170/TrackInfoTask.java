package com.mivorio.dev341420.app387170;

import android.os.AsyncTask;

/** A background track-info lookup; the screens keep it to cancel it. */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
