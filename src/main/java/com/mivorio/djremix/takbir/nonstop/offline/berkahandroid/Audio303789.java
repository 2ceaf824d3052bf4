/*
 * An album screen that sends each track-info request down a path chosen by the kind of track, like
 * its sibling screens. For a stream, showTrackInfo puts the server status into the shoutcast
 * section and keeps the item's own description. The trackInfo fields are the shared state: they
 * are written just before showDialog and read by fillTrackInfo.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.content.Intent;
import android.view.View;

import java.io.IOException;

/**
 * Album screen 303789: lists and plays the album; its track info comes through its
 * InfoListener, DetailsListener, ShowInfoRunnable and ErrorRunnable.
 */
public class Audio303789 extends PlainAlbumScreen {
    /**
     * Volatile, so a value written on one thread is seen by others without locking.
     */
    volatile String lastBadHtml;
    /**
     * All six texts are reset on every showTrackInfo call, so no value from a previous track
     * survives into the next dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    @Override
    String album() {
        return "Audio303789";
    }

    @Override
    Class<?> manager() {
        return Audio303789_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio303789_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managedPlaylist() {
        return Audio303789_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void handOver(Playlist base) {
        Audio303789_PlaylistManager.setCurrentPlaylist(base);
    }

    @Override
    void lookUp(AudioItem item) {
        if (item == null) {
            // A null item cannot be looked up; the runnable closes the waiting dialog and shows a
            // toast, later on the handler's thread.
            handler.post(new Audio303789ErrorRunnable(this));
        } else if (item.type.isLiveStream()) {
            new MetadataTask(new Audio303789InfoListener(this, item)).execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // If opening the asset throws, the info dialog is still shown, built only from the
                // item.
                new AssetInfoTask(new Audio303789DetailsListener(this, item)).execute(openAsset(item));
            } catch (IOException e) {
                handler.post(new Audio303789ShowInfoRunnable(this, item));
            }
        } else {
            new RemoteInfoTask(new Audio303789DetailsListener(this, item)).execute(item.uri);
        }
    }

    void showTrackInfo(AudioItem item, TrackMetadata info) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        boolean known = info != null && info != TrackMetadata.empty();
        // Example: title "Radio" and stream title "Song" give "Radio\n\nSong"; an unknown or empty
        // stream title leaves "Radio".
        trackInfoTitle = known && info.getStreamTitle().length() > 0 ? item.title + "\n\n" + info.getStreamTitle() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Status text appears only when the metadata is known; otherwise the shoutcast section is
        // empty.
        trackInfoShoutcast = known ? streamStatus(info) : "";
        trackInfoDescription = item.description;
        showDialog(DIALOG_TRACK_INFO);
    }

    @Override
    void fillTrackInfo(View view) {
        section(view, R.id.title_text, R.id.title_text, R.id.title_text, trackInfoTitle);
        section(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        section(view, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        section(view, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        section(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        section(view, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }
}
