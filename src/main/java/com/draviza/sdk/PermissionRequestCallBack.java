/*
 * Receives the permissions left ungranted, each mapped to its message.
 */
package com.draviza.sdk;

import java.util.HashMap;

public interface PermissionRequestCallBack {
     void PermissionRequestFinish(HashMap<String, String> permissionMap);

}
