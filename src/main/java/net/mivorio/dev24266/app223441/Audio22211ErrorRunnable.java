/*
 * Removes dialog 3 from the Audio22211 owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio22211ErrorRunnable implements Runnable {
    final Audio22211 owner;

    Audio22211ErrorRunnable(Audio22211 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
