// Stand-in for the UC channel SDK: the screen orientation of its pages.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    LANDSCAPE, PORTRAIT
}
