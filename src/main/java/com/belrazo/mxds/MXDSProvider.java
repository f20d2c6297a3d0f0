/*
 * Connects a native desktop-sharing engine to Android views and screen capture. The constructor
 * finds libmxds.so through the app's BaseDexClassLoader and creates a native provider. Every
 * native call takes that provider's handle. Start, join, stop and request-stop each store the
 * caller's ApiCallback in its own slot when the native call returns PENDING_CALL. The
 * onDSConference... methods at the end later resolve the stored callbacks. As sharer, a capture
 * provider delivers frames that are posted to the main looper and passed to native code. As
 * attendee, an attendee view is created on the first sharing info and placed in the container. A
 * zero handle marks the object as cleaned up.
 */
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class MXDSProvider extends DSProvider {
	private static final String TAG = MXDSProvider.class.getSimpleName();

	/**
	 * Native provider handle. It is nonzero from construction until cleanup sets it to 0, and the
	 * query, annotation and capture paths check it before any native call.
	 */
	private long mNativeProviderHandle;
	private Context mContext = null;
	private DSProvider.OnDSEventListener mDSProviderCallback = null;
	private MXDSCaptureProvider mCaptureProvider; // used for sharer

	/**
	 * Created lazily by onDSConferenceSharingInfo and never cleared in this class, so it outlives
	 * stop and cleanup.
	 */
	private MXDSAttendeeView mAttendeeView; // used for attendee
	private ViewGroup mViewContainer;
    /**
     * Config from the last start or join. onDSConferenceStartDS writes the assigned id into it on
     * success, and getDsId reads it.
     */
    private MXDSConfConfig mDSConfConfig;

	/**
	 * Each of the three slots holds a callback only while its native call is pending. Start, join
	 * and requestStopPresenter refuse to run while any slot is set.
	 */
	private DSProvider.ApiCallback mStartJoinApiCallback; // used for start or join DS
	private DSProvider.ApiCallback mStopApiCallback; // used for stop DS
	private DSProvider.ApiCallback mRequestStopApiCallback; // used for attendee request stop DS

    /**
     * Main-looper handler, created on the first captured frame. stopDSConference and cleanup drop
     * it so the next capture creates a fresh one.
     */
    private Handler mCaptureHandler;

    private void outputServerClientLog(String log)
    {
        MXTracer.outputServerLog(TAG, log);
    }

    private void outputClientLog(String log)
    {
        MXTracer.outputNativeLog(TAG, MXLogLevel.Info, log);
    }

	/**
	 * Throws in three cases: the class loader is not a BaseDexClassLoader, the library cannot be
	 * found, or native creation returns 0. The directory holding libmxds.so is passed to the
	 * native side.
	 */
	public MXDSProvider(Context context, DSProvider.OnDSEventListener callback) throws Exception {
		mContext = context;
		mDSProviderCallback = callback;

		// load jni library path
		ClassLoader cl = context.getClassLoader();
		if (cl instanceof BaseDexClassLoader) {
			String path = ((BaseDexClassLoader)cl).findLibrary("mxds");
			if (null == path) {
				throw new Exception("Can not find libmxds.so!");
			}
			File libFile = new File(path);
			outputClientLog("path of libmxds.so="+libFile.getPath());
			mNativeProviderHandle = NCreateNativeProvider(context, libFile.getParent());
			if (mNativeProviderHandle == 0) {
                MXTracer.outputServerLog(TAG, "Can't create Native DSProivder Object");
				throw new Exception("Can't create Native DSProivder Object");
			}
		}
		else
            throw new Exception("Class loader not BaseDexClassLoader");
	}

	/**
	 * Copies and nulls all three slots before invoking any callback, so each callback runs at most
	 * once, and a callback that starts a new operation finds the slots free. The order is
	 * request-stop, then start/join, then stop. NO_ERROR yields onSuccess; any other code yields
	 * onFailed. Returns true if at least one callback ran, which onDSConferenceErrorNotification
	 * uses to decide whether to swallow the error.
	 */
	private boolean clearPendingApiCallbacks(DSErrorCode errorCode)
	{
		outputClientLog("clearPendingApiCallbacks errorCode="+errorCode);
		outputServerClientLog("clearPendingApiCallbacks errorCode="+errorCode);
		ApiCallback requestStopApiCallback = mRequestStopApiCallback;
		ApiCallback startJoinApiCallback = mStartJoinApiCallback;
		ApiCallback stopApiCallback = mStopApiCallback;
		mStartJoinApiCallback = null;
		mStopApiCallback = null;
		mRequestStopApiCallback = null;
		boolean bRet = false;
		if (requestStopApiCallback != null) {
			if (errorCode == DSErrorCode.NO_ERROR) {
				requestStopApiCallback.onSuccess();
			} else {
				requestStopApiCallback.onFailed(errorCode);
			}
			bRet = true;
		}
		if (startJoinApiCallback != null) {
			if (errorCode == DSErrorCode.NO_ERROR) {
				startJoinApiCallback.onSuccess();
			} else {
				startJoinApiCallback.onFailed(errorCode);
			}
			bRet = true;
		}
		if (stopApiCallback != null) {
			if (errorCode == DSErrorCode.NO_ERROR) {
				stopApiCallback.onSuccess();
			} else {
				stopApiCallback.onFailed(errorCode);
			}
			bRet = true;
		}
		outputServerClientLog("clearPendingApiCallbacks bRet="+bRet);
		return bRet;
	}

	/**
	 * Order matters here. stopDSConference(null) runs while the handle is still valid. The field
	 * is then zeroed before the native object is destroyed, so capture Runnables still queued and
	 * the query methods see 0 and skip native calls. Finally any callbacks still pending fail with
	 * INVALID_STATE. A second call returns at the first check.
	 */
	@Override
	public void cleanup() {
		outputServerClientLog("cleanup start this="+this+" mNativeProviderHandle="+mNativeProviderHandle);
		if (mNativeProviderHandle == 0) {
            outputClientLog("cleanup already called, return directly");
			return;
		}

        stopDSConference(null);

		// set handle 0 to avoid multiple cleanup
		final long tempNativeHandle = mNativeProviderHandle;
		mNativeProviderHandle = 0;

		// Deinitial native
        NDestroyNativeProvider(tempNativeHandle);

		//clear all Api callbacks
		clearPendingApiCallbacks(DSErrorCode.INVALID_STATE);
		mDSProviderCallback = null;
		mCaptureProvider = null;
		mViewContainer = null;
        mCaptureHandler = null;

		outputServerClientLog("cleanup end this="+this);
		System.gc();
	}

    @Override
	public void startDSConference(final MXDSConfConfig config, final NetworkProxy proxy, final DSProvider.ApiCallback callback) {
		// config is dereferenced here, before any check, so it must be non-null.
		outputServerClientLog("startDSConference config="+config.toString());
		if (callback == null) {
			outputServerClientLog("startDSConference invalid callback");
			return;
		}
		if (mStartJoinApiCallback != null || mStopApiCallback != null || mRequestStopApiCallback != null ) {
			outputServerClientLog("startDSConference failed, other operation in progress");
			callback.onFailed(DSErrorCode.INVALID_STATE);
			return;
		}

        // Marks this as a start and clears dsId; onDSConferenceStartDS fills in the id when the
        // start succeeds.
        config.isStartDS = true;
		config.dsId = "";
        mDSConfConfig = config;

		// Only PENDING_CALL keeps the callback for later. Any other code, including NO_ERROR, is
		// reported through onFailed at once.
		DSErrorCode err = DSErrorCode.valueOf(NStartDS(mNativeProviderHandle, config, proxy));
		if (err == DSErrorCode.PENDING_CALL) {
			mStartJoinApiCallback = callback;
		} else {
			outputServerClientLog("startDSConference failed with error="+err);
			callback.onFailed(err);
		}
	}

	/**
	 * Same flow as startDSConference, except that isStartDS is false and the caller's dsId is
	 * kept, so getDsId returns it until the join succeeds or fails.
	 */
	@Override
	public void joinDSConference(final MXDSConfConfig config, final NetworkProxy proxy, final DSProvider.ApiCallback callback)
	{
		outputServerClientLog("joinDSConference config="+config.toString());
		if (callback == null) {
			outputServerClientLog("joinDSConference invalid callback");
			return;
		}
		if (mStartJoinApiCallback != null || mStopApiCallback != null || mRequestStopApiCallback != null ) {
			outputServerClientLog("joinDSConference failed, other operation in progress");
			callback.onFailed(DSErrorCode.INVALID_STATE);
			return;
		}

        config.isStartDS = false;
        mDSConfConfig = config;
		DSErrorCode err = DSErrorCode.valueOf(NStartDS(mNativeProviderHandle, config, proxy));
		if (err == DSErrorCode.PENDING_CALL) {
			mStartJoinApiCallback = callback;
		} else {
			outputServerClientLog("joinDSConference failed with error="+err);
			callback.onFailed(err);
		}
	}

	/**
	 * Refuses only while a stop is already pending. A pending request-stop is failed with
	 * INVALID_STATE, while a pending start or join stays in its slot. Capture stops before
	 * NStopDS. With a null callback, as from cleanup, the native result is only logged.
	 */
	@Override
	public void stopDSConference(final DSProvider.ApiCallback callback) {
		outputServerClientLog("stopDSConference callback="+callback);
		if (mStopApiCallback != null) {
            outputServerClientLog("stopDSConference failed, other operation in progress");
			if (callback != null) {
				callback.onFailed(DSErrorCode.INVALID_STATE);
			}
			return;
		}
		if (mRequestStopApiCallback != null) {
            outputServerClientLog("stopDSConference resolve the pending requestStopPresenter");
			mRequestStopApiCallback.onFailed(DSErrorCode.INVALID_STATE);
			mRequestStopApiCallback = null;
		}
		if (mCaptureProvider != null) {
			mCaptureProvider.stopCapture();
            mCaptureHandler = null;
            mCaptureProvider = null;
		}

		DSErrorCode err = DSErrorCode.valueOf(NStopDS(mNativeProviderHandle));
		if (callback == null) {
            outputServerClientLog("stopDSConference no ApiCallback and err="+err);
			return;
		}

		if (err == DSErrorCode.PENDING_CALL) {
			mStopApiCallback = callback;
		} else {
            outputServerClientLog("stopDSConference failed err="+err);
			callback.onFailed(err);
		}
	}

	/**
	 * Like start and join, this fails with INVALID_STATE if any of the three slots is set. Only
	 * PENDING_CALL stores the callback.
	 */
	@Override
	public void requestStopPresenter(final DSProvider.ApiCallback callback) {
		outputServerClientLog("requestStopPresenter ");
		if (callback == null) {
			outputServerClientLog("requestStopPresenter invalid callback");
			return;
		}
		if (mStopApiCallback != null || mRequestStopApiCallback != null || mStartJoinApiCallback != null ) {
			outputServerClientLog("requestStopPresenter failed, other operation in progress");
			callback.onFailed(DSErrorCode.INVALID_STATE);
			return;
		}

		DSErrorCode err = DSErrorCode.valueOf(NRequestStopDS(mNativeProviderHandle));
		if (err == DSErrorCode.PENDING_CALL) {
			mRequestStopApiCallback = callback;
		} else {
			outputServerClientLog("requestStopPresenter failed err="+err);
			callback.onFailed(err);
		}
	}

    /**
     * Returns "" before any start or join. After a join it returns the id the caller supplied, and
     * after a successful start the id native code reported.
     */
    @Override
    public String getDsId() {
        return mDSConfConfig != null ? mDSConfConfig.dsId : "";
    }

	/**
	 * Returns false once cleanup has zeroed the handle, without calling native code.
	 */
	@Override
	public boolean isSupportAnnotation() {
		if (mNativeProviderHandle != 0) {
			return NIsSupportAnnotation(mNativeProviderHandle);
		}
		return false;
	}

	@Override
	public boolean isSupportRemoteControl() {
		if (mNativeProviderHandle != 0) {
			return NIsSupportRemoteControl(mNativeProviderHandle);
		}
		return false;
	}

	/**
	 * Only one capture provider may exist, and stopDSConference is what clears it. Returns false
	 * if a provider exists or the native side is gone.
	 */
	@Override
	public boolean startCaptureView(View sharedView) {
		outputServerClientLog("startCaptureView  sharedView="+sharedView);
		if (mCaptureProvider != null) {
			Log.w(TAG, "startCaptureView failed, already started.");
			return false;
		}
		if (mNativeProviderHandle == 0) {
			outputServerClientLog("startCaptureView failed, native not initialized.");
			return false;
		}
		mCaptureProvider = new MXDSCaptureProvider(mContext, new MXDSCaptureProvider.OnDSCaptureEventListener() {
			@Override
			public void OnScreenCaptured(final int width, final int height, final ByteBuffer buffer) {
				Log.w(TAG, "OnScreenCaptured new buffer: width=" + width + ", height=" + height);
                if (0 != mNativeProviderHandle) {
                    if (mCaptureHandler == null) {
                        mCaptureHandler = new Handler(Looper.getMainLooper());
                    }
                    mCaptureHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (0 != mNativeProviderHandle) {
                                NCaptureData(mNativeProviderHandle, width, height, buffer);
                            }
                        }
                    });
                }
            }
        });
		mCaptureProvider.startCaptureView(sharedView);
		return true;
	}

	/**
	 * Same as startCaptureView, but the capture provider draws from a MediaProjection. Its log
	 * messages keep the startCaptureView wording.
	 */
	@Override
	public boolean startMediaProjection(MediaProjection mediaProjection) {
		outputServerClientLog("startMediaProjection  project");
		if (mCaptureProvider != null) {
			Log.w(TAG, "startCaptureView failed, already started.");
			return false;
		}
		if (mNativeProviderHandle == 0) {
			outputServerClientLog("startCaptureView failed, native not initialized.");
			return false;
		}
		mCaptureProvider = new MXDSCaptureProvider(mContext, new MXDSCaptureProvider.OnDSCaptureEventListener() {
			@Override
			public void OnScreenCaptured(final int width, final int height, final ByteBuffer buffer) {
				Log.w(TAG, "OnScreenCaptured new buffer: width=" + width + ", height=" + height);
                if (0 != mNativeProviderHandle) {
                    if (mCaptureHandler == null) {
                        mCaptureHandler = new Handler(Looper.getMainLooper());
                    }

                    mCaptureHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (0 !=mNativeProviderHandle) {
                                NCaptureData(mNativeProviderHandle, width, height, buffer);
                            }
                        }
                    });
                }
			}
		});
		mCaptureProvider.startMediaProjection(mediaProjection);
		return true;
	}

	/**
	 * removeAllViews clears every child of the previous container, not only the attendee view.
	 * Passing null just detaches. If the attendee view already exists, it is moved into the new
	 * container and checked again.
	 */
	@Override
	public void setViewContainer(ViewGroup container) {
		Log.w(TAG, "setViewContainer set attendee view container");
		if (mViewContainer != null) {
			mViewContainer.removeAllViews();
			mViewContainer = null;
		}
		mViewContainer = container;
		if (mAttendeeView != null && mViewContainer != null) {
			mViewContainer.addView(mAttendeeView);
			mAttendeeView.recheckChild();
			mViewContainer.requestLayout();
		}
	}

	@Override
	public void pauseCapture(boolean pause) {
		outputServerClientLog("pauseCapture  pause="+pause);
		if (mCaptureProvider != null) {
			mCaptureProvider.setCapturePaused(pause);
		}
	}
	
	/**
	 * Builds a colon-terminated string for logging only, for example ["A","B"] gives "A:B:". The
	 * list reaches only a capture provider that already exists and is not kept for a later
	 * capture.
	 */
	@Override
	public void setIgnoredViews(List<String> viewClasses) {
        String strIgnoredViews = "";
        for(String view : viewClasses){
            strIgnoredViews += (view + ":");
        }
		outputServerClientLog("setIgnoredViews  viewClasses="+strIgnoredViews);
		if (mCaptureProvider != null) {
			mCaptureProvider.setIgnoredViews(viewClasses);
		}
	}
	
	/**
	 * Reports the attendee view's current size to the listener again; it does nothing when no
	 * attendee view exists.
	 */
	@Override
	public void refreshSharing()
	{
		Log.w(TAG, "refreshSharing");
		if (mAttendeeView != null) {
			if (mDSProviderCallback != null) {
				mDSProviderCallback.OnDSAttendeeSize(this, mAttendeeView.getAttendeeViewWidth(), mAttendeeView.getAttendeeViewHeight());
			}
		}
	}
	
	@Override
	public Bitmap getAttendeeBitmap() {
		Log.w(TAG, "getAttendeeBitmap");
		if (mAttendeeView != null) {
			return mAttendeeView.getAttendeeBitmap();
		}
		return null;
	}

	/**
	 * Silently does nothing after cleanup; the native boolean result is ignored.
	 */
	@Override
	public void sendAnnotationCommand(int type, int argb, int weight, List<Point> points) {
		if (mNativeProviderHandle != 0) {
			NSDSsendAnnotation(mNativeProviderHandle, type, argb, weight, points);
		}
	}

	// native call functions
	private native long NCreateNativeProvider(Context context, String libDir);
	private native void NDestroyNativeProvider(long handle);
	private native int  NStartDS(long handle, MXDSConfConfig config, NetworkProxy proxy);
	private native int  NStopDS(long handle);
	private native int  NRequestStopDS(long handle);
	private native boolean NCaptureData(long handle, int width, int height, ByteBuffer buffer);
	private native boolean NSDSsendAnnotation(long handle, int type, int argb, int weight, List<Point> points);
	private native boolean NIsSupportAnnotation(long handle);
    private native boolean NIsSupportRemoteControl(long handle);
	
	// media callback functions
	@SuppressWarnings("unused")
	public void onDSConferenceDataPercent(int percent) {
		if (mAttendeeView != null) {
			mAttendeeView.OnDSDataPercent(percent);
		}
	}
	
	@SuppressWarnings("unused")
	public void onDSNetworkBufferedSize(int bufferedsize) {
		if (mCaptureProvider != null) {
			mCaptureProvider.setNetworkBufferedSize(bufferedsize);
		}
	}

	@SuppressWarnings("unused")
	public ByteBuffer onDSConferenceSharingInfo(int width, int height) {
		outputServerClientLog("onDSConferenceSharingInfo width="+width+" height="+height);
		if (mAttendeeView == null) {
			mAttendeeView = new MXDSAttendeeView(mContext);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mAttendeeView.setLayoutParams(params);
			if (mViewContainer != null) {
				mViewContainer.addView(mAttendeeView);
				mViewContainer.requestLayout();
			}
		}
		if (mDSProviderCallback != null) {
			mDSProviderCallback.OnDSAttendeeSize(this, width, height);
		}
		return mAttendeeView.createMonitorBuffer(width, height);
	}

	@SuppressWarnings("unused")
	public void onDSConferenceMonitorUpdated(int x, int y, int width, int height) {
		if (mAttendeeView != null) {
			mAttendeeView.renderMonitorRect(new Rect(x, y, x + width, y + height));
		}
	}

    @SuppressWarnings("unused")
    public Bitmap onDSConferenceCursorInfo(byte[] curData, int curLength) {
		if (mAttendeeView != null) {
			return mAttendeeView.createCursorBuffer(curData, curLength);
		}
		return null;
	}

	/**
	 * Uses the same origin-plus-size conversion to place the cursor, for example (5, 5, 16, 16)
	 * becomes Rect(5, 5, 21, 21).
	 */
	@SuppressWarnings("unused")
	public void onDSConferenceMouseInfo(int x, int y, int width, int height) {
		Log.w(TAG, "onDSConferenceMouseInfo mouse {"+x+","+y+",["+width+","+height+"]}");
		if (mAttendeeView != null) {
			mAttendeeView.moveCursorRect(new Rect(x, y, x + width, y + height));
		}
	}

	/**
	 * On PresenterOrAttendeeStopped, every pending callback fails with INVALID_STATE before the
	 * listener hears the status, so API results come first.
	 */
	@SuppressWarnings("unused")
	public void onDSConferenceStatusNotification(int iState) {
		DSStatus newState = DSStatus.valueOf(iState);
		outputServerClientLog("onDSConferenceStatusNotification newState="+newState);

		if ( newState == DSStatus.PresenterOrAttendeeStopped) {
			//swallow up all pending apicallback
			clearPendingApiCallbacks(DSErrorCode.INVALID_STATE);
		}
		if (mDSProviderCallback != null) {
			mDSProviderCallback.onDSStatusNotification(this, newState);
		}
	}

	/**
	 * If any pending callback exists, the error goes to it and the listener is not told. Only with
	 * no pending operation does the listener receive the error.
	 */
	@SuppressWarnings("unused")
	public void onDSConferenceErrorNotification(int errCode) {
		outputServerClientLog("onDSConferenceErrorNotification errCode="+errCode);
		DSErrorCode err = DSErrorCode.valueOf(errCode);
		boolean bRet = clearPendingApiCallbacks(err);
		if (bRet) {
			outputServerClientLog("onDSConferenceErrorNotification error is swallowed by ApiCallback");
			return;
		}

		if (mDSProviderCallback != null) {
			mDSProviderCallback.onDSErrorNotification(this, err);
		}
	}

	@SuppressWarnings("unused")
	public void onDSConferenceStartDS(boolean iStart, int code, String dsId) {
		DSErrorCode err = DSErrorCode.valueOf(code);
		outputServerClientLog("onDSConferenceStartDS iStart="+iStart+" err="+err+" dsId="+dsId);

		ApiCallback startCallback = mStartJoinApiCallback;
		mStartJoinApiCallback = null;

		if (startCallback != null) {
			if (err == DSErrorCode.NO_ERROR) {
                mDSConfConfig.dsId = dsId;
				startCallback.onSuccess();
			} else {
				startCallback.onFailed(err);
			}
		} else {
			outputServerClientLog("onDSConferenceStartDS no ");
		}
	}

	@SuppressWarnings("unused")
	public void onDSConferenceRequestStop(int code, String dsId) {
		outputServerClientLog("onDSConferenceRequestStop code="+code+" dsId="+dsId);
		if (mRequestStopApiCallback == null) {
			outputServerClientLog("onDSConferenceRequestStop mRequestStopApiCallback has been reset!!!");
			onDSConferenceStatusNotification(DSStatus.PresenterOrAttendeeStopped.getValue());
		    return;
		}

        ApiCallback callback = mRequestStopApiCallback;
		mRequestStopApiCallback = null;

		//swallow up all pending apicallback
		if (code == DSErrorCode.NO_ERROR.getValue()) {
			callback.onSuccess();
			clearPendingApiCallbacks(DSErrorCode.INVALID_STATE);
		} else {
			callback.onFailed(DSErrorCode.valueOf(code));
		}
	}

	/**
	 * Mirrors onDSConferenceRequestStop for the stop slot. With no pending stop it reports
	 * PresenterOrAttendeeStopped, which also fails any other pending callbacks.
	 */
	@SuppressWarnings("unused")
	public void onDSConferenceStop(int code, String dsId) {
		outputServerClientLog("onDSConferenceStop code="+code+" dsId="+dsId);
        DSErrorCode errCode = DSErrorCode.valueOf(code);

        if( mStopApiCallback == null) {
            outputServerClientLog("onDSConferenceStop mStopApiCallback has been reset!!!");
            onDSConferenceStatusNotification(DSStatus.PresenterOrAttendeeStopped.getValue());
            return;
        }

        ApiCallback callback = mStopApiCallback;
        mStopApiCallback = null;

        if (errCode == DSErrorCode.NO_ERROR) {
            callback.onSuccess();
            clearPendingApiCallbacks(DSErrorCode.INVALID_STATE);
        } else {
            callback.onFailed(errCode);
        }
	}
}
