/*
 * Wraps every backend request in the shared call helper. call sends the request on a single
 * background thread through HttpClient, reads code and desc from the JSON answer, and posts
 * success or error to the main thread. The public methods build the body, add game and device
 * fields with withGame where needed, attach the stored user's token where needed, and unpack the
 * data field for their own callback type. Successful logins and bindings copy the new tokens into
 * HttpClient's shared headers. verifyOrder keeps a payment in AccountStore until the backend
 * accepts it.
 */
package com.draviza.sdk.service2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.AppContext;
import com.draviza.sdk.SDKManager;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.LoginCallback;
import com.draviza.sdk.common.callback.PayCallback;
import com.draviza.sdk.common.callback.RequestCallback;
import com.draviza.sdk.common.callback.UserCallback;
import com.draviza.sdk.customerservice.callback.ArrayResultCallback;
import com.draviza.sdk.customerservice.callback.ObjectResultCallback;
import com.draviza.sdk.customerservice.callback.SimpleCallback;
import com.draviza.sdk.lib.network.HttpClient;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DateUtil;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * The SDK's calls to its backend. Requests run off the main thread; every callback comes on the
 * main thread. A backend answer is {"code", "desc", "data"}, and code 0 is success.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    /**
     * One thread runs every request, so requests are sent one at a time in the order they were
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void bindActivity(Activity activity) {
        AppContext.setContext(activity);
    }

    /** Sends the request and hands the whole answer, or its error, to the callback on the main thread. */
    private void call(final String url, final Map<String, String> params, final String token,
                      final ObjectResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String desc;
                JSONObject answer = null;
                try {
                    // Any failure, such as a network error or a missing or non-JSON body, ends in
                    // the catch below and is reported as FAIL_CODE with the exception's message.
                    Response response = HttpClient.getInstance().request(url, params, token);
                    answer = new JSONObject(response.body().string());
                    // An answer without a code counts as failure, and a missing desc becomes an
                    // empty string.
                    code = answer.optInt(ResultModel.STATUS_CODE_KEY, ResultModel.FAIL_CODE);
                    desc = answer.optString(ResultModel.MSG_KEY);
                } catch (Exception e) {
                    code = ResultModel.FAIL_CODE;
                    // String.valueOf turns a null exception message into the text "null", so desc
                    // is never null.
                    desc = String.valueOf(e.getMessage());
                }
                Logger.log(url + " -> " + code + " " + desc);
                final int resultCode = code;
                final String resultDesc = desc;
                final JSONObject result = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On error only the code and desc reach the callback, not the answer
                        // object.
                        if (resultCode == ResultModel.SUCCESS_CODE) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(resultCode, resultDesc);
                        }
                    }
                });
            }
        });
    }

    private String token(Context context) {
        // Without a stored user the token is null, and HttpClient then sends no Authorization
        // header.
        MAPIUser user = AccountStore.getUser(context);
        return user == null ? null : user.getToken();
    }

    private MAPIUser parseUser(JSONObject answer) {
        // Reads the user from the data field and sets the accessToken and refreshToken headers, so
        // every later request through HttpClient carries them.
        MAPIUser user = gson.fromJson(answer.optJSONObject(ResultModel.RESULT_KEY).toString(), MAPIUser.class);
        HttpClient.getInstance().put("accessToken", user.getToken());
        HttpClient.getInstance().put("refreshToken", user.getRefreshToken());
        return user;
    }

    private Map<String, String> withGame(Context context, Map<String, String> params) {
        // Copies the caller's map, so adding the game fields leaves it unchanged. Any keys of the
        // same name in params are overwritten.
        Map<String, String> body = new HashMap<>(params);
        GameInfo gameInfo = ServerUrls.getInstance().getGameInfo();
        body.put("gameId", gameInfo.getGameId());
        body.put("packageId", gameInfo.getPackageId());
        body.put("region", gameInfo.getGameRegion());
        body.put("deviceId", AccountStore.getDeviceId(context));
        return body;
    }

    /** Logs in with openType and account (guest, Facebook or Google). */
    public void login(Activity activity, Map<String, String> params, final UserCallback callback) {
        // Sent without a token. The returned user goes to the callback and is not stored here.
        call(ServerUrls.getInstance().getLoginUrl(), withGame(activity, params), null, new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                callback.onUserLoaded(parseUser(answer));
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onFailure(errorCode, msg);
            }
        });
    }

    /** Logs the stored account in again with its token. */
    public void login(Activity activity, MAPIUser user, final LoginCallback callback) {
        Map<String, String> params = new HashMap<>();
        // The stored token travels in the request body, not in the Authorization header.
        params.put("token", user.getToken());
        params.put("openType", user.getOpenType());
        call(ServerUrls.getInstance().getAuthLoginUrl(), withGame(activity, params), null, new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                callback.onSuccess(parseUser(answer));
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onFailure(errorCode, msg);
            }
        });
    }

    /**
     * Binds the stored guest account to the account in params; success stores the bound account and
     * hands back the params to log in with.
     */
    public void bindAccount(final Activity activity, final Map<String, String> params, final RequestCallback callback) {
        // Uses the stored user's token, then replaces the stored user with the bound account. The
        // callback gets back the same params that were sent.
        call(ServerUrls.getInstance().getAccountsUrl(), params, token(activity), new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                AccountStore.saveUser(activity, parseUser(answer));
                callback.onSuccess(params);
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onFailure(errorCode, msg);
            }
        });
    }

    public void createOrder(Activity activity, Map<String, String> params, final CreateOrderCallback callback) {
        call(ServerUrls.getInstance().getOrdersUrl(), params, token(activity), new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                JSONObject data = answer.optJSONObject(ResultModel.RESULT_KEY);
                // A missing data field or orderNum gives the callback null rather than an error.
                callback.CreateOrderSuccess(data == null ? null : data.optString("orderNum", null));
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.CreateOrderFail(errorCode, msg);
            }
        });
    }

    /**
     * Has the backend verify a purchase. The payment stays stored as pending until the backend
     * accepts it, so DraviZaService can retry it after the next login.
     */
    public void verifyOrder(final Context context, final String orderNum, Map<String, String> params,
                            final PayCallback callback) {
        // The record is built and saved as pending before the request, so it survives a failed or
        // interrupted verification.
        PaymentResult paymentResult = new PaymentResult();
        paymentResult.setOrderNum(orderNum);
        paymentResult.setPayResult(params.get("payResult"));
        paymentResult.setPayToken(params.get("payToken"));
        paymentResult.setSignature(params.get("signature"));
        paymentResult.setChannelOrderNum(params.get("channelOrderNum"));
        // payTime is always the current time, even when a stored payment is sent again.
        paymentResult.setPayTime(System.currentTimeMillis());
        // A retried payment keeps the date it was bought at; a new one is dated now.
        String purchaseDate = params.get("purchaseDate");
        paymentResult.setPurchaseDate(purchaseDate != null ? purchaseDate
                : DateUtil.format(paymentResult.getPayTime(), "yyyy-MM-dd HH:mm:ss"));
        try {
            // The product name is productId inside payResult. If payResult is missing or is not a
            // JSON object, the name is empty.
            paymentResult.setProductName(new JSONObject(params.get("payResult")).optString("productId"));
        } catch (Exception e) {
            paymentResult.setProductName("");
        }
        AccountStore.savePendingOrder(context, paymentResult);
        // The order number is appended directly to the orders URL, with no separator added here.
        call(ServerUrls.getInstance().getOrdersUrl() + orderNum, params, token(context), new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                // The pending record is removed only on success. On error it stays stored.
                AccountStore.removePendingOrder(context, orderNum);
                JSONObject data = answer.optJSONObject(ResultModel.RESULT_KEY);
                callback.VerifyPaySuccess(data == null ? null : data.optString("orderNum", null));
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.VerifyPayFail(errorCode, msg);
            }
        });
    }

    /** Stores the role and reports it to the backend. The arguments come in the order SDKManager passes them. */
    public void submitExtraData(Activity activity, String roleId, String roleName, String zoneId, String zoneName,
                                String roleLevel) {
        // The role is saved locally before the request, so it is kept even if the report fails. A
        // failed report is only logged.
        AccountStore.saveRoleInfo(activity, new RoleInfo(roleId, roleName, roleLevel, zoneId, zoneName));
        Map<String, String> params = new HashMap<>();
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("roleLevel", roleLevel);
        params.put("zoneId", zoneId);
        params.put("zoneName", zoneName);
        call(ServerUrls.getInstance().getRolesUrl(), params, token(activity), new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
            }

            @Override
            public void onError(int errorCode, String msg) {
                Logger.info("role not reported: " + errorCode + " " + msg);
            }
        });
    }

    /** Fetches the client configuration into AccountStore. */
    public void fetchConfig(final Context context) {
        // The body holds only the game and device fields. Because params are not null, HttpClient
        // sends it as a POST, without a token.
        call(ServerUrls.getInstance().getClientConfigUrl(), withGame(context, new HashMap<String, String>()), null,
                new ObjectResultCallback() {
                    @Override
                    public void onSuccess(JSONObject answer) {
                        JSONObject data = answer.optJSONObject(ResultModel.RESULT_KEY);
                        if (data != null) {
                            // An answer without a data object leaves the stored configuration
                            // unchanged.
                            AccountStore.saveConfig(context, gson.fromJson(data.toString(), SDKConfig.class));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Logger.info("client configuration not loaded: " + errorCode + " " + msg);
                    }
                });
    }

    public void getPopupWindows(Context context, final ObjectResultCallback callback) {
        // With null params, HttpClient sends a GET.
        call(ServerUrls.getInstance().getActivityPopUpWindowsUrl(SDKManager.getInstance().getGameId()), null,
                token(context), new ObjectResultCallback() {
                    @Override
                    public void onSuccess(JSONObject answer) {
                        JSONObject data = answer.optJSONObject(ResultModel.RESULT_KEY);
                        // A missing data object becomes an empty JSONObject, so the callback never
                        // receives null on success.
                        callback.onSuccess(data == null ? new JSONObject() : data);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        callback.onError(errorCode, msg);
                    }
                });
    }

    public void submitComplaint(Context context, Map<String, String> params, final SimpleCallback callback) {
        call(ServerUrls.getInstance().getComplaintsSubmitUrl(), params, token(context), new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                callback.onComplete();
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onError(errorCode, msg);
            }
        });
    }

    public void getComplaints(Context context, ArrayResultCallback callback) {
        getArray(ServerUrls.getInstance().getComplaintsUrl(), context, callback);
    }

    public void getReplications(Context context, long complaintId, ArrayResultCallback callback) {
        // The complaint id is appended directly to the reply URL. For example, id 15 adds "15" to
        // its end.
        getArray(ServerUrls.getInstance().getComplaintReplicationUrl() + complaintId, context, callback);
    }

    private void getArray(String url, Context context, final ArrayResultCallback callback) {
        call(url, null, token(context), new ObjectResultCallback() {
            @Override
            public void onSuccess(JSONObject answer) {
                JSONArray data = answer.optJSONArray(ResultModel.RESULT_KEY);
                // A missing data array becomes an empty JSONArray, so list callers never receive
                // null.
                callback.onSuccess(data == null ? new JSONArray() : data);
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onError(errorCode, msg);
            }
        });
    }
}
