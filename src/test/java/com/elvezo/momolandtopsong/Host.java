package com.elvezo.momolandtopsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The part of Android that Robolectric leaves to a test: it creates the services that the app
 * starts or binds and hands them their intents, and answers MediaPlayer's media with Robolectric's
 * media-info provider (every track lasts TRACK_MILLIS).
 */
final class Host {
    static final int TRACK_MILLIS = 90_000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Intent services whose intents queue for their own worker thread, as on a device. */
    final Set<Class<?>> inBackground = new HashSet<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    Host() {
        // The app keeps some state in static fields, which outlive one test in Robolectric.
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(Audio358315_PlaylistManager.class, "currentPlaylist");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent("com.elvezo.momolandtopsong.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Robolectric records a bind among the started services; it is not a start. */
    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Answers a bind with this intent with its service's binder. */
    private void bindable(Intent intent) {
        binds.add(intent);
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread's pending work and every service intent the app has started, until none is left. */
    void run() {
        for (int round = 0; round < 500; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!isBind(intent)) {
                deliver(intent);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /**
     * Hands one intent to its service. An intent service's work runs at once on this thread,
     * unless it runs in the background; a cancel goes through onStartCommand.
     */
    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            String action = intent.getAction();
            if (service instanceof IntentService && !inBackground.contains(type)
                    && (action == null || !action.endsWith("action.CANCEL"))) {
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
                if (shadowOf(service).isStoppedBySelf()) {
                    // The system ends a service that stops itself; an intent service's queue goes with it.
                    service.onDestroy();
                    services.remove(type);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
