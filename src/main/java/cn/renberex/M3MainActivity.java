/*
 * Main activity that registers itself with CoolPlugin, requests storage and phone-state
 * permissions through PermissionsUtil, and passes the system's permission results back to that
 * helper. CheckPermisstion lets other code ask for a single permission on the UI thread, using the
 * same helper. The channel-name lookup only logs.
 */
package cn.renberex;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import cn.renberex.cool.CoolPlugin;

import com.selnenex.unity.DHUnityActivity;
import com.selnenex.unity.DHUnityHelper;

public class M3MainActivity extends DHUnityActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public PermissionsUtil permissionsUtil;
	private boolean m_bIsOpenTouTiao = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate runs, so the field is already set while the parent
		// activity starts.
		CoolPlugin.MainActivity = this;
		ProcessPermissions();
		super.onCreate(savedInstanceState);
		try
		{
			String strChannelName = DHUnityHelper.query("dh_channelName");
			Log.i("CoolPlugin","11111111111111111111111111111111111111111111 start, dh channel name: " + strChannelName);
			// Either matching channel only logs; nothing else depends on the name.
			if (strChannelName.equals("renberex") || strChannelName.equals("dhunion")) {
				Log.i("CoolPlugin", "dian hun offical channel");
			}
		}
		catch (Throwable e)
		{
			Log.e("CoolPlugin",e.toString());
		}
		Log.i("Unity","11111111111111111111111111111111111111111111 oncreate finished");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		/**
		 * 通过这个来判断 该权限是否被同意
		 */
		permissionsUtil.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

	public void CheckPermisstion(final String permission)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("Unity","11111111111111111111111111111111111111111111 CheckPermisstion.runOnUIThread, perm request: "+permission);
				permissionsUtil.shouldShowPermissionRationale(111, permission);
			}
		});
	}

	private void ProcessPermissions() {
		String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

		try{
			// Request code 112 is stored in the helper, so only replies carrying 112 are handled
			// until CheckPermisstion switches it to 111.
			permissionsUtil = new PermissionsUtil(this);
			permissionsUtil.requestPermissions(this, permission,112);
		}
		catch (Throwable e)
		{
			Log.e("Unity",e.toString());
		}
	}
}
