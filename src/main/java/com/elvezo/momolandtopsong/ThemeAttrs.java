package com.elvezo.momolandtopsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeAttrs {
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeAttrs() {
    }

    /** The resource the theme attribute points at, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary and secondary text colours of a theme style, for getTextColor and getSecondaryColor. */
    static TypedArray obtainAttributes(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    static int getTextColor(TypedArray attributes) {
        return attributes.getColor(0, Color.WHITE);
    }

    static int getSecondaryColor(TypedArray attributes, int defaultColor) {
        return attributes.getColor(1, defaultColor);
    }

    /** The colour the theme attribute resolves to, or 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : 0;
    }
}
