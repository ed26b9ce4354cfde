/*
 * Runs one launch in the order a device would, and prints each screen's texts instead of
 * asserting. Host.server() has to come first so that the launcher's requests have a server to
 * reach. After the permission, a loop taps download until an intent for the game is started; then
 * KrMainActivity is built from that intent, and the SDK's account activity is built from the
 * intent KrMainActivity starts.
 */
package com.kr.lom.google;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.draviza.sdk.common.MAPIAccountKRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README: mvn -B test -Dtest=LaunchStart). Not a test: it starts the stand-in servers,
 * launches LaunchActivity under Robolectric, does the host's part (the permission answer, the
 * taps a person makes) and prints what each screen shows up to the SDK's login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchStart {

    @Test
    public void start() {
        Host.server();
        System.out.println("== stand-in servers up (backend :18080, launch hosts :80 / :443)");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog permissionDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        show("permission dialog", permissionDialog.getWindow().getDecorView());
        permissionDialog.findViewById(R.id.button).performClick();
        String asked = shadowOf(launch).getLastRequestedPermission().requestedPermissions[0];
        // The recorded intent for the permission screen is removed here. Otherwise the loop below
        // would take it for the game's intent.
        shadowOf(launch).getNextStartedActivity(); // the system's permission screen
        System.out.println("== the host grants " + asked);
        shadowOf(launch.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unlike the test, the answer is handed straight to the callback, using the request code
        // 111 the launcher uses.
        launch.onRequestPermissionsResult(111, new String[]{asked}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent next = null;
        // Each pass waits for the prompt, a finish or a started activity. When no intent has been
        // started, it taps download and waits until the prompt hides or an activity starts. On a
        // first install this runs twice: once for game0 and once for the server version.
        while (next == null) {
            final Activity current = launch;
            Host.waitUntil("the download prompt or the game", () -> current.isFinishing()
                    || current.findViewById(R.id.downloadView).getVisibility() == View.VISIBLE
                    || shadowOf(current).peekNextStartedActivity() != null);
            next = shadowOf(launch).getNextStartedActivity();
            if (next == null) {
                show("launch screen", launch.findViewById(android.R.id.content));
                launch.findViewById(R.id.downloadBtn).performClick();
                Host.waitUntil("the download", () -> current.findViewById(R.id.downloadView).getVisibility() != View.VISIBLE
                        || shadowOf(current).peekNextStartedActivity() != null);
                show("downloading", launch.findViewById(R.id.progressView));
            }
        }

        KrMainActivity main = Robolectric.buildActivity(KrMainActivity.class, next).setup().get();
        show("game activity before login", main.findViewById(android.R.id.content));
        Host.waitUntil("the SDK's account screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent accountIntent = shadowOf(main).getNextStartedActivity();
        MAPIAccountKRActivity account = Robolectric.buildActivity(MAPIAccountKRActivity.class, accountIntent).setup().get();
        // The account activity fills itself in after it is set up. The wait ends once it has at
        // least one fragment, and the name of the first fragment's class goes into the printed
        // heading.
        Host.waitUntil("the account screen's content", () -> account.getSupportFragmentManager().getFragments().size() > 0);
        show("SDK login screen (" + account.getSupportFragmentManager().getFragments().get(0).getClass().getSimpleName() + ")",
                account.findViewById(android.R.id.content));
    }

    /**
     * Prints a heading line and then every text Host.texts collects from the view.
     */
    private static void show(String screen, View view) {
        System.out.println("== " + screen + ":");
        System.out.println(Host.texts(view));
    }
}
