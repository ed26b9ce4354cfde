/*
 * Holds one account as the backend sends it. Only the token and refresh token have setters, so the
 * other fields keep the values the object was filled with, and getNickName never returns null.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * The logged-in account as the backend returns it.
 */
public class MAPIUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String uid;
    private String token;
    private String refreshToken;
    private String openType;
    /**
     * Starts as empty text, and a null stored later still reads as empty through getNickName.
     */
    private String nickName = "";
    private boolean isCreate;
    /**
     * Starts as empty text, but unlike nickName a stored null is returned as null.
     */
    private String notice = "";

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getOpenType() {
        return openType;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public boolean getIsCreate() {
        return isCreate;
    }

    public String getNotice() {
        return notice;
    }
}
