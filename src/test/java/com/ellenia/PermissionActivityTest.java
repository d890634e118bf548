/*
 * Robolectric tests for how PermissionActivity asks for storage access, each test starting from
 * fresh Robolectric state with its own ShadowPackageManager handle. launch builds and resumes the
 * activity, then advances the main looper 250 ms, after which the activity is expected to have
 * requested WRITE_EXTERNAL_STORAGE. deny then answers that request with a denial and returns the
 * settings screen the activity started for result. Other tests cover the passive mode, the
 * fallback settings screen, and hasPermissions calls that only answer and start nothing.
 */
package com.ellenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] STORAGE_ONLY = {STORAGE};
    /**
     * The shadow of the application's package manager; tests use it to set the rationale flag and
     * to register resolvable intents before the activity acts on them.
     */
    private final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    /**
     * Moves the main looper's clock forward by 250 ms so that work posted with a delay up to that
     * long runs; without it no permission request is seen.
     */
    private static void waitForCheck() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static PermissionActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in order, so the activity is
        // fully resumed before the wait.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        waitForCheck();
        return activity;
    }

    /**
     * Stands in for the system reporting a denial; the rationale flag decides what
     * shouldShowRequestPermissionRationale returns when the activity reacts. The returned intent
     * is taken off the shadow's queue, or is null if nothing was started.
     */
    private ShadowActivity.IntentForResult deny(PermissionActivity activity, boolean rationale) {
        packageManager.setShouldShowRequestPermissionRationale(STORAGE, rationale);
        activity.onRequestPermissionsResult(PermissionActivity.REQUEST_PERMISSIONS, STORAGE_ONLY,
                new int[]{PackageManager.PERMISSION_DENIED});
        waitForCheck();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void launchRequestsStorage250MsAfterResume() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Nothing has been requested yet right after resume, which shows the request is posted
        // with a delay rather than made inside onResume.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        waitForCheck();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, request.requestCode);
        assertArrayEquals(STORAGE_ONLY, request.requestedPermissions);
    }

    @Test
    public void denialAsksAgainAndWithRationaleOpensTheAppDetailsScreen() {
        ShadowActivity.IntentForResult started = deny(launch(), true);
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:com.ellenia", started.intent.getDataString());
        // Never ask again: no rationale, and a new request would be denied at once.
        started = deny(launch(), false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
    }

    @Test
    public void withoutAnAppDetailsScreenTheManageApplicationsScreenIsOpened() {
        ResolveInfo settings = new ResolveInfo();
        // Only the manage-applications intent is made resolvable, so the app details intent cannot
        // be started once activity checking is on.
        settings.activityInfo = packageManager.addActivityIfNotPresent(new ComponentName("com.android.settings", "Manage"));
        packageManager.addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), settings);
        PermissionActivity activity = launch();
        // Switched on after launch so that only the start made during deny is checked; with it,
        // starting an intent that nothing resolves throws ActivityNotFoundException, which sends
        // the activity to its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowActivity.IntentForResult started = deny(activity, true);
        // The fallback screen is started under REQUEST_APP_SETTINGS, not under the request code
        // used for the details screen.
        assertEquals(PermissionActivity.REQUEST_APP_SETTINGS, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, started.intent.getAction());
    }

    @Test
    public void passiveActivityChecksOnlyAfterASettingsResult() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).create();
        PermissionActivity activity = controller.get();
        // Set between create and start, which is why the controller is used instead of setup():
        // resume must already see the passive flag.
        activity.isPassiveChecked = true;
        controller.start().resume();
        waitForCheck();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Even a cancelled result with no data under REQUEST_APP_SETTINGS is enough to trigger the
        // delayed request.
        activity.onActivityResult(PermissionActivity.REQUEST_APP_SETTINGS, Activity.RESULT_CANCELED, null);
        waitForCheck();
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedStorageIsNotAskedForAndHasPermissionsWithoutDialogOnlyAnswers() {
        // Granted before launch, so the activity's own check finds nothing to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PermissionActivity activity = launch();
        assertTrue(activity.hasPermissions(STORAGE_ONLY, false));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        assertFalse(activity.hasPermissions(STORAGE_ONLY, false));
        // Neither the launch nor the false-flag call after the denial made a request or opened a
        // screen.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void overlayAndWriteSettingsAreAnsweredBySettings() {
        PermissionActivity activity = launch();
        ShadowSettings.setCanDrawOverlays(true);
        // With canDrawOverlays true in ShadowSettings this array is answered true; switching it to
        // false makes the overlay-only array false.
        assertTrue(activity.hasPermissions(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW, STORAGE}, false));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(activity.hasPermissions(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, false));
        String[] writeSettings = {Manifest.permission.WRITE_SETTINGS};
        assertTrue(activity.hasPermissions(writeSettings, false));
        // Setting the WRITE_SETTINGS app-op to MODE_ERRORED for this uid and package turns the
        // earlier true answer to false.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(activity.hasPermissions(writeSettings, false));
    }
}
