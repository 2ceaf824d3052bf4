package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.os.AsyncTask;

/** A track-info lookup that runs off the main thread and can be cancelled while it is pending. */
public abstract class PendingLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
