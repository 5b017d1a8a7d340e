package net.mivorio.dev24266.app223441;

final class Audio22212$17 implements MetadataListener {

    final AudioItem item;
    final Audio22212 owner;

    Audio22212$17(Audio22212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio22212.access$5400(owner);
        owner.infoTitle = this.item.title;
        if (metadata != null) {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoGenre = metadata.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        // The comment is always cleared; metadata never supplies it.
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        Audio22212.access$5100(owner);
        owner.trackInfoShown = true;
        Audio22212.access$5600(owner);
        owner.showDialog(2);
    }
}
