package com.draviza.sdk.common.callback;

/**
 * The failure side shared by the order callbacks.
 */
public interface OrderCallback {
    void CreateOrderFail(int statusCode, String msg);
}
