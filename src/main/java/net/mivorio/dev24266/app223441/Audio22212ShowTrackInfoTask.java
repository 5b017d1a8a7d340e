package net.mivorio.dev24266.app223441;

final class Audio22212ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio22206 owner;

    Audio22212ShowTrackInfoTask(Audio22206 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: artist, album, year and comment are blanked, so an earlier
        // track's values never show in dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoLayout();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
