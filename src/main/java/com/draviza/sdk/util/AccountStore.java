/*
 * Keeps the SDK's state in one private preferences file, most values as Gson JSON through read and
 * write. The two marketing consents go to separate files named after their keys. getDeviceId
 * creates its id on first use and keeps it, and getConfig never returns null. saveUser stores a
 * login notice that showPendingNotice later shows and removes. The pending-order list is read,
 * changed and rewritten whole under the class lock.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.pay.PaymentResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's stored state: account, device id, client configuration, role, consents, dismissed
 * popups and payments that still wait for the backend's verification.
 */
public class AccountStore {
    /**
     * The single file behind prefs(); every KEY_ constant below is a key in it, opened in private
     * mode.
     */
    private static final String STORE = "bbg_account_store";
    private static final String KEY_USER = "user";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CONFIG = "client_config";
    private static final String KEY_ROLE = "role_info";
    private static final String KEY_FACEBOOK = "facebook_profile";
    private static final String KEY_POPUPS = "dismissed_popups";
    private static final String KEY_PROTOCOL = "protocol_agreed";
    private static final String KEY_PENDING_ORDERS = "pending_orders";
    private static final String KEY_NOTICE = "pending_notice";
    /** The preferences files and keys that KrMainActivity reads. */
    private static final String AD_AGREED = "sp_is_collect_advertise";
    private static final String NIGHT_PUSH_AGREED = "sp_is_push_at_night";

    private static final Gson gson = new Gson();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * An absent key gives null; otherwise the stored JSON is parsed into type, so each key must be
     * read with the class it was saved as.
     */
    private static <T> T read(Context context, String key, Class<T> type) {
        String json = prefs(context).getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    /**
     * Writing null stores a null string, which SharedPreferences treats as removing the key, so a
     * later read returns null. apply updates memory at once and writes to disk in the background.
     */
    private static void write(Context context, String key, Object value) {
        prefs(context).edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    public static MAPIUser getUser(Context context) {
        return read(context, KEY_USER, MAPIUser.class);
    }

    /** Saving null forgets the account; a login answer's notice is kept to be shown once. */
    public static void saveUser(Context context, MAPIUser user) {
        write(context, KEY_USER, user);
        // A null or empty notice leaves any earlier stored notice untouched; it is not cleared
        // here.
        if (user != null && user.getNotice() != null && !user.getNotice().isEmpty()) {
            prefs(context).edit().putString(KEY_NOTICE, user.getNotice()).apply();
        }
    }

    /**
     * Forgets only the account, its Facebook profile and its role. Device id, config, consents,
     * dismissed popups, pending orders and a pending notice all stay.
     */
    public static void clearLoginData(Context context) {
        prefs(context).edit().remove(KEY_USER).remove(KEY_FACEBOOK).remove(KEY_ROLE).apply();
    }

    public static String getDeviceId(Context context) {
        String deviceId = prefs(context).getString(KEY_DEVICE_ID, null);
        // The first call creates a random UUID and stores it, so later calls return the same id
        // until the app's data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static SDKConfig getConfig(Context context) {
        SDKConfig config = read(context, KEY_CONFIG, SDKConfig.class);
        // Callers get a default SDKConfig before any config is saved.
        return config == null ? new SDKConfig() : config;
    }

    public static void saveConfig(Context context, SDKConfig config) {
        write(context, KEY_CONFIG, config);
    }

    public static String getFaqUrl(Context context) {
        return getConfig(context).getGameManualUrl();
    }

    public static RoleInfo getRoleInfo(Context context) {
        return read(context, KEY_ROLE, RoleInfo.class);
    }

    public static void saveRoleInfo(Context context, RoleInfo roleInfo) {
        write(context, KEY_ROLE, roleInfo);
    }

    /**
     * Copies every bundle entry as a string into one JSON object stored as text, which read() is
     * not used for. If copying throws, nothing is written and any earlier profile stays.
     */
    public static void saveFacebookProfile(Context context, Bundle bundle) {
        JSONObject profile = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                profile.put(key, bundle.getString(key));
            }
        } catch (Exception e) {
            return;
        }
        prefs(context).edit().putString(KEY_FACEBOOK, profile.toString()).apply();
    }

    public static void savePopupDismissed(Context context, String popupId) {
        // Copies the returned set because the set SharedPreferences hands out must not be changed;
        // adding an id that is already present changes nothing.
        Set<String> dismissed = new HashSet<>(prefs(context).getStringSet(KEY_POPUPS, new HashSet<String>()));
        dismissed.add(popupId);
        prefs(context).edit().putStringSet(KEY_POPUPS, dismissed).apply();
    }

    public static boolean isPopupDismissed(Context context, String popupId) {
        return prefs(context).getStringSet(KEY_POPUPS, new HashSet<String>()).contains(popupId);
    }

    /** True while no agreement to the terms is stored. */
    public static boolean shouldShowProtocol(Context context, String userId, boolean isCreate) {
        return !prefs(context).getBoolean(KEY_PROTOCOL, false);
    }

    public static void setProtocolAgreed(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(KEY_PROTOCOL, agreed).apply();
    }

    public static void setAdAgreed(Context context, boolean agreed) {
        // File and key share one name, so the value lives under AD_AGREED inside a file also
        // called AD_AGREED; setNightPushAgreed follows the same pattern.
        context.getSharedPreferences(AD_AGREED, Context.MODE_PRIVATE).edit().putBoolean(AD_AGREED, agreed).apply();
    }

    public static void setNightPushAgreed(Context context, boolean agreed) {
        context.getSharedPreferences(NIGHT_PUSH_AGREED, Context.MODE_PRIVATE).edit().putBoolean(NIGHT_PUSH_AGREED, agreed).apply();
    }

    public static ArrayList<PaymentResult> getPendingOrders(Context context) {
        String json = prefs(context).getString(KEY_PENDING_ORDERS, null);
        // The TypeToken keeps the element type, so entries come back as PaymentResult and not as
        // generic maps.
        ArrayList<PaymentResult> orders = json == null ? null
                : gson.<ArrayList<PaymentResult>>fromJson(json, new TypeToken<ArrayList<PaymentResult>>() {
                }.getType());
        // A missing key or stored JSON null gives an empty, modifiable list.
        return orders == null ? new ArrayList<PaymentResult>() : orders;
    }

    /** Keeps one entry per order number; a later save of the same order replaces it. */
    public static synchronized void savePendingOrder(Context context, PaymentResult paymentResult) {
        // Read, remove, add and write run under the class lock that removePendingOrder also takes,
        // so the two never interleave in this process. Example: saving DZ7 over a stored [DZ5,
        // DZ7] gives [DZ5, DZ7] with the new DZ7 last.
        ArrayList<PaymentResult> orders = getPendingOrders(context);
        removeOrder(orders, paymentResult.getOrderNum());
        orders.add(paymentResult);
        write(context, KEY_PENDING_ORDERS, orders);
    }

    public static synchronized void removePendingOrder(Context context, String orderNum) {
        ArrayList<PaymentResult> orders = getPendingOrders(context);
        removeOrder(orders, orderNum);
        write(context, KEY_PENDING_ORDERS, orders);
    }

    private static void removeOrder(ArrayList<PaymentResult> orders, String orderNum) {
        // Walks from the end so a removal shifts only indices already visited. Every match is
        // removed, entries with a null order number never match, and a null orderNum removes
        // nothing.
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).getOrderNum() != null && orders.get(i).getOrderNum().equals(orderNum)) {
                orders.remove(i);
            }
        }
    }

    public static boolean hasPendingNotice(Context context) {
        return prefs(context).getString(KEY_NOTICE, null) != null;
    }

    /** Shows the stored notice once and forgets it. */
    public static void showPendingNotice(Activity activity) {
        String notice = prefs(activity).getString(KEY_NOTICE, null);
        // The notice is removed before the dialog is built, so it is not shown again even if the
        // dialog never appears.
        prefs(activity).edit().remove(KEY_NOTICE).apply();
        if (notice != null) {
            new AlertDialog.Builder(activity).setMessage(notice).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
