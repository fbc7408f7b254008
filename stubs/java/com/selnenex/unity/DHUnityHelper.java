// Stand-in for Unity's DH bridge: answers a key with the app's manifest meta-data value.
package com.selnenex.unity;

import android.content.pm.PackageManager;
import android.os.Bundle;

public class DHUnityHelper {
    /** The meta-data value for key as text, or null when the app has none. */
    public static String query(String key) throws PackageManager.NameNotFoundException {
        Bundle data = DHUnityActivity.currentActivity.getPackageManager().getApplicationInfo(
                DHUnityActivity.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        Object value = data == null ? null : data.get(key);
        return value == null ? null : value.toString();
    }
}
