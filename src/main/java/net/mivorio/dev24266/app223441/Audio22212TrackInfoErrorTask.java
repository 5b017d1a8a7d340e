/*
 * Failure path for Audio22206's track info request: it removes dialog 3 and shows the
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio22212TrackInfoErrorTask implements Runnable {

    final Audio22206 owner;

    Audio22212TrackInfoErrorTask(Audio22206 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
