package cn.renberex.cool;

import android.app.Activity;

/**
 * Holds the running main activity for the plug-in code that Unity calls.
 */
public class CoolPlugin {
    public static Activity MainActivity;
}
