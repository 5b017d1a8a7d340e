/*
 * Shows track info for an item without fetching metadata: it removes dialog 3, clears the owner's
 * track fields, fills only title and description from the item, leaves the other fields blank,
 * binds the views and shows dialog 2.
 */
package net.mivorio.dev24266.app223441;

final class Audio22211ShowInfoRunnable implements Runnable {
    final Audio22211 owner;
    final AudioItem item;

    Audio22211ShowInfoRunnable(Audio22211 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the refresh runs before showingTrackInfo becomes true, unlike in
        // Audio22211MetadataListener.
        owner.updateTrackInfoLayout();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
