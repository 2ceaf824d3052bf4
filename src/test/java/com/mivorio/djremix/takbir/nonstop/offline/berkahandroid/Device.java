package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The device the app runs on under Robolectric: it runs the services the app starts (one
 * instance of each plain service, a fresh one per intent for IntentServices, as Android does),
 * hands bound screens the running service, and plays every data source as a 3-second track.
 */
public class Device {
    /**
     * Every data source lasts this long, so a test that waits past 3000 ms sees its track end.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** The action of each intent the device ran for the app, without the package prefix. */
    final java.util.List<String> ran = new java.util.ArrayList<>();

    public Device() {
        // a new device: no screen of an earlier test is still listening
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // The 0 is the preparation delay in ms, so preparing a source completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // an asset is known by where it starts in the package, as a tag reader would find it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // One instance of each plain service serves the whole device, and run() hands every start
        // intent to it.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // A bind gets the running service only for an intent registered here, so each action the
        // screens bind with needs an entry.
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY"}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.djremix.takbir.nonstop.offline.berkahandroid." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        // The cache service is bound with no action, which run() relies on to tell its binds from
        // starts.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setup() creates, starts, resumes and shows the screen before its queued work is settled.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Runs what the app started and what the main thread has queued until nothing is left. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // At most 100 rounds, so a service that keeps starting itself cannot hang a test; whatever
        // is left stays queued.
        for (int round = 0; round < 100; round++) {
            // Idle first, so work the main thread posts can start services before the next one is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /** Lets time pass on the main thread, as a player playing does. */
    public void waitFor(int millis) {
        // Moves the main-thread clock, so delayed work due within the span runs, such as a track
        // ending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void run(Intent intent) {
        String action = intent.getAction();
        String target = intent.getComponent().getClassName();
        // String.valueOf turns a null action into "null", so the endsWith check never throws.
        if ((action == null && target.equals(AudioCacheService.class.getName())) || String.valueOf(action).endsWith("audio.action.START")) {
            return; // Robolectric lists the screens' binds among the started services; a bind starts nothing
        }
        // Recorded before dispatch, so a target that is neither service nor IntentService is
        // listed but not run.
        ran.add(String.valueOf(action).replace(app.getPackageName() + ".", ""));
        try {
            Class<?> cls = Class.forName(target);
            if (cls == AudioService.class) {
                // Flags 0 and start id 1 for every start; the single instance handles each intent
                // in turn.
                audioService.onStartCommand(intent, 0, 1);
            } else if (cls == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        } catch (ReflectiveOperationException e) {
            // A target class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /** The title of each row of a screen's track list. */
    static String[] rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A list with no adapter yet reads as no rows.
        String[] rows = new String[adapter == null ? 0 : adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = adapter.getItem(i).title;
        }
        return rows;
    }

    static boolean shows(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Gives an asset track tags, as its file would carry them. */
    void tagAsset(String path, int key, String value) throws java.io.IOException {
        android.content.res.AssetFileDescriptor file = app.getAssets().openFd(path);
        // The descriptor goes through the constructor's transform, so the key is "asset@" plus the
        // start offset, the same one the app's reader gets for this asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), key, value);
    }

    /** Long-presses a row and picks an item of its context menu. */
    void pick(Activity screen, int row, String item) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scroll and settle first: a row that is not laid out has no view holder.
        list.scrollToPosition(row);
        settle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        settle();
        // The context menu is taken to be the dialog shown last.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Items match on their text exactly.
            if (item.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in the context menu of row " + row);
    }

    /** Waits, as a user does, until the screen shows a dialog holding the given view. */
    android.app.Dialog awaitDialog(int viewId) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 s of real time, for dialogs that wait on work off
        // the main thread.
        for (int i = 0; i < 100; i++) {
            settle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog came");
    }

    /** The dialog of the given kind shown last. */
    static <T extends android.app.Dialog> T latest(Class<T> kind) {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (kind.isInstance(shown.get(i))) {
                return kind.cast(shown.get(i));
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " shown");
    }
}
