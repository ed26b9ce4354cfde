/*
 * A headless fragment that runs a runtime-permission flow and reports back through
 * PermissionRequestUtil's static callback. Its arguments are a map from each permission to the
 * message shown to the user, plus an array of required permissions; onCreate reads them and calls
 * requestPermission. On the first run for an app version, every permission is explained in one
 * dialog and then requested. On later runs, granted permissions are dropped, permissions that
 * still allow a prompt are explained and requested, and permanently refused ones either send the
 * user to settings (required) or are set aside (optional). Results return through
 * onRequestPermissionsResult, or through onActivityResult after settings. The flow ends by passing
 * the ungranted permissions to the callback and popping this fragment off the back stack.
 */
package com.draviza.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionFragment extends Fragment {

    /**
     * Set in onAttach. The host must be a FragmentActivity, or the cast throws ClassCastException.
     */
    private FragmentActivity activity;

    /**
     * One code serves both the system permission prompt and the settings screen, and the two
     * results arrive in different callbacks.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 14741;

    /**
     * Entries are removed as permissions are granted or dropped, so when the flow ends this map
     * holds what is still missing.
     */
    private HashMap<String, String> permissionMap = new HashMap<>();
    /**
     * Holds permanently refused permissions across reruns of requestPermission within this
     * fragment instance, so they can be reported at the end.
     */
    private HashMap<String, String> alreadyRefuseMap = new HashMap<>();

    /**
     * Required permissions, iterated directly in several places, so it must be non-null whenever a
     * refusal or a settings return is handled.
     */
    private String[] mustPermission;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a permission map in the arguments, nothing is requested.
        if (getArguments() != null && getArguments().getSerializable("permissionList") != null) {
            permissionMap = (HashMap<String, String>) getArguments().getSerializable("permissionList");
            mustPermission = getArguments().getStringArray("mustPermission");
            requestPermission();
        }
    }

    private void requestPermission() {

        // Both buffers prepend. For map order A then B, the request string becomes ",B,A";
        // substring(1).split(",") then gives ["B","A"].
        StringBuffer messageStringBuffer = new StringBuffer();
        final StringBuffer toRequestStringBuffer = new StringBuffer();

        final Iterator<Map.Entry<String, String>> iterator = permissionMap.entrySet().iterator();
        boolean hasShowRequestPermissionRationale = false;

        // isFirstRequestPermission also stores the current version, so this branch runs only once
        // per versionCode.
        if (isFirstRequestPermission(activity)) {
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                messageStringBuffer.insert(0, entry.getValue() + "\n");
                toRequestStringBuffer.insert(0, "," + entry.getKey());
            }
            hasShowRequestPermissionRationale = true;
        } else {
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (ContextCompat.checkSelfPermission(activity, entry.getKey()) == PackageManager.PERMISSION_GRANTED) {
                    // granted since it was refused (e.g. in the app settings)
                    alreadyRefuseMap.remove(entry.getKey());
                    // Removing through the iterator keeps permissionMap in step with what is still
                    // to be requested.
                    iterator.remove();
                } else {
                    // A rationale result of true means the prompt may still appear. A result of
                    // false on this path is treated as a permanent refusal.
                    if (shouldShowRequestPermissionRationale(entry.getKey())) {
                        messageStringBuffer.insert(0, entry.getValue() + "\n");
                        toRequestStringBuffer.insert(0, "," + entry.getKey());
                        hasShowRequestPermissionRationale = true;
                    } else {
                        alreadyRefuseMap.put(entry.getKey(),entry.getValue());
                        for (String permission :mustPermission){
                            if (permission.equals(entry.getKey())){
                                // A refused required permission stops the pass at once. The flow
                                // resumes in onActivityResult after the user returns from
                                // settings.
                                openSetting(activity,entry.getValue());
                                return;
                            }
                        }
                        // refused permanently and not required: drop it from this request
                        iterator.remove();

                    }
                }
            }
        }

        if (!permissionMap.isEmpty()) {
            if (hasShowRequestPermissionRationale) {
                // The dialog cannot be cancelled, so the only way on is OK, which shows the system
                // prompt.
                new AlertDialog.Builder(activity).setMessage(messageStringBuffer).setPositiveButton(getString(getStringId(activity,"bbg_text_ok")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries remain only after something was appended, so the buffer starts
                        // with a comma and substring(1) removes it.
                        requestPermissions(toRequestStringBuffer.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
                    }
                }).setCancelable(false).show();
            } else {
                requestPermissions(toRequestStringBuffer.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
            }
        } else {
            // If nothing remains to ask, the permanently refused optional permissions are reported
            // (none when all are granted) and this fragment is removed.
            if (PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(alreadyRefuseMap);
            }
            // popBackStack removes this fragment, because PermissionRequestUtil added it with
            // addToBackStack.
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                // A denied required permission restarts the flow, or opens settings if the prompt
                // can no longer show, and returns without calling back.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    for (String permission :mustPermission){
                        if (permission.equals(permissions[i])){
                            if (shouldShowRequestPermissionRationale(permissions[i])) {
                                requestPermission();
                            } else {
                                openSetting(activity, permissionMap.get(permissions[i]));
                            }
                            return;
                        }
                    }
                } else {
                    // A granted permission leaves both maps, so it is never reported.
                    permissionMap.remove(permissions[i]);
                    alreadyRefuseMap.remove(permissions[i]);
                }
            }
            // The callback gets permissions denied in this prompt plus earlier permanent refusals.
            // For example, if A is granted, optional B is denied and C was refused before, the
            // callback receives {B, C}.
            permissionMap.putAll(alreadyRefuseMap);
            if (PermissionRequestUtil.callBack != null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(permissionMap);
            }
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from settings, the flow restarts while any required permission is still
        // missing. Otherwise it runs once more to ask for the rest, or to report and finish.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (String permission: mustPermission){
                if (ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED){
                    requestPermission();
                    return;
                }
            }
            requestPermission();
        }
    }

    /**
     * Shows a non-cancellable dialog whose button opens this app's details page in system
     * settings. startActivityForResult with the shared code routes the return to onActivityResult.
     */
    public void openSetting(final FragmentActivity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message + "\n" + activity.getString(getStringId(activity,"bbg_text_open_permission"))).setPositiveButton(activity.getString(getStringId(activity,"bbg_text_setting")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
            }
        }).setCancelable(false).show();
    }

    /**
     * Compares the installed versionCode with the one stored in preferences, which defaults to 0.
     * For example, a stored 0 and version 23 returns true and stores 23, and the next call returns
     * false. It also returns false when the package lookup fails.
     */
    public boolean isFirstRequestPermission(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        int version = info.versionCode;
        SharedPreferences sharedPreferences = context.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE);
        int sp_version = sharedPreferences.getInt("sp_version", 0);
        if (version > sp_version) {
            sharedPreferences.edit().putInt("sp_version", version).apply();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Resolves a string resource by name in the host package, returning 0 when it is absent.
     */
    private static int getStringId(FragmentActivity activity, String key) {
        return activity.getResources().getIdentifier(key, "string", activity.getPackageName());
    }
}
