/*
 * Runs every PlainAlbumScreenTest check against the Audio303789 screen by passing its class.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio303789Test extends PlainAlbumScreenTest<Audio303789> {
    public Audio303789Test() {
        super(Audio303789.class);
    }
}
