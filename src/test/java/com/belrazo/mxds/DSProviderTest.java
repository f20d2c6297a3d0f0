/*
 * Robolectric tests that run a presenter and an attendee provider in one process: the presenter
 * comes from the DSProvider singleton, the attendee is an MXDSProvider built directly, and the
 * attendee joins with the presenter's DS id. Host.Recorder objects serve both as event listeners
 * and as per-call callbacks, so each test asserts the exact ordered list of event names that each
 * one saw. Many answers arrive through the main looper, so tests idle it, or run it for whole
 * seconds with Host.runFor so the capture thread can deliver frames, before they check anything.
 * tearDown releases both sides so that every test begins with no session.
 */
package com.belrazo.mxds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DSProviderTest {
    /**
     * The presenter's listener, which startPresenter also passes as the start callback, so its
     * list mixes callback results and status events.
     */
    private final Host.Recorder mPresenterEvents = new Host.Recorder();
    private final Host.Recorder mAttendeeEvents = new Host.Recorder();
    /**
     * Created lazily by join, so repeated joins in one test reuse a single attendee; it stays null
     * in tests that never join.
     */
    private DSProvider mAttendee;

    @After
    public void tearDown() {
        // Releasing the singleton after every test makes the next getInstance return a fresh
        // provider. The attendee is not the singleton and needs its own cleanup.
        DSProvider.releaseInstance();
        if (mAttendee != null) {
            mAttendee.cleanup();
        }
    }

    /**
     * Passes mPresenterEvents as both listener and callback, so its list begins "success",
     * "PresenterStarted" once the looper has run.
     */
    private DSProvider startPresenter() throws Exception {
        DSProvider presenter = DSProvider.getInstance(Host.context(), mPresenterEvents);
        presenter.startDSConference(new MXDSConfConfig(), null, mPresenterEvents);
        shadowOf(Looper.getMainLooper()).idle();
        return presenter;
    }

    /**
     * Returns a fresh Recorder that holds only this join's callback result, such as "success" or
     * "failed INVALID_DSID", and keeps it apart from the attendee's listener events.
     */
    private Host.Recorder join(String dsId) throws Exception {
        if (mAttendee == null) {
            mAttendee = new MXDSProvider(Host.context(), mAttendeeEvents);
        }
        MXDSConfConfig config = new MXDSConfConfig();
        config.dsId = dsId;
        Host.Recorder result = new Host.Recorder();
        mAttendee.joinDSConference(config, null, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Integer division picks the middle pixel: a 5x3 bitmap gives (2, 1). The shared view fills
     * the window, so this pixel shows its colour, or the overlay's colour when one covers it.
     */
    private static int centrePixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void releaseFailsThePendingCallback() throws Exception {
        DSProvider provider = DSProvider.getInstance(Host.context(), mPresenterEvents);
        assertTrue(provider instanceof MXDSProvider);
        assertSame(provider, DSProvider.getInstance(Host.context(), mPresenterEvents));
        // The test expects construction with the bare application context to throw, while join
        // builds one with Host.context(), whose class loader is set up to find the native library.
        assertThrows(Exception.class, () -> new MXDSProvider(RuntimeEnvironment.getApplication(), mPresenterEvents));
        Host.Recorder start = new Host.Recorder();
        provider.startDSConference(new MXDSConfConfig(), null, start);

        // The start is still unanswered because the looper has not run. Releasing now must fail it
        // with INVALID_STATE, and the listener must hear nothing.
        DSProvider.releaseInstance();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("failed INVALID_STATE"), start.events);
        assertEquals(Collections.emptyList(), mPresenterEvents.events);
        assertNotSame(provider, DSProvider.getInstance(Host.context(), mPresenterEvents));
    }

    @Test
    public void presenterStartsASession() throws Exception {
        DSProvider presenter = startPresenter();

        assertEquals(Arrays.asList("success", "PresenterStarted"), mPresenterEvents.events);
        assertNotEquals("", presenter.getDsId());
    }

    @Test
    public void sharedViewReachesTheAttendee() throws Exception {
        Activity activity = Host.activityShowing(0xFF00AA00);
        DSProvider presenter = startPresenter();
        assertTrue(presenter.startCaptureView(activity.getWindow().getDecorView()));
        assertEquals(Arrays.asList("success"), join(presenter.getDsId()).events);
        FrameLayout container = new FrameLayout(activity);
        mAttendee.setViewContainer(container);

        // Three looper seconds, each followed by a pause for the capture thread, give at least one
        // frame time to reach the attendee.
        Host.runFor(3);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = mAttendee.getAttendeeBitmap();
        // The attendee's bitmap keeps the shared decor view's size in pixels.
        assertEquals(decor.getWidth(), bitmap.getWidth());
        assertEquals(decor.getHeight(), bitmap.getHeight());
        assertEquals(0xFF00AA00, centrePixel(bitmap));
        assertTrue(container.getChildAt(0) instanceof MXDSAttendeeView);
        String size = "size " + decor.getWidth() + "x" + decor.getHeight();
        assertEquals(Arrays.asList("AttendeeJoined", size), mAttendeeEvents.events);
        // refreshSharing sends the size event to the attendee's listener again.
        mAttendee.refreshSharing();
        assertEquals(Arrays.asList("AttendeeJoined", size, size), mAttendeeEvents.events);
        // Passing null takes the attendee view out of the container it was in.
        mAttendee.setViewContainer(null);
        assertEquals(0, container.getChildCount());
    }

    /**
     * Stopping the timer from inside its own tick must cancel the repeat: with a 1000 ms period
     * over three looper seconds, exactly one tick runs.
     */
    @Test
    public void timerStoppedFromItsOwnTickStops() throws Exception {
        final int[] ticks = {0};
        final MXUITimer timer = new MXUITimer();
        timer.startTimer(() -> {
            ticks[0]++;
            timer.stopTimer();
        }, 1000);
        Host.runFor(3);
        assertEquals(1, ticks[0]);
    }

    @Test
    public void stopAndRequestStopEndTheSessionForTheOthers() throws Exception {
        DSProvider presenter = startPresenter();
        join(presenter.getDsId());
        Host.Recorder stop = new Host.Recorder();
        presenter.stopDSConference(stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success"), stop.events);
        // The presenter's stop reaches the attendee's listener, after the earlier AttendeeJoined.
        assertEquals(Arrays.asList("AttendeeJoined", "PresenterOrAttendeeStopped"), mAttendeeEvents.events);

        // The same presenter can start again after a stop, giving a new session that the attendee
        // rejoins.
        presenter.startDSConference(new MXDSConfConfig(), null, new Host.Recorder());
        shadowOf(Looper.getMainLooper()).idle();
        join(presenter.getDsId());
        Host.Recorder requestStop = new Host.Recorder();
        mAttendee.requestStopPresenter(requestStop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success"), requestStop.events);
        // Trace: "success" and "PresenterStarted" come from startPresenter, the second
        // "PresenterStarted" from the restart above, whose callback is another recorder, and
        // "PresenterOrAttendeeStopped" from the attendee's request. The presenter's own stop adds
        // nothing to its listener.
        assertEquals(Arrays.asList("success", "PresenterStarted", "PresenterStarted", "PresenterOrAttendeeStopped"),
                mPresenterEvents.events);

        // the engine may answer a stop before the start that it overtook
        Host.Recorder start = new Host.Recorder();
        presenter.startDSConference(new MXDSConfConfig(), null, start);
        presenter.stopDSConference(new Host.Recorder());
        ((MXDSProvider) presenter).onDSConferenceStop(DSProvider.DSErrorCode.NO_ERROR.getValue(), presenter.getDsId());
        assertEquals(Arrays.asList("failed INVALID_STATE"), start.events);
    }

    @Test
    public void annotationIsSentInASession() throws Exception {
        DSProvider presenter = DSProvider.getInstance(Host.context(), mPresenterEvents);
        // Annotation support reports false until a session has started.
        assertFalse(presenter.isSupportAnnotation());
        presenter.startDSConference(new MXDSConfConfig(), null, mPresenterEvents);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(presenter.isSupportAnnotation());
        assertFalse(presenter.isSupportRemoteControl());
        presenter.sendAnnotationCommand(1, 0xFFFF0000, 4, Arrays.asList(new Point(1, 2), new Point(3, 4)));
        // MXTracer writes each trace to android.util.Log under the given tag, where ShadowLog
        // captures it. The line gives the colour as lowercase hex and the number of points, not
        // the points themselves.
        assertEquals("annotation type=1 argb=#ffff0000 weight=4 points=2", ShadowLog.getLogsForTag("mxds").get(0).msg);
    }

    @Test
    public void serverErrorFailsThePendingCallbackElseReachesTheListener() throws Exception {
        MXDSProvider presenter = (MXDSProvider) DSProvider.getInstance(Host.context(), mPresenterEvents);
        Host.Recorder start = new Host.Recorder();
        presenter.startDSConference(new MXDSConfConfig(), null, start);
        // While a start is pending, a server error goes to that start's callback instead of the
        // listener. The next error finds no pending call and reaches mPresenterEvents.
        presenter.onDSConferenceErrorNotification(DSProvider.DSErrorCode.START_DS_DENIED.getValue());
        assertEquals(Arrays.asList("failed START_DS_DENIED"), start.events);

        presenter.onDSConferenceErrorNotification(DSProvider.DSErrorCode.INTERNAL_SERVER.getValue());
        assertEquals(Arrays.asList("error INTERNAL_SERVER"), mPresenterEvents.events);
    }

    @Test
    public void callsOutOfTurnAreRefused() throws Exception {
        DSProvider presenter = DSProvider.getInstance(Host.context(), mPresenterEvents);
        Host.Recorder stop = new Host.Recorder();
        presenter.stopDSConference(stop);
        // With no session, stop is refused at once, without idling the looper.
        assertEquals(Arrays.asList("failed INVALID_STATE"), stop.events);

        presenter.startDSConference(new MXDSConfConfig(), null, mPresenterEvents);
        Host.Recorder second = new Host.Recorder();
        presenter.startDSConference(new MXDSConfConfig(), null, second);
        // The first start is still pending because the looper has not run, so a second start is
        // refused.
        assertEquals(Arrays.asList("failed INVALID_STATE"), second.events);

        assertEquals(Arrays.asList("failed INVALID_DSID"), join("no-such-session").events);
        // A failed join sends nothing to the attendee's listener.
        assertEquals(Collections.emptyList(), mAttendeeEvents.events);
    }

    @Test
    public void pauseAndNetworkBacklogHoldFramesBack() throws Exception {
        Activity activity = Host.activityShowing(0xFF00AA00);
        MXDSProvider presenter = (MXDSProvider) startPresenter();
        presenter.startCaptureView(activity.getWindow().getDecorView());
        // Pausing before the attendee joins means no frame is delivered, so the attendee has no
        // bitmap at all yet.
        presenter.pauseCapture(true);
        join(presenter.getDsId());
        Host.runFor(3);
        assertNull(mAttendee.getAttendeeBitmap());

        presenter.pauseCapture(false);
        // After pausing ends, a reported buffered size of 16001 still holds frames back, while
        // 16000 lets them through, so the limit lies between the two values.
        presenter.onDSNetworkBufferedSize(16001);
        Host.runFor(3);
        assertNull(mAttendee.getAttendeeBitmap());

        presenter.onDSNetworkBufferedSize(16000);
        Host.runFor(3);
        assertEquals(0xFF00AA00, centrePixel(mAttendee.getAttendeeBitmap()));
    }

    // a window of its own, drawn over the Activity
    static class Overlay extends View {
        /**
         * The solid background makes the overlay's colour the centre pixel whenever it is captured
         * on top.
         */
        Overlay(Activity activity) {
            super(activity);
            setBackgroundColor(0xFFCC0000);
        }
    }

    @Test
    public void windowNotLaidOutIsSkipped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the first window in the list has no size, so no drawing cache
        app.getSystemService(WindowManager.class).addView(new View(app), new WindowManager.LayoutParams(0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT));
        // The capture is still expected to show the Activity's colour, so the sizeless window is
        // passed over and does not block the frame.
        Activity activity = Host.activityShowing(0xFF00AA00);
        DSProvider presenter = startPresenter();
        presenter.startCaptureView(activity.getWindow().getDecorView());
        join(presenter.getDsId());
        Host.runFor(3);
        assertEquals(0xFF00AA00, centrePixel(mAttendee.getAttendeeBitmap()));
    }

    @Test
    public void ignoredWindowClassIsLeftOut() throws Exception {
        Activity activity = Host.activityShowing(0xFF00AA00);
        // Added through the Activity's window manager, so it is a separate window stacked above
        // the content view.
        activity.getWindowManager().addView(new Overlay(activity), new WindowManager.LayoutParams());
        DSProvider presenter = startPresenter();
        presenter.startCaptureView(activity.getWindow().getDecorView());
        join(presenter.getDsId());
        Host.runFor(3);
        // With no ignore list, the overlay is captured on top of the Activity.
        assertEquals(0xFFCC0000, centrePixel(mAttendee.getAttendeeBitmap()));

        // The list holds the simple class name. Within the next three seconds the frames leave
        // Overlay out and show the Activity again.
        presenter.setIgnoredViews(Arrays.asList("Overlay"));
        Host.runFor(3);
        assertEquals(0xFF00AA00, centrePixel(mAttendee.getAttendeeBitmap()));
    }

    @Test
    public void mediaProjectionMirrorsTheScreenScaled() throws Exception {
        // At xhdpi one dp is two pixels, so the screen is 2400x4800 pixels. The expected virtual
        // display of 900x1800 keeps that 1:2 shape at a smaller size.
        RuntimeEnvironment.setQualifiers("w1200dp-h2400dp-xhdpi");
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the binder interface, records each method name and returns
        // null, so the test can later check that stop was called.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(), impl);
        projection.registerCallback(new MediaProjection.Callback() {}, null);
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        DSProvider presenter = startPresenter();

        assertTrue(presenter.startMediaProjection(projection));
        // A second start while the first projection is running is refused.
        assertFalse(presenter.startMediaProjection(projection));
        // The projection's virtual display is taken as the last one that DisplayManager lists.
        Display display = displays.getDisplays()[displays.getDisplays().length - 1];
        Point size = new Point();
        display.getRealSize(size);
        assertEquals("DSMediaProjection", display.getName());
        assertEquals(new Point(900, 1800), size);

        presenter.stopDSConference(new Host.Recorder());
        // Stopping the session releases the virtual display, leaving only the default one, and
        // stops the projection.
        assertEquals(1, displays.getDisplays().length);
        assertTrue(calls.contains("stop"));
    }

    /**
     * Returns the child whose BitmapDrawable holds exactly this bitmap, compared by identity, or
     * null if there is none. Each child is cast to ImageView.
     */
    private static View childShowing(MXDSAttendeeView view, Bitmap bitmap) {
        for (int i = 0; i < view.getChildCount(); i++) {
            ImageView child = (ImageView) view.getChildAt(i);
            if (child.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) child.getDrawable()).getBitmap() == bitmap) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void attendeeViewShowsCursorAndProgress() throws Exception {
        Activity activity = Host.activityShowing(0xFF00AA00);
        DSProvider presenter = startPresenter();
        presenter.startCaptureView(activity.getWindow().getDecorView());
        join(presenter.getDsId());
        FrameLayout container = new FrameLayout(activity);
        mAttendee.setViewContainer(container);
        Host.runFor(3);
        Bitmap shared = mAttendee.getAttendeeBitmap();
        // the attendee shows the session at twice the shared size
        Robolectric.buildActivity(Activity.class).setup().get()
                .setContentView(container, new ViewGroup.LayoutParams(shared.getWidth() * 2, shared.getHeight() * 2));
        shadowOf(Looper.getMainLooper()).idle();
        MXDSAttendeeView attendeeView = (MXDSAttendeeView) container.getChildAt(0);
        MXDSProvider engine = (MXDSProvider) mAttendee;

        // A blank 16x24 PNG is passed to the cursor callback as raw bytes, and the callback
        // returns the decoded bitmap that the view then shows.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap cursor = engine.onDSConferenceCursorInfo(png.toByteArray(), png.size());
        // The view is twice the shared size, so position (10, 20) scales to (20, 40) and size
        // 16x24 to 32x48, giving right 52 and bottom 88.
        engine.onDSConferenceMouseInfo(10, 20, 16, 24);
        View cursorView = childShowing(attendeeView, cursor);
        assertEquals(16, cursor.getWidth());
        assertEquals(Arrays.asList(20, 40, 52, 88),
                Arrays.asList(cursorView.getLeft(), cursorView.getTop(), cursorView.getRight(), cursorView.getBottom()));
        // Null cursor data returns null and removes the cursor image from the view.
        assertNull(engine.onDSConferenceCursorInfo(null, 0));
        assertNull(childShowing(attendeeView, cursor));

        // The progress indicator is the attendee view's last child.
        View progress = attendeeView.getChildAt(attendeeView.getChildCount() - 1);
        // At 50 percent the bar spans half the attendee view, which is twice the shared width, so
        // the bar equals the shared width.
        engine.onDSConferenceDataPercent(50);
        assertEquals(shared.getWidth(), progress.getWidth());
        // At 100 percent the bar fades out and reaches alpha 0 within one looper second.
        engine.onDSConferenceDataPercent(100);
        Host.runFor(1);
        assertEquals(0f, progress.getAlpha(), 0f);
    }
}
