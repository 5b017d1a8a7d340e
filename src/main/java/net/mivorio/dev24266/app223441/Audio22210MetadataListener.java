/*
 * Fills the track-info fields of an Audio22206 owner from a metadata callback for one AudioItem,
 * then removes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the metadata, and the Shoutcast field is cleared.
 */
package net.mivorio.dev24266.app223441;

final class Audio22210MetadataListener implements MetadataListener {
    final Audio22206 owner;
    final AudioItem audioItem;

    Audio22210MetadataListener(Audio22206 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = this.audioItem.title;
        // Null metadata sets artist, album and year to empty strings, so values from an earlier
        // track are not kept.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        // The views are bound only after every field is assigned, and showingTrackInfo is set
        // before updateTrackInfoLayout runs.
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoLayout();
        owner.showDialog(2);
    }
}
