/*
 * Checks that the runner starts the manifest's application class and that the launcher activity
 * registers itself as CoolPlugin.MainActivity. During setup the activity must request the storage
 * and phone-state permissions together under code 112. Its first CoolPlugin line must name the
 * channel, and the application's Unity log must show its init finishing.
 */
package cn.renberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.renberex.cool.CoolPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationAndLauncherActivityStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof M3Application);
        M3MainActivity activity = Robolectric.buildActivity(M3MainActivity.class).setup().get();

        // assertSame checks that the stored activity is this very instance and not merely one of
        // the same class.
        assertSame(activity, CoolPlugin.MainActivity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));
        // get(0) requires the channel name to be the first line logged under this tag.
        assertTrue(ShadowLog.getLogsForTag("CoolPlugin").get(0).msg.endsWith("dh channel name: uc"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.contains("init bugly end")));
    }
}
