// Stand-in for Google Play services (not served): the connection result code that callers compare with.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_INVALID = 9;

    private ConnectionResult() {
    }
}
