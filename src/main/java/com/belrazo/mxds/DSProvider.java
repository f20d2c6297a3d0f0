package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.util.List;

public abstract class DSProvider {
    /**
     * DS Error Code
     */
    public enum DSErrorCode {
        /**
         * Error Pending, need try again.
         */
        PENDING_CALL(-2),
        /**
         * Invalid param error.
         */
        INVALID_PARAM(-1),
        /**
         * No error.
         */
        NO_ERROR(0),
        /**
         * Join DS until timeout.
         */
        TIMEOUT_JOINSERVER(1),
        /**
         * Invalid status.
         */
        INVALID_STATE(2),
        /**
         * Proxy failed.
         */
        NETWORK_PROXY_FAILED(9),
        /**
         * Wrong password for proxy.
         */
        NETWORK_PROXY_PASSWD(13),
        /**
         * Denied by server for start DS.
         */
        START_DS_DENIED(206),
        /**
         * Denied by server for stop DS.
         */
        STOP_DS_DENIED(207),
        /**
         * Invalid DS ID.
         */
        INVALID_DSID(208),
        /**
         * Internal server error.
         */
        INTERNAL_SERVER(500),
        /**
         * Unknown error code.
         */
        UNKOWN_ERROR(1000);

        private int mValue;

        private DSErrorCode(int value) {
            mValue = value;
        }

        /**
         * To int value.
         */
        public int getValue() {
            return mValue;
        }

        /**
         * To enum.
         */
        public static DSErrorCode valueOf(int value) {
            DSErrorCode thisEnum = UNKOWN_ERROR;
            DSErrorCode[] valArray = DSErrorCode.values();
            for (DSErrorCode val : valArray) {
                if (val.getValue() == value) {
                    thisEnum = val;
                    break;
                }
            }
            return thisEnum;
        }
    }

    /**
     * DS Status.
     */
    public enum DSStatus {
        /**
         * Default state, after create.
         */
        None(0),
        /**
         * Try to connect to server.
         */
        NetworkConnecting(1),
        /**
         * After connect to server.
         */
        NetworkConnected(2),
        /**
         * After startDSConference, the sharer's status.
         */
        PresenterStarted(3),
        /**
         * After joinDSConference, the viewer's status.
         */
        AttendeeJoined(4),
        /**
         * After stopDSConference, common for Presenter and Attendee.
         */
        PresenterOrAttendeeStopped(5);

        private int mValue;

        private DSStatus(int value) {
            mValue = value;
        }

        /**
         * To int value.
         */
        public int getValue() {
            return mValue;
        }

        /**
         * To enum.
         */
        public static DSStatus valueOf(int value) {
            DSStatus thisEnum = None;
            DSStatus[] valArray = DSStatus.values();
            for (DSStatus val : valArray) {
                if (val.getValue() == value) {
                    thisEnum = val;
                    break;
                }
            }
            return thisEnum;
        }
    }

    /**
     * Api callback.
     */
    public interface ApiCallback {
        /**
         * After API call success.
         */
        void onSuccess();

        /**
         * After API call failed.
         * @param errCode   Error code.
         */
        void onFailed(DSErrorCode errCode);
    }

    /**
     * DS event listener.
     */
    public interface OnDSEventListener {
        /**
         * After the DS status changed, this notification will be received.
         */
        void onDSStatusNotification(DSProvider dsProvider, DSStatus status);
        /**
         * When an error occurred, this notification will be received.
         */
        void onDSErrorNotification(DSProvider dsProvider, DSErrorCode errCode);

        /**
         * Viewer gets notification with attendeeView size.
         */
        void OnDSAttendeeSize(DSProvider dsProvider, int viewWidth, int viewHeight);
    }

    // for library
    static {
        MXTracer.init();
        System.loadLibrary("mxds");
    }

    // a instance of the DSProvider class
    private static DSProvider smDSProvider;

    /**
     * Get the Single instance of the DS provider.
     * @param context   application context.
     * @param listener  Instance of OnDSEventListener.
     * @return  Instance of the DS provider.
     * @throws Exception    Init failed.
     */
    public static DSProvider getInstance(Context context, OnDSEventListener listener) throws Exception {
        if (smDSProvider == null) {
            smDSProvider = new MXDSProvider(context, listener);
        }
        return smDSProvider;
    }

    /**
     * Release the Single instance of the DS provider.
     */
    public static void releaseInstance() {
        if (smDSProvider != null) {
            DSProvider dsProvider = smDSProvider;
            smDSProvider = null;
            // end last session here.
            dsProvider.cleanup();
        }
    }

    /**
     * Start screen sharing.
     * @param callback    Result callback.
     */
    public abstract void startDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback);

    /**
     * Stop screen sharing.
     * @param callback    Result callback.
     */
    public abstract void stopDSConference(ApiCallback callback);

    /**
     * Request to stop sharing session(as presenter).
     */
    public abstract void requestStopPresenter(ApiCallback callback);


    /**
     * Release the single instance.
     */
    public abstract void cleanup();

    /**
     * Join screen sharing.
     * @param callback    Result callback.
     */
    public abstract void joinDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback);

    /**
     * Get current DS id.
     * @return  DSID of the current session.
     */
    public abstract String getDsId();

    /**
     * Set the viewgroup container.
     * @param root  root view group for touch event.
     */
    public abstract void setViewContainer(ViewGroup root);

    /**
     * Start capturing the given view.
     * @param root  root view for touch event.
     * @return  true for success, false for failed.
     */
    public abstract boolean startCaptureView(View root);

    /**
     * As presenter, start mediaProjection.
     */
    public abstract boolean startMediaProjection(MediaProjection projection);

    /**
     * Pause or continue current capture.
     * @param pause true for pause, false for continue.
     */
    public abstract void pauseCapture(boolean pause);

    /**
     * Add/Set some ignored views.
     * @param ignoreViews   ignored view list.
     */
    public abstract void setIgnoredViews(List<String> ignoreViews);

    /**
     * Refresh the current sharing.
     */
    public abstract void refreshSharing();

    public abstract boolean isSupportAnnotation();
    public abstract boolean isSupportRemoteControl();
    public abstract Bitmap getAttendeeBitmap();
    public abstract void sendAnnotationCommand(final int cmd, final int colorId, final int penType,
                                               final List<Point> points);
}
