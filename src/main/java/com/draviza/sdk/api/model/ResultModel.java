/*
 * One API response: status code, message and untyped data, plus the key names and status codes
 * such responses use. setFailCode is the only helper beyond plain accessors.
 */
package com.draviza.sdk.api.model;

/**
 * api 接口返回的结果
 */
public class ResultModel {
    /**
     * Key names for the status code, the payload and the message in a response body.
     */
    public static final String STATUS_CODE_KEY = "code";
    public static final String RESULT_KEY = "data";
    public static final String MSG_KEY = "desc";

    /**
     * 服务器请求成功
     */
    public static final int SUCCESS_CODE = 0;

    /**
     * 服务请求错误
     */
    public static final int FAIL_CODE = 1;

    /**
     * 用户名或密码错误
     */
    public static final int ACCOUNT_OR_PWD_ERROR_CODE = 2;

    /**
     * Account As same as register account
     */
    public static final int ACCOUNT_EXIST = 2;
    public static final int ACCOUNT_BIND_EXIST = 510018;

    /* 第一次登陆过期，需要刷新token*/
    public static final int REFRESH_TOKEN = 110013;

    /**
     * 订单重复
     */
    public static final int ORDER_EXIST = 510008;

    /**
     * 订单为空
     */
    public static final int ORDER_IS_NOT_EXIST = 510024;

    /**
     * 用户不存在
     */
    public static final int USER_IS_NOT_EXIST = 510004;

    /**
     * 参数错误
     */
    public static final int PARAM_ERROR = 50001;


    public static final int USER = 10001;

    /**
     * google billing unavailable
     */
    public static final int GOOGLE_BILLING_UNAVAILABLE = 10001;


    /**
     * Untyped, so callers cast it to whatever the endpoint returns.
     */
    private Object data;
    private String msg;
    /**
     * Defaults to 0, which equals SUCCESS_CODE, so a model whose status is never set reads as
     * success.
     */
    private int statusCode;

    public Object getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setFailCode() {
        statusCode = FAIL_CODE;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
