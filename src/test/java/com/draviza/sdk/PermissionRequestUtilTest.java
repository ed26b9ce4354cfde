/*
 * Drives PermissionRequestUtil.requestPermission under Robolectric, with CAMERA required and
 * RECORD_AUDIO optional. Each test sets grants, rationale flags and the stored version mark. It
 * then shows the explanation dialog, taps OK and answers the system request through an activity
 * result. Finally it checks what the callback reported and that the helper fragment is gone.
 * reported stays null until the callback runs, so null means the flow is still waiting, while an
 * empty map means no optional permission was left refused.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestUtilTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String CAMERA_TEXT = "[필수] 카메라";
    private static final String AUDIO_TEXT = "[선택] 마이크";

    private FragmentActivity activity;
    private HashMap<String, String> reported;

    @Before
    public void setUp() {
        // A FragmentActivity, since the flow adds a fragment to it and the tests check that none
        // is left.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        reported = null;
    }

    @Test
    public void firstRunExplainsAsksForAllAndReportsTheRefused() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        request();
        assertMessageLists(CAMERA_TEXT, AUDIO_TEXT);
        ShadowActivity.PermissionsRequest asked = tapOk();
        assertEquals(new HashSet<>(Arrays.asList(CAMERA, AUDIO)), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        answer(asked, CAMERA);
        assertEquals(Collections.singletonMap(AUDIO, AUDIO_TEXT), reported);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void laterRunDropsGrantedOnes() throws Exception {
        laterRun();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        request();
        assertMessageLists(AUDIO_TEXT);
        ShadowActivity.PermissionsRequest asked = tapOk();
        assertEquals(Collections.singletonList(AUDIO), Arrays.asList(asked.requestedPermissions));
        answer(asked, AUDIO);
        assertEquals(Collections.emptyMap(), reported);
    }

    @Test
    public void laterRunWithAllGrantedReportsNothingLeftAndEnds() throws Exception {
        laterRun();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
        request();
        assertEquals(Collections.emptyMap(), reported);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requiredRefusedForGoodOpensSettings() throws Exception {
        laterRun();
        request();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(CAMERA_TEXT + "\n설정에서 권한을 허용해 주세요.", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        assertNull(reported);
        // granted in the settings: back in the app the flow reports the rest and ends
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The settings screen is answered with RESULT_CANCELED, so the outcome rests on rechecking
        // CAMERA and not on the code. AUDIO, never granted, is then reported.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonMap(AUDIO, AUDIO_TEXT), reported);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requiredRefusalAsksAgainWhileOptionalRefusalIsReported() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        request();
        answer(tapOk());
        assertNull(reported);
        assertMessageLists(CAMERA_TEXT);
        ShadowActivity.PermissionsRequest asked = tapOk();
        assertEquals(Collections.singletonList(CAMERA), Arrays.asList(asked.requestedPermissions));
        answer(asked, CAMERA);
        assertEquals(Collections.singletonMap(AUDIO, AUDIO_TEXT), reported);
    }

    /** Asks for CAMERA (required) and AUDIO (optional). */
    private void request() {
        HashMap<String, String> permissions = new HashMap<>();
        permissions.put(CAMERA, CAMERA_TEXT);
        permissions.put(AUDIO, AUDIO_TEXT);
        // Only CAMERA is required. The callback stores its map, and idling the main looper runs
        // the posted dialog work.
        PermissionRequestUtil.requestPermission(activity, permissions, new String[]{CAMERA}, map -> reported = map);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first run for this version is over: its mark is stored. */
    private void laterRun() throws Exception {
        int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // Storing the current versionCode under sp_version marks the first run as over; commit
        // writes it before request() runs.
        activity.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE).edit().putInt("sp_version", version).commit();
    }

    /** The explanation dialog shows exactly these messages, one a line. */
    private static void assertMessageLists(String... texts) {
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // Compared as a set and by count, so line order is free but a missing, extra or doubled
        // line fails: the camera and microphone texts pass in either order.
        List<String> lines = Arrays.asList(message.split("\n"));
        assertEquals(new HashSet<>(Arrays.asList(texts)), new HashSet<>(lines));
        assertEquals(texts.length, lines.size());
    }

    private ShadowActivity.PermissionsRequest tapOk() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click asked nothing of the system.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** On the system's permission screen the user grants these and refuses the rest of the request. */
    private void answer(ShadowActivity.PermissionsRequest asked, String... granted) {
        // Grants are set before the result is delivered, so permission checks made afterwards
        // agree with the grant codes.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(asked.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Carries the names and grant codes in the request's order, under the extras a permission
        // screen answers with. For example, asking [CAMERA, AUDIO] with CAMERA granted gives
        // [GRANTED, DENIED].
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
