/*
 * Adds one method taking a single string to OrderCallback.
 */
package com.draviza.sdk.common.callback;

public interface WebOrderCallback extends OrderCallback {
    void CreateOrderWebSuccess(String str);
}
