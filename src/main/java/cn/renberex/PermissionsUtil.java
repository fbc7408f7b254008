/*
 * Wraps the support library's runtime-permission calls for one activity. Each request stores its
 * request code in requestId. A request is either the full list passed to requestPermissions or the
 * ungranted subset collected by shouldShowPermissionRationale. onRequestPermissionsResult ignores
 * results with any other code. For each denied permission it shows a toast and a dialog that
 * either asks again or opens the app's system settings page.
 */
package cn.renberex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
	private Activity context;
	/**
	 * Collected permissions stay in the list between calls, so each shouldShowPermissionRationale
	 * request sends everything gathered so far.
	 */
	private List<String> permissionList;
	/**
	 * Each request method overwrites this code, so only results for the latest request are
	 * handled.
	 */
	private int requestId;

	public PermissionsUtil(Activity context) {
		this.context = context;
		permissionList = new ArrayList<>();
	}

	/*
	 * 收集未被同意的权限并请求
	 */
	public void shouldShowPermissionRationale(int requestId, String... permissions) {
		this.requestId = requestId;
		for (int i=0; i<permissions.length; i++) {
			//如果没有同意该权限
			if (ContextCompat.checkSelfPermission( context, permissions[i] ) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permissions[i]);
			}
		}
		// Skips the system request while the list is empty, for example on a first call where
		// every permission is already granted.
		if (permissionList != null && !permissionList.isEmpty()) {
			String[] p = permissionList.toArray( new String[ permissionList.size() ] );
			requestPermissions(context, p);
		}
	}

	/*
	 * 判断是否有权限
	 */
	public boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	//请求权限
	private void requestPermissions(Activity activity, String... permissions) {
		// Uses the stored requestId, so a re-request made from the dialog is answered under the
		// same code.
		ActivityCompat.requestPermissions(activity, permissions, requestId);
	}

	//请求权限
	public void requestPermissions(Activity activity,  String[] p, int requestId) {
		this.requestId = requestId;
		ActivityCompat.requestPermissions(activity, p, requestId);
	}


	//权限回调，对被拒绝的权限给出提示
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == requestId) {
			// permissions and grantResults are parallel arrays: index i pairs a permission name
			// with its result.
			for (int i=0;i<grantResults.length;i++){
				String msg = "";
				String permission = permissions[i];

				Log.i("Unity",permission + ", is grant " + grantResults[i] + ", request id: " + requestCode);

				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					continue;
				}

				// READ_EXTERNAL_STORAGE shares the storage text, and any permission not listed
				// gets the generic text.
				switch(permission) {
					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					case Manifest.permission.READ_EXTERNAL_STORAGE:
						msg = "我们需要【存储权限】来记录游戏数据";
						break;
					case Manifest.permission.READ_PHONE_STATE:
						msg = "我们需要【电话权限】来区分您与他人的设备，不会用来拨打电话等";
						break;
					case Manifest.permission.VIBRATE:
						msg = "我们需要【震动权限】来提高您战斗体验";
						break;
					case Manifest.permission.RECORD_AUDIO:
						msg = "我们需要【麦克风权限】来让您与游戏中的朋友可以愉快的语音通话";
						break;
					default:
						msg = "我们需要该权限来保证您正常的游戏体验，请通过申请";
				}

				// When true, the user denied the permission but may still be asked, so the dialog
				// re-requests just this permission; otherwise the dialog leads to the settings
				// page instead.
				if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i])) {
					Toast.makeText(context, "权限被禁止",Toast.LENGTH_LONG).show();
					showMessageOKCancel(context, msg, "好的",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requestPermissions(context, permission);
								}
							});

				} else {
					Toast.makeText(context, "权限被禁止，且不再提示。",Toast.LENGTH_LONG).show();
					openSettingActivity(context, "权限被禁止，且不再提示。" + msg + "，请到设置中开启权限");

				}
			}

		}
	}

	/**
	 * Adds a single positive button; no cancel action is set.
	 */
	private static void showMessageOKCancel(Activity ac, String message, String okstr,
											DialogInterface.OnClickListener okListener) {

		new AlertDialog.Builder(ac)
				.setMessage(message)
				.setPositiveButton(okstr, okListener)
				.create()
				.show();
	}

	//提示框
	private static void openSettingActivity(final Activity activity, String message) {
		showMessageOKCancel(activity, message, "设置",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
						Log.d("ContentValues", "getPackageName(): " + activity.getPackageName());
						// A package-scheme URI with this app's name makes
						// ACTION_APPLICATION_DETAILS_SETTINGS open the app's own details page.
						Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
						intent.setData( uri );
						activity.startActivity( intent );
					}
				});
	}
}
