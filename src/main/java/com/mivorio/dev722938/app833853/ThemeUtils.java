/*
 * All colour look-ups go through color, which wraps one attribute in a TypedArray and always
 * recycles it. Callers can lay a style over a context with getThemedContext, for example one
 * resolved through getAttrResourceId, and then read its text colours.
 */
package com.mivorio.dev722938.app833853;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups of the screens: colours and style ids of theme attributes, and the text colours of a style such as
 * the one R.attr.toolbar_theme names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives attr, 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource id (e.g. of a style) the context's theme gives attr, 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; a value that is not a
        // resource gives resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style themeResId laid over its theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context, 0 when its theme gives none. */
    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a (themed) context, fallback when its theme gives none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        // The array holds only attr, so its value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // getColor returns fallback when the attribute is unset and throws when the value
            // cannot be read as a colour.
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray goes back to the pool even when getColor
            // throws.
            values.recycle();
        }
    }
}
