package com.mivorio.dev341420.app387170;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio178612 owner;
    
    TrackInfoErrorRunnable(Audio178612 audio) {
            owner = audio;
        }
        
        @Override
        public final void run() {
            // dialog 3 is the progress dialog
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
