/*
 * Adapts the UC game SDK to the platform's IDHPlatformUnion contract through one shared instance.
 * Each public call stores the latest activity and callback, starts the matching UCGameSdk
 * operation, and reports thrown exceptions at once. Asynchronous outcomes come back through the
 * subscribed receiver, which reports to that same stored callback. Results go out as
 * onDHSDKResult(kind, status, message), where kind is 0 init, 1 login, 2 pay, 3 exit or 4 logout,
 * and status is 0 for success or 1 for failure. init must finish before login or pay proceed, and
 * the uid learned at login is attached to later payments.
 */
package com.dh.platform.channel.uc;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.a.b;
import com.dh.platform.a.c;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.ResultData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class DHPlatform2uc extends IDHPlatformUnion {
    private static final String TAG = "DHUnion#uc";
    /**
     * Set true only by the init-success event, not by init() itself; login and pay refuse to
     * proceed while it is false, and it is volatile so event-handler writes are seen by later
     * calls.
     */
    private volatile boolean isInit;
    /**
     * Game id read from the uc_gameId manifest metadata during init; it goes to the SDK and again
     * into the login check request.
     */
    private volatile int mGame;
    /**
     * Account id taken from the memo of the verified login result; pay puts it in sdk_memo and
     * accountId, so it stays null until a login check succeeds.
     */
    private volatile String mUid;
    /**
     * Activity stored by the most recent public call; the pay callback launches payment on this
     * one, and onDestroy clears it.
     */
    private Activity mActivity;
    /**
     * Replaced by every public call, so receiver events report to whichever callback was stored
     * last.
     */
    private IDHSDKCallback mCallback;
    /**
     * Role info from the last setGameUserInfo call, attached to orders in pay.
     */
    private DHPlatformGameUserInfo mGameUserInfo;
    private static final DHPlatform2uc INSTANCE = new DHPlatform2uc();

    private DHPlatform2uc() {
    }

    /**
     * Returns the one eagerly created instance; the private constructor keeps other instances from
     * being made.
     */
    public static DHPlatform2uc getInstance() {
        return INSTANCE;
    }

    @Override
    public String sdkVersion() {
        return "9.8.1.4._7.8.3.1";
    }

    @Override
    public IDHSDKCallback getDHSDKCallback() {
        return mCallback;
    }

    @Override
    public void setDHSDKCallback(IDHSDKCallback mCallback) {
        Log.d(TAG, "setup");
        this.mCallback = mCallback;
    }

    @Override
    public void setGameUserInfo(Activity activity, String INTERFACE_TYPE, DHPlatformGameUserInfo gameUserInfo) {
        Log.d(TAG, INTERFACE_TYPE);
        // Stored for every interface type, including ones not reported to UC, so pay can attach
        // the latest role.
        mGameUserInfo = gameUserInfo;
        // Only login, level-up and role-creation types are forwarded to UC; any other type is just
        // stored.
        switch (INTERFACE_TYPE) {
            case "LOGIN_GAME":
            case "LEVEL_UP":
            case "CREATE_ROLE"://角色状态信息上传
                // Role level and creation time are put as long values, while both zone fields are
                // sent as strings of the area id.
                SDKParams sdkParams = new SDKParams();
                long roleLevelM = gameUserInfo.getRoleLevel();
                long roleCTimeM = gameUserInfo.getRoleCTime();

                sdkParams.put("roleId", gameUserInfo.getRoleId());
                sdkParams.put("roleName", gameUserInfo.getRoleName());
                sdkParams.put("roleLevel", roleLevelM);
                sdkParams.put("roleCTime", roleCTimeM);
                sdkParams.put("zoneId", String.valueOf(gameUserInfo.getAreaId()));
                sdkParams.put("zoneName", String.valueOf(gameUserInfo.getAreaId()));
                Log.d(TAG, "start report");
                // Report failures are only logged; the caller gets no callback result from this
                // method.
                try {
                    UCGameSdk.defaultSdk().submitRoleData(activity, sdkParams);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
                break;
        }

    }


    @Override
    public void init(final Activity activity, IDHSDKCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        Log.d(TAG, "start init");
        // A repeat call after success reports success to the new callback at once without touching
        // the SDK again.
        if (this.isInit) {
            Log.w(TAG, "already init");
            this.mCallback.onDHSDKResult(0, 0, "success");
        } else {
            ParamInfo gameParamInfo = new ParamInfo();
            // Game id and orientation come from manifest metadata; a true isLandScape picks
            // landscape, otherwise portrait.
            this.mGame = DHMetaDataUtils.getInt(activity, "uc_gameId");
            gameParamInfo.setGameId(this.mGame);
            gameParamInfo.setOrientation(DHMetaDataUtils.getBoolean(activity, "isLandScape") ? UCOrientation.LANDSCAPE : UCOrientation.PORTRAIT);// 横竖屏设置
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameParams", gameParamInfo);
            // Success is not reported here: the receiver's event 1 handler sets isInit and reports
            // it, so registering the receiver is what lets init complete.
            try {
                UCGameSdk.defaultSdk().initSdk(activity, sdkParams);
                UCGameSdk.defaultSdk().registerSDKEventReceiver(mReceiver);
            } catch (Throwable e) {
                Log.e(TAG, "failed init: " + e);
                this.mCallback.onDHSDKResult(0, 1, e.getMessage());
            }
        }
    }


    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        Log.d(TAG, "start login");
        // Before the init event arrives the call fails at once and a toast asks the user to retry
        // later.
        if (isInit) {
            try {
                // The outcome arrives as event 4 or 5; a success still needs the server check
                // before login is reported.
                UCGameSdk.defaultSdk().login(activity, null);
            } catch (Throwable e) {
                Log.e(TAG, "failed login: " + e);
                this.mCallback.onDHSDKResult(1, 1, new ResultData().desc("登录失败：" + e.getMessage()).toString());
            }
        } else {
            Log.w(TAG, "Not initialized");
            this.mCallback.onDHSDKResult(1, 1, "Not initialized");
            DHUIHelper.ShowToast(activity, "初始化未完成，请稍后再重试");
        }
    }

    @Override
    public void pay(final Activity activity, final DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        Log.d(TAG, "start pay");
        if (isInit) {
            // A missing role is replaced by an empty info object so the order can still be built.
            if (null == mGameUserInfo) {
                Log.d(TAG, "No call setGameUserInfo");
                mGameUserInfo = new DHPlatformGameUserInfo();
            }
            // mUid is null here if no login check has succeeded yet.
            payInfo.setSdk_memo(mUid);
            payInfo.setGameUserInfo(mGameUserInfo);
            // Called by the platform order request: onResult receives a created order and launches
            // UC payment, onFailed reports the order failure with its state code.
            c pinPayCallback = new c() {

                @Override
                public void onResult(DHPlatformOrderResult orderResult) {
                    // The platform order id serves as both callbackInfo and cpOrderId, and the MD5
                    // sign comes from the order result rather than being computed here.
                    SDKParams sdkParams = new SDKParams();
                    sdkParams.put("callbackInfo", orderResult.getDh_order());
                    sdkParams.put("notifyUrl", orderResult.getNotify_url());
                    // Order price is in fen but the SDK expects yuan, so a price of 600 fen is
                    // sent as 6 yuan.
                    sdkParams.put("amount", String.valueOf(DHTextUtils.priceFenToYuan(orderResult.getPrice())));//金额单位是元
                    sdkParams.put("cpOrderId", orderResult.getDh_order());
                    sdkParams.put("accountId", mUid);
                    sdkParams.put("signType", "MD5");
                    sdkParams.put("sign", orderResult.getSig());
                    Log.d(TAG, "launch pay: " + sdkParams);
                    try {
                        // Uses the stored mActivity; the payment outcome arrives as event 7 or 8.
                        UCGameSdk.defaultSdk().pay(mActivity, sdkParams);
                    } catch (Throwable throwable) {
                        Log.e(TAG, throwable.toString());

                        mCallback.onDHSDKResult(2, 1, new ResultData().desc("支付失败：" + throwable.getMessage()).toString());
                    }
                }

                @Override
                public void onFailed(int stateCode, String msg) {
                    Log.e(TAG, "failed pay: " + stateCode + ", " + msg);
                    mCallback.onDHSDKResult(2, 1, new ResultData().code(stateCode).desc(msg).toString());
                }
            };

            // Asks the platform config to create an order for this payment; its result reaches
            // pinPayCallback.
            DHPlatform.getInstance().getSDKCfg().a(activity, payInfo, pinPayCallback);
        } else {
            Log.w(TAG, "Not initialized");
            this.mCallback.onDHSDKResult(2, 1, "Not initialized");
        }
    }


    @Override
    public void logout(Activity activity, IDHSDKCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        Log.d(TAG, "start logout");
        // The outcome arrives as event 13 or 14; only a thrown exception is reported here.
        try {
            UCGameSdk.defaultSdk().logout(activity, null);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
            this.mCallback.onDHSDKResult(4, 1, new ResultData().desc("登出失败：" + e.getMessage()).toString());

        }
    }

    @Override
    public void exit(final Activity activity, IDHSDKCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        Log.d(TAG, "start exit");
        try {
            // The user's confirm or cancel choice arrives as event 15 or 16.
            UCGameSdk.defaultSdk().exit(activity, null);
        } catch (Throwable e) {
            e.printStackTrace();
            this.mCallback.onDHSDKResult(3, 1, "failed");
        }
    }

    @Override
    public void onDestroy(final Activity activity) {
        // Clears the stored activity and callback and stops receiving SDK events for this
        // instance.
        this.mActivity = null;
        this.mCallback = null;
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(mReceiver);

    }


    private final SDKEventReceiver mReceiver = new SDKEventReceiver() {

        // 初始化成功后的回调
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.d(TAG, "finish init");
            // The only place isInit becomes true, which opens login and pay.
            isInit = true;
            mCallback.onDHSDKResult(0, 0, "success");
        }

        // 初始化失败的回调
        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            Log.e(TAG, "failed init: " + msg);
            mCallback.onDHSDKResult(0, 1, new ResultData().desc(msg).toString());
        }

        // 登录成功，用sid向服务端校验登录
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // Request shape is game.gameId from init plus data.sid from the SDK, with id, service
            // and sign left blank.
            JsonObject json = new JsonObject();
            JsonObject data = new JsonObject();
            JsonObject game = new JsonObject();
            data.addProperty("sid", sid);
            game.addProperty("gameId", mGame);
            json.addProperty("id", "");
            json.addProperty("service", "");
            json.addProperty("sign", "");
            json.add("game", game);
            json.add("data", data);
            Log.d(TAG, "check login: " + json);
            DHPlatform.getInstance().getSDKCfg().a(mActivity, json, new b() {
                @Override
                public void onResult(DHPlatformLoginResult loginResult) {
                    try {
                        // Remembering the memo as mUid is what lets later pay calls fill
                        // accountId.
                        mUid = loginResult.memo;
                        // On success the whole login result is passed to the game serialized as
                        // JSON.
                        String result = new Gson().toJson(loginResult);
                        Log.d(TAG, "finish login");
                        mCallback.onDHSDKResult(1, 0, result);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "failed login: " + e);
                        mCallback.onDHSDKResult(1, 1, new ResultData().desc(e.toString()).toString());
                    }
                }

                @Override
                public void onFailed(int stateCode, String msg) {
                    Log.e(TAG, "failed login: " + stateCode + ", " + msg);
                    mCallback.onDHSDKResult(1, 1, new ResultData().code(stateCode).desc(msg).toString());
                }
            });
        }

        // 登录失败的回调
        @Subscribe(event = 5)
        private void onLoginFailed(String code) {
            Log.e(TAG, "failed login: " + code);
            // The SDK's code string becomes the failure description.
            mCallback.onDHSDKResult(1, 1, new ResultData().desc(code).toString());
        }

        // 登出成功的回调
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Log.d(TAG, "finish logout");
            mCallback.onDHSDKResult(4, 0, "success");
        }

        // 登出失败的回调
        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Log.e(TAG, "failed logout");
            mCallback.onDHSDKResult(4, 1, new ResultData().desc("ON_LOGOUT_FAILED").toString());
        }

        // 确认退出的回调
        @Subscribe(event = 15)
        private void onExit(String sid) {
            Log.d(TAG, "finish exit");
            // Confirmed exit is status 0 with "finish"; a cancel below is status 1 with "cancel".
            mCallback.onDHSDKResult(3, 0, "finish");
        }

        // 取消退出的回调
        @Subscribe(event = 16)
        private void onExitCanceled(String sid) {
            Log.e(TAG, "failed exit: " + sid);
            mCallback.onDHSDKResult(3, 1, "cancel");
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            Log.e(TAG, "failed pay: " + orderInfo.getOrderId());
            // The user leaving payment is reported as a failed pay marked cancel, carrying the
            // order id.
            mCallback.onDHSDKResult(2, 1, new ResultData().desc(orderInfo.getOrderId()).cancel(true).toString());
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            Log.d(TAG, "finish pay: " + orderInfo.getOrderId());
            // Event 7 fires once UC has created the order, and it is reported as pay success.
            mCallback.onDHSDKResult(2, 0, "finish");
        }

        // 切换账号请求，按登出成功处理
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String param) {
            // A switch-account request reuses the logout-success result, so the game treats it as
            // a logout.
            Log.d(TAG, "finish logout: " + param);
            mCallback.onDHSDKResult(4, 0, "success");
        }
    };
}
