/*
 * Fills Audio22206's track info fields from one AudioItem without any tag lookup and shows dialog
 * 2, after closing dialog 3.
 */
package net.mivorio.dev24266.app223441;

final class Audio22204ShowTrackInfoTask
    implements Runnable
{
    Audio22204ShowTrackInfoTask(Audio22206 audio, AudioItem audioItem)
    {
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here the layout call comes before the fields are set; the metadata listeners call it
        // after bindTrackInfoViews.
        this.activity.updateTrackInfoLayout();

        // Takes title and description from the item, and blanks artist, album, year and comment.
        this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
        this.activity.bindTrackInfoViews();
		// Set after the views are bound and before dialog 2 opens.
		this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);
    }

    final Audio22206 activity;
    final AudioItem item;
}
