// Stand-in for the maker's SDK framework and the game's server behind it: the login check of a
// channel sid and the making of an order. Nothing leaves this process.
package com.dh.platform;

import android.app.Activity;

import com.dh.platform.a.b;
import com.dh.platform.a.c;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;

public class DHPlatform {
    private static final DHPlatform INSTANCE = new DHPlatform();
    private final SDKCfg mSDKCfg = new SDKCfg();

    public static DHPlatform getInstance() {
        return INSTANCE;
    }

    public SDKCfg getSDKCfg() {
        return mSDKCfg;
    }

    public static class SDKCfg {
        static final String NOTIFY_URL = "http://localhost/pay/notify/uc";
        private final AtomicLong mOrders = new AtomicLong();

        /** Checks the login request's data.sid; the account memo is derived from it. */
        public void a(Activity activity, JsonObject request, b callback) {
            JsonObject data = request.getAsJsonObject("data");
            String sid = data == null || !data.has("sid") || data.get("sid").isJsonNull() ? "" : data.get("sid").getAsString();
            if (sid.isEmpty()) {
                callback.onFailed(401, "invalid sid");
                return;
            }
            DHPlatformLoginResult result = new DHPlatformLoginResult();
            result.memo = "uc_" + md5(sid).substring(0, 16);
            callback.onResult(result);
        }

        /** Makes an order for the pay info, signed over its number, notify url and price. */
        public void a(Activity activity, DHPlatformPayInfo payInfo, c callback) {
            if (payInfo.getPrice() <= 0) {
                callback.onFailed(400, "invalid price");
                return;
            }
            String order = String.format("DH%d%04d", System.currentTimeMillis(), mOrders.incrementAndGet());
            String sig = md5(order + NOTIFY_URL + payInfo.getPrice() + payInfo.getSdk_memo());
            callback.onResult(new DHPlatformOrderResult(order, NOTIFY_URL, payInfo.getPrice(), sig));
        }

        static String md5(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
                return String.format("%032x", new BigInteger(1, digest));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
