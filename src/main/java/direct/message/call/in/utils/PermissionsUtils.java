/*
 * Checks for and requests the contacts read and write permissions the app relies on, and handles
 * permanent denial. MainActivity calls isAllMandatoryPermissionsGranted and
 * requestMissingPermissions from onStart. In the result callback, isNeverAskAgainChecked decides
 * between asking again and showEnablePermissionsInSettingsDialog, which either opens the system
 * settings screen or finishes the activity.
 */
package direct.message.call.in.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;

import direct.message.call.in.R;

import java.util.ArrayList;

public class PermissionsUtils {

    /**
     * Request code that MainActivity.onRequestPermissionsResult matches to recognise replies to
     * requestMissingPermissions.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 100;
    private static String[] MANDATORY_PERMISSIONS =
            {
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
            };

    public static boolean isAllMandatoryPermissionsGranted(Context context) {
        for (String permission : MANDATORY_PERMISSIONS) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns only the permissions still denied, or null rather than an empty array when all are
     * granted, so callers test for null.
     */
    private static String[] getNeededPermissions(Context context) {
        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : MANDATORY_PERMISSIONS) {
            if (!isPermissionGranted(context, permission)) {
                notGrantedPermissions.add(permission);
            }
        }
        return notGrantedPermissions.size() > 0 ? notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]) : null;
    }

    /**
     * Check permission
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chooses never ask again, so this result is only meaningful after a denial, as in the
     * permission result callback. It returns true as soon as any still-missing permission has no
     * rationale, and false when nothing is missing.
     */
    public static boolean isNeverAskAgainChecked(Activity activity) {
        String[] neededPermissions = getNeededPermissions(activity);
        if (neededPermissions != null) {
            for (String permission : neededPermissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Call this function to request any required permission
     */
    public static void requestMissingPermissions(Activity activity) {
        String[] neededPermissions = getNeededPermissions(activity);
        if (neededPermissions != null) {
            // Only the missing permissions are requested, so a partly granted state asks for just
            // the rest; the reply arrives in the activity's onRequestPermissionsResult with this
            // code.
            ActivityCompat.requestPermissions(activity, neededPermissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    public static void goToAndroidNativeSettingScreen(final Context context) {
        try {
            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // NEW_TASK is needed when the context is not an Activity; the other flags keep the
            // settings screen out of the back stack and recents.
            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            myAppSettings.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(myAppSettings);
        } catch (ActivityNotFoundException e) {
            // Fallback when no app-details screen can be opened: the general applications list,
            // where the user has to find this app.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Alert the user to enable the permissions in order to allow the use of
     * this app
     */
    public static void showEnablePermissionsInSettingsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.enable_permissions_header))
                .setMessage(R.string.enable_permissions_dialog)
                .setNegativeButton(R.string.enable_permissions_in_settings, new DialogInterface.OnClickListener() {
                    // Opening settings leaves the activity running behind it, and
                    // MainActivity.onStart checks the permissions again when the activity is shown
                    // next.
                    public void onClick(DialogInterface dialog, int id) {
                        PermissionsUtils.goToAndroidNativeSettingScreen(activity);
                    }
                })
                .setPositiveButton(R.string.enable_permissions_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit finishes the activity. Because setCancelable(false) is set, these
                        // two buttons are the only way to dismiss the dialog.
                        activity.finish();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

}
