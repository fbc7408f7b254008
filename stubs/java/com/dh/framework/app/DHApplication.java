// Stand-in for the maker's SDK framework: its base Application.
package com.dh.framework.app;

import android.app.Application;

import com.dh.logsdk.log.Log;

public class DHApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DHApplication", "onCreate: " + getPackageName());
    }
}
