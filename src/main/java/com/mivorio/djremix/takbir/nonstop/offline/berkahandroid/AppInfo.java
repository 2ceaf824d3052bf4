package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Activity;

/** The app's name, for share texts that have no track to name. */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * labelRes is 0 when the manifest label is a literal string rather than a string resource.
     */
    public static int getAppNameId(Activity activity) {
        return activity.getApplicationInfo().labelRes;
    }

    /**
     * A nameId of 0 or below falls back to the label loaded through the package manager.
     */
    public static String getAppName(Activity activity, int nameId) {
        return nameId > 0 ? activity.getString(nameId) : String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }
}
