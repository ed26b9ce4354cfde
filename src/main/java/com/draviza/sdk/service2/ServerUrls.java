/*
 * Builds the REST endpoint URLs the SDK calls by appending fixed paths to one base URL. A single
 * instance is created on the first getInstance call through the nested holder class. Its
 * constructor reads the base from a new GameInfo's server address into static fields that every
 * getter uses. Most getters append a path after baseUrl. The v2 getters cut the last two
 * characters of baseUrl and append a path that starts with v2.
 */
package com.draviza.sdk.service2;

import com.draviza.sdk.api.model.GameInfo;

public class ServerUrls {
    /**
     * These static fields are assigned only in the private constructor, which the holder runs
     * once.
     */
    private static GameInfo gameInfo;
    private static String baseUrl;

    private ServerUrls() {
        gameInfo = new GameInfo();
        // The base is read once and stored; getters never read GameInfo again.
        baseUrl = gameInfo.getServerIp();
    }

    public String getBaseUrl() {

        return baseUrl;

    }

    public String getFilesTokenUrl() {
        return baseUrl + "/system/client/filesToken";
    }

    public String getLoginUrl() {
        return baseUrl + "/users/login";
    }

    public String getMobilesUrl() {
        return baseUrl + "/users/mobiles/";
    }

    public String getValidateBindEmailUrl() {
        // Drops baseUrl's last two characters before adding v2/...; a base ending in "/v1" ends up
        // as "/v2/users/validateBindEmail". A base shorter than two characters makes substring
        // throw StringIndexOutOfBoundsException.
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/validateBindEmail";
    }

    public String getReplicationsBaseUrl() {
        return baseUrl + "/complaints" + "/replications/";
    }

    public String getOrdersUrl() {
        return baseUrl + "/orders/";
    }

    public String getComplaintReplicationsUrl() {
        return baseUrl + "/complaints" + "/replications";
    }

    public String getComplaintsUrl() {
        return baseUrl + "/complaints";
    }

    public String getEmailsUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/emails";
    }

    public String getMobilesV2Url() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/mobiles/";
    }

    public String getAccountsUrl() {
        return baseUrl + "/users/accounts";
    }

    public String getSendBindEmailCodeUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindEmailValidateCode";
    }

    public String getCipherCodesUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/ciphercodes";
    }

    public String getComplaintItemUrl() {
        return baseUrl + "/complaints/";
    }

    public String getRolesUrl() {
        return baseUrl + "/users/roles";
    }

    public String getOrdersListUrl() {
        return baseUrl + "/orders";
    }

    public String getBindEmailStatusUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindEmailStatus";
    }

    public String getUserEmailsUrl() {
        return baseUrl + "/users/emails/";
    }

    public String getExpPackagesUrl() {
        return baseUrl + "/users/exppackages";
    }

    public String getExpPackageReportUrl() {
        return baseUrl + "/users/exppackages/report";
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /**
     * Returns the same string as getLoginUrl.
     */
    public String getAuthLoginUrl() {
        return baseUrl + "/users/login";
    }

    public String getBindPhoneStatusUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindPhoneStatus";
    }

    public String getComplaintsSubmitUrl() {
        // Returns the same string as getComplaintsUrl.
        return baseUrl + "/complaints";

    }

    public String getComplaintReplicationUrl() {
        // Returns the same string as getReplicationsBaseUrl.
        return baseUrl + "/complaints/replications/";

    }

    public String getSendBindMobileCodeUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindMobileValidateCode";

    }

    public String getValidateBindMobileUrl() {
        return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/validateBindMobile";

    }

    public String getRefreshTokenUrl() {
        return baseUrl + "/users/refresh_token";
    }

    public String getRegisterUrl() {
        return baseUrl + "/users/register";
    }

    public String getComplaintDetailUrl() {
        // Returns the same string as getComplaintItemUrl.
        return baseUrl + "/complaints/";
    }

    public String getCipherCodeRetrieveUrl() {
        return baseUrl + "/users/ciphercodes/retrieves";
    }

    public String getMobileRetrieveUrl() {
        return baseUrl + "/users/mobiles/retrieves";
    }

    public String getActivityPopUpWindowsUrl(String appId) {

        // appId fills its own path segment: appId 7 gives base +
        // "/system/client/activity/7/pop_up_windows".
        return baseUrl + "/system/client/activity/" + appId + "/pop_up_windows";

    }

    public String getClientConfigUrl() {
        return baseUrl + "/system/client/configure";
    }

    /**
     * Holder idiom: JVM class initialization creates the instance once, when getInstance first
     * touches SingletonHolder.
     */
    private static class SingletonHolder {
        private static final ServerUrls instance = new ServerUrls();
    }

    public static ServerUrls getInstance() {
        return SingletonHolder.instance;
    }
}
