/*
 * Callback for payment verification: an order number or a failure code.
 */
package com.draviza.sdk.common.callback;

public interface PayCallback  {
    void VerifyPaySuccess(String orderNum);

    void VerifyPayFail(int code,String message);
}
