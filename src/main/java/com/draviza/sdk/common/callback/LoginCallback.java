/*
 * Reports a login's outcome: the account, or an error code and message.
 */
package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

public interface LoginCallback {
    void onSuccess(MAPIUser user);

    void onFailure(int errorCode, String errorMessage);
}
