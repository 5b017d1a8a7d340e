/*
 * Routes a remote track info result for the AudioItem fixed at construction to
 * Audio22206.showTrackInfo; onError only writes lastTrackUrl.
 */
package net.mivorio.dev24266.app223441;

final class Audio22212TrackInfoListener implements RemoteInfoTask.TrackInfoListener {

    final AudioItem item;
    final Audio22206 owner;

    Audio22212TrackInfoListener(Audio22206 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the url; all other codes are ignored.
        if (code == -1 || code == -3) {
            owner.lastTrackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The info is passed on unchanged.
        owner.showTrackInfo(this.item, info);
    }
}
