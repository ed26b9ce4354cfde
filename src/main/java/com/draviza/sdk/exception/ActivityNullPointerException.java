package com.draviza.sdk.exception;

/**
 * Thrown by the SDK entry points when they are called without an activity.
 */
public class ActivityNullPointerException extends Exception {
    public ActivityNullPointerException(String message) {
        super(message);
    }
}
