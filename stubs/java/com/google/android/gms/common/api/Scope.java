// Stand-in for Google Play services (not served): an OAuth scope of a sign-in. No scopes are tracked here.
package com.google.android.gms.common.api;

public final class Scope {
}
