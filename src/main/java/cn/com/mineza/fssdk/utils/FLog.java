/*
 * Wraps Android's Log so debug, warning and error messages reach logcat only while one shared
 * static flag is on; the flag starts true, and setDebug switches it for every caller at once.
 */
package cn.com.mineza.fssdk.utils;

import android.util.Log;

public class FLog {
    private static boolean isDebug = true;
    private static String TAG = "FLog";

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebug(boolean isDebug) {
        FLog.isDebug = isDebug;
    }

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private FLog() {

    }

    public static void d(String tag, String logMsg) {
        if(isDebug) {
            Log.d(tag, logMsg);
        }
    }

    public static void w(String tag, String logMsg) {
        if(isDebug) {
            Log.w(tag, logMsg);
        }
    }

    public static void e(String tag, String logMsg) {
        if(isDebug) {
            Log.e(tag, logMsg);
        }
    }
}
