// Stand-in for the UC channel SDK: tells whether this is the app's own (main) process.
package cn.uc.gamesdk;

import android.app.Application;
import android.content.Context;

public class SDKHelper {
    /** True in the app's own process, false in a child process that the SDK starts. */
    public static boolean isBackground(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
