package net.mivorio.dev24266.app223441;

final class Audio22210$17 implements MetadataListener {
    final Audio22210 owner;
    final AudioItem audioItem;

    Audio22210$17(Audio22210 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata utilMetadata) {
        owner.removeDialog(3);
        Audio22210.dismissErrors(owner);
        owner.infoTitle = this.audioItem.title;
        // Null metadata sets artist, album and genre to empty strings, so values from an earlier
        // track are not kept.
        if (utilMetadata != null) {
            owner.infoArtist = utilMetadata.artist;
            owner.infoAlbum = utilMetadata.album;
            owner.infoGenre = utilMetadata.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = this.audioItem.description;
        Audio22210.updateMetadataOnUiThread(owner);
        // The flag is set only after every info field is filled, just before dialog 2 is shown.
        owner.trackInfoReady = true;
        Audio22210.dismissMessages(owner);
        owner.showDialog(2);
    }
}
