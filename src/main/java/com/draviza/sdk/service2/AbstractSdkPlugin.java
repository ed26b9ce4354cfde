/*
 * Base plugin giving default behavior for startup, lifecycle hooks, logout, role data, result
 * dispatch and analytics that subclasses may override. init turns on debug logging from a resource
 * flag and enables Crashlytics only when Google Play services are available. logout clears the
 * stored account and reports the outcome through EventPublisher rather than a return value.
 * logEvent maps a few known event names to each analytics library's standard name. It sends the
 * event to Facebook App Events every time, to Firebase when Play services are present, and to
 * AppsFlyer on request.
 */
package com.draviza.sdk.service2;

import android.app.Activity;
import android.os.Bundle;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.StringCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.CallbackDispatcher;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.param.SDKParams;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSdkPlugin {


    public void init(Activity activity, SDKParams param) {
        // The resource can only turn debug on; a flag already set stays set.
        Logger.setDebug(ResourceUtils.getBoolean(activity, "bool_test_server_enable") || Logger.isDebug());
        // Collection is enabled only on SUCCESS; any other result leaves the Crashlytics setting
        // untouched.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (errorCode == ConnectionResult.SUCCESS) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
    }

    /**
     * Hands the channel token to the callback. The base plugin has none to give.
     */
    public void init(Activity activity, StringCallback callback) {
    }

    /**
     * Empty hooks, so subclasses override only the ones they need.
     */
    public void onCreate(Activity activity, SDKParams params) {
    }

    public void onResume(Activity activity, SDKParams params) {

    }

    public void onPause() {
    }

    public void onDestroy(Activity activity, SDKParams params) {
    }

    public void logout(Activity activity, final SDKParams param) {
        try {
            MAPIUser user = AccountStore.getUser(activity);
            // With no saved user, event 14 is published with a message and nothing is cleared.
            if (user == null) {
                EventPublisher.instance().publish(14, "Account already logout");
                return;
            }
            String openType = user.getOpenType();
            // Only Facebook accounts also sign out through LoginManager.
            if (OpenType.FACEBOOK.equals(openType)) {
                LoginManager.getInstance().logOut();
            }

            // The user and the login data are both cleared before event 13 goes out, so listeners
            // see the cleared state.
            AccountStore.saveUser(activity, null);
            AccountStore.clearLoginData(activity);
            EventPublisher.instance().publish(13);
        } catch (Exception e) {
            // Any failure while reading or clearing is reported as event 14 with the exception
            // message, the same event as the no-user case.
            EventPublisher.instance().publish(14, e.getMessage());
        }
    }

    public void submitExtraData(Activity activity, String roleId, String roleName, String zoneId, String zoneName, String roleLevel) {
        // Passes the role and zone data unchanged to the AccountManager singleton.
        AccountManager.getInstance().submitExtraData(activity, roleId, roleName, zoneId, zoneName, roleLevel);
    }

      public void handleResult(Activity activity, StringCallback callback){
          // The base class adds nothing beyond CallbackDispatcher.
          CallbackDispatcher.dispatch(activity, callback);
      }

    public void logEvent(Activity activity, String eventName, Bundle bundle,boolean appsFlyer) {

        // Each platform starts from the raw name, so unknown names reach all three unchanged.
        String eventAppsFlyer = eventName;
        String eventAppEvents = eventName;
        String eventFirebase = eventName;

        // Five known names map to library constants, e.g. event_level_achieved becomes
        // LEVEL_ACHIEVED, EVENT_NAME_ACHIEVED_LEVEL and LEVEL_UP.
        switch (eventName) {
            //注册
            case "event_complete_registration":
                eventAppsFlyer = AFInAppEventType.COMPLETE_REGISTRATION;
                eventAppEvents = AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION;
                eventFirebase = FirebaseAnalytics.Event.SIGN_UP;
                break;
            //完成教程
            case "event_tutorial_completion":
                eventAppsFlyer = AFInAppEventType.TUTORIAL_COMPLETION;
                eventAppEvents = AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL;
                eventFirebase = FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
                break;
            //达到等级
            case "event_level_achieved":
                eventAppsFlyer = AFInAppEventType.LEVEL_ACHIEVED;
                eventAppEvents = AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL;
                eventFirebase = FirebaseAnalytics.Event.LEVEL_UP;
                break;
            //完成成就
            case "event_achievement_unlocked":
                eventAppsFlyer = AFInAppEventType.ACHIEVEMENT_UNLOCKED;
                eventAppEvents = AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT;
                eventFirebase = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT;
                break;
            //游戏评分
            case "event_rated":
                eventAppsFlyer = AFInAppEventType.RATE;
                eventAppEvents = AppEventsConstants.EVENT_NAME_RATED;
                eventFirebase = FirebaseAnalytics.Event.POST_SCORE;
                break;
            default:
                break;
        }

        //  统计 ：AppEvents // Google Firebase
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        // App Events always gets the event, with the bundle as given.
        logger.logEvent(eventAppEvents, bundle);
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Firebase is skipped when Play services are not available.
        if (errorCode == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(activity).logEvent(eventFirebase, bundle);
        }
        if (appsFlyer) {
            // 统计 ：AppsFlyer
            Map<String, Object> eventValue = new HashMap<>();
            // AppsFlyer takes a Map, so bundle entries are copied one by one; a null bundle sends
            // an empty map.
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    eventValue.put(key, bundle.get(key));
                }
            }
            AppsFlyerLib.getInstance().logEvent(activity, eventAppsFlyer, eventValue);
        }
        // Logs the resolved App Events and Firebase names and the bundle text, or "null" when
        // there is no bundle.
        Logger.log(",eventAppEvents;" + eventAppEvents + ",eventFirebase:" + eventFirebase + ",bundle:" + (bundle != null ? bundle.toString() : "null"));
    }

}
