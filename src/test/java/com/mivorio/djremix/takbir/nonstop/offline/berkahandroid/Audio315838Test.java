/*
 * Runs every AlbumScreenTest check on the Audio315838 screen unchanged; the constructor gives the
 * base the screen class to launch.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio315838Test extends AlbumScreenTest<Audio315838> {
    public Audio315838Test() {
        super(Audio315838.class);
    }
}
