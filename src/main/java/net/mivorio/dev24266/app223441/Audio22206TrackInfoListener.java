/*
 * Receives the result of a remote track-info lookup for one item: success passes the item and info
 * to the activity's showTrackInfo, and error codes -3 and -1 record the URL.
 */
package net.mivorio.dev24266.app223441;

final class Audio22206TrackInfoListener implements RemoteInfoTask.TrackInfoListener {
    final AudioItem item;
    final Audio22206 activity;

    Audio22206TrackInfoListener(final Audio22206 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onError(final String url, final int code) {
        // Any other error code leaves lastTrackUrl unchanged.
        if (code == -3 || code == -1) {
            activity.lastTrackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

}
