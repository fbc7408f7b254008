// Stand-in for the maker's SDK framework: its log, written to android.util.Log.
package com.dh.logsdk.log;

public class Log {
    private static final String TAG = "DHSDK";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
