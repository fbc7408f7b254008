// Stand-in for the maker's SDK framework: reads the application's manifest meta-data.
package com.dh.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DHMetaDataUtils {
    static Bundle metaData(Context context) {
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return data != null ? data : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static int getInt(Context context, String key) {
        return metaData(context).getInt(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return metaData(context).getBoolean(key);
    }
}
