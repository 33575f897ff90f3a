package accenture.cas.ngm.plugins.dba;

import accenture.cas.ngm.com.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class to handle all Dangerous/Runtime Permission handling for Android.
 * It has methods to determine handling of all dangerous permissions/ Data Saver usage mode.
 */

public class PermissionUtil {
    private static ArrayList<String> permissionsToRequest;
    private static AlertDialog alertDialog;
    private static boolean areAnyPermissionsDenied = false;


    /**
     * Check whether permissions in manifest are granted or denied/never-ask
     * @param aContext
     * @return true if all those are granted. false if any of the permissions are not
     * granted/denied/never-ask.
     */
    public static boolean areAllPermissionsGranted(Context aContext)
    {
        //re-set
        reValidatePermissions(aContext);
        return !areAnyPermissionsDenied;
    }

    /**
     * Get the pending list of permissions which are yet to be granted.
     * @param aContext
     * @param onlyAreDeniedOrNever
     * @return an array of all permissions which are pending to be granted (this includes requests
     * that were denied from user or where a permission was declared as never-ask).
     */
    public static String[] getPendingPermissionsToGrant(Context aContext, boolean onlyAreDeniedOrNever)
    {
        String[] permissionDenied_Or_Never = null;
        //re-validate
        reValidatePermissions(aContext);
        try
        {
            if (permissionsToRequest != null)
                permissionDenied_Or_Never = permissionsToRequest.toArray(new String[0]);
            if (permissionDenied_Or_Never != null)
                return permissionDenied_Or_Never;
        } catch (Exception exp) {
            Log.d(PermissionUtil.class.getSimpleName(), exp.getMessage() + "Error handling ArrayList to array conversion.");
        }

        return new String[0];
    }

    /**
     * private method to process permissions
     * @param aContext
     */
    private static void reValidatePermissions(Context aContext)
    {

        areAnyPermissionsDenied = false;
        permissionsToRequest = new ArrayList<String>();
        try
        {
            PackageInfo aPackageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (null != aPackageInfo.requestedPermissions && aPackageInfo.requestedPermissions.length > 0)
            {
                Log.d(PermissionUtil.class.getSimpleName(), "req: Permissions:" + Arrays.asList(aPackageInfo.requestedPermissions).toString());

                for (String permissionNeeded : aPackageInfo.requestedPermissions) {
                    if (aContext.getPackageManager().checkPermission(permissionNeeded, aContext.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        areAnyPermissionsDenied = true;
                        permissionsToRequest.add(permissionNeeded);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This is Android N specific permission [Data Saver].
     * Method to check for Datasaver, and if activated, prompt user to disable it.
     * @param context
     * @param reqCode
     * @param forcePrompt
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void handleDataSaver(final Activity context,int reqCode,boolean forcePrompt)
    {
        if(context == null)
            return;
        if (PermissionUtil.shouldHandleDataSaver(context))
        {
            if(forcePrompt)
            {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.showDataSaverDialog(context,reqCode);
                    }
                });
            }
            else
            {
                PermissionUtil.showDataSaverSettings(context,reqCode);
            }


        }

    }

    /**
     *
     * @param context
     * @return true if activity passed is null (or) Data saver mode is active.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean shouldHandleDataSaver(final Activity context)
    {
        if(context == null)
            return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMetered = cm.isActiveNetworkMetered();

        int restrictStatus = 0;
        if(isMetered)
            restrictStatus = cm.getRestrictBackgroundStatus();

        Log.d(context.getClass().getSimpleName(),"state:"+cm.getRestrictBackgroundStatus());
        return (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    private static void showDataSaverDialog(final Activity context, final int reqCode)
    {
        if(context == null)
            return;
        AlertDialog.Builder aAlertBuilder = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.permission_mandatory_dialog_title)
                .setMessage(R.string.permission_dialog_message_datasaver)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog = null;
                        PermissionUtil.showDataSaverSettings(context,reqCode);
                    }
                });

        if(alertDialog!=null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
        alertDialog = aAlertBuilder.create();
        alertDialog.show();
    }

    private static void showDataSaverSettings(Activity context,int reqCode)
    {
        if(reqCode <0 || context == null)
            return;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivityForResult(intent, reqCode);
    }
}
