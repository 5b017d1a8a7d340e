/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast left empty.
 */
package net.mivorio.dev24266.app223441;

final class Audio22206ShowTrackInfoTask implements Runnable {
    final Audio22206 activity;
    final AudioItem item;

    Audio22206ShowTrackInfoTask(final Audio22206 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The layout is updated before the fields are filled and before showingTrackInfo becomes
        // true.
        activity.updateTrackInfoLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);

    }

}
