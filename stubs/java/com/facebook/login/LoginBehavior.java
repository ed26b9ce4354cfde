// Stand-in for the Facebook SDK (not used over the network here): how the login is shown.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
