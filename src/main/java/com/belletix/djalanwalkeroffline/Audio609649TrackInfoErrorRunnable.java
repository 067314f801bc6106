package com.belletix.djalanwalkeroffline;

import android.widget.Toast;

/**
 * A Runnable used to display an error to the user when an attempt to
 * obtain the track info of an audio item fails on a worker thread.
 */
final class Audio609649TrackInfoErrorRunnable implements Runnable {
    final Audio609649 owner;
    
    Audio609649TrackInfoErrorRunnable(Audio609649 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog.
        this.owner.removeDialog(3);
        // The loading dialog is removed first so the toast is not hidden behind it. The owner
        // activity serves as the Context.
        Toast.makeText(
                this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
                ).show();
    }
}
