/*
 * Shows dialog 2 for an AudioItem with no tag data, taking only its title and description and
 * setting showingTrackInfo.
 */
package net.mivorio.dev24266.app223441;

final class Audio22210ShowTrackInfoTask implements Runnable {
    final Audio22206 owner;
    final AudioItem audioItem;

    Audio22210ShowTrackInfoTask(Audio22206 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoLayout();
        owner.trackInfoTitle = this.audioItem.title;
        // Empty strings, not null, replace whatever an earlier track left in artist, album, year
        // and comment.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
