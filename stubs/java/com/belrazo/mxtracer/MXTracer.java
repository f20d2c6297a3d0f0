// Stand-in for the maker's tracer library (com.belrazo.mxtracer), which can't be had here:
// every trace goes to android.util.Log under the caller's tag.
package com.belrazo.mxtracer;

import android.util.Log;

public class MXTracer {

    public static void init() {
    }

    public static void outputServerLog(String tag, String log) {
        Log.i(tag, log);
    }

    public static void outputNativeLog(String tag, MXLogLevel level, String log) {
        Log.i(tag, log);
    }

    public static void outputErrorStackToServerLog(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
