// Stand-in for the Facebook SDK (not used over the network here): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET
}
