package net.mivorio.dev24266.app223441;

final class Audio22212$18 implements Runnable {

    final AudioItem item;
    final Audio22212 owner;

    Audio22212$18(Audio22212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: artist, album, genre and comment are blanked, so an earlier
        // track's values never show in dialog 2.
        owner.removeDialog(3);
        Audio22212.access$5400(owner);
        Audio22212.access$5600(owner);
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        Audio22212.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
