// Stand-in for the UC channel SDK, a sign-in and billing service that can't be had here. It keeps
// the session in this process and delivers each outcome later on the main looper to the
// @Subscribe(event = N) methods of the receivers registered then. Billing answers unpaid: a
// payment ends with the user leaving the pay screen (event 8); nothing here sets it paid.
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk INSTANCE = new UCGameSdk();
    private static boolean paid = false;
    private final CopyOnWriteArrayList<SDKEventReceiver> mReceivers = new CopyOnWriteArrayList<>();
    private volatile boolean mInit;
    private volatile String mSid;

    public static UCGameSdk defaultSdk() {
        return INSTANCE;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.addIfAbsent(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.remove(receiver);
    }

    /** Event 1, or 2 when the game parameters carry no valid game id. */
    public void initSdk(Activity activity, SDKParams params) {
        Object game = params.get("gameParams");
        if (game instanceof ParamInfo && ((ParamInfo) game).getGameId() > 0) {
            mInit = true;
            send(1);
        } else {
            send(2, "invalid gameId");
        }
    }

    /** Event 4 with a new sid; 5 before init; 23 when an account is signed in already. */
    public void login(Activity activity, SDKParams params) {
        if (!mInit) {
            send(5, "not init");
        } else if (mSid != null) {
            send(23, mSid);
        } else {
            mSid = UUID.randomUUID().toString().replace("-", "");
            send(4, mSid);
        }
    }

    /** The pay screen is left unpaid: event 8 with the game's order id. */
    public void pay(Activity activity, SDKParams params) {
        Object order = params.get("cpOrderId");
        if (mSid == null || order == null || params.get("amount") == null) {
            throw new IllegalArgumentException("pay needs a signed-in account, cpOrderId and amount");
        }
        send(paid ? 7 : 8, new OrderInfo(order.toString()));
    }

    /** Event 13, or 14 when no account is signed in. */
    public void logout(Activity activity, SDKParams params) {
        if (mSid == null) {
            send(14);
        } else {
            mSid = null;
            send(13);
        }
    }

    /** Asks the user: event 15 when the exit is confirmed, 16 when it is cancelled. */
    public void exit(Activity activity, SDKParams params) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> send(15, mSid))
                .setNegativeButton("取消", (dialog, which) -> send(16, mSid))
                .show();
    }

    public void submitRoleData(Activity activity, SDKParams params) {
        for (String key : new String[]{"roleId", "roleName", "roleLevel", "roleCTime", "zoneId", "zoneName"}) {
            if (params.get(key) == null) {
                throw new IllegalArgumentException("submitRoleData: missing " + key);
            }
        }
        Log.d(TAG, "submitRoleData: " + params);
    }

    private void send(int event, Object... args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : mReceivers) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != event) {
                        continue;
                    }
                    List<Object> given = new ArrayList<>();
                    for (int i = 0; i < method.getParameterCount(); i++) {
                        given.add(i < args.length ? args[i] : null);
                    }
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver, given.toArray());
                    } catch (ReflectiveOperationException e) {
                        Log.e(TAG, "event " + event, e);
                    }
                }
            }
        });
    }
}
