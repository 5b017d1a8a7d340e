package net.mivorio.dev24266.app223441;

/**
 * Track info listener tied to one item and the screen that requested it.
 */
final class Audio26183$16
        		 implements RemoteInfoTask.TrackInfoListener {

        	Audio26183$16(Audio22206 Audio26183, AudioItem i_) {
        		owner = Audio26183;
        		item = i_;
        	}

			final Audio22206 owner;
        	final AudioItem item;

			@Override
            public void onError(String fileContent, int mediaType) {
            	// For media types -3 and -1 the fetched content is kept in owner.lastBadHtml.
            	// Other types leave it unchanged.
            	if(mediaType == -3 || mediaType == -1)
            		owner.lastBadHtml = fileContent;
			}

			@Override
            public void onTrackInfo(TrackInfo trackInfo) {
               	owner.showTrackInfo(item, trackInfo);
        	}


        }
