package net.mivorio.dev24266.app223441;

/**
 * Passes album art and track info for one item back to its Audio22211 owner.
 */
final class Audio22211TrackInfoListener implements TrackInfoLoader.TrackInfoListener {
    final Audio22211 owner;
    final AudioItem item;

    Audio22211TrackInfoListener(Audio22211 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onAlbumArt(String albumArtURL, int mediaId) {
        // Only media ids -3 and -1 update the owner's album art URL; any other id is ignored.
        if (mediaId == -3 || mediaId == -1) {
            owner.albumArtUrl = albumArtURL;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
