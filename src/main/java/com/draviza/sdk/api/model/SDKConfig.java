/*
 * Serializable settings bean holding six link strings and a window switch, with plain accessors
 * and no validation. The strings stay null and windowEnable stays false until set.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, the ID is computed from the class's members, so changing them
 * makes earlier serialized copies unreadable.
 */
public class SDKConfig implements Serializable {

    private String bhmtUrl;
    private String fbAppFansUrl;
    private String fbWebFansUrl;
    private String gameManualUrl;
    private String privacyUrl;
    private String protocolUrl;
    private boolean windowEnable;

    public String getBhmtUrl() {
        return bhmtUrl;
    }

    public String getFbAppFansUrl() {
        return fbAppFansUrl;
    }

    public String getFbWebFansUrl() {
        return fbWebFansUrl;
    }

    public String getGameManualUrl() {
        return gameManualUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public boolean isWindowEnable() {
        return windowEnable;
    }

    public void setBhmtUrl(String bhmtUrl) {
        this.bhmtUrl = bhmtUrl;
    }

    public void setFbAppFansUrl(String fbAppFansUrl) {
        this.fbAppFansUrl = fbAppFansUrl;
    }

    public void setFbWebFansUrl(String fbWebFansUrl) {
        this.fbWebFansUrl = fbWebFansUrl;
    }

    public void setGameManualUrl(String gameManualUrl) {
        this.gameManualUrl = gameManualUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public void setWindowEnable(boolean windowEnable) {
        this.windowEnable = windowEnable;
    }
}
