/*
 * Runs every AlbumScreenTest check on the Audio305917 screen unchanged; the constructor gives the
 * base the screen class to launch.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio305917Test extends AlbumScreenTest<Audio305917> {
    public Audio305917Test() {
        super(Audio305917.class);
    }
}
