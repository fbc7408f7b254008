// Stand-in for the maker's SDK framework: the game's result callback.
package com.dh.callback;

public interface IDHSDKCallback {
    void onDHSDKResult(int action, int status, String msg);
}
