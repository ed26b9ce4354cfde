/*
 * Holds game and device identity taken from string resources and the AppsFlyer SDK. Every field is
 * static, so all instances share one set of values and each initGameInfo call overwrites them for
 * everyone. The no-argument constructor reloads only while a checked field is null, using the
 * application context and the stored device id, and then logs the values. The two-argument
 * constructor always reloads, using the caller's device id.
 */
package com.draviza.sdk.api.model;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.AppContext;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ResourceUtils;

public class GameInfo {
    private static String appsflyerId; //appsflyerId
    private static String deviceId; //deviceID
    private static String gameChannel; //渠道名
    private static String gameId; //游戏id
    private static String gameRegion; //地区
    private static String packageId;
    private static String serverIp; //sdk 后台服务器ip
    private static String versionId;

    public GameInfo() {
        // gameChannel and versionId are not in this check, so neither one triggers a reload.
        if (serverIp == null || gameId == null || packageId == null || gameRegion == null
            || appsflyerId== null || deviceId == null) {
            initGameInfo(AppContext.getContext(), AccountStore.getDeviceId(AppContext.getContext()));
        }
        Logger.info(String.format("\ngameId:%s->packageId:%s->gameRegion:%s->appsflyerId" +
                ":%s->deviceId:%s->serverIp:%s\n",gameId, packageId, gameRegion, appsflyerId, deviceId,
                serverIp));
    }

    public GameInfo(Context context, String deviceId) {
        initGameInfo(context, deviceId);
    }

    private void initGameInfo(Context context, String deviceId) {

        gameId = context.getString(ResourceUtils.getResourceId(context, "bbg_game_id"));
        packageId = context.getString(ResourceUtils.getResourceId(context, "bbg_package_id"));

        gameChannel = context.getString(ResourceUtils.getResourceId(context, "bbg_game_channel"));
        gameRegion = context.getString(ResourceUtils.getResourceId(context, "bbg_game_region"));

        serverIp = context.getString(ResourceUtils.getResourceId(context, "bbg_server_ip"));

        appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        // Fixed at "1" rather than read from resources.
        versionId = "1";
        // Qualified with the class name because the parameter shadows the static field of the same
        // name.
        GameInfo.deviceId = deviceId;
    }

    public String getAppsflyerId() {
        return appsflyerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGameChannel() {
        return gameChannel;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameRegion() {
        return gameRegion;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getVersionId() {
        return versionId;
    }

}
