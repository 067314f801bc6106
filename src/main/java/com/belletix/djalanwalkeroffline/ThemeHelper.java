/*
 * Static helpers that resolve theme attributes. Each helper builds a one-entry TypedArray, reads
 * index 0 and recycles the array before returning. createTheme works on a new theme copied from
 * the context's theme, so applying a style changes only the copy.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resource ids from themes.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The colour the context's theme gives the attribute, or -1 when the theme leaves it unset. */
    public static int resolveColor(Context context, int attr) {
        // -1 is also the ARGB value of opaque white, so a theme whose colour is opaque white reads
        // the same as an unset one.
        return color(context.obtainStyledAttributes(new int[]{attr}), -1);
    }

    /** The resource (for example a style) the attribute refers to, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A plain colour value with no resource behind it also gives 0.
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The context's theme with the style applied over it, as a theme overlay is. */
    public static Resources.Theme createTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first so the overlay starts from its values, not from an
        // empty theme.
        theme.setTo(context.getTheme());
        // With force true, the style's values replace ones the copied theme already set.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour, -1 when it has none. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return color(theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary}), -1);
    }

    /**
     * The secondary text colour, or fallback when the theme leaves it unset.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return color(theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary}), fallback);
    }

    /** A colour state list gives its default colour. */
    private static int color(TypedArray a, int fallback) {
        int color = a.getColor(0, fallback);
        // The value is read before recycling because a recycled TypedArray must not be used again.
        a.recycle();
        return color;
    }
}
