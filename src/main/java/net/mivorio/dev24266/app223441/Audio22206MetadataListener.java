/*
 * Fills the activity's track-info fields from one audio item plus optional track metadata, then
 * shows dialog 2 with them. Title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
package net.mivorio.dev24266.app223441;

final class Audio22206MetadataListener implements MetadataListener {
    final AudioItem item;
    final Audio22206 activity;

    Audio22206MetadataListener(final Audio22206 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // When no metadata arrives, artist, album and year are set to empty strings, so the views
        // bound below show blanks for them.
        if (null != trackMetadata) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are bound only after every field is assigned, so they pick up this item's
        // values.
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here the layout is updated after showingTrackInfo becomes true, the reverse of the order
        // used by the show task.
        activity.updateTrackInfoLayout();
        activity.showDialog(2);

    }

}
