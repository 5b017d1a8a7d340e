package net.mivorio.dev24266.app223441;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups, which a screen keeps while one runs and stops with
 * cancel(true). Each hands its result to its listener from onPostExecute only, so nothing is
 * delivered after a cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
