package com.belrazo.mxds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;

import dalvik.system.PathClassLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part, for the tests and the example: its context, an Activity with a
 * coloured view to share, the main looper's time, and what the library answers.
 */
final class Host {

    // on a phone the app's class loader is a PathClassLoader that finds libmxds.so
    static Context context() {
        // Each call wraps the application with a new class loader.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ClassLoader getClassLoader() {
                // The empty dex path adds no classes, and classes still come from the parent.
                // Native libraries are looked up on the JVM's java.library.path.
                return new PathClassLoader("", System.getProperty("java.library.path"), super.getClassLoader());
            }
        };
    }

    /**
     * The coloured view fills the content, and idling lays it out before any capture.
     */
    static Activity activityShowing(int color) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setBackgroundColor(color);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // the capture thread is a real thread: give it a moment after each second of the main looper
    static void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Real time for the capture thread. The second idle delivers what it posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * One class serves as listener and callback. It keeps answers as strings in arrival order,
     * such as "failed INVALID_STATE".
     */
    static class Recorder implements DSProvider.OnDSEventListener, DSProvider.ApiCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onDSStatusNotification(DSProvider dsProvider, DSProvider.DSStatus status) {
            events.add(status.name());
        }

        @Override
        public void onDSErrorNotification(DSProvider dsProvider, DSProvider.DSErrorCode errCode) {
            events.add("error " + errCode);
        }

        @Override
        public void OnDSAttendeeSize(DSProvider dsProvider, int viewWidth, int viewHeight) {
            events.add("size " + viewWidth + "x" + viewHeight);
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailed(DSProvider.DSErrorCode errCode) {
            events.add("failed " + errCode);
        }
    }
}
