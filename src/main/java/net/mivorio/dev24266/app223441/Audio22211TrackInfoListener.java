package net.mivorio.dev24266.app223441;

/**
 * Passes a failed lookup's URL and track info for one item back to its Audio22211 owner.
 */
final class Audio22211TrackInfoListener implements RemoteInfoTask.TrackInfoListener {
    final Audio22211 owner;
    final AudioItem item;

    Audio22211TrackInfoListener(Audio22211 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 update the owner's last track URL; any other code is ignored.
        if (code == -3 || code == -1) {
            owner.lastTrackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
