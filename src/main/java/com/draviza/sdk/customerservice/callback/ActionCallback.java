/*
 * Reports an action finishing, or failing with an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

public interface ActionCallback {
    void onComplete();
    void onError(int errorCode,String message);
}
