/*
 * Signals a step completing, or failing with an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

public interface StepCompleteCallback {
    void onComplete();
    void onError(int errorCode,String message);
}
