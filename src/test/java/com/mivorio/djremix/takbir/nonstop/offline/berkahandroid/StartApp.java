/*
 * Drives one app screen the way a user would, under Robolectric with native graphics on a 411x731
 * dp display. It starts the local HTTP server first, then launches the activity, then taps a row,
 * picks a context-menu item and clicks an options-menu item, always in that order. It then reports
 * what the screen ended up with and writes a picture of it. The server is stopped in the finally
 * block, so port 8642 is free again even when a step throws.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs an album screen as a user sees it. -Dscreen names the screen
 * (Audio304477, the first launcher entry of the manifest, by default); -Dtap=N taps row N once
 * the list is there; -Dpick="N:Item" picks an item of row N's context menu; -Doption=ID picks an options-menu item
 * (share, refresh, goto_current_track, stop). Prints what the screen shows and draws it to
 * target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server binds loopback port 8642 and serves the resources folder under /files/. It
        // must be up before the launch so the screen's first requests reach it.
        StubServer server = StubServer.start(new File("src/test/resources/server"));
        try {
            Device device = new Device();
            // the user has granted storage access before, and storage is there
            shadowOf(device.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            String screen = System.getProperty("screen", "Audio304477");
            // The screen name is resolved in this class's package, so Audio304477 loads that
            // activity from this package. An unknown name throws ClassNotFoundException, and a
            // class that is not an Activity throws ClassCastException.
            Activity activity = device.launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).get();
            String tap = System.getProperty("tap", "");
            if (!tap.isEmpty()) {
                RecyclerView list = activity.findViewById(R.id.recycler);
                // Scrolling first matters because findViewHolderForAdapterPosition returns null
                // for a row that is not laid out. Without it, the click on an off-screen row would
                // throw NullPointerException.
                list.scrollToPosition(Integer.parseInt(tap));
                device.settle();
                list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                device.waitFor(1500);
            }
            String pick = System.getProperty("pick", "");
            if (!pick.isEmpty()) {
                // The value is split at the first colon only, so "3:Set as ringtone" gives row 3
                // and item "Set as ringtone". A value without a colon makes substring(0, -1)
                // throw.
                device.pick(activity, Integer.parseInt(pick.substring(0, pick.indexOf(':'))), pick.substring(pick.indexOf(':') + 1));
            }
            String option = System.getProperty("option", "");
            if (!option.isEmpty()) {
                // The option is looked up as an id name in the app's resources, for example
                // "share". An unknown name resolves to 0, which matches no menu item.
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(option, "id", activity.getPackageName()));
            }
            // The loop mixes device waits with twenty real 50 ms sleeps, about one second of
            // wall-clock time in total. This lets work on other threads, such as requests to the
            // server, move on.
            for (int i = 0; i < 20; i++) {
                device.waitFor(100);
                Thread.sleep(50);
            }
            System.out.println("== " + screen + ": " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Each row is created and bound afresh instead of being read from the list, so
                // rows scrolled out of view print too. Every row layout needs row_title and
                // row_description, or the getText calls throw.
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                System.out.println("  row " + i + ": " + ((TextView) row.itemView.findViewById(R.id.row_title)).getText()
                        + " — " + ((TextView) row.itemView.findViewById(R.id.row_description)).getText());
            }
            if (activity.findViewById(R.id.track_title) != null) {
                System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                        + "  [" + ((TextView) activity.findViewById(R.id.time_current)).getText()
                        + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");
            } else if (!device.audioService.isStopped()) {
                System.out.println("  now playing: " + device.audioService.getCurrentItem().title);
            }
            StringBuilder shown = new StringBuilder();
            // The names and ids arrays are parallel: names[i] labels ids[i], so both must change
            // together.
            String[] names = {"play", "pause", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"};
            int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
            for (int i = 0; i < ids.length; i++) {
                if (Device.shows(activity, ids[i])) {
                    shown.append(' ').append(names[i]);
                }
            }
            System.out.println("  controls shown:" + shown);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Only the first started intent is consumed and printed. For example, a share prints
            // its action and EXTRA_TEXT.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
            }
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                        R.id.description_text, android.R.id.message}) {
                    TextView text = dialog.findViewById(id);
                    // Only visible fields print. Multi-line text stays indented because each
                    // newline is followed by four spaces.
                    if (text != null && text.getVisibility() == View.VISIBLE) {
                        System.out.println("    " + text.getText().toString().replace("\n", "\n    "));
                    }
                }
            }
            String ringtone = android.provider.Settings.System.getString(activity.getContentResolver(), android.provider.Settings.System.RINGTONE);
            if (ringtone != null) {
                System.out.println("  ringtone: " + ringtone);
            }
            File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
            // The cached null check covers listFiles returning null when the cache directory does
            // not exist.
            for (int i = 0; cached != null && i < cached.length; i++) {
                System.out.println("  cached: " + cached[i].getName() + " (" + cached[i].length() + " bytes)");
            }
            View window = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view. A zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/" + screen + ".png");
            // The target directory must already exist, or FileOutputStream throws. A failed PNG
            // compression fails the test through assertTrue.
            try (FileOutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("  picture: " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
