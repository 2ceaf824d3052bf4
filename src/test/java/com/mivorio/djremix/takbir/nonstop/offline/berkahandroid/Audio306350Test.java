/*
 * Runs every AlbumScreenTest check on the Audio306350 screen unchanged; the constructor gives the
 * base the screen class to launch.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio306350Test extends AlbumScreenTest<Audio306350> {
    public Audio306350Test() {
        super(Audio306350.class);
    }
}
