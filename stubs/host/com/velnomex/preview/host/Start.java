/*
 * The start: MainActivity under Robolectric, its host here, with the page's and the system's parts
 * played by Page. Run through Maven (see README.md) with these properties:
 *   calls    a file of the page's calls, one a line: {pluginId, methodName, options}, or
 *            "back true" / "back false", "pick", "cancel"; $token stands for the last token answered
 *   docs     the folder behind the documents stand-in (default: a new temporary folder)
 *   serve    a folder that the update server stand-in serves on port (default 8086)
 *   manifest the update manifest address that VersionUpdates is pointed at
 */
package com.velnomex.preview.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String serve = System.getProperty("serve"), manifest = System.getProperty("manifest");
        UpdateServer server = serve == null ? null : new UpdateServer(new File(serve), Integer.getInteger("port", 8086));
        String docs = System.getProperty("docs");
        Page page = new Page(docs == null ? Files.createTempDirectory("documents").toFile() : new File(docs));
        if (manifest != null) {
            page.activity.getSharedPreferences("version-updates", Context.MODE_PRIVATE).edit().putString("manifest", manifest).commit();
        }
        int printed = 0;
        String token = "", pending = "";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            line = line.replace("$token", token);
            if (line.startsWith("back ")) {
                System.out.println("finishing: " + page.back(line.substring(5)));
                continue;
            }
            // A picker's answer completes the call that opened it.
            if (line.equals("pick") || line.equals("cancel")) page.pick(line.equals("pick"));
            else pending = page.send(new JSONObject(line));
            page.await(pending);
            for (Intent started; (started = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.getAction() + " type=" + started.getType() + " title=" + started.getStringExtra(Intent.EXTRA_TITLE) + " data=" + started.getData());
            }
            for (; printed < page.replies.size(); printed++) {
                System.out.println("answer: " + page.replies.get(printed));
                JSONObject data = page.replies.get(printed).optJSONObject("data");
                if (data != null && data.has("token")) token = data.getString("token");
            }
        }
        page.controller.destroy();
        System.out.println("destroyed");
        if (server != null) server.close();
    }
}
