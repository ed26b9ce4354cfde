/*
 * Account types as string constants, each equal to its own field name.
 */
package com.draviza.sdk.api.model;

/**
 * 账号类型
 */
public class OpenType {
    public static String DRAVIZA = "DRAVIZA";
    public static String DEVICE = "DEVICE";
    public static String FACEBOOK = "FACEBOOK";
    public static String GAME100 = "GAME100";
    public static String GOOGLE = "GOOGLE";
    public static String NAVER = "NAVER";
    public static String HUAWEI = "HUAWEI";
}
