/*
 * Reads a track's tags from an asset descriptor in doInBackground and passes them, or null, to a
 * DetailsListener in onPostExecute. Only the first descriptor handed to execute is used. It is
 * closed here whatever the outcome, so the caller gives up ownership of it.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
public class AssetInfoTask extends PendingLoadTask<AssetFileDescriptor, TrackDetails> {
    private final DetailsListener listener;

    public AssetInfoTask(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return RemoteInfoTask.read(retriever);
        } catch (RuntimeException e) {
            // If MediaMetadataRetriever cannot read the descriptor, the result is null, which the
            // listener receives as "no details".
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onDetailsLoaded(details);
    }
}
