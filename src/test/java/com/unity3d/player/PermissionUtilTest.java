/*
 * Drives PermissionUtil under Robolectric and checks what it produces. Each test launches the
 * activity from the manifest's launch intent, may set a rationale flag or grant the storage
 * permission, and then calls ShowRequestPermission or onRequestPermissionsResult. Dialog buttons
 * are clicked, and pause/resume stands for leaving to the settings and coming back. The assertions
 * cover the dialog, the permission request or the started settings activity, toasts, and the
 * messages sent to the game, which UnityPlayer logs under the tag "Unity".
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final String PMS = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * This is the exact log text for UnitySendMessage("UI Root", "StartRunIcon", ""), the signal
     * that tells the game to go on.
     */
    private static final String START_RUN_ICON = "UI Root.StartRunIcon()";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app as the launcher does, from its manifest. */
    private ActivityController<PermissionUtil> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails early if the manifest's launcher entry does not resolve to PermissionUtil.
        assertEquals(PermissionUtil.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionUtil.class, launch).setup();
    }

    /**
     * The messages come back in the order they were sent; the list is empty when the game was told
     * nothing.
     */
    private static List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * A dialog must already have been shown, otherwise dialog is null and the next line throws;
     * toString is needed because getMessage returns a CharSequence.
     */
    private static void assertDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(true, dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs work posted by the click, such as the button listener and
        // starting the settings screen, before any assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void showRationaleDialog(PermissionUtil activity) {
        // The flag must be set before ShowRequestPermission, because that call reads it to choose
        // the dialog path.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PMS, true);
        activity.ShowRequestPermission("Storage is needed@#to save", "Settings", "Later");
    }

    @Test
    public void startsFromManifestAsLauncherActivity() {
        PermissionUtil activity = launch().get();
        assertEquals("net.calvatro.days29.google", activity.getPackageName());
        // No permission has been granted yet, so a permission prompt is still due.
        assertEquals(false, activity.hasPermission());
        assertEquals(true, activity.isShowPermission());
        assertEquals(35, activity.getSystemVersion());
    }

    @Test
    public void noRationaleRequestsPermissionAndSendsStartRunIconWithoutDialog() {
        PermissionUtil activity = launch().get();
        // Without the rationale flag, the game is told at once and Android is asked directly, with
        // no dialog.
        activity.ShowRequestPermission("m", "ok", "no");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(START_RUN_ICON), gameMessages());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(PMS), List.of(request.requestedPermissions));
        // Request code 1 is the only code that onRequestPermissionsResult answers with a toast.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void alreadyGrantedDoesNothing() {
        shadowOf(app).grantPermissions(PMS);
        PermissionUtil activity = launch().get();
        // Even with the rationale flag set, a permission granted before launch makes the call do
        // nothing at all.
        showRationaleDialog(activity);
        assertEquals(false, activity.isShowPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(), gameMessages());
    }

    @Test
    public void rationaleShowsDialogAndCancelSendsStartRunIcon() {
        showRationaleDialog(launch().get());
        // The "@#" in the message became "\n".
        assertDialog("Storage is needed\nto save");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of(START_RUN_ICON), gameMessages());
    }

    @Test
    public void confirmOpensSettingsAndReturnChecksAgain() {
        ActivityController<PermissionUtil> controller = launch();
        showRationaleDialog(controller.get());
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming opens the app-management settings instead of asking for the permission.
        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS",
                shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Back from the settings, still denied: the same dialog shows again.
        ShadowAlertDialog.reset();
        // The reset above clears the old dialog, so any dialog found afterwards was shown by
        // onResume.
        controller.pause().resume();
        assertDialog("Storage is needed\nto save");
        assertEquals(List.of(), gameMessages());

        // Confirm again, grant in the settings, come back: the game is told.
        click(AlertDialog.BUTTON_POSITIVE);
        // The grant is made between confirming and resuming, as a user granting it in the settings
        // would.
        shadowOf(app).grantPermissions(PMS);
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(START_RUN_ICON), gameMessages());

        // A later resume that does not come from the settings does nothing.
        controller.pause().resume();
        // There is still only one message, so the check on resume ran once for this trip to the
        // settings.
        assertEquals(List.of(START_RUN_ICON), gameMessages());
    }

    @Test
    public void permissionResultToastsOnlyForItsRequestCode() {
        PermissionUtil activity = launch().get();
        activity.onRequestPermissionsResult(1, new String[] {PMS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The toast names the outcome and the request code in braces.
        assertEquals("Permission GRANTED {1}", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, new String[] {PMS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied {1}", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        activity.onRequestPermissionsResult(2, new String[] {PMS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The reset above makes null mean that code 2 produced no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
