package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the app theme and of the toolbar's theme, for the playback controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute is unset or holds a literal value rather than a
        // reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Black when the theme doesn't set the attribute. recycle in finally frees the array
            // even if getColor throws.
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** The colour of text and icons in the theme. */
    public static int getPrimaryTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** The active colour, half transparent. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Alpha is replaced, not scaled: 0xFF2196F3 gives 0x802196F3, and even a fully transparent
        // colour becomes half opaque.
        return (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
