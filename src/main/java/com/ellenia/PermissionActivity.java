/*
 * Keeps asking for runtime permissions until they are granted. On each resume, unless
 * isPassiveChecked is set, it queues a check that requests missing permissions. A denial queues
 * another check, and a permanent denial sends the user to the app's settings screen. Returning
 * from settings triggers a re-check through onResume, or through onActivityResult when passive. On
 * Android before 6.0 every permission counts as granted.
 */
package com.ellenia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class PermissionActivity extends BaseActivity {
    /**
     * Request code for the all-apps settings screen, started only when the app details screen
     * cannot be opened.
     */
    public static final int REQUEST_APP_SETTINGS = 1001;
    /**
     * Used both for requestPermissions and for the settings screens started by
     * openSettings(String), so results from either arrive under this code.
     */
    public static final int REQUEST_PERMISSIONS = 1002;
    /**
     * When true, onResume starts no checks and denials stop re-requesting; a check then runs only
     * after returning from a settings screen.
     */
    public boolean isPassiveChecked = false;
    /**
     * Dialog built by openSettings(String, boolean); hasPermissions reads it so it does not open
     * settings while the dialog is on screen.
     */
    private AlertDialog permissionDialog = null;
    /**
     * Default set checked by the no-argument checkPermissions.
     */
    public final String[] requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // If not passive, start loop
        if (!isPassiveChecked) {
            // The check is only posted here, so it runs after super.onResume has completed.
            checkPermissions();
        }
        super.onResume();
    }

    public void checkPermissions() {
        checkPermissions(requiredPermissions);
    }

    public void checkPermissions(final String[] permissions) {
        // A Handler made with no looper posts to the calling thread's looper, so this must be
        // called from a looper thread such as the main thread; the check runs 250 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The boolean is ignored, because with showDialog true the call itself
                    // requests permissions or opens settings. An exception is only printed, and no
                    // retry is queued.
                    hasPermissions(permissions, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 250);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermissions(String[] permissions, boolean showDialog) {
        // Runtime permissions exist only from API 23; below that the loop is skipped and true is
        // returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (final String permission : permissions) {
                // Overlay and settings-write access are not runtime permissions and are read from
                // Settings instead; a match returns at once, so entries after it are not checked.
                if (Manifest.permission.SYSTEM_ALERT_WINDOW == permission) {
                    return Settings.canDrawOverlays(this);
                }
                if (Manifest.permission.WRITE_SETTINGS == permission) {
                    return Settings.System.canWrite(this);
                }
                // Both checks ask the same question; failing either one marks the permission as
                // missing.
                if ((checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // A rationale is due after an earlier denial that did not choose
                    // never-ask-again. Here settings are opened directly, unless the permission
                    // dialog is on screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        if (showDialog) {
                            if (permissionDialog == null || !permissionDialog.isShowing()) {
                                openSettings(null, false);
                            }
                        } else {
                            return false;
                        }
                    } else {
                        if (showDialog) {
                            // Requests the whole array, not just the missing entry; the answer
                            // comes back through onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                        } else {
                            return false;
                        }
                    }
                    // The first missing permission ends the scan with false, whatever action was
                    // taken; only a full pass returns true.
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Only the first result is read. A denial re-queues the check, so the request
                // repeats until it is granted. Without a rationale the user chose never to be asked
                // again, and a new request would be denied at once, so settings are opened instead.
                if (grantResults.length > 0 && (grantResults[0] != PackageManager.PERMISSION_GRANTED) && !isPassiveChecked) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        checkPermissions();
                    } else {
                        openSettings(null, false);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When not passive, onResume already re-checks on return, so only the passive case needs a
        // check here.
        if (requestCode == REQUEST_PERMISSIONS || requestCode == REQUEST_APP_SETTINGS) {
            if (isPassiveChecked) {
                checkPermissions();
            }
        }
    }

    private void openSettings(final String permission, boolean dialog) {
        if (dialog) {
            // Only one dialog is kept: any earlier one is dismissed before a new one replaces it.
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_title);
            builder.setMessage(R.string.permission_msg);

            builder.setNegativeButton(R.string.exit_str, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setPositiveButton(R.string.go_str, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openSettings(permission);
                }
            });

            // Not cancelable, so back presses and outside taps cannot close it; the user must exit
            // the activity or go to settings.
            builder.setCancelable(false);
            permissionDialog = builder.create();
            permissionDialog.show();
        } else {
            openSettings(permission);
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.M)
    private void openSettings(String permission) {
        try {
            // App details is the default target, also for a null permission; the overlay and
            // write-settings screens replace it for those two permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            } else if (Manifest.permission.WRITE_SETTINGS.equals(permission)){
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            }
            // Keeps the settings screen out of the recent apps list and reuses it if it is already
            // on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_PERMISSIONS);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Falls back to the list of all apps when no activity handles the details screen;
            // onActivityResult also accepts its separate request code.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
        }
    }
}
