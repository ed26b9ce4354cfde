// Stand-in for the Facebook SDK (not used over the network here): who sees what the app posts.
package com.facebook.login;

public enum DefaultAudience {
    FRIENDS
}
