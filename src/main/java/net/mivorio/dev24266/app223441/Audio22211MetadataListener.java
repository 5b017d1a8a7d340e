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
        owner.stopTrackInfoRequest();
        owner.infoTitle = item.title;
        // Null metadata clears artist, album and year, so values from a previous track never show.
        // Genre is always cleared.
        if (metadata != null) {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoYear = metadata.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoGenre = "";
        owner.infoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.trackInfoAvailable = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
