/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying track info could
 * not be obtained.
 */
package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio22206TrackInfoErrorTask implements Runnable {
    final Audio22206 activity;

    Audio22206TrackInfoErrorTask(final Audio22206 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The activity serves as the Context the toast needs.
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }

}
