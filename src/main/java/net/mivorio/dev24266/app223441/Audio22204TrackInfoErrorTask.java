/*
 * Runnable that tells the user track info could not be obtained; it leaves Audio22206's track info
 * fields untouched.
 */
package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio22204TrackInfoErrorTask
    implements Runnable
{
    Audio22204TrackInfoErrorTask(Audio22206 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio22206 activity;
}
