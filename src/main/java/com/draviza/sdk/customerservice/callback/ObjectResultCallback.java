/*
 * Receives a JSON object on success, or an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONObject;

public interface ObjectResultCallback {
    void onSuccess(JSONObject data);

    void onError(int errorCode, String msg);
}
