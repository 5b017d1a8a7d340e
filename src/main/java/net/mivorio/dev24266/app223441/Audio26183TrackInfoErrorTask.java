/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * track-info fields untouched.
 */
package net.mivorio.dev24266.app223441;

import android.widget.Toast;

final class Audio26183TrackInfoErrorTask
				  implements Runnable {

        	Audio26183TrackInfoErrorTask(Audio22206 activity) {
        		owner = activity;
        	}

			final Audio22206 owner;

	        @Override
	        public void run() {
	        	owner.removeDialog(3);
	            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	        }
        }
