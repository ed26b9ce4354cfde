// Stand-in for Firebase In-App Messaging (needs Play services and Google's servers; not served): no campaigns
// exist, so a trigger shows nothing; it is logged.
package com.google.firebase.inappmessaging;

import android.util.Log;

public final class FirebaseInAppMessaging {

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private FirebaseInAppMessaging() {
    }

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.i("FirebaseInAppMessaging", "trigger " + eventName);
    }
}
