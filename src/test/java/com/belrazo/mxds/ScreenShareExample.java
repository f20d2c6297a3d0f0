/*
 * Runs the library's whole flow once and prints each step's answers instead of asserting them. A
 * presenter singleton starts a session and captures an Activity, and an attendee built directly
 * joins with the presenter's DS id and receives frames. A made-up id is tried, then the attendee
 * asks the presenter to stop.
 */
package com.belrazo.mxds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The library's example: a presenter shares a view, an attendee watches it, then asks the
 * presenter to stop. Run it with: mvn -B -q test -Dtest=ScreenShareExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareExample {

    /**
     * Idling first delivers answers queued on the main looper. Clearing afterwards keeps the
     * reused recorders from printing an earlier step's entries again.
     */
    private static void print(String what, Host.Recorder answers) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(what + ": " + answers.events);
        answers.events.clear();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Host.activityShowing(0xFF2060C0);

        Host.Recorder presenterEvents = new Host.Recorder();
        DSProvider presenter = DSProvider.getInstance(Host.context(), presenterEvents);
        Host.Recorder answer = new Host.Recorder();
        presenter.startDSConference(new MXDSConfConfig(), null, answer);
        print("presenter startDSConference", answer);
        print("presenter events", presenterEvents);
        System.out.println("presenter DS id: " + presenter.getDsId());
        System.out.println("presenter startCaptureView: " + presenter.startCaptureView(activity.getWindow().getDecorView()));

        Host.Recorder attendeeEvents = new Host.Recorder();
        DSProvider attendee = new MXDSProvider(Host.context(), attendeeEvents);
        // The container is set before joining, so the attendee view is in place when frames
        // arrive.
        attendee.setViewContainer(new FrameLayout(activity));
        MXDSConfConfig config = new MXDSConfConfig();
        config.dsId = presenter.getDsId();
        attendee.joinDSConference(config, null, answer);
        print("attendee joinDSConference " + config.dsId, answer);
        // Three looper seconds, with pauses for the capture thread, let frames reach the attendee
        // before its bitmap is read.
        Host.runFor(3);
        print("attendee events", attendeeEvents);
        Bitmap bitmap = attendee.getAttendeeBitmap();
        System.out.println("attendee bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", centre pixel #" + Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)));

        System.out.println("presenter isSupportAnnotation: " + presenter.isSupportAnnotation()
                + ", isSupportRemoteControl: " + presenter.isSupportRemoteControl());
        presenter.sendAnnotationCommand(1, 0xFFFF0000, 4, Arrays.asList(new Point(10, 10), new Point(60, 40)));
        System.out.println("presenter sendAnnotationCommand: sent");

        // A separate provider tries a made-up id and prints its answer. It is cleaned up at once
        // because it joined nothing.
        DSProvider stranger = new MXDSProvider(Host.context(), new Host.Recorder());
        MXDSConfConfig unknown = new MXDSConfConfig();
        unknown.dsId = "000000";
        stranger.joinDSConference(unknown, null, answer);
        print("joinDSConference " + unknown.dsId, answer);
        stranger.cleanup();

        attendee.requestStopPresenter(answer);
        print("attendee requestStopPresenter", answer);
        print("presenter events", presenterEvents);

        // The attendee needs its own cleanup, and releaseInstance then drops the presenter
        // singleton.
        attendee.cleanup();
        DSProvider.releaseInstance();
        System.out.println("releaseInstance: done");
    }
}
