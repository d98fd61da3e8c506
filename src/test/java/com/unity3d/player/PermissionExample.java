/*
 * Launches PermissionUtil through the app's launch intent under Robolectric, calls
 * ShowRequestPermission with texts taken from system properties, then prints what resulted. The
 * three outputs are the dialog that was shown, the permissions asked of Android, and each message
 * the game received, read from the "Unity" log tag. Setting the optional rationale flag on the
 * package manager before the call moves PermissionUtil from asking Android directly to showing its
 * dialog.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, for a try by hand: Android launches PermissionUtil, then this does what the
 * game's script does. Run it with
 * mvn -q test -Dtest=PermissionExample -Dmessage="..." -Dconfirm="..." -Dcancel="..." [-Drationale=true]
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the property "rationale" is set and equals "true",
        // ignoring case; any other value leaves the direct-request path.
        if (Boolean.getBoolean("rationale")) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE, true);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, so it is fully shown before
        // the call below.
        PermissionUtil activity = Robolectric.buildActivity(PermissionUtil.class, launch).setup().get();

        // The defaults apply when a property is absent; the "@#" in the message is shown as a line
        // break in the dialog.
        activity.ShowRequestPermission(System.getProperty("message", "Storage is needed@#to save your game"),
                System.getProperty("confirm", "Settings"), System.getProperty("cancel", "Later"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // There is no dialog without the rationale flag, because the permission is then asked for
        // straight away.
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            System.out.println("Buttons: [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        // This is null on the rationale path, since nothing is requested until the dialog is
        // confirmed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Asked Android for: " + String.join(", ", request.requestedPermissions));
        }
        // Each line has the form gameObject.method(message), as UnityPlayer writes it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Game received: " + item.msg);
        }
    }
}
