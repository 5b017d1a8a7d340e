/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3. Artist,
 * album, year and Shoutcast are set blank, since no metadata is used.
 */
package net.mivorio.dev24266.app223441;

final class Audio26183ShowTrackInfoTask
				  implements Runnable {

        	Audio26183ShowTrackInfoTask(Audio22206 activity, AudioItem audioItem) {
        		owner = activity;
        		item = audioItem;
        	}

			final Audio22206 owner;
        	final AudioItem item;

			@Override
            public void run() {
            	owner.removeDialog(3);
        		owner.resetTrackInfo();
        		// Only drops dialog 2; showDialog below builds it from the fields set here.
        		owner.updateTrackInfoLayout();
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
            	owner.bindTrackInfoViews();
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}
        }
