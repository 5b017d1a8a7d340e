package net.mivorio.dev24266.app223441;

/**
 * Track info listener tied to one item and the screen that requested it.
 */
final class Audio26183TrackInfoListener
        		 implements RemoteInfoTask.TrackInfoListener {

        	Audio26183TrackInfoListener(Audio22206 activity, AudioItem audioItem) {
        		owner = activity;
        		item = audioItem;
        	}

			final Audio22206 owner;
        	final AudioItem item;

			@Override
            public void onError(String url, int code) {
            	// For codes -3 and -1 the url is kept in owner.lastTrackUrl.
            	// Other codes leave it unchanged.
            	if(code == -3 || code == -1)
            		owner.lastTrackUrl = url;
			}

			@Override
            public void onTrackInfo(TrackInfo trackInfo) {
               	owner.showTrackInfo(item, trackInfo);
        	}


        }
