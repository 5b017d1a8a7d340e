package net.mivorio.dev24266.app223441;

final class Audio22204TrackInfoListener
    implements RemoteInfoTask.TrackInfoListener
{
    Audio22204TrackInfoListener(Audio22206 audio, AudioItem audioItem)
    {
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the url; any other failure leaves lastTrackUrl as it
        // was.
        if (code == -3 || code == -1)
        {
            this.activity.lastTrackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Forwards the result with the item captured when the listener was created.
        this.activity.showTrackInfo(this.item, info);
    }

    final Audio22206 activity;
    final AudioItem item;
}
