/*
 * Drives the channel adapter, whose callback gets an action, a status and a message for each job.
 * The results show action 0 for init, 1 for login, 2 for pay, 3 for exit and 4 for logout, with
 * status 0 for success and 1 for failure. The adapter and the channel SDK are singletons, so each
 * test resets their flags by reflection before building an activity, and the static paid flag is
 * reset afterwards. Results may arrive through posted work, so last() idles the main looper before
 * taking the newest one.
 */
package com.dh.platform.channel.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import cn.renberex.M3MainActivity;
import cn.uc.gamesdk.UCGameSdk;

import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DHPlatform2ucTest {
    /**
     * The same adapter instance serves every test, which is why its state is reset in start().
     */
    private final DHPlatform2uc platform = DHPlatform2uc.getInstance();
    private final List<String> results = new ArrayList<>();
    /**
     * Each result is stored as "action,status:message", the form the assertions match.
     */
    private final com.dh.callback.IDHSDKCallback callback = (action, status, msg) -> results.add(action + "," + status + ":" + msg);
    private M3MainActivity activity;

    @Before
    public void start() throws Exception {
        // The adapter and the channel keep their state in singletons: start each test uninitialised.
        set(platform, "isInit", false);
        set(UCGameSdk.defaultSdk(), "mInit", false);
        set(UCGameSdk.defaultSdk(), "mSid", null);
        activity = Robolectric.buildActivity(M3MainActivity.class).setup().get();
    }

    /**
     * paid is a static field of UCGameSdk, set through a null target, so it would otherwise
     * outlast the test that set it.
     */
    @After
    public void unpaid() throws Exception {
        set(null, "paid", false);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // A null target means a static field on UCGameSdk. Otherwise the field is looked up on the
        // target's own class, since getDeclaredField does not search superclasses.
        Field field = (target == null ? UCGameSdk.class : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws when no result has arrived yet, which fails the test at that point.
        return results.get(results.size() - 1);
    }

    private void initAndLogin() {
        platform.init(activity, callback);
        assertEquals("0,0:success", last());
        platform.login(activity, callback);
        // A successful login carries a memo of "uc_" followed by 16 hex digits.
        assertTrue(last().matches("1,0:\\{\"memo\":\"uc_[0-9a-f]{16}\"}"));
    }

    private DHPlatformPayInfo payInfo() {
        DHPlatformPayInfo payInfo = new DHPlatformPayInfo();
        payInfo.setPrice(600);
        return payInfo;
    }

    @Test
    public void channelJobRunsInitLoginPayLogoutExit() {
        platform.login(activity, callback);
        // Before init, login fails with "Not initialized" and also shows a toast.
        assertEquals("1,1:Not initialized", last());
        assertEquals("初始化未完成，请稍后再重试", ShadowToast.getTextOfLatestToast());
        platform.pay(activity, payInfo(), callback);
        assertEquals("2,1:Not initialized", last());

        initAndLogin();
        platform.pay(activity, payInfo(), callback);
        // Without a paid order the pay result is a failure with cancel true and a desc of "DH"
        // plus digits.
        assertTrue(last().matches("2,1:\\{\"code\":0,\"desc\":\"DH\\d+\",\"cancel\":true}"));
        platform.logout(activity, callback);
        assertEquals("4,0:success", last());
        platform.exit(activity, callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish result comes only after the exit dialog's positive button is pressed.
        assertEquals("3,0:finish", last());

        platform.onDestroy(activity);
        int count = results.size();
        platform.logout(activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // After onDestroy, logout sends no result at all, even after the looper runs.
        assertEquals(count, results.size());
    }

    @Test
    public void paidOrderReportsFinish() throws Exception {
        set(null, "paid", true);
        // With the static paid flag set, the same pay reports status 0 and "finish".
        initAndLogin();
        platform.pay(activity, payInfo(), callback);
        assertEquals("2,0:finish", last());
    }

    @Test
    public void loginWhileSignedInIsAnAccountSwitchAndLogout() {
        initAndLogin();
        platform.login(activity, callback);
        // A second login while signed in reports action 4, the logout result, instead of a login
        // result.
        assertEquals("4,0:success", last());
    }

    @Test
    public void roleDataGoesToTheChannelOnlyForItsThreeTypes() {
        DHPlatformGameUserInfo role = new DHPlatformGameUserInfo();
        role.setRoleId("7");
        for (String type : new String[]{"LOGIN_GAME", "LEVEL_UP", "CREATE_ROLE", "EXIT_GAME"}) {
            // All four types are sent for the same role, and the channel's log is counted
            // afterwards.
            platform.setGameUserInfo(activity, type, role);
        }
        List<ShadowLog.LogItem> submitted = ShadowLog.getLogsForTag("UCGameSdk");
        // Only three of the four types reach the channel, each as one UCGameSdk log line.
        assertEquals(3, submitted.size());
        assertTrue(submitted.get(0).msg.contains("roleId=7"));
    }

    @Test
    public void initFailsWithoutAGameId() {
        // Removing uc_gameId from the package's meta-data makes init find no game id.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("uc_gameId");
        platform.init(activity, callback);
        assertEquals("0,1:{\"code\":0,\"desc\":\"invalid gameId\",\"cancel\":false}", last());
        platform.login(activity, callback);
        // A failed init leaves the adapter uninitialised, so login still fails.
        assertEquals("1,1:Not initialized", last());
    }
}
