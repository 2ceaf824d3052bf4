/*
 * Runs every AlbumScreenTest check on the Audio317817 screen unchanged; the constructor gives the
 * base the screen class to launch.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio317817Test extends AlbumScreenTest<Audio317817> {
    public Audio317817Test() {
        super(Audio317817.class);
    }
}
