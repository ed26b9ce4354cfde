/*
 * String constants naming each supported pay way; GooglePayActivity compares the caller's pay_way
 * value against PAY_WAY_GOOGLE to decide whether to start Google billing.
 */
package com.draviza.sdk.pay;

/**
 * Only holds constants, and the values are plain lowercase identifiers compared with
 * String.equals.
 */
public class PayWay {
	public final static String PAY_WAY_ALIPAY = "alipay";  //支付宝
	public final static String PAY_WAY_GOOGLE = "google";  //谷歌支付
	public final static String PAY_WAY_HUAWEI = "huawei";  //华为支付
	public final static String PAY_WAY_ONESTORE = "onestore";  //ONESTORE支付
	public final static String PAY_WAY_ONESTORE_V5 = "onestore_v5";//全新ONESTORE支付
	public final static String PAY_WAY_SAMSUNG = "samsung";  //三星支付
	public final static String PAY_WAY_WEB = "web";  //Web支付
	public final static String PAY_WAY_WX = "weixin";  //微信支付
}
