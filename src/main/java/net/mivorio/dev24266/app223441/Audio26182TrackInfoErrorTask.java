/*
 * Runnable for Audio26182 rather than Audio22206: it removes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio26182TrackInfoErrorTask implements Runnable {

    final Audio26182 activity;

    Audio26182TrackInfoErrorTask(Audio26182 audio26182) {
        activity = audio26182;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
// vim: expandtab:ts=4:sw=4
