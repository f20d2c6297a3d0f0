/*
 * Captures the screen in one of two modes and hands each frame to an OnDSCaptureEventListener as
 * RGBA bytes. In view mode, onTimer draws the app's root views into mBmpScreen. In media
 * projection mode, a virtual display mirrors the screen into an ImageReader, whose listener fills
 * mBmpScreen. A runnable on a handler thread calls refresh every 1000 ms, which copies a pending
 * mBmpScreen into a reused direct ByteBuffer, delivers it and sets the field back to null.
 * mBmpScreen is therefore a one-frame slot that the producers fill and refresh empties. One of the
 * start methods must be called before stopCapture.
 */
package com.belrazo.mxds;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.mxtracer.MXTracer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MXDSCaptureProvider implements MXUITimer.OnTimerListener {
    final static String TAG = MXDSCaptureProvider.class.getSimpleName();

    /**
     * The buffer holds width*height*4 bytes with its position at 0. The same buffer object is
     * handed over again for later frames of the same size.
     */
    public interface OnDSCaptureEventListener {
        public void OnScreenCaptured(int width, int height, ByteBuffer buffer);
    }

    public MXDSCaptureProvider(Context context, OnDSCaptureEventListener sink) {
        mContext = context;
        mCaptureSink = sink;
    }

    /**
     * Selects view mode, starts the handler thread and its refresh loop, and starts the 1000 ms
     * timer. It always returns true.
     */
    public boolean startCaptureView(View sharedView) {
        MXTracer.outputServerLog(TAG, "--- * * * --->: start capture: to ....");

        Log.d(TAG, "startCapture sharedView=" + sharedView);
        synchronized (mLock) {
            mStartCapture = true;
            mSharedView = sharedView;
            startCaptureThread();

            if (mTimer == null) {
                mTimer = new MXUITimer();
            }

            mTimer.startTimer(this, 1000);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean startMediaProjection(MediaProjection mediaProjection) {
        Log.d(TAG, "--- * * * --->: start media projection ....");
        
        synchronized (mLock) {
            mMediaProjection = mediaProjection;
            if (mMediaProjection == null) {
                return false;
            }
            
            mStartCapture = true;
            startCaptureThread();
            checkAndRestartMediaCapture();
            if (mTimer == null) {
                mTimer = new MXUITimer();
            }
            mTimer.startTimer(this, 1000);
            
            Log.d(TAG, "--- * * * ---> 3: media projection finished");
        }
        return true;
    }

    /**
     * Reads the current display size and rebuilds the virtual display and reader only when none
     * exists or the size has changed, for example after rotation. From API 17 on, getRealSize
     * includes the system bars.
     */
    private void checkAndRestartMediaCapture() {
        int width = 0;
        int height = 0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int dpi = metrics.densityDpi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point screenSize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
                width = screenSize.x;
                height = screenSize.y;
            } else {
                display.getSize(screenSize);
                width = screenSize.x;
                height = screenSize.y;
            }
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        // The unscaled size is what gets compared and stored, so a display that was scaled down is
        // not rebuilt on every timer tick.
        if (mVirtualDisplay == null ||
                (mLastWidth != width || mLastHeight != height)) {
            mLastWidth = width;
            mLastHeight = height;
            synchronized (mLock) {
                // The old display is released and the reader's listener detached before a
                // replacement is built, so no callback writes a frame from the old surface.
                if(mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
                if(mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                    mImageReader = null;
                }

                // Each step caps one side at MAX_IMAGE_SIZE and keeps the aspect ratio. For
                // example, 2560x1440 gives a scale of 0.703125, so the result is 1800x1012. A
                // portrait 1440x2560 skips the first step and becomes 1012x1800.
                if (width > MAX_IMAGE_SIZE) {
                    float fscale = ((float) MAX_IMAGE_SIZE / width);
                    width = MAX_IMAGE_SIZE;
                    height = (int) (fscale * height);
                }
                if (height > MAX_IMAGE_SIZE) {
                    float fscale = ((float) MAX_IMAGE_SIZE / height);
                    height = MAX_IMAGE_SIZE;
                    width = (int) (fscale * width);
                }

                Log.d(TAG, "--- * * * ---> media projection width:" + mLastWidth + " height:" + mLastHeight  + " scaled:(" + width + "," + height + ") dpi:" + dpi);
                restartCaptureDisplay(width, height, dpi);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void restartCaptureDisplay(final int width, final int height, int dpi) {
        if (mMediaProjection == null) {
            return;
        }

        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                synchronized (mLock) {
                    // Callbacks from a reader that has since been replaced are ignored.
                    if (imageReader != mImageReader) {
                        return;
                    }

                    // acquireLatestImage drops any older queued images. The newest frame
                    // overwrites mBmpScreen even when refresh has not taken the previous one yet.
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        try {
                            final Image.Plane[] planes = image.getPlanes();
                            final ByteBuffer buffer = planes[0].getBuffer();
                            final int pixelStride = planes[0].getPixelStride();
                            final int rowStride = planes[0].getRowStride();
                            // Rows may be longer than the visible width. For example, width 1000,
                            // pixelStride 4 and rowStride 4032 give rowPadding 32, so the bitmap
                            // is 1008 pixels wide.
                            final int rowPadding = rowStride - pixelStride * image.getWidth();

                            // create bitmap
                            Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                            // Widening the bitmap by rowPadding/pixelStride pixels makes each
                            // buffer row fill exactly one bitmap row. The crop that follows cuts
                            // it back to width x height and drops the padding columns.
                            bmp.copyPixelsFromBuffer(buffer);

                            // crop bitmap
                            mBmpScreen = Bitmap.createBitmap(bmp, 0, 0, width, height);
                        } catch (Exception exception) {
                            MXTracer.outputServerLog(TAG, "read ds data exception and exception is:" + exception.getMessage());
                        } finally {
                            // Closing in finally returns the image to the reader's two slots even
                            // when copying throws, so later images can still be acquired.
                            image.close();
                        }
                    }
                }

            }
        }, mDSHandler);
        // VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR makes the virtual display show the default display's
        // contents.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("DSMediaProjection",
                width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);

        if (mMediaProjection == null || mImageReader == null || mVirtualDisplay == null) {
            MXTracer.outputServerLog(TAG, "--- * * * ---> 2: media projection width:" + width + " height:" + height + " dpi:" + dpi);
        }
    }

    /**
     * Creates and starts the thread only when needed, since a quit HandlerThread cannot be started
     * again; stopCaptureThread sets the thread to null for that reason. Each call posts the
     * refresh runnable, which then reschedules itself every 1000 ms.
     */
    private void startCaptureThread() {
        if (mCaptureThread == null) {
            Log.d(TAG, "createCaptureThread");
            mCaptureThread = new HandlerThread("DSCaptureThread");
            Log.w(TAG, "createCaptureThread end");
        }

        if (!mCaptureThread.isAlive()) {
            mCaptureThread.start();
        }

        if (mDSHandler == null) {
            // HandlerThread.getLooper waits until the started thread has prepared its looper.
            mDSHandler = new Handler(mCaptureThread.getLooper());
        }
        if (mTimerRunnable == null) {
            mTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    refresh();
                    // Once stopCaptureThread has cleared mDSHandler, the loop stops rescheduling
                    // itself.
                    if(mDSHandler != null) {
                        mDSHandler.postDelayed(this, 1000);
                    }
                }
            };
        }

        mDSHandler.post(mTimerRunnable);
    }

    /**
     * Removes pending refresh posts first, then quits the looper after any messages already
     * queued. The fields are set to null so the next start builds a new thread and handler.
     */
    private void stopCaptureThread() {
        if(mDSHandler != null) {
            mDSHandler.removeCallbacksAndMessages(null);
        }

        if (mCaptureThread != null) {
            Log.w(TAG, "stopCapture interrupt");
            mCaptureThread.quitSafely();
            mCaptureThread.interrupt();
            if (!mCaptureThread.isInterrupted() && mCaptureThread.isAlive()) {
                Log.w(TAG, "stopCapture thread isAlive");
            }
        }

        mCaptureThread = null;
        mDSHandler = null;
        mTimerRunnable = null;
    }

    /**
     * Read by refresh and onTimer without taking mLock. While paused, a pending frame stays in
     * mBmpScreen until capture resumes.
     */
    public void setCapturePaused(boolean pauseCapture) {
        mCapturePaused = pauseCapture;
    }

    public boolean isCapturePaused() {
        return mCapturePaused;
    }

    /**
     * refresh skips delivery while this value is above 16000. The frame stays pending meanwhile,
     * so in view mode no new capture happens until it is delivered.
     */
    public void setNetworkBufferedSize(int bufferedsize) {
        mNetworkBufferedSize = bufferedsize;
    }

    /**
     * Stops the timer first so onTimer produces no new frames, then detaches and closes the reader
     * before stopping the thread. The projection is stopped before the display is released. It
     * always returns true.
     */
    public boolean stopCapture() {
        synchronized (mLock) {
            Log.w(TAG, "stopCapture");
            if (mTimer != null) {
                mTimer.stopTimer();
            }
            mTimer = null;

            disableDrawCache();
            Log.w(TAG, "stopCapture clear mStartCapture");
            mStartCapture = false;
            mSharedView = null;

            if(mImageReader != null) {
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();
                mImageReader = null;
            }
            stopCaptureThread();

            if(mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            Log.d(TAG, "stopCapture thread stopped");
        }
        return true;
    }

    /**
     * Runs on the capture thread. In projection mode it needs both the reader and the display;
     * otherwise it needs a shared view.
     */
    private void refresh() {
        if (mMediaProjection != null) {
            if (mImageReader == null || mVirtualDisplay == null) {
                return;
            }
        } else {
            if (mSharedView == null) {
                return;
            }
        }

        if (mBmpScreen != null && !isCapturePaused()) {
            if(mNetworkBufferedSize > 16000) {
                Log.w(TAG, "Stop capture, because of buffered size:" + mNetworkBufferedSize);
                return;
            }

            if(!mBmpScreen.isRecycled()) {
                if (mCaptureSink != null) {
                    int width = mBmpScreen.getWidth();
                    int height = mBmpScreen.getHeight();
                    // bufferRect records the size of mByteBuffer, which is reallocated only when
                    // the frame size changes. For example, a 1080x1920 frame needs 1080*1920*4 =
                    // 8,294,400 bytes.
                    if (bufferRect.width() != width || bufferRect.height() != height) {
                        mByteBuffer = null;
                        mByteBuffer = ByteBuffer.allocateDirect(width * height * 4);

                        bufferRect.right = width;
                        bufferRect.bottom = height;
                    }
                    if (mByteBuffer == null) {
                        return;
                    }
                    // copyPixelsToBuffer writes from the current position and advances it.
                    // Resetting the position before the copy lets the write start at 0; resetting
                    // it after lets the sink read from the start.
                    mByteBuffer.position(0);
                    mBmpScreen.copyPixelsToBuffer(mByteBuffer);
                    mByteBuffer.position(0);
                    mCaptureSink.OnScreenCaptured(width, height, mByteBuffer);
                }
            }
            // Emptying the slot lets onTimer capture the next frame. A recycled bitmap is dropped
            // here as well.
            mBmpScreen = null;
        }
    }

    @Override
    public void onTimer() {
        if (mMediaProjection != null) {
            checkAndRestartMediaCapture();
            return;
        }

        if (mSharedView == null) {
            return;
        }

        if (isCapturePaused()) {
            return;
        }

        // Disabling the cache and then enabling it again discards the view's old cached drawing,
        // so captureSingle sees current content. If a frame is still pending, the cache is left
        // disabled.
        disableDrawCache();
        if (mBmpScreen == null) {
            enableDrawCache();

            long tick = System.currentTimeMillis();
            mBmpScreen = captureSingle();
            tick = System.currentTimeMillis() - tick;
            Log.w(TAG, "Screen Capture took time=" + tick);
            // After a failed capture the cache stays off and the slot stays empty, so the next
            // tick tries again.
            if (mBmpScreen == null) {
                disableDrawCache();
            }
        }
    }

    /**
     * Holds simple class names of root views that captureSingle leaves out.
     */
    public void setIgnoredViews(List<String> viewclasses) {
        viewClasses = viewclasses;
    }

    private List<View> mViews = null;

    /**
     * Reads the window manager's internal list of root views by reflection and draws them onto one
     * bitmap the size of the display. Below ICS, or when the list cannot be read, it returns the
     * shared view's drawing cache instead.
     */
    private Bitmap captureSingle() {
        if (mSharedView == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return mSharedView.getDrawingCache();
        }

        WindowManager wm = (WindowManager) mSharedView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // getSize leaves out the system bars, unlike the getRealSize used in projection mode.
        display.getSize(point);
        Field field = null;

        Object object = null;
        mViews = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Class<? extends WindowManager> clz = wm.getClass();
                // A window manager class of this name keeps the real one in mDelegate, so that one
                // is read first.
                if(clz.getName().equals("amazon.view.AmazonWindowManagerImpl")){
                    Field delegateField = clz.getDeclaredField("mDelegate");
                    delegateField.setAccessible(true);
                    wm = (WindowManager)delegateField.get(wm);
                    clz = wm.getClass();
                }

                // From API 17 the views live on the object in mGlobal; from KitKat they are a
                // List, and before that an array, which is wrapped as a list.
                field = clz.getDeclaredField("mGlobal");
                field.setAccessible(true);
                object = field.get(wm);

                field = object.getClass().getDeclaredField("mViews");
                field.setAccessible(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mViews = (List<View>) field.get(object);
                } else {
                    View[] views = (View[]) field.get(object);
                    mViews = Arrays.asList(views);
                }
            } else {
                field = wm.getClass().getDeclaredField("mViews");
                field.setAccessible(true);
                View[] views = (View[]) field.get(wm);
                mViews = Arrays.asList(views);
            }
        } catch (NoSuchFieldException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.getMessage());
        }
        final List<View> tempViews = mViews;

        if (tempViews != null) {
            Bitmap finalbmp = null;
            Canvas canvas = null;
            int[] dialogLoc = new int[2];

            List<Integer> vIds = new ArrayList<Integer>(tempViews.size());
            for (int i = 0; i < tempViews.size(); i++) {
                vIds.add(i);
            }

            //order decor views by opacity, most opaque first, because the first one is drawn as the base
            Collections.sort(vIds, new Comparator<Integer>() {
                @Override
                public int compare(Integer integer1, Integer integer2) {
                    // For two DecorViews, the one with the larger mDefaultOpacity sorts first. On
                    // a tie, a view whose context is of the named activity class sorts first. Any
                    // other pair, or a reflection error, compares equal, and because
                    // Collections.sort is stable those views keep their list order.
                    View dialogView1 = tempViews.get(integer1);
                    View dialogView2 = tempViews.get(integer2);
                    if(dialogView1.getClass().getName().contains("DecorView") && dialogView2.getClass().getName().contains("DecorView")) {
                        try {
                            Field field = dialogView1.getClass().getDeclaredField("mDefaultOpacity");
                            field.setAccessible(true);
                            int opacity1 = (int) field.get(dialogView1);
                            int opacity2 = (int) field.get(dialogView2);

                            if(opacity1 == opacity2) {
                                if(dialogView1.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
                                    return -1;
                                } else if(dialogView2.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity")) {
                                    return 1;
                                }
                                return 0;
                            } else if(opacity1 < opacity2) {
                                return 1;
                            } else if(opacity1 > opacity2) {
                                return -1;
                            }
                        } catch (NoSuchFieldException e) {
                            Log.w(TAG, e.getMessage());
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, e.getMessage());
                        } catch (IllegalAccessException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }

                    return 0;
                }
            });

            // The first view that is drawn sits at its screen location. Every later view is drawn
            // relative to that first view's location. For example, with the first view at (0,50),
            // a dialog at (100,400) is drawn at (100,350).
            for (int idx : vIds) {
                View dialogView = tempViews.get(idx);
                if ((viewClasses != null) && viewClasses.contains(dialogView.getClass().getSimpleName())) {
                    continue;
                }
                if (dialogView == null) {
                    continue;
                }
                if (canvas == null) {
                    finalbmp = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(finalbmp);
                    // Turning the cache off and back on forces each view to build a fresh cached
                    // bitmap.
                    if (dialogView.isDrawingCacheEnabled()) {
                        dialogView.setDrawingCacheEnabled(false);
                    }
                    dialogView.setDrawingCacheEnabled(true);
                    final Bitmap bitmap = dialogView.getDrawingCache();
                    dialogView.getLocationOnScreen(dialogLoc);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, dialogLoc[0], dialogLoc[1], new Paint());
                    }
                } else {
                    int[] newLoc = new int[2];
                    dialogView.getLocationOnScreen(newLoc);
                    if (dialogView.isDrawingCacheEnabled()) {
                        dialogView.setDrawingCacheEnabled(false);
                    }
                    dialogView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = dialogView.getDrawingCache();
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, (newLoc[0] - dialogLoc[0]), (newLoc[1] - dialogLoc[1]), new Paint());
                    }
                }
            }
            // Null when every view was skipped or the list was empty.
            return finalbmp;
        } else {
            return mSharedView.getDrawingCache();
        }
    }

    /**
     * Disables the cache on the old view before switching, so the old view does not keep a cache
     * from this class.
     */
    public void onViewChanged(View sharedView) {
        if (sharedView != mSharedView) {
            disableDrawCache();
            mSharedView = sharedView;
        }
    }

    private void enableDrawCache() {
        if (mSharedView == null) {
            return;
        }
        if (!mSharedView.isDrawingCacheEnabled()) {
            mSharedView.setDrawingCacheEnabled(true);
        }
    }

    private void disableDrawCache() {
        if (mSharedView == null) {
            return;
        }
        if (mSharedView.isDrawingCacheEnabled()) {
            mSharedView.setDrawingCacheEnabled(false);
        }
    }

    private boolean mStartCapture = false;
    private boolean mCapturePaused = false;
    /**
     * The one-frame slot. It is filled by onTimer in view mode or by the reader listener in
     * projection mode, and refresh emptied it after delivery.
     */
    private Bitmap mBmpScreen;
    private ByteBuffer mByteBuffer = null;
    /**
     * Starts empty so the first delivered frame allocates mByteBuffer.
     */
    private Rect bufferRect = new Rect(0, 0, 0, 0);

    private int mNetworkBufferedSize = 0;
    private HandlerThread mCaptureThread;
    private Handler mDSHandler = null;
    private Runnable mTimerRunnable = null;
    private View mSharedView;
    private MXUITimer mTimer;
    private OnDSCaptureEventListener mCaptureSink;
    private List<String> viewClasses;

    private MediaProjection mMediaProjection = null;
    private VirtualDisplay mVirtualDisplay = null;
    private ImageReader  mImageReader;
    /**
     * The raw display size before the MAX_IMAGE_SIZE cap.
     */
    private int  mLastWidth = 0, mLastHeight = 0;

    private Context mContext = null;

    /**
     * Held by the start and stop methods, during reader and display rebuilds, and in the reader
     * listener.
     */
    private final Object mLock = new Object();  // lock

    /**
     * Cap in pixels on either side of media projection frames.
     */
    private static int MAX_IMAGE_SIZE = 1800;
}
