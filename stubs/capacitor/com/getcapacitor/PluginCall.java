/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor), with only the members this app calls.
 */
package com.getcapacitor;

/** One call from the page: its options, and the answer that goes back through the bridge. */
public class PluginCall {
    private final Bridge bridge;
    private final JSObject message;
    private final JSObject data;

    PluginCall(Bridge bridge, JSObject message, JSObject data) {
        this.bridge = bridge;
        this.message = message;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.answer(message, "data", result);
    }

    public void reject(String text) {
        bridge.answer(message, "error", new JSObject().put("message", text));
    }

    public void reject(String text, Exception cause) {
        reject(text);
    }
}
