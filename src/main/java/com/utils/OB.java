package com.utils;

import org.json.JSONObject;

/**
 * One named value of a service request. A request is a List of these, and its toString() reads as a
 * JSON array of one-member objects: [{"UID":"3"}, {"Type":"setup"}].
 */
public class OB {
    private final String key;
    private final String value;

    private OB(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static OB SetData(String key, String value) {
        return new OB(key, value);
    }

    @Override
    public String toString() {
        return "{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}";
    }
}
