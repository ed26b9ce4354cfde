/*
 * Holder for one pager item: strings default to empty and seq to -1. toString joins the fields
 * with no separator, e.g. "u","l","a","t",2 gives "ulat2".
 */
package com.draviza.sdk.api.model;

import androidx.annotation.NonNull;

public class PagerData {
    public String contentUrl = "";
    public String jumpLink = "";
    public String linkAction = "";
    public String type = "";
    public int seq = -1;

    @NonNull
    @Override
    public String toString() {
        return contentUrl + jumpLink + linkAction + type + seq;
    }
}
