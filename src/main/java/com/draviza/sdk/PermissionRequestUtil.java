/*
 * Starts a permission flow by adding a headless PermissionFragment that carries the permission map
 * and the required list as arguments. The fragment goes on the back stack so that it can remove
 * itself when done.
 */
package com.draviza.sdk;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

public class PermissionRequestUtil {

    /**
     * The callback is static, so starting a new request replaces the callback of any flow still
     * running.
     */
    static PermissionRequestCallBack callBack;


    public static void requestPermission(FragmentActivity activity, HashMap<String,String> permissionList,String[] mustPermission,PermissionRequestCallBack callBack) {
        PermissionRequestUtil.callBack = callBack;
        PermissionFragment permissionFragment=new PermissionFragment();
        Bundle bundle=new Bundle();
        bundle.putSerializable("permissionList",permissionList);
        bundle.putStringArray("mustPermission",mustPermission);
        permissionFragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction()
                .add(permissionFragment,PermissionFragment.class.getName())
                .addToBackStack(PermissionFragment.class.getName()).commit();
    }
}
