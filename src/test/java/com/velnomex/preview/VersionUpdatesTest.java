/*
 * Tests VersionUpdates against a local UpdateServer that serves files from the temporary folder
 * root. Before each test, the manifest address in preferences is pointed at that server. Each test
 * writes version.json to shape the answer. The checks cover the newer-build report, note trimming,
 * the once-a-day automatic check, a single generic failure for bad or unreachable manifests, and
 * the rules for which download links may be opened.
 */
package com.velnomex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velnomex.preview.host.Page;
import com.velnomex.preview.host.UpdateServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdatesTest {
    private static final String FAILED = "暂时无法检查更新，请稍后重试";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private Page page;

    @Before
    public void start() throws Exception {
        // The tests take the server's URL from address() and never build it themselves.
        server = new UpdateServer(folder.getRoot(), 0);
        // Page gets its own new folder, so its files stay apart from the served root.
        page = new Page(folder.newFolder());
        // commit writes the preference at once, before the first check reads it.
        page.activity.getSharedPreferences("version-updates", Context.MODE_PRIVATE).edit().putString("manifest", server.address("version.json")).commit();
    }

    @After
    public void stop() {
        server.close();
    }

    private void manifest(JSONObject value) throws Exception {
        Files.write(folder.getRoot().toPath().resolve("version.json"), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject release(String downloadUrl) throws Exception {
        // versionCode 2 is reported as newer; checks with 1 report nothing available.
        return new JSONObject().put("versionCode", 2).put("versionName", "2.0").put("downloadUrl", downloadUrl);
    }

    private JSONObject check(boolean manual) throws Exception {
        return page.call("VersionUpdates", "check", "{\"manual\":" + manual + "}");
    }

    @Test
    public void checkReportsTheNewerBuild() throws Exception {
        manifest(release("https://updates.example/app-2.apk").put("notes", "n".repeat(2_500)));
        JSONObject data = check(true).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("2.0", data.getString("versionName"));
        assertEquals("https://updates.example/app-2.apk", data.getString("downloadUrl"));
        // 2,500 characters of notes come back trimmed to 2,000.
        assertEquals(2_000, data.getString("notes").length());
    }

    @Test
    public void openDownloadStartsTheViewer() throws Exception {
        assertTrue(page.call("VersionUpdates", "openDownload", "{\"url\":\"https://updates.example/app-2.apk\"}").getBoolean("success"));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://updates.example/app-2.apk", started.getDataString());
    }

    @Test
    public void automaticCheckRunsOnceADayButManualAlways() throws Exception {
        manifest(release("https://updates.example/app-2.apk").put("versionCode", 1));
        // The first automatic check runs, and versionCode 1 is not newer.
        assertFalse(check(false).getJSONObject("data").getBoolean("available"));
        // A second automatic check the same day is skipped.
        assertTrue(check(false).getJSONObject("data").getBoolean("skipped"));
        // A manual check always runs, and its reply has no skipped key.
        assertFalse(check(true).getJSONObject("data").has("skipped"));
    }

    @Test
    public void badManifestOrMissingServerGivesOneRejection() throws Exception {
        // An http download link makes the manifest invalid, so the check fails with the same text
        // as a missing file or a closed server.
        manifest(release("http://updates.example/app-2.apk"));
        assertEquals(FAILED, check(true).getJSONObject("error").getString("message"));
        Files.delete(folder.getRoot().toPath().resolve("version.json"));
        assertEquals(FAILED, check(true).getJSONObject("error").getString("message"));
        server.close();
        assertEquals(FAILED, check(true).getJSONObject("error").getString("message"));
    }

    @Test
    public void openDownloadRefusesOtherLinks() throws Exception {
        // Refused in turn: plain http, a non-default port, another host, and a link with user
        // info.
        for (String url : new String[] { "http://updates.example/a", "https://updates.example:8443/a", "https://other.example/a", "https://user@updates.example/a" }) {
            assertEquals(url, "下载地址无效", page.call("VersionUpdates", "openDownload", new JSONObject().put("url", url).toString()).getJSONObject("error").getString("message"));
        }
        // None of the refused links started an activity.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
