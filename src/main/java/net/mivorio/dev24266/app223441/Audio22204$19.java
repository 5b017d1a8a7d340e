package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio22204$19
    implements Runnable
{
    Audio22204$19(Audio22206 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio22206 activity;
}
