package com.draviza.sdk.event;

/**
 * The receiver type that games register with DraviZaSdk.registerSDKEventReceiver.
 */
public class SDKEventReceiver extends BaseReceiver {
}
