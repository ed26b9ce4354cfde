/*
 * Notified when work completes, or with an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

public interface SimpleListener {
    void onComplete();
    void onError(int errorCode,String message);

}
