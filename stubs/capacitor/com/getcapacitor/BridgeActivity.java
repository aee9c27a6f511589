/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor), with only the members this app calls.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/** Builds the bridge with the registered plugins and shows the page from the app's assets. */
public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView, plugins);
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.destroy();
        super.onDestroy();
    }
}
