package net.mivorio.dev24266.app223441;

final class Audio22204$18
    implements Runnable
{
    Audio22204$18(Audio22204 audio, AudioItem audioItem)
    {
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.updateTrackInfoViews();

        // Takes title and description from the item, and blanks artist, album, year and comment.
        this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = item.description;
        this.activity.removeSavedPlaybackState();
		this.activity.trackInfoShown = true;

        this.activity.showDialog(2);
    }

    final Audio22204 activity;
    final AudioItem item;
}
