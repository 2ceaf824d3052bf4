package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the album screens: sets the screen's content view, makes its toolbar the action
 * bar, and shows the up arrow when a parent screen is installed.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Finds out whether any of a screen's parent screens is part of this build. */
    public static class ParentChecker {
        /**
         * Only MivorioActivity screens are checked; any other activity, or an empty list of class
         * names, gives false.
         */
        public boolean isReachable(Activity activity, String flavor) {
            if (activity instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        // A class that loads counts as installed, and the first one found ends the
                        // search.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not installed: try the next one
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /** Called with the toolbar's colours once they are known; -1 where a colour is not. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** How long after the screen is created its content ad is loaded. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Does nothing unless a screen overrides it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which looks in the view set here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the screen enables it and its layout has
        // R.id.toolbar.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // A Handler made here uses the looper of the thread running onCreate, so the ad load runs
        // on the main thread one second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the primary colour is known here, so the foreground goes as -1.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screen has inflated its own items; addCommonItems is false where it wants no others. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // True when the platform menu shows or the screen has inflated any items.
        return super.onCreateOptionsMenu(menu) || menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes this screen rather than starting its parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
