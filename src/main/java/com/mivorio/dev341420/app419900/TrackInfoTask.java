package com.mivorio.dev341420.app419900;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info (tags or stream status); the screen keeps the running one
 * so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
