package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Key-value parameters handed to the SDK and carried in intents under "sdk_params". Values are
 * kept as strings, so a JSON value from the game reads back as its text.
 */
public class SDKParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> values = new HashMap<>();

    public SDKParams() {
    }

    public SDKParams(SDKParams params) {
        if (params != null) {
            values.putAll(params.values);
        }
    }

    public void put(String key, Object value) {
        values.put(key, value == null ? null : String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
