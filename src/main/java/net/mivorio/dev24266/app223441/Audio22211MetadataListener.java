package net.mivorio.dev24266.app223441;

/**
 * Fills the owner's track info fields for one item from its metadata, then shows dialog 2.
 */
final class Audio22211MetadataListener implements MetadataListener {
    final Audio22211 owner;
    final AudioItem item;

    Audio22211MetadataListener(Audio22211 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // Null metadata clears artist, album and year, so values from a previous track never show.
        // The stream statistics are always cleared.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoLayout();
        owner.showDialog(2);
    }
}
