package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: the real one loads a content ad into the screen's ad container
 * over the network. This one shows nothing and leaves the container empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
