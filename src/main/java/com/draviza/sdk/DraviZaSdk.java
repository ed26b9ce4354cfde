package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.util.ClickGuard;
import com.draviza.sdk.param.SDKParams;

/**
 * sdk 统一入口
 */
public class DraviZaSdk {

	/**
	 * Returns the single shared instance. Every method delegates to SDKManager.getInstance(), so
	 * this object keeps no state of its own.
	 */
	public static DraviZaSdk defaultSdk(){
		return SdkHolder.instance;
	}

	private DraviZaSdk(){}

	/**
	 * The holder class loads only on the first defaultSdk() call, and JVM class initialization
	 * makes creating the instance lazy and thread-safe without locking.
	 */
	private static class SdkHolder{
		static final DraviZaSdk instance=new DraviZaSdk();
	}
	/**
	 * 初始化游戏SDK
	 * @param activity
	 * @param params {@link SDKParams}
	 * @throws ActivityNullPointerException
	 */
	public void initSdk(Activity activity,SDKParams params)throws ActivityNullPointerException{
		SDKManager.getInstance().init(activity,params);
	}

	/**
	 * 用户登录
	 * @param activity {@link Activity}
	 * @param sdkParams 参数 {@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void login(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException{
		// When ClickGuard.isClickAllowed() is false, the login is dropped silently, with no exception
		// and no callback.
		if (ClickGuard.isClickAllowed()){
			SDKManager.getInstance().login(activity,sdkParams);
		}
	}

	/**
	 * 唤起支付界面
	 * @param activity{@link Activity}
	 * @param sdkParams 参数 pay_way 必填项
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void  pay(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException {
		// Validation runs before the click guard. A null activity, null params, missing pay_way or
		// unknown pay_way always throws, even for a call the guard would drop.
		SDKManager.getInstance().checkActivity(activity);
		if (sdkParams==null){
			throw new IllegalArgumentException("sdkParams can't be null");
		}
		String payWay=sdkParams.get("pay_way",null);
		if (payWay==null){
			throw  new IllegalArgumentException("PAY_WAY can't be null");
		}
		Intent intent=new Intent();
		// Each pay_way maps to an activity by a class-name string. Renaming or moving one of these
		// classes means changing the matching string here, or startActivity fails at run time.
		switch (payWay){
			case "samsung":
				// The krFenShe channel gets its own Samsung activity and other channels use the
				// default one. onestore_v5 below follows the same rule.
				if ("krFenShe".equals(SDKManager.getInstance().resolveChannel(activity))){
					intent.setClassName(activity,"com.draviza.sdk.pay.samsung.FenSheSamsungPayActivity");
				}else {
					intent.setClassName(activity,"com.draviza.sdk.pay.samsung.SamsungPayActivity");
				}
				break;
			case "web":
				intent.setClassName(activity,"com.draviza.sdk.pay.web.WebPayActivity");
				break;

			case "google":
				intent.setClassName(activity,"com.draviza.sdk.pay.google.GooglePayActivity");
				break;
			case "huawei":
				intent.setClassName(activity, "com.draviza.sdk.pay.huawei.HuaweiPayActivity");
				break;
			case "onestore":
				intent.setClassName(activity, "com.draviza.sdk.pay.onestore.OneStorePayActivity");
				break;
			case "onestore_v5":
				if ("krFenShe".equals(SDKManager.getInstance().resolveChannel(activity))){
					intent.setClassName(activity, "com.draviza.sdk.pay.onestore.FenSheOneStorePayActivity");
				}else {
					intent.setClassName(activity, "com.draviza.sdk.pay.onestore.IapOneStorePayActivity");
				}
				break;
			// Matching is exact and case-sensitive, so "Google" lands here and throws.
			default:
				throw new IllegalArgumentException("PAY_WAY must be choose");
		}
		// The parameters travel under the key sdk_params, so the target activity must read that
		// same key.
		if (ClickGuard.isClickAllowed()) {
			intent.putExtra("sdk_params",sdkParams);
			activity.startActivity(intent);
		}
	}

	/**
	 * 唤起用户中心
	 * @param activity {@link Activity}
	 * @param sdkParams 参数 {@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void openAccountCenter(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException {
		SDKManager.getInstance().openAccountCenter(activity,sdkParams);
	}

	/**
	 * 退出用户登录
	 * @param activity {@link Activity}
	 * @param sdkParams 参数{@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void logout(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException {
		SDKManager.getInstance().logout(activity,sdkParams);
	}

	/**
	 * 上报角色数据
	 * @param activity {@link Activity}
	 * @param sdkParams 参数 {@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void submitRoleData(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException {
		SDKManager.getInstance().reportRoleInfo(activity,sdkParams);
	}

	/**
	 * 打开游戏内社群
	 * @param activity {@link Activity}
	 * @param sdkParams 参数 {@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void startSocialActivity(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException {
		SDKManager.getInstance().openSocial(activity,sdkParams);
	}

	/**
	 * 打开客服界面
	 * @param activity {@link Activity}
	 * @param sdkParams 参数{@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void openCustomerService(Activity activity,SDKParams sdkParams)throws ActivityNullPointerException {
		SDKManager.getInstance().openCustomerService(activity,sdkParams);
	}

	/**
	 * 增加日志事件
	 * @param activity {@link Activity}
	 * @param eventName 事件名称
	 * @param bundle 参数
	 */
	public void addLogEvent(Activity activity, String eventName, Bundle bundle){
		SDKManager.getInstance().dispatchActivityEvent(activity,eventName,bundle,false);
	}

	/**
	 * 获取当前用户类型
	 * @param activity {@link Activity}
	 * @return 用户类型
	 */
	public String getCurrentUserType(Activity activity){
		return SDKManager.getInstance().getOpenType(activity);
	}

	/**
	 * 注册SDK的回调
	 * @param sdkEventReceive {@link SDKEventReceiver}
	 */
	public void registerSDKEventReceiver(SDKEventReceiver sdkEventReceive){
		SDKManager.getInstance().registerEventReceiver(sdkEventReceive);
	}
	/**
	 * 解绑SDK的回调
	 * @param sdkEventReceive {@link SDKEventReceiver}
	 */
	public void unregisterSDKEventReceiver(SDKEventReceiver sdkEventReceive){
		SDKManager.getInstance().release(sdkEventReceive);
	}

	/**
	 * 发送SDK Event事件
	 * @param code 类型
	 * @param objects 数据
	 */
	public void sendSdkEvent(int code,Object ...objects){
		SDKManager.getInstance().publishEvent(code,objects);
	}

	/**
	 * 获取唯一标示
	 * @return {@link String}
	 */
	public String getUniqueId(){
		return SDKManager.getInstance().getChannelToken();
	}

	/**
	 * 弹出窗口界面
	 * @param activity {@link Activity}
	 * @param sdkParams 参数 {@link SDKParams}
	 * @throws ActivityNullPointerException {@link ActivityNullPointerException}
	 */
	public void popupWindows(Activity activity, SDKParams sdkParams)throws ActivityNullPointerException{
		SDKManager.getInstance().showPopupWindows(activity,sdkParams);
	}
}
