/*
 * Static helpers that check runtime permissions and guide the user to grant them. checkAndRequest
 * and checkAndRequestWithRecovery run the given action at once when every permission is held.
 * Otherwise they show a dialog whose Grant button either requests the permissions again or, when
 * the system offers no rationale, opens this app's settings page. The recovery variant also calls
 * BGService.showMainAfterUsageCheck after opening settings. Every entry point returns quietly on a
 * null context or activity.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;

public class PermissionUtils {

    /**
     * Opens the system app-details page for this package through a "package:<name>" URI; any
     * exception from starting it, such as no activity handling it, is printed and swallowed.
     */
    public static void openAppSettings(Context context) {
        if(context == null) {
            return;
        }
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            startActivitySafely(context, localIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only if every listed permission is granted; a null context, a null array or an empty
     * array also give true. PermissionChecker also reports denials through app ops, so any result
     * other than PERMISSION_GRANTED counts as missing.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if(context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * permissions[0] is read only after hasPermissions returned false, which means the array has
     * at least one entry. shouldShowRequestPermissionRationale is false both before the first
     * request and after the user chose not to be asked again, so both cases end at the settings
     * dialog.
     */
    public static void checkAndRequest(Activity activity, Runnable runnable, String alertMessage, int requestCode, String... permissions) {
        if(activity == null) {
            return;
        }
        if (PermissionUtils.hasPermissions(activity, permissions)) {
            if (runnable != null) {
                runnable.run();
            }
        }
        else {
            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) { //权限没有被允许
                //  Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!

                PermissionUtils.requestPermissionsWithRationale(activity, alertMessage, permissions, requestCode);
            } else {
                showSettingsDialog(activity, alertMessage);
            }
        }
    }

    /**
     * Same flow as checkAndRequest, but its settings dialog is showSettingsDialogWithRefresh.
     */
    public static void checkAndRequestWithRecovery(Activity activity, Runnable runnable, String alertMessage, int requestCode, String... permissions) {
        if(activity == null) {
            return;
        }
        if (PermissionUtils.hasPermissions(activity, permissions)) {
            if (runnable != null) {
                runnable.run();
            }
        }
        else {
            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) { //权限没有被允许
                //  Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!

                PermissionUtils.requestPermissionsWithRationale(activity, alertMessage, permissions, requestCode);
            } else {
                showSettingsDialogWithRefresh(activity, alertMessage);
            }
        }
    }

    /**
     * Shows the message with two buttons: Grant, which calls okListener, and Cancel, which only
     * closes the dialog.
     */
    public static void showRationaleDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
        if(context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.grant), okListener)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * 显示跳转到系统设置页面进行权限设置的对话框
     */
    public static void showSettingsDialog(final Context context, String message) {
        if(context == null) {
            return;
        }
        // Grant opens this app's settings page; no result comes back here.
        PermissionUtils.showRationaleDialog(context
                ,message
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            PermissionUtils.openAppSettings(context);
                        }
                    }
                });
    }

    /**
     * 显示跳转到系统设置页面进行权限设置的对话框
     */
    public static void showSettingsDialogWithRefresh(final Context context, String message) {
        if(context == null) {
            return;
        }
        // On Grant, opens settings and then calls BGService.showMainAfterUsageCheck in the same
        // click.
        PermissionUtils.showRationaleDialog(context
                ,message
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            PermissionUtils.openAppSettings(context);
                            BGService.showMainAfterUsageCheck();
                        }
                    }
                });
    }

    /**
     * Shows the rationale dialog and requests the permissions when the user agrees.
     */
    public static void requestPermissionsWithRationale(final Activity activity, final String alertMessage, final String[] permissions, final int requestCode) {
        if(activity == null) {
            return;
        }
        try {
            // The permissions are requested only on Grant; the result arrives in the activity's
            // onRequestPermissionsResult under requestCode.
            PermissionUtils.showRationaleDialog(activity
                    ,alertMessage
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a fixed debug line, then starts the intent from context unless the intent is null.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
