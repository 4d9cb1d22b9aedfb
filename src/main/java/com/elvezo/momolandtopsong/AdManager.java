package com.elvezo.momolandtopsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app's build: it shows no ads. The ad
 * area is left empty and hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
        // No ad service to tell.
    }
}
