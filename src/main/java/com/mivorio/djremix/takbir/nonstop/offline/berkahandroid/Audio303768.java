/*
 * An album screen that sends each track-info request down a path chosen by the kind of track. A
 * null item posts an error, a live stream gets a status fetch, and asset and remote files get a
 * tag read. For a stream, showTrackInfo fills the details fields and shows the track info dialog.
 * fillTrackInfo then lays out that dialog's view from those same fields.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.content.Intent;
import android.view.View;

import java.io.IOException;

/** Album screen 303768: lists and plays the album; its track info comes through its
 * InfoListener, DetailsListener, ShowInfoRunnable and ErrorRunnable. */
public class Audio303768 extends PlainAlbumScreen {
    /** The last status page of a stream that held no status. */
    volatile String trackInfo;
    /**
     * showTrackInfo writes these before calling showDialog, and fillTrackInfo reads them when the
     * view is filled, so they must be set before the dialog is shown.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsDescription;
    String detailsImageUrl;
    boolean detailsReady;

    @Override
    String album() {
        return "Audio303768";
    }

    @Override
    Class<?> manager() {
        return Audio303768_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio303768_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist managedPlaylist() {
        return Audio303768_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void handOver(Playlist base) {
        Audio303768_PlaylistManager.setLoadedPlaylist(base);
    }

    @Override
    void lookUp(AudioItem item) {
        if (item == null) {
            // The error runnable is posted to the handler rather than run here, so the dialog
            // change and toast happen when the handler processes it.
            handler.post(new Audio303768ErrorRunnable(this));
        } else if (item.type.isLiveStream()) {
            new MetadataTask(new Audio303768InfoListener(this, item)).execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // The asset is opened here, before the task starts. If opening fails, the dialog
                // still appears, built from the item's own title and description.
                new AssetInfoTask(new Audio303768DetailsListener(this, item)).execute(openAsset(item));
            } catch (IOException e) {
                handler.post(new Audio303768ShowInfoRunnable(this, item));
            }
        } else {
            // Any other non-stream item has a remote uri, so its tags are read over the network.
            new RemoteInfoTask(new Audio303768DetailsListener(this, item)).execute(item.uri);
        }
    }

    /** A stream's status: its title and song, with the server's status lines as description. */
    void showTrackInfo(AudioItem item, TrackMetadata info) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // Known example: a non-null result other than the shared empty one. Both null and
        // TrackMetadata.empty() fall back to the item's own text.
        boolean known = info != null && info != TrackMetadata.empty();
        // With item title "Radio" and stream title "Song" the dialog title becomes
        // "Radio\n\nSong". With an empty stream title it is just "Radio".
        detailsTitle = known && info.getStreamTitle().length() > 0 ? item.title + "\n\n" + info.getStreamTitle() : item.title;
        // Cleared so that values left by an earlier file lookup don't show under a stream.
        detailsArtist = "";
        detailsAlbum = "";
        detailsDescription = known ? streamStatus(info) : item.description;
        showDialog(DIALOG_TRACK_INFO);
    }

    @Override
    void fillTrackInfo(View view) {
        section(view, R.id.title_text, R.id.title_text, R.id.title_text, detailsTitle);
        section(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, detailsArtist);
        section(view, R.id.album_heading, R.id.album_line, R.id.album_text, detailsAlbum);
        // This screen always passes empty year and shoutcast text.
        section(view, R.id.year_heading, R.id.year_line, R.id.year_text, "");
        section(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, "");
        section(view, R.id.description_heading, R.id.description_line, R.id.description_text, detailsDescription);
    }
}
