package com.draviza.sdk.common.callback;

/**
 * 获取string的接口
 */
public interface StringCallback {

    /**
     * 获取string
     */
    public void onResult(String str);

}
