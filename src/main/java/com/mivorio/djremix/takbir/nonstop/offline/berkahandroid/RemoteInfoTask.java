/*
 * Reads a network track's artist, album, genre and year tags in the background with
 * MediaMetadataRetriever, then hands the result to the listener when the task completes. If
 * reading fails, the listener gets null instead.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track on the network. */
public class RemoteInfoTask extends PendingLoadTask<String, TrackDetails> {
    private final DetailsListener listener;

    public RemoteInfoTask(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read, with an empty header map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable source ends here, so the listener gets null.
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    /**
     * Any tag the file lacks is left as null in its field.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onDetailsLoaded(details);
    }
}
