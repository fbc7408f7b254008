/*
 * Starts the app under Robolectric and prints each stage's outcome instead of asserting it:
 * application start, the startup permission request, the user's answers to it, one permission
 * asked through CheckPermisstion, the channel SDK's jobs, the device monitor, the log reader, and
 * the network engine with TCP and UDP echoes. All stages share one application, one activity and
 * the main looper. After each step that posts work, idle() runs that work so that logs, dialogs,
 * toasts and callbacks exist before the next read. Stage order matters: the permission answers
 * reuse the request made during setup, and the network stages depend on the permissions granted
 * just before them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Toast;

import cn.renberex.M3MainActivity;

import com.dh.platform.channel.uc.DHPlatform2uc;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.renberex.bbq2.LogcatUtil;
import com.renberex.unet.EchoServer;
import com.renberex.unet.NativeMemory;
import com.renberex.unet.UNetDetector;
import com.renberex.unet.UNetEngine;
import com.renberex.unet.transport.UNetClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Starts the app as the manifest names it, then plays Unity's part: each job once, printing what
 * comes back. The host's part (the user's answers, the system's network) is played through
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The runner has already created the application from the manifest, so its startup lines
        // under these two tags can be read at once.
        Application app = RuntimeEnvironment.getApplication();
        print("1 application", app.getClass().getName() + "\n" + logs("Unity") + logs("DHApplication"));

        // setup() drives the activity through create, start and resume, and the activity requests
        // its startup permissions during that; the last recorded request is kept for the answers
        // below.
        M3MainActivity activity = Robolectric.buildActivity(M3MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        print("2 main activity", logs("CoolPlugin") + "asks " + Arrays.toString(request.requestedPermissions)
                + " with code " + request.requestCode);

        // The user grants storage and denies phone state, which may be asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // Code 112 is the code the startup request used, and the results line up with the
        // requested permissions in order, so the second entry is the one refused.
        activity.onRequestPermissionsResult(112, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A denial leaves a toast and an alert behind; both are read before the positive button is
        // pressed, because pressing it leads to a new request or dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String answers = "denied: toast \"" + ShadowToast.getTextOfLatestToast() + "\", dialog \""
                + shadowOf(dialog).getMessage() + "\"\n";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work may be posted to the main looper, so it has to run before the last
        // request is read again.
        idle();
        request = shadowOf(activity).getLastRequestedPermission();
        answers += "  \"好的\" asks again " + Arrays.toString(request.requestedPermissions) + " with code " + request.requestCode + "\n";
        // Denied again, for good.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        // With the rationale flag now false, the same denial takes the activity's other branch,
        // which offers the app's settings page.
        activity.onRequestPermissionsResult(112, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        answers += "denied for good: toast \"" + ShadowToast.getTextOfLatestToast() + "\", dialog \"" + shadowOf(dialog).getMessage() + "\"\n";
        // Clearing the started activities makes the next one read below the intent from this click
        // and not from an earlier start.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        android.content.Intent settings = shadowOf(activity).getNextStartedActivity();
        answers += "  \"设置\" starts " + settings.getAction() + " " + settings.getData();
        print("3 permission answers", answers);

        // The request is read only after idling, so a posted request is recorded; CheckPermisstion
        // uses a different request code from the startup request.
        activity.CheckPermisstion(Manifest.permission.RECORD_AUDIO);
        idle();
        request = shadowOf(activity).getLastRequestedPermission();
        print("4 Unity asks for one permission", Arrays.toString(request.requestedPermissions) + " with code " + request.requestCode);

        StringBuilder sdk = new StringBuilder();
        // The adapter is a process-wide instance; login and pay report "Not initialized" unless
        // init has run first, so init comes before them.
        DHPlatform2uc platform = DHPlatform2uc.getInstance();
        // One callback serves every job, so each line shows the action code, the status and the
        // message of one result, in arrival order.
        com.dh.callback.IDHSDKCallback callback = (action, status, msg) ->
                sdk.append("  action ").append(action).append(", status ").append(status).append(": ").append(msg).append('\n');
        platform.init(activity, callback);
        idle();
        platform.login(activity, callback);
        idle();
        DHPlatformGameUserInfo role = new DHPlatformGameUserInfo();
        role.setRoleId("10001");
        role.setRoleName("烧烤大师");
        role.setRoleLevel(12);
        role.setRoleCTime(1766534400L);
        role.setAreaId(3);
        // The channel logs the role data it receives under the UCGameSdk tag, and last() takes the
        // newest such line.
        platform.setGameUserInfo(activity, "LOGIN_GAME", role);
        sdk.append("  role data: ").append(last("UCGameSdk")).append('\n');
        DHPlatformPayInfo payInfo = new DHPlatformPayInfo();
        payInfo.setProductId("gem_60");
        payInfo.setPrice(600);
        // No paid order exists here, so pay reports a failure with cancel set.
        platform.pay(activity, payInfo, callback);
        idle();
        platform.logout(activity, callback);
        idle();
        // Exit shows a confirmation dialog, and the finish result comes only after its positive
        // button is pressed and the looper runs.
        platform.exit(activity, callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        platform.onDestroy(activity);
        print("5 channel SDK (init, login, role data, pay, logout, exit)", sdk.toString());

        print("6 device monitor", "CPU " + Monitor.GetCPUTemp() + ", GPU " + Monitor.GetGPUTemp() + ", battery "
                + Monitor.GetBatteryTemp() + ", GPU busy " + Monitor.GetGPUBusy() + "\nzones:\n" + Monitor.GetAllType());

        // The last argument caps how many lines come back: Info and above for one tag, limited to
        // 3, and only error lines for the other tag, limited to 2.
        print("7 log reader", "GetLog(\"CoolPlugin\", Info, 3):" + LogcatUtil.GetLog("CoolPlugin", LogcatUtil.LogType.Info, 3)
                + "\nGetErrorLog(\"DHUnion#uc\", 2):" + LogcatUtil.GetErrorLog("DHUnion#uc", 2));

        // The device grants the manifest's install-time network permissions.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE);
        // init returns true only when the engine is not already initialised, so the second call
        // prints false.
        UNetEngine engine = UNetEngine.getInstance();
        StringBuilder net = new StringBuilder("init: " + engine.init(app) + ", again: " + engine.init(app) + "\n");
        engine.registerHandler((type, available) -> net.append("  handler: interface ").append(type).append(available ? " up\n" : " down\n"));
        // With no addListen yet this bind gets the not-listening code. After the listens it gets
        // the unavailable code, because no network has arrived.
        net.append("bindSocket before addListen: ").append(engine.bindSocket(new FileDescriptor(), UNetDetector.IT_WIFI)).append('\n');
        engine.addListen(UNetDetector.IT_WIFI);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is listened first, so at this moment its callback is the only one registered; it is
        // taken before ethernet and cellular add theirs.
        ConnectivityManager.NetworkCallback wifi = shadowOf(cm).getNetworkCallbacks().iterator().next();
        engine.addListen(UNetDetector.IT_ETHERNET);
        engine.addListen(UNetDetector.IT_CELLULAR);
        net.append("bindSocket before a network: ").append(engine.bindSocket(new FileDescriptor(), UNetDetector.IT_WIFI)).append('\n');
        // Calling the callback directly plays the system bringing up wifi, and the same network id
        // is passed again on loss.
        wifi.onAvailable(ShadowNetwork.newInstance(100));
        net.append("hasNetwork wifi ").append(engine.hasNetwork(UNetDetector.IT_WIFI)).append(", cellular ")
                .append(engine.hasNetwork(UNetDetector.IT_CELLULAR)).append('\n');
        // The TCP peer closes after one echo, so that round trip also waits for the close; the UDP
        // peer never closes, so that one does not wait.
        net.append("TCP: ").append(roundTrip(engine.openTcp(UNetDetector.IT_WIFI), EchoServer.tcpOnce(), true)).append('\n');
        net.append("UDP: ").append(roundTrip(engine.openUdp(UNetDetector.IT_WIFI), EchoServer.udpOnce(), false)).append('\n');
        wifi.onLost(ShadowNetwork.newInstance(100));
        net.append("hasNetwork wifi after loss ").append(engine.hasNetwork(UNetDetector.IT_WIFI));
        engine.close();
        print("8, 9 network, TCP and UDP", net.toString());
    }

    /**
     * Connects the client to the local port with fresh native memory and waits for the open count.
     * It then writes a greeting and waits for data, and reports the counters and the echoed text.
     * await gives up after 5 s without throwing, so a missing open or echo shows up as zero counts
     * in the output and does not stop the run.
     */
    private static String roundTrip(UNetClient client, int port, boolean awaitClose) throws Exception {
        long[] memory = NativeMemory.connect(client, port);
        // The bytes to send go into memory[1], which the client was given as its read buffer, and
        // the echo lands in memory[2], its write buffer.
        long handler = memory[0], send = memory[1], receive = memory[2];
        NativeMemory.await(() -> NativeMemory.opens(handler), 1);
        byte[] hello = "hello, echo".getBytes(StandardCharsets.UTF_8);
        NativeMemory.put(send, hello);
        // write gets only a byte count; the client takes the bytes from the native buffer and
        // returns how many it took.
        int written = client.write(hello.length);
        NativeMemory.await(() -> NativeMemory.datas(handler), 1);
        // dataBytes bounds the copy from the receive buffer, so only the received bytes are
        // decoded.
        String result = "opened " + NativeMemory.opens(handler) + ", wrote " + written + ", received "
                + NativeMemory.dataBytes(handler) + " bytes \""
                + new String(NativeMemory.get(receive, NativeMemory.dataBytes(handler)), StandardCharsets.UTF_8) + "\"";
        if (awaitClose) {
            NativeMemory.await(() -> NativeMemory.closes(handler), 1);
            result += ", peer closed: " + NativeMemory.reason(handler);
        }
        // The client is closed in both cases, after any wait for the peer's close.
        client.close();
        return result;
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now, which delivers posted callbacks,
        // dialogs and activity starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        // Each message of the tag becomes one indented line with a trailing newline, and a tag
        // with no logs gives an empty string.
        ShadowLog.getLogsForTag(tag).forEach(l -> text.append("  ").append(tag).append(": ").append(l.msg).append('\n'));
        return text.toString();
    }

    private static String last(String tag) {
        java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Gives the newest message of the tag, or an empty string when the tag has none.
        return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
    }

    private static void print(String job, String text) {
        // Trailing newlines are stripped so that each block ends on its last line of text.
        System.out.println("== " + job + "\n" + text.replaceAll("\n$", ""));
    }
}
