/*
 * Test helper playing the phone's part under Robolectric: it launches the app as the launcher
 * does, starts the service that MainActivity asked for, lets the main looper run while the worker
 * threads talk to the core, and ends the process (the core child with it) afterwards.
 */
package vn.lanlarel.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;


import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<NodeService> service;

    Device() throws Exception {
        // A new process: the once-per-process core flag starts cleared.
        java.lang.reflect.Field started = NodeService.class.getDeclaredField("nodeStarted");
        started.setAccessible(true);
        started.set(null, false);
        // The installed package file that ApkCode hashes.
        app.getApplicationInfo().sourceDir = System.getProperty("resourceApk");
    }

    /** Opens the app from the launcher and runs the service it starts. */
    Device launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(NodeService.class, started).create()
                .startCommand(0, 1);
        // The phone's speech engine comes up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        return this;
    }

    /** The windows the app has drawn over other apps. */
    List<View> overlays() {
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new java.util.ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    File files(String path) {
        return new File(app.getFilesDir(), path);
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            tick();
        }
    }

    /** Lets 100 ms pass on the main looper's clock and in real time. */
    static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7979);
    }

    /** Waits until the foreground notification's text is the given one. */
    void waitForNote(String text) throws InterruptedException {
        waitFor("notification " + text, () -> notification() != null && text.equals(
                String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    /** Waits until the core's answer at path holds the given piece of JSON. */
    void waitForCore(String path, String piece) throws InterruptedException {
        waitFor(path + " " + piece, () -> String.valueOf(NodeService.get(path, 3000)).contains(piece));
    }

    void waitForCore() throws InterruptedException {
        waitFor("core", () -> NodeService.get("/api/state", 3000) != null);
    }

    /** Sends made input to the core and gives its HTTP status. */
    int feed(String json) throws Exception {
        HttpURLConnection c = LocalKey.open(NodeService.API + "/api/feed", app.getFilesDir());
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /** Kills the core the way a crash would. */
    static void killCore() {
        ProcessHandle.current().children().forEach(p -> {
            p.destroyForcibly();
            p.onExit().join();
        });
    }

    void end() {
        if (service != null) {
            service.destroy();
        }
        killCore();
    }
}
