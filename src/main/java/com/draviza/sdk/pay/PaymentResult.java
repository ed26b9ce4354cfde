/*
 * Mutable holder for the details of one payment, with a getter and a setter per field and a
 * toString that prints every field. Nothing is checked or derived, so each value is exactly what
 * the last setter stored. Fields left unset stay null, or 0 for payTime. Its orderNum, payResult,
 * payToken, signature and channelOrderNum have the same names as the keys GooglePayActivity sends
 * when it verifies a purchase.
 */
package com.draviza.sdk.pay;

/**
 * 支付结果
 */
public class PaymentResult {
	private String orderNum;
	private String payResult;
	private String payToken;
	private String signature;
	private String priceText;
	/**
	 * The only numeric field, so it starts at 0 rather than null until setPayTime is called.
	 */
	private long payTime;
	private String productName;
	/**渠道的订单号*/
	private String channelOrderNum;
	/**交易时间*/
	private String purchaseDate;
	/** 协议版本号 */
	private String protocolVersion;

	public String getChannelOrderNum() {
		return channelOrderNum;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public String getPayResult() {
		return payResult;
	}

	public long getPayTime() {
		return payTime;
	}

	public String getPayToken() {
		return payToken;
	}

	public String getPriceText() {
		return priceText;
	}

	public String getProductName() {
		return productName;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public String getSignature() {
		return signature;
	}

	public void setChannelOrderNum(String channelOrderNum) {
		this.channelOrderNum = channelOrderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public void setPayResult(String payResult) {
		this.payResult = payResult;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

	public void setPayToken(String payToken) {
		this.payToken = payToken;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String toString() {
		// Prints payTime inside quotes like the string fields, and shows unset strings as null.
		// For example, a fresh instance prints orderNum='null' and payTime='0'.
		return "PaymentResult{" +
				"orderNum='" + orderNum + '\'' +
				", payResult='" + payResult + '\'' +
				", payToken='" + payToken + '\'' +
				", signature='" + signature + '\'' +
				", priceText='" + priceText + '\'' +
				", payTime='" + payTime + '\'' +
				", productName='" + productName + '\'' +
				", channelOrderNum='" + channelOrderNum + '\'' +
				", purchaseDate='" + purchaseDate + '\'' +
				", protocolVersion='" + protocolVersion + '\'' +
				'}';
	}
}
