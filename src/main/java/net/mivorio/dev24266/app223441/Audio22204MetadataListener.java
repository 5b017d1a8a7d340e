/*
 * A callback that fills the activity's track-info fields from an item and its fetched metadata,
 * then shows the track-info dialog. It first removes dialog 3 and resets the previous info; null
 * metadata yields empty artist, album and year. The fields are set before bindTrackInfoViews and
 * updateTrackInfoLayout run, and dialog 2 is shown last so it sees the new values.
 */
package net.mivorio.dev24266.app223441;

final class Audio22204MetadataListener
    implements MetadataListener
{
    Audio22204MetadataListener(Audio22206 audio, AudioItem audioItem)
    {
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = item.title;

        if (metadata != null)
        {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
        }
        else
        {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
        }

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;

        this.activity.bindTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.updateTrackInfoLayout();

		this.activity.showDialog(2);
    }

    final Audio22206 activity;
    final AudioItem item;
}
