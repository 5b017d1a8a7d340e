/*
 * Fills the owner's track-info fields once metadata arrives and shows dialog 2 in place of dialog
 * 3. The title and description come from the audio item; the artist, album and year come from the
 * metadata, or are blank when it is null.
 */
package net.mivorio.dev24266.app223441;

final class Audio26183MetadataListener
        		 implements MetadataListener {

        	Audio26183MetadataListener(Audio22206 activity, AudioItem audioItem) {
        		owner = activity;
        		item = audioItem;
        	}

			final Audio22206 owner;
        	final AudioItem item;

			@Override
            public void onMetadata(TrackMetadata metadata) {
            	owner.removeDialog(3);
        		owner.resetTrackInfo();
				owner.trackInfoTitle = item.title;
				if (metadata != null) {
					owner.trackInfoArtist = metadata.artist;
					owner.trackInfoAlbum = metadata.album;
					owner.trackInfoYear = metadata.year;
				}
				else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
            	owner.bindTrackInfoViews();
				owner.showingTrackInfo = true;
				owner.updateTrackInfoLayout();
				owner.showDialog(2);
			}
        }
