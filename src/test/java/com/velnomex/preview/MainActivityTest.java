/*
 * Starts MainActivity under Robolectric and checks three things: the bridge's WebView is the
 * content view and loads the asset page, the three plugins answer by name, and a back press is
 * first offered to the page's velnomexBack function.
 */
package com.velnomex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.velnomex.preview.host.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Page page;

    @Before
    public void start() throws Exception {
        page = new Page(folder.getRoot());
    }

    @Test
    public void startShowsThePageWithTheThreePlugins() throws Exception {
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        assertSame(page.activity.getBridge().getWebView(), content.getChildAt(0));
        assertEquals("file:///android_asset/public/index.html", shadowOf(page.activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(page.call("PrivateArchive", "read", "{}").getBoolean("success"));
        assertTrue(page.call("ArchiveFiles", "status", "{}").getBoolean("success"));
        JSONObject update = page.call("VersionUpdates", "openDownload", "{}");
        // This answer comes from VersionUpdates itself, because a missing plugin would be rejected
        // as not implemented instead.
        assertEquals("下载地址无效", update.getJSONObject("error").getString("message"));
    }

    @Test
    public void backPressRunsTheSystemBackUnlessThePageTakesIt() {
        // back is given the page's JavaScript result; "false" leaves the back press to the system.
        assertTrue(page.back("false"));
        assertEquals("typeof velnomexBack === 'function' && velnomexBack()", shadowOf(page.activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyTrueFromThePageKeepsTheActivity() {
        assertFalse(page.back("true"));
        // Only the literal "true" keeps the activity; "null", when the function is missing, falls
        // through to system back.
        assertTrue(page.back("null"));
    }
}
