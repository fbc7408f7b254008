// Stand-in for the maker's SDK framework: the type each channel adapter extends.
package com.dh.platform;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;

public abstract class IDHPlatformUnion {
    public abstract String sdkVersion();

    public abstract IDHSDKCallback getDHSDKCallback();

    public abstract void setDHSDKCallback(IDHSDKCallback callback);

    public abstract void setGameUserInfo(Activity activity, String INTERFACE_TYPE, DHPlatformGameUserInfo gameUserInfo);

    public abstract void init(Activity activity, IDHSDKCallback callback);

    public abstract void login(Activity activity, IDHSDKCallback callback);

    public abstract void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback);

    public abstract void logout(Activity activity, IDHSDKCallback callback);

    public abstract void exit(Activity activity, IDHSDKCallback callback);

    public abstract void onDestroy(Activity activity);
}
