/*
 * Lists one album's playlist and plays tapped tracks. onCreate asks the album's manager service to
 * load the saved playlist, and the answer arrives as a local broadcast caught by managerReceiver
 * while the screen is started. A not-loaded answer makes expand hand over a base playlist and
 * start an expansion from the album's resource arrays; a loaded or expanded answer puts
 * managedPlaylist into the list. Track info goes through a waiting dialog that starts lookUp, then
 * an info dialog filled by fillTrackInfo.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The smallest album screen: its PlaylistManager loads the album's playlist, or expands and saves
 * it from the album's arrays, and the screen lists it; a tapped track plays through AudioService;
 * a track's context menu shows its info, looked up by the album's helper classes.
 */
abstract class PlainAlbumScreen extends MivorioActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextListener {
    /**
     * Prefix of every action and extra name here; the loaded answer, for example, is PREFIX +
     * album() + ".PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    static final String PREFIX = "com.mivorio.djremix.takbir.nonstop.offline.berkahandroid.";
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Serves both as the waiting dialog's id and as the group of the context menu's info item,
     * which onContextItemSelected checks.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    final Handler handler = new Handler();
    /**
     * Set only by managerReceiver; onItemClick ignores taps while it is null.
     */
    Playlist playlist;
    AudioItem pendingItem;
    private AudioService audioService;
    private RecyclerView list;
    private View infoView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; audioService stays null until this runs and
            // again after a disconnect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches on the action's suffix since each album's actions carry its name; a loaded
            // or expanded answer with no playlist changes nothing.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expand();
            } else if (managedPlaylist() != null) {
                playlist = managedPlaylist();
                // The row layout is looked up per album: an album named Audio000001 uses layout
                // audio_list_row_audio000001.
                list.setAdapter(new PlaylistAdapter(PlainAlbumScreen.this, PlainAlbumScreen.this, PlainAlbumScreen.this,
                        playlist, getResources().getIdentifier("audio_list_row_" + album().toLowerCase(), "layout", getPackageName())));
            }
        }
    };

    /** The album's name, as in its resources and its manager's actions: AudioNNNNNN. */
    abstract String album();

    abstract Class<?> manager();

    abstract Intent loadIntent(String filename);

    /** The manager's playlist: the one it loaded or expanded, or the base it is to expand. */
    abstract Playlist managedPlaylist();

    abstract void handOver(Playlist base);

    /** Starts the info lookup for a track with the album's helpers. */
    abstract void lookUp(AudioItem item);

    /** Puts the looked-up info into the info dialog's view. */
    abstract void fillTrackInfo(View view);

    private int resource(String type) {
        // Names starting with "track" resolve to arrays, others to strings: "track_files" gives
        // array <album>_track_files, "activity_title" gives string <album>_activity_title; a
        // missing resource gives id 0.
        return getResources().getIdentifier(album() + "_" + type, type.startsWith("track") ? "array" : "string", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(resource("activity_title"));
        list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The load runs in the manager service; its result comes back through managerReceiver, not
        // here.
        startService(loadIntent(album() + "_playlist.json"));
    }

    private void expand() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
        // substring(5) keeps what follows the first five characters of the album name, so an album
        // named Audio000001 gives the suffix 000001.
        base.path = album() + "/playlist_786806_647135_" + album().substring(5);
        base.ownerClassName = getClass().getName();
        // The base is handed over before the expansion starts, so managedPlaylist has it to return
        // meanwhile.
        handOver(base.build());
        // The manager gets the ids of the album's four arrays and the file to save to; a missing
        // array is sent as id 0.
        startService(new Intent(PREFIX + album() + ".PlaylistManager.action.EXPAND", null, this, manager())
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", resource("track_files"))
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", resource("track_titles"))
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", resource("track_descriptions"))
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", resource("track_types"))
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", album() + "_playlist.json")
                .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PREFIX + album() + ".PlaylistManager.broadcast." + result);
        }
        // Lets broadcasts carrying the default category still match; broadcasts with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        bindService(new Intent(PREFIX + "audio.action.START", null, this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: receiver and binding exist only while the screen is started, so manager
        // answers sent while it is stopped are missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        unbindService(connection);
    }

    @Override
    public void onItemClick(int index) {
        if (audioService != null && playlist != null) {
            // The service gets the playlist with its index already set, then a play start carrying
            // the same index as an extra.
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(PREFIX + "extra.TRACK_INDEX", index));
            list.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        menu.setHeaderTitle(playlist.getItem(index).title);
        // The item id carries the track's index, so onContextItemSelected can find the track
        // again.
        menu.add(DIALOG_GETTING_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == DIALOG_GETTING_TRACK_INFO) {
            pendingItem = playlist.getItem(item.getItemId());
            // Only the waiting dialog shows here; the lookup starts when that dialog is prepared.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // infoView is kept so onPrepareDialog can fill the view of the dialog just created.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        ProgressDialog waiting = new ProgressDialog(this);
        waiting.setMessage(getString(R.string.getting_track_info));
        waiting.setIndeterminate(true);
        return waiting;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfo(infoView);
        } else {
            // Dropping the cached info dialog makes its next show create it anew with a fresh
            // infoView, so the last track's view is not reused.
            removeDialog(DIALOG_TRACK_INFO);
            // onPrepareDialog runs on every show, so each opening of the waiting dialog starts one
            // lookup.
            lookUp(pendingItem);
        }
    }

    /** Shows a section of the info dialog with its text, or hides it when there is none. */
    static void section(View view, int heading, int line, int text, String value) {
        // A null or empty value hides heading, line and text together; the text is set either way.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        ((TextView) view.findViewById(text)).setText(value);
        view.findViewById(text).setVisibility(visibility);
    }

    /** The status lines of a live stream's server. */
    String streamStatus(TrackMetadata info) {
        // Any non-zero status counts as online; the other lines format listener counts and bitrate
        // through string resources.
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + "\n"
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
                + getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
                + getString(R.string.metadata_bitrate, info.bitrate);
    }

    /** Opens the asset of a track, as the playlist's folder holds it. */
    android.content.res.AssetFileDescriptor openAsset(AudioItem item) throws java.io.IOException {
        String folder = playlist.folder;
        // Folder and uri are joined by a slash, so folder music and uri a.mp3 open music/a.mp3; a
        // null or empty folder opens the uri alone.
        return getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(resource("activity_title"));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // MivorioActivity shows the up arrow only if one of these class names loads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
