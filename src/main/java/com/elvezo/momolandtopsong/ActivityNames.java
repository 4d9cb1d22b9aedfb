package com.elvezo.momolandtopsong;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The string named "<class>_activity_title" of the class at that index, or the app's name for
     * -1 or a class without a title.
     */
    static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
