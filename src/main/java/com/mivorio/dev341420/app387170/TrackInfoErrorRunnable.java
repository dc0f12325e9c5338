/*
 * Runnable that removes dialog 3 from the owning activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev341420.app387170;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final MivorioActivity owner;

    TrackInfoErrorRunnable(MivorioActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
