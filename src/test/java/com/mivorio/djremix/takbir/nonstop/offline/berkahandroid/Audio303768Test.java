/*
 * Runs every PlainAlbumScreenTest check against the Audio303768 screen by passing its class.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio303768Test extends PlainAlbumScreenTest<Audio303768> {
    public Audio303768Test() {
        super(Audio303768.class);
    }
}
