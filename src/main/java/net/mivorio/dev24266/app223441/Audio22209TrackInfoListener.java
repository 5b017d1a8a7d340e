package net.mivorio.dev24266.app223441;

final class Audio22209TrackInfoListener implements RemoteInfoTask.TrackInfoListener {
    final AudioItem item;
    final Audio22206 activity;

    Audio22209TrackInfoListener(final Audio22206 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onError(final String html, final int result) {
        if (result == -3 || result == -1) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

}
