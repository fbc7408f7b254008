/*
 * Extends the framework application so that, after base startup, it logs an error whenever
 * SDKHelper.isBackground reports false.
 */
package com.dh.platform.channel.uc;

import cn.uc.gamesdk.SDKHelper;

import com.dh.framework.app.DHApplication;
import com.dh.logsdk.log.Log;

public class Application extends DHApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!SDKHelper.isBackground(this)) {
            Log.e("当前为SDK所属的子进程，不应该再执行其他游戏相关的初始化");
        }
    }
}
