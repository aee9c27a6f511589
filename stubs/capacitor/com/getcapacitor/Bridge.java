/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor), with only the members this app calls.
 */
package com.getcapacitor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the page's calls, JSON text {callbackId, pluginId, methodName, options}, through the
 * androidBridge object's postMessage, runs the plugin method of that name, and answers the page
 * with window.Capacitor.fromNative({callbackId, pluginId, methodName, success, data or error}).
 */
public class Bridge {
    private final ComponentActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(ComponentActivity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException cause) {
                throw new IllegalStateException("cannot load plugin " + type.getName(), cause);
            }
        }
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    ComponentActivity getActivity() {
        return activity;
    }

    @JavascriptInterface
    public void postMessage(String text) {
        JSObject message;
        PluginCall call;
        try {
            message = new JSObject(text);
            JSObject options = message.optJSONObject("options") == null ? new JSObject() : new JSObject(message.getJSONObject("options").toString());
            call = new PluginCall(this, message, options);
        } catch (Exception cause) {
            return;
        }
        Plugin plugin = plugins.get(message.optString("pluginId"));
        Method method = null;
        if (plugin != null) {
            for (Method candidate : plugin.getClass().getMethods()) {
                if (candidate.getName().equals(message.optString("methodName")) && candidate.isAnnotationPresent(PluginMethod.class)) method = candidate;
            }
        }
        if (method == null) {
            call.reject("\"" + message.optString("pluginId") + "." + message.optString("methodName") + "()\" is not implemented on android");
            return;
        }
        try {
            // Runs the plugin method directly on the thread that called postMessage, whereas
            // Capacitor hands plugin calls to its own background thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException cause) {
            call.reject(String.valueOf(cause.getCause().getMessage()));
        } catch (IllegalAccessException cause) {
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    void answer(JSObject message, String key, JSObject value) {
        JSObject reply = new JSObject()
            .put("callbackId", message.opt("callbackId"))
            .put("pluginId", message.opt("pluginId"))
            .put("methodName", message.opt("methodName"))
            .put("success", "data".equals(key))
            .put(key, value);
        activity.runOnUiThread(() -> webView.evaluateJavascript("window.Capacitor && window.Capacitor.fromNative(" + reply + ")", null));
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
