/*
 * Runs the runtime permission flow for one permission chosen from PermissionCodes. The constructor
 * sets the permission, request code and dialog texts, then checks it at once and requests it on
 * Android 6.0 or later. The host activity must pass its onRequestPermissionsResult to this same
 * object so the answer reaches the callback. A grant calls onGranted; a denial shows either a
 * confirm-or-retry dialog or a dialog leading to the app settings screen, and both dialog paths
 * mark PlayerState as offline.
 */
package com.calnerel.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.calnerel.entity.PermissionCodes;
import com.minyue.chinapopsongs.R;

public class PermissionHelper {
    private Activity activity;
    private int requestCode;
    private String permission;
    private String rationaleMessage;
    private String deniedTitle;
    private String deniedMessage;
    private PermissionCallback callback;

    /**
     * A code with no branch here leaves permission null. READ_CONTACTS and
     * READ_CONTACTS_AUTOFILLIN share request code 203 and differ only in the rationale text;
     * activity must be non-null for the string lookups.
     */
    public PermissionHelper(PermissionCodes permissionCode, Activity activity, PermissionCallback callback) {
        if (permissionCode == PermissionCodes.LOCATION) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
            requestCode = 200;
            rationaleMessage = "Without this permission the app is unable to find your location."
                    + "Are you sure you want to deny this permission?";
            deniedTitle = "Unable to locate your position";
            deniedMessage = "You have denied the permission for location access. Please go to app settings and allow permission";

        }  else if(permissionCode == PermissionCodes.SMS) {
            permission = Manifest.permission.SEND_SMS;
            requestCode = 202;
            rationaleMessage = "Without this permission the app is unable to send message."
                    + "Are you sure you want to deny this permission?";
            deniedTitle = "Unable to send message";
            deniedMessage = "You have denied the permission for sms.. Please go to app settings and allow permission";

        } else if(permissionCode == PermissionCodes.READ_CONTACTS) {
            permission = Manifest.permission.READ_CONTACTS;
            requestCode = 203;
            rationaleMessage = activity.getString(R.string.accesscontactpermission);
            deniedTitle = activity.getString(R.string.unableaccesscontact);
            deniedMessage = activity.getString(R.string.deniedaccesscontact);
        } else if(permissionCode == PermissionCodes.READ_CONTACTS_AUTOFILLIN) {
            permission = Manifest.permission.READ_CONTACTS;
            requestCode = 203;
            rationaleMessage = activity.getString(R.string.accesscontactpermissionAutoFillIn);
            deniedTitle = activity.getString(R.string.unableaccesscontact);
            deniedMessage = activity.getString(R.string.deniedaccesscontact);
        } else if(permissionCode == PermissionCodes.CAMERA) {
            permission = Manifest.permission.CAMERA;
            requestCode = 204;
            rationaleMessage = "Without this permission the app is unable to scan table No. "
                    + "Are you sure you want to deny this permission?";
            deniedTitle = "Unable to use the camera";
            deniedMessage = "You have denied the permission for scan table No. " +
                    "Please go to app settings and allow Camera permission";
        } else if(permissionCode == PermissionCodes.WRITE_EXTERNAL_STORAGE) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            requestCode = 205;
            rationaleMessage = SystemUtils.getLocalizedString(R.string.sdcardpermission, activity);
            deniedTitle = SystemUtils.getLocalizedString(R.string.unablereadsdcard, activity);
            deniedMessage = SystemUtils.getLocalizedString(R.string.deniedsdcard, activity);
        } else if(permissionCode == PermissionCodes.WRITE_SETTINGS) {
            permission = Manifest.permission.WRITE_SETTINGS;
            requestCode = 206;
            rationaleMessage = activity.getString(R.string.writesettingspermission);
            deniedTitle = activity.getString(R.string.unablewritesettings);
            deniedMessage = activity.getString(R.string.deniedsettings);
        } else if(permissionCode == PermissionCodes.WRITE_CONTACTS) {
            permission = Manifest.permission.WRITE_CONTACTS;
            requestCode = 207;
            rationaleMessage = activity.getString(R.string.accesscontactpermission);
            deniedTitle = activity.getString(R.string.unableaccesscontact);
            deniedMessage = activity.getString(R.string.deniedaccesscontact);
        }
        this.activity = activity;
        this.callback = callback;
        // Called last so that activity and callback are set before the check uses them.
        checkAndRequest();
    }

    public static PermissionHelper create(PermissionCodes permissionCode, Activity activity, PermissionCallback callback) {
        return new PermissionHelper(permissionCode, activity, callback);
    }

    private void checkAndRequest() {
        // Below Android 6.0 permissions are granted at install, so the code falls through to
        // onGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ActivityCompat.checkSelfPermission(activity, permission);
            boolean usesRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Always use Deny button instead of send the user to the app settings
                usesRationale = true;
            }
            // On 6.0 or later an ungranted permission leads to the system dialog, and the answer
            // arrives later in onRequestPermissionsResult.
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                if (usesRationale) {
                    requestPermission();
                } else {
                    AppHelper helper = new AppHelper(activity, activity.getBaseContext());
                    String firstRequest = helper.getString(permission);
                    if (firstRequest.equals("")) {
                        helper.putString(permission, "requested");
                        requestPermission();
                    } else {
                        showDeniedDialog();
                    }
                }
                // Returning here keeps onGranted from firing before the user has answered.
                return; //return we are requesting the permission.
            }
        }
        if (callback != null) {
            callback.onGranted();
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }

    /**
     * Results for other request codes, or with no entries, are ignored. Only the first entry is
     * checked because one permission is requested at a time.
     */
    public void onRequestPermissionsResult(int receivedRequestCode, String[] permissions, int[] grantResults) {
        if (receivedRequestCode != requestCode || !(grantResults.length > 0))
            return;

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onGranted();
            }
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // True when the user denied but can still be asked again, so a dialog offers to
            // confirm the denial or retry.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                PlayerState.getInstance().isOffline = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.FullScreenAlert);
                builder.setTitle(SystemUtils.getLocalizedString(R.string.PermssionDenied, activity));
                builder.setMessage(rationaleMessage);
                builder.setPositiveButton(SystemUtils.getLocalizedString(R.string.ImSure, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // onDenied is reached only through this button; the settings dialog path
                        // never calls it.
                        if (callback != null) {
                            callback.onDenied();
                        }
                    }
                });
                builder.setNegativeButton(SystemUtils.getLocalizedString(R.string.Retry, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retry re-enters the system request, whose answer comes back through this
                        // method again.
                        requestPermission();
                    }
                });
                builder.show();

            } else {
                // Reached when the system will not show its dialog again, so only the app settings
                // screen can change the answer.
                showDeniedDialog();
            }
        }
    }

    private void showDeniedDialog() {
        PlayerState.getInstance().isOffline = true;
        // The AlertTheme style is used only above KITKAT_WATCH, that is from API 21 on.
        final AlertDialog.Builder builder = SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH ?
                new AlertDialog.Builder(activity, R.style.AlertTheme) :
                new AlertDialog.Builder(activity);
        builder.setTitle(deniedTitle);
        builder.setMessage(deniedMessage);
        builder.setPositiveButton(activity.getString(R.string.GoToSettings),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings();
            }
        });
        // Cancel only dismisses; no callback runs, so the caller gets no result on this path.
        builder.setNegativeButton(activity.getString(R.string.text_button_cancel),  null);
        builder.show();
    }

    /**
     * Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK starts it as its
     * own task.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

}
