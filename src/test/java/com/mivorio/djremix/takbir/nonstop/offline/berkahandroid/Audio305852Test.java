/*
 * Runs the shared album-screen checks on the Audio305852 screen, expecting its year field to be
 * hidden.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio305852Test extends AlbumScreenTest<Audio305852> {
    public Audio305852Test() {
        super(Audio305852.class);
    }

    /** This screen's tag callback leaves the year out. */
    @Override
    String yearShown(String tagged) {
        // "(hidden)" is the text reported for a view that is not visible, whatever the tag held.
        return "(hidden)";
    }
}
