/*
 * Receives a JSON array result, or an error code and message on failure.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

public interface ArrayResultListener {
    void onSuccess(JSONArray data);

    void onError(int errorCode, String msg);
}
