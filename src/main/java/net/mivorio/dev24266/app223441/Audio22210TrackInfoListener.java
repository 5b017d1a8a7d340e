/*
 * Receives one AudioItem's remote track info outcome for Audio22206: results go to showTrackInfo,
 * and selected errors leave their url in lastTrackUrl.
 */
package net.mivorio.dev24266.app223441;

final class Audio22210TrackInfoListener implements RemoteInfoTask.TrackInfoListener {
    final Audio22206 owner;
    final AudioItem audioItem;

    Audio22210TrackInfoListener(Audio22206 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url. Other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastTrackUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Pairs the result with the item given to the constructor.
        owner.showTrackInfo(this.audioItem, info);
    }
}
