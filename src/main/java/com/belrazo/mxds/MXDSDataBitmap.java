/*
 * Owns one bitmap and, for raw frames, a direct pixel buffer. createBitmap(width, height)
 * allocates both and returns the buffer for the caller to fill; updateBitmap then copies that
 * buffer into the bitmap. createBitmap(bytes, length) decodes compressed image data and leaves no
 * buffer, so updateBitmap does nothing for it. Each create that gets past its input check, and
 * cleanup, first recycles the current bitmap.
 */
package com.belrazo.mxds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.belrazo.mxtracer.MXTracer;

import java.nio.ByteBuffer;

public class MXDSDataBitmap {
    private final static String TAG = MXDSDataBitmap.class.getSimpleName();

    public void cleanup() {
        releaseBuffer();
    }

    public int getWidth() {
        if (mBitmap != null) {
            return mBitmap.getWidth();
        }
        return 0;
    }

    public int getHeight() {
        if (mBitmap != null) {
            return mBitmap.getHeight();
        }
        return 0;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The old bitmap is released even when the size is rejected. For example, 640x480 allocates
     * 640*480*4 = 1,228,800 bytes.
     */
    public ByteBuffer createBitmap(int width, int height) {
        Log.d(TAG, "createBitmap Begin size("+ width + "," + height + ")");
        releaseBuffer();
        if(width <= 0 || height <= 0)
        {
            return null;
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mByteBuffer = ByteBuffer.allocateDirect(width * height * 4);
        Log.d(TAG, "createBitmap End");
        return mByteBuffer;
    }

    public Bitmap createBitmap(byte[] curData, int curLength) {
        Log.d(TAG, "createBitmap Begin");
        // On empty input, the current bitmap and buffer are kept.
        if(curData == null || curLength <= 0)
        {
            System.gc();
            return null;
        }
        releaseBuffer();

        mBitmap = BitmapFactory.decodeByteArray(curData, 0, curLength);

        Log.d(TAG, "createBitmap End");
        return mBitmap;
    }

    public void updateBitmap(Rect rect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:" + rect.toString());
        if(mByteBuffer == null || mBitmap == null){
            return;
        }

        // Rewinding lets the copy read from the start. The rect is only logged, and the whole
        // bitmap is replaced.
        mByteBuffer.rewind();
        mBitmap.copyPixelsFromBuffer(mByteBuffer);
    }

    private void releaseBuffer() {
        try{
            if(mBitmap != null && !mBitmap.isRecycled())
            {
                mBitmap.recycle();
            }
            mBitmap = null;
            mByteBuffer = null;
            System.gc();
        } catch (Throwable e) {
            MXTracer.outputErrorStackToServerLog(TAG, e);
        }finally{
            mBitmap = null;
            mByteBuffer = null;
        }
    }

    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer = null;
}
