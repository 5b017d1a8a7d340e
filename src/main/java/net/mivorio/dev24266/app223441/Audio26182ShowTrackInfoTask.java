/*
 * Replaces dialog 3 with dialog 2 for an audio item without waiting for metadata. Only the item's
 * title and description are shown; artist, album, year and shoutcast are left blank.
 */
package net.mivorio.dev24266.app223441;

final class Audio26182ShowTrackInfoTask implements Runnable {

    final Audio26182 activity;
    final AudioItem item;

    Audio26182ShowTrackInfoTask(Audio26182 audio26182, AudioItem audioitem) {
        activity = audio26182;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike the result callback, this rebuilds the dialog before the fields are filled.
        activity.updateTrackInfoLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Binding happens only after every field has been set, so the views get the title and
        // description with the other fields blank.
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
// vim: expandtab:ts=4:sw=4
