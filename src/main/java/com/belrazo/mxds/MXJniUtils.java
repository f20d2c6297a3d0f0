/*
 * Relays four long values from any thread to a native callback on the Android main thread:
 * postMessage wraps the call in a Runnable and posts it through one lazily created Handler bound
 * to the main Looper, so delivery is asynchronous.
 */
package com.belrazo.mxds;

import android.os.Handler;
import android.os.Looper;

public class MXJniUtils {

    public void postMessage(final long srcObj, final long msg, final long wParam, final long lParam) {
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MXJniUtils.this.onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
            }
        });
    }

    private static class HandlerOnUIThread {
        private static HandlerOnUIThread m_instance = null;

        private Handler m_handler = null;

        private HandlerOnUIThread() {
            m_handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Synchronized so that concurrent first calls create only one instance and one Handler.
         */
        public synchronized static HandlerOnUIThread getInstance() {
            if (null == m_instance)
                m_instance = new HandlerOnUIThread();
            return m_instance;
        }

        public void post(Runnable r) {
            m_handler.post(r);
        }
    }

    /**
     * Runs on the main thread, after postMessage has already returned.
     */
    private native void onPostMessageAtUiThread(long srcObj, long msg, long wParam, long lParam);
}
