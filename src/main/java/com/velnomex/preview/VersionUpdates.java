/*
 * Checks an HTTPS JSON manifest (MANIFEST, or the "manifest" preference) for a newer app build and opens its download page, both as
 * Capacitor plugin calls. check limits automatic runs to one attempt per 24 hours using a
 * timestamp in SharedPreferences, which is stored before the request so failed attempts count too.
 * It then fetches on a single background thread, validates the fields and compares versionCode
 * with the installed build. Both openDownload and the manifest's downloadUrl go through allowed,
 * which accepts only HTTPS links on the expected host.
 */
package com.velnomex.preview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "VersionUpdates")
public final class VersionUpdates extends Plugin {
    private static final String MANIFEST = "https://updates.example/version.json";
    private static final String HOST = "updates.example";
    /**
     * One day in milliseconds: 86400000.
     */
    private static final long INTERVAL = 24L * 60L * 60L * 1_000L;
    /**
     * A single thread handles every check, so overlapping requests run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Requires https, the exact host in any letter case, no user info, and either no port or port
     * 443; unparseable input returns false, and a link on port 8443 is rejected.
     */
    private static boolean allowed(String value) {
        try {
            URI url = new URI(value);
            return "https".equalsIgnoreCase(url.getScheme()) && HOST.equalsIgnoreCase(url.getHost()) &&
                url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        boolean manual = Boolean.TRUE.equals(call.getBoolean("manual", false));
        SharedPreferences preferences = getContext().getSharedPreferences("version-updates", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), lastAttempt = preferences.getLong("attempt", 0L);
        // Skips when the last attempt was under a day ago, e.g. a call six hours after it resolves
        // as skipped; if the clock reads earlier than the stored time, the check runs.
        if (!manual && lastAttempt > 0L && now >= lastAttempt && now - lastAttempt < INTERVAL) {
            JSObject result = new JSObject();
            result.put("skipped", true);
            call.resolve(result);
            return;
        }
        // The timestamp is written asynchronously by apply, and because it is recorded before the
        // fetch, a failed check also waits a day.
        preferences.edit().putLong("attempt", now).apply();
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(preferences.getString("manifest", MANIFEST)).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK test and rejects.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("版本服务暂不可用");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Reading stops before the body would exceed 16384 bytes, which caps the
                        // memory used for the manifest.
                        if (body.size() + read > 16_384) throw new Exception("版本信息过大");
                        body.write(buffer, 0, read);
                    }
                }
                JSONObject data = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                int latestCode = data.getInt("versionCode");
                String latestName = data.getString("versionName"), downloadUrl = data.getString("downloadUrl");
                // versionCode must be positive, the name at most 80 characters, and the link must
                // pass allowed.
                if (latestCode <= 0 || latestName.length() > 80 || !allowed(downloadUrl)) throw new Exception("版本信息格式错误");
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                // getLongVersionCode exists from API 28; earlier releases fall back to the int
                // versionCode.
                long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                JSObject result = new JSObject();
                result.put("available", latestCode > currentCode);
                result.put("versionName", latestName);
                result.put("downloadUrl", downloadUrl);
                // Notes are cut to their first 2000 characters, and a missing notes field becomes
                // an empty string.
                result.put("notes", data.optString("notes", "").substring(0, Math.min(2_000, data.optString("notes", "").length())));
                call.resolve(result);
            } catch (Exception ignored) {
                // Every failure, including parse and package lookup errors, maps to one generic
                // rejection message.
                call.reject("暂时无法检查更新，请稍后重试");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        String downloadUrl = call.getString("url", "");
        // The caller supplies this URL directly, so it passes through the same host and scheme
        // rule here.
        if (!allowed(downloadUrl)) {
            call.reject("下载地址无效");
            return;
        }
        try {
            // ACTION_VIEW hands the link to whichever app handles it, and if no app can, the
            // exception rejects the call.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(downloadUrl)));
            call.resolve();
        } catch (Exception ignored) {
            call.reject("无法打开下载页面");
        }
    }
}
