package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio305852Test extends AlbumScreenTest<Audio305852> {
    public Audio305852Test() {
        super(Audio305852.class);
    }

    /** This screen shows an asset's artist and album but never its year. */
    @Override
    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        String asset = "Audio305852/playlist_786806_647135_305852/takbir_3_01.wav";
        device.tagAsset(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Masjid Choir");
        device.tagAsset(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        device.pick(screen, 0, "Track info");
        Dialog info = device.awaitDialog(R.id.title_text);
        assertEquals("Masjid Choir", text(info, R.id.artist_text));
        assertEquals("(hidden)", text(info, R.id.year_text));
    }
}
