package net.mivorio.dev24266.app223441;

final class Audio22210$18 implements Runnable {
    final Audio22210 owner;
    final AudioItem audioItem;

    Audio22210$18(Audio22210 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio22210.dismissErrors(owner);
        Audio22210.dismissMessages(owner);
        owner.infoTitle = this.audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = this.audioItem.description;
        Audio22210.updateMetadataOnUiThread(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
