/*
 * Drives the main activity's handling of permission results and its CheckPermisstion entry. Each
 * answer first sets whether the system would show a rationale for phone state, then hands the
 * activity a result as the system would. A denial gets a toast and an alert whose positive button
 * either asks again or opens the app's settings page, depending on that flag. Granted results and
 * results under code 111 show nothing, and CheckPermisstion asks under code 111, only for a
 * permission that is not yet granted.
 */
package cn.renberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private M3MainActivity activity;

    @Before
    public void start() {
        // A fresh activity per test, already past its own startup request.
        activity = Robolectric.buildActivity(M3MainActivity.class).setup().get();
    }

    /**
     * Returns the latest dialog, or null when the answer showed none. The rationale flag decides
     * between "ask again" and "denied for good".
     */
    private AlertDialog answer(boolean rationale, int requestCode, int result) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, rationale);
        activity.onRequestPermissionsResult(requestCode, new String[]{PHONE}, new int[]{result});
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work the click posted run, such as the new request or the settings
        // start, before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedOrStaleAnswersShowNothing() {
        assertNull(answer(false, 112, PackageManager.PERMISSION_GRANTED));
        // A denial under code 111 does not go through the dialog path that code 112 uses.
        assertNull(answer(false, 111, PackageManager.PERMISSION_DENIED));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deniedWithRationaleAsksAgainForThatPermission() {
        AlertDialog dialog = answer(true, 112, PackageManager.PERMISSION_DENIED);
        assertEquals("权限被禁止", ShadowToast.getTextOfLatestToast());
        assertEquals("好的", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PHONE), Arrays.asList(request.requestedPermissions));
        assertEquals(112, request.requestCode);
    }

    @Test
    public void deniedForGoodOpensTheAppsSettings() {
        AlertDialog dialog = answer(false, 112, PackageManager.PERMISSION_DENIED);
        assertEquals("权限被禁止，且不再提示。", ShadowToast.getTextOfLatestToast());
        assertEquals("设置", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clearing earlier starts makes the next started activity the intent from this click.
        shadowOf(activity).clearNextStartedActivities();
        click(dialog);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names the package whose details page opens.
        assertEquals("package:com.renberex.bbq2", intent.getData().toString());
    }

    @Test
    public void unityAsksOnlyForAPermissionNotGranted() {
        // Once VIBRATE is granted, CheckPermisstion makes no request, so the last recorded request
        // stays the very same object.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        activity.CheckPermisstion(Manifest.permission.VIBRATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, shadowOf(activity).getLastRequestedPermission());

        activity.CheckPermisstion(Manifest.permission.RECORD_AUDIO);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // Code 111 tells this request apart from the startup request's 112.
        assertEquals(111, request.requestCode);
    }
}
