package net.mivorio.dev24266.app223441;

/**
 * Receives track info download results for one item of the activity.
 */
final class Audio26182TrackInfoListener implements RemoteInfoTask.TrackInfoListener {

    final Audio26182 activity;
    final AudioItem item;

    Audio26182TrackInfoListener(Audio26182 audio26182, AudioItem audioitem) {
        activity = audio26182;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the stream's URL. Any other error code is ignored.
        if (code == -3 || code == -1) {
            activity.lastTrackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }
}
// vim: expandtab:ts=4:sw=4
