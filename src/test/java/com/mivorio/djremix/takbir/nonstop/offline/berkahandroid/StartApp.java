package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

/**
 * The start command: runs an album screen as a user sees it. -Dscreen names the screen (the
 * first launcher entry of the manifest by default); -Dtap=N taps row N once the list is there.
 * Prints what the screen shows and draws it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(new File("src/test/resources/server"));
        try {
            Device device = new Device();
            String screen = System.getProperty("screen", "");
            if (screen.isEmpty()) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
                ResolveInfo first = device.app.getPackageManager().queryIntentActivities(main, 0).get(0);
                screen = first.activityInfo.name.substring(first.activityInfo.name.lastIndexOf('.') + 1);
            }
            Activity activity = device.launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).get();
            String tap = System.getProperty("tap", "");
            if (!tap.isEmpty()) {
                RecyclerView list = activity.findViewById(R.id.recycler);
                list.scrollToPosition(Integer.parseInt(tap));
                device.settle();
                list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                device.waitFor(1500);
            }
            System.out.println("== " + screen + ": " + activity.getTitle());
            String[] rows = Device.rows(activity);
            for (int i = 0; i < rows.length; i++) {
                System.out.println("  row " + i + ": " + rows[i]);
            }
            System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + "  [" + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");
            StringBuilder shown = new StringBuilder();
            String[] names = {"play", "pause", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"};
            int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
            for (int i = 0; i < ids.length; i++) {
                if (Device.shows(activity, ids[i])) {
                    shown.append(' ').append(names[i]);
                }
            }
            System.out.println("  controls shown:" + shown);
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("  picture: " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
