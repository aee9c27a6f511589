/*
 * Stand-in for the web page and for the system around the app: starts MainActivity under Robolectric
 * with the documents stand-in registered, posts the page's calls to the bridge's
 * @JavascriptInterface entry, reads the bridge's answers, presses back and answers the pickers.
 */
package com.velnomex.preview.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.JavascriptInterface;

import com.velnomex.preview.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public final class Page {
    private static final String ANSWER = "window.Capacitor && window.Capacitor.fromNative(";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final RecordingWebView web;
    public final List<JSONObject> replies = new ArrayList<>();
    private int calls, seen;

    public Page(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = Documents.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(info).get().folder = folder;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Shadow.extract(activity.getBridge().getWebView());
    }

    /** Posts {pluginId, methodName, options} with a new callbackId, as the page's script does. */
    public String send(JSONObject call) throws Exception {
        String id = "call" + ++calls;
        Object entry = web.getJavascriptInterface("androidBridge");
        for (Method method : entry.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) method.invoke(entry, new JSONObject(call.toString()).put("callbackId", id).toString());
        }
        return id;
    }

    /** The answer to the call, waiting for one from another thread; null while a picker is open. */
    public JSONObject await(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; seen < web.scripts.size(); seen++) {
                String script = web.scripts.get(seen);
                if (script.startsWith(ANSWER)) replies.add(new JSONObject(script.substring(ANSWER.length(), script.length() - 1)));
            }
            for (JSONObject reply : replies) if (id.equals(reply.optString("callbackId"))) return reply;
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) return null;
        }
        return null;
    }

    public JSONObject call(String plugin, String method, String options) throws Exception {
        return await(send(new JSONObject().put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options))));
    }

    /**
     * Answers the last picker as the system does: a folder picker with the tree of the documents
     * stand-in, a save dialog with a new document under the intent's title; or as cancelled.
     */
    public Intent pick(boolean ok) throws Exception {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
            data.setData(DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, "root"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else if (ok) {
            Uri root = DocumentsContract.buildDocumentUri(Documents.AUTHORITY, "root");
            data.setData(DocumentsContract.createDocument(activity.getContentResolver(), root, started.intent.getType(), started.intent.getStringExtra(Intent.EXTRA_TITLE)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        shadowOf(activity).receiveResult(started.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return started.intent;
    }

    /** Presses back and answers the page's velnomexBack evaluation; true when the activity finishes. */
    public boolean back(String value) {
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }
}
