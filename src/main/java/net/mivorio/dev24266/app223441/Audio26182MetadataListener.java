/*
 * Runs when track metadata arrives for an audio item. It replaces dialog 3 with dialog 2, which
 * shows the item's title and description along with the metadata's artist, album and year. When
 * the metadata is null, those three fields are left blank.
 */
package net.mivorio.dev24266.app223441;

final class Audio26182MetadataListener implements MetadataListener {

    final Audio26182 activity;
    final AudioItem item;

    Audio26182MetadataListener(Audio26182 audio26182, AudioItem audioitem) {
        activity = audio26182;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        activity.removeDialog(3);
        // The lookup is cleared first, and the dialog is built anew only after its fields are set.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // On this path the shoutcast field is always blank; only the item and the metadata fill
        // the other fields.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoLayout();
        activity.showDialog(2);
    }
}
// vim: expandtab:ts=4:sw=4
