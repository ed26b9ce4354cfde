/*
 * Adds the success case, which carries the new order number, to OrderCallback.
 */
package com.draviza.sdk.common.callback;

public interface CreateOrderCallback extends OrderCallback {
    void CreateOrderSuccess(String orderNum);
}
