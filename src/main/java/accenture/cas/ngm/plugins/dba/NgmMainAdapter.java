/*
 * Connects a Cordova activity's lifecycle to app startup. On creation it locks phones to portrait,
 * passes any launch link to the page and initializes the native database layer. It also restores a
 * stored backend version and loads the launch URL once every manifest permission is granted.
 * Permission prompting cycles between handlePermissions and onRequestPermissionsResult, then falls
 * back to a dialog that opens the app's settings screen, whose result re-enters through
 * onActivityResult. A static SecureStorage instance, created in the constructor, holds the
 * key/value settings used by the static accessors and the lifecycle hooks.
 */
package accenture.cas.ngm.plugins.dba;

import accenture.cas.ngm.com.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class NgmMainAdapter {
	
	private CordovaActivity m_thisActivity = null;
	private String m_launchUrl= null;

	/**
	 * Static and replaced on every construction, so the static backend-version accessors must not
	 * run before an adapter has been constructed.
	 */
	private static SecureStorage m_ss = null;
	private Bundle m_savedInstanceState = null;

	/**
	 * Counts re-prompts within one permission cycle; handlePermissions(0) resets it and each retry
	 * increments it before prompting again.
	 */
	private int permissionRetry_Count = 0;
	private final int MAX_RETRY_PERMISSIONS = 2;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise results of this adapter's
	 * own permission prompts.
	 */
	private final int MY_PERMISSIONS_REQUEST_ACCESS_GRANT = 998877;
	/**
	 * Request code for the app settings screen opened from the rationale dialog, matched in
	 * onActivityResult.
	 */
	private final int REQUEST_PERMISSION_DEV_SETTING = 997788;

	/**
	 * Becomes true once a prompt is made at retry level 1 or higher, so the next result with
	 * permissions still missing shows the settings dialog instead of prompting again.
	 */
	private boolean shouldShowPermSettDialog = false;
	/**
	 * Keeps onResume from treating not-yet-granted permissions as revoked while a prompt is in
	 * progress; handleOperPostPermitCheck clears it.
	 */
	private boolean bPermissionRequestPending = false;
	private AlertDialog rationaleDialog;


	public NgmMainAdapter(CordovaActivity mainActivity, String url)
	{
		super();
		m_thisActivity = mainActivity;
		m_launchUrl = url;
		m_ss = new SecureStorage();
		// Storage must be initialized here, before onCreate reads the stored backend version.
		m_ss.init(m_thisActivity);

	}

	public void onCreate(Bundle savedInstanceState)
	{
		this.m_savedInstanceState = savedInstanceState;
		if(!m_thisActivity.getResources().getBoolean(R.bool.is_tablet)) //only for Phone (Portrait mode)
			m_thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent iLaunched = m_thisActivity.getIntent();
		Uri data = iLaunched.getData();

		if (data != null)
		{
			// The web view percent-decodes a javascript: URL, so the link goes in decoded, as a quoted
			// string literal, with each % kept as %25.
			String url = "javascript:window.onLaunchOpen="+JSONObject.quote(Uri.decode(data.toString())).replace("%", "%25")+";";
			// Runs in the web view before the launch URL is loaded at the end of the permission
			// flow.
			m_thisActivity.loadUrl(url);
		}
		DBAdapter.nativeInit(m_thisActivity.getClass());
		m_thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_thisActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		CookieManager cookieManager = new CookieManager();
		// Installs a process-wide default cookie store, so java.net connections opened afterwards
		// share cookies.
		CookieHandler.setDefault(cookieManager);


		if(savedInstanceState == null)//The clean should be done only when the app is Launched & not on onResume()
			cleanUpCacheDir();


		// A null value means no backend version has been stored yet, so DBAdapter keeps its own
		// default.
		if(secureGetBackendVersion()!=null)
		{
			DBAdapter.setBackendVersion(secureGetBackendVersion());
		}


		// If permissions are missing, startup stops at the prompt and the launch URL loads only
		// from a later permission callback.
		if (!PermissionUtil.areAllPermissionsGranted(m_thisActivity))
		{
			bPermissionRequestPending = true;
			handlePermissions(0);
		}
		else
		{
			handleOperPostPermitCheck();
		}
	}

	public boolean CallWebService(String URL_NAME, boolean passPrefix)
	{
		return WSCall.CallWebService(URL_NAME, passPrefix);
	}

	public boolean updateDatabaseEncryptionFlagFromServer(String szDatabaseEncryptionFlagFromServer)
	{
		return m_ss.setValue("DbEncryptionEnabledFromServer", szDatabaseEncryptionFlagFromServer);
	}

	public boolean saveMobileEncryptionKey(String encryptionKey)
	{
		return  m_ss.setValue("EncryptionKey", encryptionKey);
	}

	public boolean callJSONWebService(String param_list) {

		// RequestObject is an inner class, so it has to be created through the singleton instance
		// that then executes it.
		JSONConnectionsHandler.RequestObject requestObject = JSONConnectionsHandler.getInstance().new RequestObject();
		requestObject.setContext(m_thisActivity);
		requestObject.setParam_list(param_list);

		JSONConnectionsHandler.getInstance().execute(requestObject);

		// Returns true whatever the request's outcome turns out to be.
		return  true;

	}

	public static boolean secureSetBackendVersion(String  szbackendVersion)
	{
		return m_ss.setValue("DllVersion", szbackendVersion);
	}

	/**
	 * The null default makes this return null when nothing is stored under the key.
	 */
	public static String secureGetBackendVersion()
	{
		return m_ss.getValue("DllVersion",null);
	}

	public boolean checkForReCreatedActivity()
	{
		boolean bactivityRecreated = false;
		// Only a restored state that contains the key written by onSaveInstanceState counts as a
		// re-created activity.
		if(m_savedInstanceState != null && m_savedInstanceState.getString("ExternalAppViewerOpenedFile",null)!=null)
		bactivityRecreated = true;
		return  bactivityRecreated;
	}

	public void onResume()
	{
		// Blank paths and paths of three characters or fewer after trimming are treated as no
		// file. Release runs on a worker thread: the file is handed to DBAdapter for deletion, the
		// stored key is removed, and the field is cleared.
		if(ExternalAppViewerOpenedFile!=null &&
				ExternalAppViewerOpenedFile.trim().length()>3)
		{
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					try {
						DBAdapter.fileAvailableForDelete(ExternalAppViewerOpenedFile);
						m_ss.deleteValue("ExternalAppViewerOpenedFile");
						ExternalAppViewerOpenedFile = null;
					}catch(Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}).start();

		}

		// Permissions revoked while the app was running: inform the user and exit.
		if(!bPermissionRequestPending && !PermissionUtil.areAllPermissionsGranted(m_thisActivity))
		{
			Toast.makeText(m_thisActivity,"Permissions has been changed! Please grant all the permissions",Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The delay lets the long toast appear before the process exits with
						// status 0.
						Thread.sleep(3500);
						System.exit(0);
					}catch (Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}).start();
			return;
		}

	}

	public void onPause()
	{
		// Persists the open file's path on a worker thread, so a later run can still find it
		// through secure storage.
		if(ExternalAppViewerOpenedFile!=null &&
				ExternalAppViewerOpenedFile.trim().length()>3)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ss.setValue("ExternalAppViewerOpenedFile",ExternalAppViewerOpenedFile);
				}
			}).start();
		}
	}

	/**
	 * Path of a file handed to an external viewer; static, so it is shared by all adapter
	 * instances.
	 */
	public static	String ExternalAppViewerOpenedFile = null;
	public void onSaveInstanceState(Bundle outState)
	{
		// Clearing first means the saved bundle carries at most this one key.
		outState.clear();
		//Only for external App Viewer
		if(ExternalAppViewerOpenedFile != null)
		outState.putString("ExternalAppViewerOpenedFile",ExternalAppViewerOpenedFile);

	}

	public void onDestroy()
	{
		if(ExternalAppViewerOpenedFile!=null &&
				ExternalAppViewerOpenedFile.trim().length()>3)
		{
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					try {
						DBAdapter.fileAvailableForDelete(ExternalAppViewerOpenedFile);
						m_ss.deleteValue("ExternalAppViewerOpenedFile");
						ExternalAppViewerOpenedFile = null;
					}catch(Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}).start();

		}
	}

	//Cleans up the ExternalCacheDir of the app in a separate thread.
	private void cleanUpCacheDir()
	{
		if(m_thisActivity == null)
			return ;

		// Cache cleanup runs only when external storage is mounted, because the external cache
		// directory lives there.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return ;
		}
		final File file = m_thisActivity.getExternalCacheDir();
		if(file == null || !file.isDirectory())
			return;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Deletes the cache directory's direct children; File.delete removes a directory
				// only if it is empty.
				for (File tempFile: file.listFiles())
				tempFile.delete();
			}
		}).start();
	}

	private void handleOperPostPermitCheck()
	{
		bPermissionRequestPending = false;
		// we are good. proceed with loadUrl
		m_thisActivity.loadUrl(m_launchUrl);
	}

	/**
	 * Level 0 starts a fresh cycle; any higher level arms the settings dialog for the next denial.
	 */
	private void handlePermissions(int retryLevel)
	{
		if(retryLevel == 0)
			permissionRetry_Count =  0;
		shouldShowPermSettDialog = false;

		// Cancels a still-visible rationale dialog before the system prompt appears again.
		if(rationaleDialog !=null && rationaleDialog.isShowing()) {
			rationaleDialog.cancel();
		}

		if(retryLevel >= 1)
			shouldShowPermSettDialog = true;//After once we ask for all the permission & some are denied with never-show again.

		if(!PermissionUtil.areAllPermissionsGranted(m_thisActivity))
		{
			// Returns every manifest permission not currently granted, after a fresh recheck.
			String[] permissions = PermissionUtil.getPendingPermissionsToGrant(m_thisActivity,false);
			if(permissions != null && permissions.length > 0)
			{
				Log.d(m_thisActivity.getClass().getSimpleName(), "permissions to request/prompt:" + Arrays.asList(permissions).toString());
				ActivityCompat.requestPermissions(m_thisActivity, permissions, MY_PERMISSIONS_REQUEST_ACCESS_GRANT);
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == MY_PERMISSIONS_REQUEST_ACCESS_GRANT)
		{
			boolean granted = true;
			if(grantResults.length > 0)
			{
				granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			}

			// The decision rests on a recheck of all permissions rather than on grantResults.
			String[] requestedPendingPermissions = PermissionUtil.getPendingPermissionsToGrant(m_thisActivity, true);
			if (requestedPendingPermissions.length < 1)
			{
				handleOperPostPermitCheck();
			}
			else
			{
				if (shouldShowPermSettDialog)
				{
					showRationaleDialog();
				}
				else
				{
					// Example: the first denial makes the count 1 and calls handlePermissions(1),
					// which arms the dialog, so a second denial shows the settings dialog.
					permissionRetry_Count = permissionRetry_Count + 1;
					handlePermissions(permissionRetry_Count);//re-run permission prompting for denied ones.
				}

			}
		}

	}

	private void showRationaleDialog()
	{
		// The dialog cannot be dismissed; its only button opens this package's settings, and the
		// host activity must forward onActivityResult for the flow to continue.
		rationaleDialog = new AlertDialog.Builder(m_thisActivity)
				.setTitle("All Permissions are required!")
				.setMessage("Some of the permissions have been previously set to 'Never Ask' (or) not permitted after repeated requests'.\nPlease enable them from Appl. Settings to continue using this app!")
                 .setCancelable(false)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						Intent aSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						aSettingsIntent.setData(Uri.fromParts("package", m_thisActivity.getPackageName(), null));
						m_thisActivity.startActivityForResult(aSettingsIntent, REQUEST_PERMISSION_DEV_SETTING);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	//Only when we go to Application Setting scree(Permissions) onActivityResult will be called.
	public void onActivityResult(int requestCode, int resultCode, Intent data )
	{
		// After returning from settings the flag is usually still set, so the dialog keeps
		// reappearing until all permissions are granted.
		if(REQUEST_PERMISSION_DEV_SETTING == requestCode)
		{
			Log.d(m_thisActivity.getClass().getSimpleName(),"in on Activity Result, requestCode:"+requestCode+
					" result code: "+resultCode+ " intent:");
			if (!PermissionUtil.areAllPermissionsGranted(m_thisActivity))
			{
				if (shouldShowPermSettDialog)
				{
					showRationaleDialog();
				}
				else
					handlePermissions(++permissionRetry_Count);//re-run permission prompting for denied ones.
			}
			else
				handleOperPostPermitCheck();
		}
	}

	/**
	 * Returns true without using its arguments.
	 */
	public boolean callRemoteSupportabilityService(String platformName, String userId, String password) {
		return  true;
	}
}
