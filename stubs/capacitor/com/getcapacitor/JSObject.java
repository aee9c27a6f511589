/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor), with only the members this app calls.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put returns the object itself, so that puts can be chained. */
public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException cause) {
            throw new IllegalArgumentException(cause);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }
}
