/*
 * Callback taking a string map on success, or code and message.
 */
package com.draviza.sdk.common.callback;

import java.util.Map;

public interface RequestCallback {
    public void onSuccess(Map<String, String> param);

    public void onFailure(int code, String msg);
}
