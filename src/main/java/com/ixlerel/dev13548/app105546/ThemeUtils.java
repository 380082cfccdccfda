package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme: the screens tint their controls with the text colours of the theme
 * that the attribute toolbar_theme names.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute holds, 0 when the theme has none. */
    static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. A missing attribute
        // makes resolveAttribute return false, and 0 then means no resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        // The wrapper applies themeResId on top of the context's theme, so attributes it leaves
        // unset still come from the base theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context themed) {
        // No default is given, so a theme without textColorPrimary yields 0, a fully transparent
        // colour.
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    static int getSecondaryColor(Context themed, int defaultColor) {
        return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour a theme attribute holds, 0 when it holds none. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // A colour state list comes back as its default colour.
            return a.getColor(0, defaultColor);
        } finally {
            // recycle runs in finally, so the array goes back even when getColor throws. It must
            // not be used afterwards.
            a.recycle();
        }
    }
}
