/*
 * Callback delivering a loaded user, or a failure code and message.
 */
package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

public interface UserCallback {
    void onUserLoaded(MAPIUser user);

    void onFailure(int code, String msg);
}
