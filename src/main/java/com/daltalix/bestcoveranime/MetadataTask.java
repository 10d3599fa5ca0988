/*
 * Base for background reads of a track's station info. A subclass supplies doInBackground, and the
 * final onPostExecute sends its result to the one callback given at construction, so a subclass
 * cannot change how results are delivered.
 */
package com.daltalix.bestcoveranime;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to its callback on the main thread:
 * onMetadata() when doInBackground returns info, onError() when it returns null. A cancelled
 * task calls neither.
 * @param <Params> What the track is given as (a URL, an asset's descriptor)
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final MetadataCallback callback;

    protected MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onMetadata(info);
        } else {
            callback.onError();
        }
    }
}
