package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The context menu and options menu of album screen Audio304477. */
@RunWith(RobolectricTestRunner.class)
public class Audio304477ActionsTest {
    private final Device device = new Device();
    private StubServer server;
    private Audio304477 screen;

    @Before
    public void open() throws Exception {
        server = StubServer.start(new File("src/test/resources/server"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = device.launch(Audio304477.class).get();
    }

    @After
    public void close() {
        server.stop();
    }

    private void writeSettings(int mode) {
        shadowOf((android.app.AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsIt() throws Exception {
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        device.pick(screen, 0, "Set as ringtone");
        Device.latest(android.support.v7.app.AlertDialog.class)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(device.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        device.settle();
        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (java.io.InputStream sound = screen.getContentResolver().openInputStream(ringtone)) {
            int size = 0;
            while (sound.read() != -1) {
                size++;
            }
            assertEquals("the whole tone was copied", 4044, size);
        }
    }

    @Test
    public void soundsAreRefusedForLiveStreamsWithoutStorageAndRingtonesWithoutAPhone() {
                shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.pick(screen, 4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device.pick(screen, 0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 1;
            }
        });
        assertEquals("This device has no phone, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackOrTheApp() {
        device.pick(screen, 3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Takbir Online " + screen.getString(R.string.remote_track_url), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Takbir Nonstop", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        device.tagAsset("Audio304477/playlist_786806_647135_304477/takbir_01.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Masjid Choir");
        device.tagAsset("Audio304477/playlist_786806_647135_304477/takbir_01.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        device.pick(screen, 0, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals("Takbir Idul Fitri", text(info, R.id.title_text));
        assertEquals("Masjid Choir", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("(hidden)", text(info, R.id.album_text));
        assertEquals("First track of the album", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() throws Exception {
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(screen.getString(R.string.remote_track_url),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Online Takbir");
        device.pick(screen, 3, "Track info");
        assertEquals("Online Takbir", text(device.awaitDialog(R.id.title_text), R.id.album_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        device.pick(screen, 4, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals("Takbir Radio\n\nTakbir Radio Live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aBadStatusPageIsKeptAndTheInfoShowsWithoutIt() throws Exception {
        server.status = "Server is busy";
        device.pick(screen, 4, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("<html><body>Server is busy</body></html>", screen.lastBadHtml);
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentTrackAndStops() {
        device.ran.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.settle();
        assertTrue(device.ran.contains("Audio304477.PlaylistManager.action.EXPAND"));
        assertEquals(5, Device.rows(screen).length);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
