/*
 * These tests check how TrackMetadata.parse reads a status page body. The body is six
 * comma-separated numbers followed by the song now playing.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Reading a stream server's status page. */
public class TrackMetadataTest {
    @Test
    public void readsEachFieldAndASongTitleWithCommas() {
        // The six numbers map in order to current listeners, status, peak, max, unique and
        // bitrate. Everything after the sixth comma is the title, so the commas inside it survive.
        TrackMetadata status = TrackMetadata.parse("<html><body>12,1,40,500,9,64,Takbir, live, from Mecca</body></html>");
        assertEquals(12, status.currentListeners);
        assertEquals(1, status.status);
        assertEquals(40, status.peakListeners);
        assertEquals(500, status.maxListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("Takbir, live, from Mecca", status.getStreamTitle());
    }

    @Test
    public void aPageWithoutTheSongStillHasItsCounts() {
        // Upper-case tags parse too. With no seventh field, the title is an empty string rather
        // than null.
        TrackMetadata status = TrackMetadata.parse("<HTML><BODY>3,0,3,10,2,128</BODY></HTML>");
        assertEquals(0, status.status);
        assertEquals("", status.getStreamTitle());
    }

    @Test
    public void aPageWithMissingOrWrongFieldsHoldsNoStatus() {
        // Each of these gives null: three fields, a non-numeric first field, and the server's 404
        // page.
        assertNull(TrackMetadata.parse("<html><body>3,1,3</body></html>"));
        assertNull(TrackMetadata.parse("<html><body>three,1,3,10,2,128,x</body></html>"));
        assertNull(TrackMetadata.parse("<html><body>Not found</body></html>"));
    }
}
