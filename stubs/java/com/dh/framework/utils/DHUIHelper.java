// Stand-in for the maker's SDK framework: its toast helper.
package com.dh.framework.utils;

import android.app.Activity;
import android.widget.Toast;

public class DHUIHelper {
    public static void ShowToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
