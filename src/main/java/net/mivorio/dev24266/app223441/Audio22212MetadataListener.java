/*
 * Fills the owner's track-info fields from the selected item and the metadata result, binds them
 * to the views, removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev24266.app223441;

final class Audio22212MetadataListener implements MetadataListener {

    final AudioItem item;
    final Audio22206 owner;

    Audio22212MetadataListener(Audio22206 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = this.item.title;
        // When metadata is null, artist, album and year are set to empty strings, and title and
        // description still come from the item.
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
        owner.trackInfoDescription = this.item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoLayout();
        owner.showDialog(2);
    }
}
