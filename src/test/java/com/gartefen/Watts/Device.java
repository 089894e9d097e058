package com.gartefen.Watts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the system's part for the app under Robolectric: the two bound services are created and
 * bound as on a device, every other service is created when first started, and each started
 * intent is handed to its service.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindBoth();
    }

    private void bindBoth() {
        // AudioService binds the cache in its onCreate, so the cache comes first.
        bind(AudioCacheService.class, "com.gartefen.Watts.AudioCache.action.START");
        bind(AudioService.class, "com.gartefen.Watts.audio.action.START", "com.gartefen.Watts.audio.action.PLAY");
    }

    /**
     * The last client has unbound and neither bound service was started: the system destroys
     * both (the audio service first, as it holds the cache), and the next bind creates them anew.
     */
    void release() {
        services.remove(AudioService.class).onDestroy();
        services.remove(AudioCacheService.class).onDestroy();
        bindBoth();
        pump();
    }

    private void bind(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.setupService(type);
        services.put(type, service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** Runs the main looper and hands over started intents until nothing is left to do. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for at most ten seconds of real time (background work). */
    boolean pumpUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            pump();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
