/*
 * Shows a remote screen on the attendee side: one bitmap for the shared monitor and a smaller one
 * for the cursor, each in an ImageView, scaled to fit and centred inside this ViewGroup, with a
 * green progress bar along the top edge. createMonitorBuffer allocates the monitor bitmap and
 * hands its ByteBuffer to the caller, who writes pixels and then calls renderMonitorRect for the
 * changed region. createCursorBuffer and moveCursorRect do the same for the cursor. Every rect
 * passed in is in bitmap pixels, and layoutImageView maps it to view pixels. The bitmap size
 * drives all layout, so nothing is placed until createMonitorBuffer has run.
 */
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.nio.ByteBuffer;

/**
 * for the attendee side used only
 */
public class MXDSAttendeeView extends ViewGroup {
    private static final String TAG = MXDSAttendeeView.class.getSimpleName();

    // attendee monitor layout
    private ImageView mMonitorView;
    /**
     * Last cursor rect in bitmap pixels, kept so onLayout can place the cursor again after a
     * resize.
     */
    Rect mCursorRect = new Rect();

    private ImageView mProgressIndicator;
    /**
     * Delays showing the progress bar again for 3 seconds after a transfer restarts at 0 percent.
     */
    CountDownTimer mCountDownTimer;

    Context mContext;

    private MXDSDataBitmap mMonitorBitmap;
    private ImageView mCursorView;
    private MXDSDataBitmap mCursorBitmap;

    public MXDSAttendeeView(Context context) {
        super(context);

        // Fills the letterbox bands left around the scaled monitor image.
        super.setBackgroundColor(0xFF333333);

        mContext = context;

        mMonitorBitmap = new MXDSDataBitmap();

        mCursorBitmap = new MXDSDataBitmap();

        mProgressIndicator = new ImageView(context);
        mProgressIndicator.setBackgroundColor(Color.GREEN);
        // The progress bar is the first child, so later views call bringToFront on it to keep it
        // drawn on top.
        addView(mProgressIndicator);
    }


    /**
     * Detaches every child view, releases both bitmap holders and nulls the fields.
     */
    public void cleanup() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;

        // cursor
        if (mCursorView != null && indexOfChild(mCursorView) != -1) {
            removeView(mCursorView);
        }
        mCursorView = null;

        // monitor
        if (mMonitorView != null && indexOfChild(mMonitorView) != -1) {
            removeView(mMonitorView);
        }
        mMonitorView = null;

        if (mProgressIndicator != null && indexOfChild(mProgressIndicator) != -1) {
            removeView(mProgressIndicator);
        }
        mProgressIndicator = null;

        // monitor bitmap
        if (mMonitorBitmap != null) {
            mMonitorBitmap.cleanup();
            mMonitorBitmap = null;
        }
        // cursor bitmap
        if (mCursorBitmap != null) {
            mCursorBitmap.cleanup();
            mCursorBitmap = null;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * The bar's height is 3 divided by the view's scaleX, clamped to 4..16, so it keeps a usable
     * thickness on screen: scaleX 0.5 gives 6 and scaleX 2 gives 4. Its width is a share of the
     * view width: 40 percent of 1000 is 400. The scaleX check avoids dividing by a near-zero
     * scale.
     */
    public void OnDSDataPercent(int percent) {
        if (mProgressIndicator != null && getScaleX() > 0.01f) {
            int height = (int) (3.0f / getScaleX());
            if (height < 4) {
                height = 4;
            }
            if (height > 16) {
                height = 16;
            }
            int width = getWidth() * percent / 100;
            mProgressIndicator.layout(0, 0, width, height);
            // Cancelling the timer stops a pending onFinish from resetting the alpha to 1 while
            // the bar fades out.
            if (percent >= 100) {
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
                mProgressIndicator.animate().setDuration(300).alpha(0).setInterpolator(new DecelerateInterpolator());
            }
            // At 0 percent the bar is hidden with zero width, and the timer shows it again only if
            // 100 is not reached within 3 seconds.
            if (percent <= 0) {
                mProgressIndicator.setAlpha(0.0f);
                mProgressIndicator.layout(0, 0, 0, height);
                if (mCountDownTimer == null) {
                    mCountDownTimer = new CountDownTimer(3000, 3000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            mProgressIndicator.setAlpha(1.0f);
                        }
                    };
                }
                mCountDownTimer.start();
            }
        }
    }

    /**
     * Puts back any of the three views that were detached from this group, restoring their
     * bitmaps. The progress bar comes back hidden and with zero size.
     */
    public void recheckChild() {
        if (mMonitorView != null && indexOfChild(mMonitorView) == -1) {
            addView(mMonitorView);
            mMonitorView.setImageBitmap(mMonitorBitmap.getBitmap());
        }

        if (mCursorView != null && indexOfChild(mCursorView) == -1) {
            addView(mCursorView);
            mCursorView.setImageBitmap(mCursorBitmap.getBitmap());
        }

        if (mProgressIndicator != null && indexOfChild(mProgressIndicator) == -1) {
            addView(mProgressIndicator);
            mProgressIndicator.setAlpha(0);
            mProgressIndicator.layout(0,0,0,0);
        }
    }

    /**
     * Returns null, and changes no bitmap, once cleanup has released the monitor bitmap holder.
     * The rect spans the whole bitmap, so the monitor fills the fitted area.
     */
    public ByteBuffer createMonitorBuffer(int width, int height) {
        Log.d(TAG, "createMonitorBuffer size(" + width + "," + height + ")");
        if (mMonitorView == null) {
            mMonitorView = new ImageView(mContext);
            addView(mMonitorView);
            mMonitorView.setWillNotDraw(false);
            mProgressIndicator.bringToFront();
        }
        ByteBuffer bmpBuf = null;
        if (mMonitorBitmap != null) {
            bmpBuf = mMonitorBitmap.createBitmap(width, height);
            mMonitorView.setImageBitmap(mMonitorBitmap.getBitmap());
            layoutImageView(mMonitorView, 0,0, getAttendeeViewWidth(), getAttendeeViewHeight());
        }
        return bmpBuf;
    }

    /**
     * The invalidated region is converted from bitmap pixels to view pixels and widened by one
     * pixel on each side to cover rounding. With a view 540 wide and a bitmap 1080 wide, the scale
     * is 0.5 and rect (100,100,200,200) becomes (49,49,101,101).
     */
    public void renderMonitorRect(Rect rect) {
        Log.d(TAG, "renderMonitorRect rect:" + rect.toString());
        if (mMonitorBitmap != null && mMonitorView != null) {
            mMonitorBitmap.updateBitmap(rect);

            int monitorWidth = getAttendeeViewWidth();
            int width = mMonitorView.getWidth();
            if (monitorWidth > 0) {
                float scale = width * 1.0f / monitorWidth;
                Rect scaledRect = new Rect((int) (rect.left * scale - 1f),
                        (int) (rect.top * scale - 1f),
                        (int) (rect.right * scale + 1f),
                        (int) (rect.bottom * scale + 1f));
                mMonitorView.invalidate(scaledRect);
            }
        }
    }


    /**
     * A null curData means the cursor is hidden: its view is removed and null is returned.
     * Otherwise the cursor view is created on first use and given the new bitmap.
     */
    public Bitmap createCursorBuffer(byte[] curData, int curLength) {
        Log.d(TAG, "createCursorBuffer length:" + curLength);
        if (curData == null) {
            if (indexOfChild(mCursorView) != -1) {
                removeView(mCursorView);
                mCursorView.setImageBitmap(null);
                mCursorView = null;
            }

            Log.w(TAG, "createCursorBuffer cursor invisible");
            return null;
        }

        if (mCursorView == null) {
            mCursorView = new ImageView(mContext);
            addView(mCursorView);
            requestLayout();
            mProgressIndicator.bringToFront();
        }

        Bitmap bitmap = mCursorBitmap.createBitmap(curData, curLength);
        mCursorView.setImageBitmap(mCursorBitmap.getBitmap());
        return bitmap;
    }

    /**
     * The cursor is only moved while a cursor view exists, and its rect is stored for later
     * layouts.
     */
    public void moveCursorRect(Rect rect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:" + rect.toString());
        if (mCursorView != null) {
            mCursorBitmap.updateBitmap(rect);
            mCursorRect = rect;
            layoutImageView(mCursorView, rect.left,rect.top,rect.right,rect.bottom);
        }
    }


    public Bitmap getAttendeeBitmap() {
        if (mMonitorBitmap != null) {
            return mMonitorBitmap.getBitmap();
        }
        return null;
    }

    /**
     * Returns 0 before a bitmap exists or after cleanup, and layoutImageView then places nothing.
     */
    public int getAttendeeViewWidth() {
        if (mMonitorBitmap != null) {
            return mMonitorBitmap.getWidth();
        }
        return 0;
    }

    public int getAttendeeViewHeight() {
        if (mMonitorBitmap != null) {
            return mMonitorBitmap.getHeight();
        }
        return 0;
    }

    /**
     * Ignores the given bounds and places both images again from the current bitmap size and the
     * stored cursor rect.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mMonitorView != null) {
            layoutImageView(mMonitorView, 0, 0, getAttendeeViewWidth(), getAttendeeViewHeight());
        }
        if (mCursorView != null) {
            layoutImageView(mCursorView, mCursorRect.left, mCursorRect.top, mCursorRect.right, mCursorRect.bottom);
        }
    }

    /**
     * Scales by the smaller of the two axis ratios so the whole bitmap fits, then centres it. With
     * a 1080x1920 parent and a 1920x1080 bitmap, the scale is 0.5625, offsetX is 0 and offsetY is
     * 656, so a left edge of 100 maps to 56.
     */
    private void layoutImageView(ImageView iv, int left, int top, int right, int bottom) {
        int atdWidth = getAttendeeViewWidth();
        int atdHeight = getAttendeeViewHeight();

        int parentWidth = getWidth();
        int parentHeight = getHeight();

        if ((atdHeight == 0) || (atdWidth == 0)) {
            Log.w(TAG, "Unable to layout DS view(" + left + "," + top + " " + right + "," + bottom
                    + "): invalid DS size(" + atdWidth + ", " + atdHeight + ") ");
            return;
        }
        if ((parentWidth == 0) || (parentHeight == 0)) {
            Log.w(TAG, "Unable to layout DS view(" + left + "," + top + " " + right + "," + bottom
                    + "): invalid parent size(" + parentWidth + ", " + parentHeight + ") ");
            return;
        }
        float scaleX = parentWidth * 1.0f / atdWidth;
        float scaleY = parentHeight * 1.0f / atdHeight;

        float scaleRate = (scaleX < scaleY) ? scaleX : scaleY;
        // The cast to int happens before the halving: (int) 1312.5 gives 1312, and 1312 / 2 gives
        // 656.
        int offsetX = (int) (getWidth() - scaleRate * atdWidth) / 2;
        int offsetY = (int) (getHeight() - scaleRate * atdHeight) / 2;

        iv.layout(offsetX + (int) (left * scaleRate), offsetY + (int) (top * scaleRate), offsetX + (int) (right * scaleRate),
                offsetY + (int) (bottom * scaleRate));
    }
}
