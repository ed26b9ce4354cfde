package com.draviza.sdk.common.callback;

public interface PayCallback  {
    void VerifyPaySuccess(String errorMsg);

    void VerifyPayFail(int code,String message);
}
