package com.elvezo.momolandtopsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no context. The application context is given once at
 * start; before that there is no network to ask.
 */
final class ConnectivityUtil {
    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return appContext == null ? null : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads start by themselves only on an unmetered network. */
    static boolean isAutoCacheAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
