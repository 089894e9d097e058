package com.gartefen.Watts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric: the two bound services are created and
 * bound as on a device, every other service is created when first started, and each started
 * intent is handed to its service. It also starts the launcher, lays out a screen as the window
 * would, and can hold back the server's answer.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /** The id of each started service's latest start. */
    private final Map<Service, Integer> lastStart = new HashMap<>();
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

    /** A device with the stub server on, where every episode decodes as a one minute sound, ready at once. */
    static Device withPodcast() throws Exception {
        LocalServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return new Device();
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

    /**
     * Runs the main looper and hands over started intents until nothing is left to do. A started
     * service that has stopped itself (stopSelf(), or stopSelf(id) for its latest start) is
     * destroyed, and the next intent creates it anew.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        destroyStopped();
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
            // A stop before this start no longer counts: only a stop from here on is seen.
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
            lastStart.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
        }
    }

    private void destroyStopped() {
        lastStart.entrySet().removeIf(started -> {
            ShadowService shadow = shadowOf(started.getKey());
            int id = shadow.getStopSelfId();
            if (!shadow.isStoppedBySelf() || (id != 0 && id != started.getValue())) return false;
            services.values().remove(started.getKey());
            started.getKey().onDestroy();
            return true;
        });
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

    /** Starts the launcher activity the manifest names, as the home screen does. */
    Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    }

    /** Measures and lays out the screen on a 480x800 window. */
    static void layOut(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /**
     * Serves episode2.mp3 in place of the stub server, held where the test releases it: before the
     * answer, and again halfway through the bytes, so that the download is seen while it runs.
     */
    static HttpServer holdEpisode(CountDownLatch answer, CountDownLatch rest) throws Exception {
        return hold("episode2.mp3", new CountDownLatch(1), answer, rest);
    }

    /** Serves the file of stubs/www as holdEpisode does, counting asked down when it is asked for. */
    static HttpServer hold(String name, CountDownLatch asked, CountDownLatch answer, CountDownLatch rest) throws Exception {
        byte[] body = Files.readAllBytes(Paths.get("stubs/www", name));
        LocalServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalServer.PORT), 0);
        server.createContext("/" + name, exchange -> {
            asked.countDown();
            await(answer);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            await(rest);
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
