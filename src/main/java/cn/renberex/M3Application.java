/*
 * Starts crash reporting with the application context, then lets the parent application start up
 * in super.onCreate.
 */
package cn.renberex;

import android.util.Log;

import com.dh.platform.channel.uc.Application;
import com.tencent.bugly.crashreport.CrashReport;

public class M3Application extends Application {
    @Override
    public void onCreate() {
        Log.i("Unity", "1111111111 init bugly start");
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", true);
        Log.i("Unity", "1111111111 init bugly end");
        super.onCreate();
    }
}
