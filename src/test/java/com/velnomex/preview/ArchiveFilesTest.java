/*
 * Drives the ArchiveFiles plugin through the page bridge under Robolectric and checks the results
 * in the temporary folder handed to Page. Helpers send a plugin call as a JSON message and await
 * its reply by callback id. chooseDirectory and beginManual stay unanswered until page.pick
 * answers the system dialog. A session runs in a set order: a saved directory grant, a begin call
 * that creates a ".partial" document and returns a token, Base64 chunks written under that token,
 * then finish, which checks the size, renames the document and records the backup. Failure cases
 * assert the exact error text and that nothing is left in the folder.
 */
package com.velnomex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

import com.velnomex.preview.host.Page;

import java.io.File;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFilesTest {
    /** An empty ZIP: its 22-byte end-of-central-directory record. */
    private static final String EMPTY_ZIP = "UEsFBgAAAAAAAAAAAAAAAAAAAAAAAA==";
    /**
     * Name used by every automatic session; the open document is NAME + ".partial", and only after
     * finish does a file carry NAME itself.
     */
    private static final String NAME = "Wandering-automatic01.zip";
    /**
     * Each test gets a new empty folder, so a file count of zero means nothing was left behind.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Page page;

    @Before
    public void start() throws Exception {
        // A new Page per test, built over this test's folder, which the assertions read as the
        // chosen directory.
        page = new Page(folder.getRoot());
    }

    private String send(String method, String options) throws Exception {
        // Returns the callback id string, not the reply. Options are parsed from JSON text, so
        // callers pass them as strings.
        return page.send(new JSONObject().put("pluginId", "ArchiveFiles").put("methodName", method).put("options", new JSONObject(options)));
    }

    private JSONObject call(String method, String options) throws Exception {
        // Meant for methods that answer at once. For a method waiting on a dialog, await gives
        // null until the dialog is answered (see choose).
        return page.await(send(method, options));
    }

    private static String error(JSONObject reply) throws Exception {
        // A rejection carries its text at error.message.
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * The order is needed: the first await must be null, which proves the reply waits on the
     * picker. pick(true) then answers the dialog, and only after that does the second await return
     * the reply.
     */
    private JSONObject choose() throws Exception {
        String id = send("chooseDirectory", "{}");
        assertNull(page.await(id));
        page.pick(true);
        return page.await(id);
    }

    private JSONObject beginAutomatic() throws Exception {
        // NAME is pasted into the JSON text without escaping; this works only because it holds no
        // quote or backslash.
        return call("beginAutomatic", "{\"name\":\"" + NAME + "\"}");
    }

    private String automatic() throws Exception {
        choose();
        // choose must run first, because beginAutomatic rejects without a grant (see
        // automaticBackupNeedsTheGrant).
        return beginAutomatic().getJSONObject("data").getString("token");
    }

    private JSONObject write(String token, String data) throws Exception {
        // Built with JSONObject so the token and Base64 text are quoted correctly.
        return call("writeChunk", new JSONObject().put("token", token).put("data", data).toString());
    }

    private SharedPreferences prefs() {
        // This file name must match the one the plugin writes. The tests read its "tree" and
        // "folder" keys.
        return page.activity.getSharedPreferences("wandering-archive-files", Context.MODE_PRIVATE);
    }

    private List<UriPermission> grants() {
        return page.activity.getContentResolver().getPersistedUriPermissions();
    }

    @Test
    public void statusShowsTheFolderAndItsGrant() throws Exception {
        assertFalse(call("status", "{}").getJSONObject("data").getBoolean("configured"));
        choose();
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertEquals(folder.getRoot().getName(), status.getString("folder"));
        // configured follows the saved settings and authorized follows the live grant; the lines
        // below split the two.
        assertTrue(status.getBoolean("configured") && status.getBoolean("authorized"));
        // Releasing only the write permission is enough to turn authorized false while configured
        // stays true.
        page.activity.getContentResolver().releasePersistableUriPermission(grants().get(0).getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        status = call("status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("configured") && !status.getBoolean("authorized"));
    }

    @Test
    public void chooseDirectoryKeepsTheGrant() throws Exception {
        assertTrue(choose().getBoolean("success"));
        Uri tree = Uri.parse(prefs().getString("tree", ""));
        assertEquals(tree, grants().get(0).getUri());
        // Both read and write access must have been persisted.
        assertTrue(grants().get(0).isReadPermission() && grants().get(0).isWritePermission());
        assertEquals(folder.getRoot().getName(), prefs().getString("folder", ""));
    }

    @Test
    public void disconnectClearsSettingsAndGrant() throws Exception {
        choose();
        assertTrue(call("disconnectDirectory", "{}").getBoolean("success"));
        // Every key in the preferences file is gone, not just tree and folder.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(grants().isEmpty());
    }

    @Test
    public void manualBackupWritesToTheSavedDocument() throws Exception {
        // beginManual needs no chosen directory. It opens a create-document dialog and hands out a
        // token only once that dialog is answered.
        String id = send("beginManual", "{\"name\":\"Wandering-manual0001.zip\"}");
        assertNull(page.await(id));
        Intent dialog = page.pick(true);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        String token = page.await(id).getJSONObject("data").getString("token");
        assertTrue(write(token, EMPTY_ZIP).getBoolean("success"));
        // A size of 22 matches the bytes written from EMPTY_ZIP, so the check passes.
        JSONObject done = call("finish", new JSONObject().put("token", token).put("size", 22).toString()).getJSONObject("data");
        assertEquals("Wandering-manual0001.zip", done.getString("name"));
        assertEquals(22, new File(folder.getRoot(), "Wandering-manual0001.zip").length());
    }

    @Test
    public void automaticBackupStartsAPartialDocument() throws Exception {
        assertFalse(automatic().isEmpty());
        // The partial document exists right after begin, before any chunk is written.
        assertTrue(new File(folder.getRoot(), NAME + ".partial").isFile());
    }

    @Test
    public void writeChunkAppendsToTheDocument() throws Exception {
        String token = automatic();
        // 10,000 zero bytes per chunk. Two writes give 20,000 bytes, which proves that each write
        // appends and does not overwrite.
        String chunk = Base64.getEncoder().encodeToString(new byte[10_000]);
        assertTrue(write(token, chunk).getBoolean("success"));
        assertTrue(write(token, chunk).getBoolean("success"));
        assertEquals(20_000, new File(folder.getRoot(), NAME + ".partial").length());
    }

    @Test
    public void finishVerifiesRenamesAndRecords() throws Exception {
        String token = automatic();
        write(token, EMPTY_ZIP);
        // The revision passed here is what status later reports as autoRevision, with autoName and
        // autoTime taken from the same finish.
        JSONObject done = call("finish", new JSONObject().put("token", token).put("size", 22).put("revision", "r1").toString()).getJSONObject("data");
        assertEquals(NAME, done.getString("name"));
        assertTrue(done.getBoolean("recorded"));
        assertEquals(22, new File(folder.getRoot(), NAME).length());
        assertFalse(new File(folder.getRoot(), NAME + ".partial").exists());
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertEquals("r1", status.getString("autoRevision"));
        assertEquals(NAME, status.getString("autoName"));
        assertEquals(done.getLong("time"), status.getLong("autoTime"));
    }

    @Test
    public void abortOrDestroyDeletesTheDocument() throws Exception {
        String token = automatic();
        assertTrue(call("abort", new JSONObject().put("token", token).toString()).getBoolean("success"));
        assertEquals(0, folder.getRoot().list().length);
        beginAutomatic();
        assertEquals(1, folder.getRoot().list().length);
        // Destroying the activity while a session is open also deletes that session's partial
        // document.
        page.controller.destroy();
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void onePickerAtATimeAndCancelChangesNothing() throws Exception {
        String first = send("chooseDirectory", "{}");
        assertNull(page.await(first));
        // While the first picker waits, a second chooseDirectory is rejected with the busy
        // message.
        assertEquals("有一个备份或文件选择正在进行，请稍后重试", error(call("chooseDirectory", "{}")));
        page.pick(false);
        // A cancelled dialog resolves with cancelled true, not a rejection, and saves neither tree
        // nor grant.
        assertTrue(page.await(first).getJSONObject("data").getBoolean("cancelled"));
        assertFalse(prefs().contains("tree"));
        assertTrue(grants().isEmpty());
    }

    @Test
    public void disconnectWaitsForTheBackup() throws Exception {
        automatic();
        // An open automatic session blocks disconnecting, and both the settings and the grant
        // stay.
        assertEquals("有一个备份正在进行，请稍后重试", error(call("disconnectDirectory", "{}")));
        assertTrue(prefs().contains("tree"));
        assertEquals(1, grants().size());
    }

    @Test
    public void badNameIsRejectedBeforeTheDialog() throws Exception {
        assertEquals("备份文件名无效", error(call("beginManual", "{\"name\":\"Wandering-abc.zip\"}")));
        // The name is checked before any dialog starts, so no activity was launched.
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void automaticBackupNeedsTheGrant() throws Exception {
        assertEquals("无法准备目录备份：请重新授权备份目录", error(beginAutomatic()));
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void wrongTokensLeaveTheSession() throws Exception {
        String token = automatic();
        assertEquals("写入备份失败：备份会话已失效", error(write("other", EMPTY_ZIP)));
        // abort with an unknown token still reports success, but the real session stays open and
        // keeps accepting writes.
        assertTrue(call("abort", "{\"token\":\"other\"}").getBoolean("success"));
        assertTrue(write(token, EMPTY_ZIP).getBoolean("success"));
        assertTrue(new File(folder.getRoot(), NAME + ".partial").isFile());
    }

    @Test
    public void finishRefusesAWrongSizeAndDeletesTheDocument() throws Exception {
        String token = automatic();
        write(token, EMPTY_ZIP);
        // 22 bytes were written. Claiming 21 gives the invalid-size rejection and deletes the
        // partial document.
        assertEquals("备份未通过确认：备份大小无效", error(call("finish", new JSONObject().put("token", token).put("size", 21).toString())));
        assertEquals(0, folder.getRoot().list().length);
        token = beginAutomatic().getJSONObject("data").getString("token");
        write(token, EMPTY_ZIP);
        // Claiming 23, one more than was written, gives the incomplete-write rejection and also
        // deletes the document.
        assertEquals("备份未通过确认：备份写入不完整", error(call("finish", new JSONObject().put("token", token).put("size", 23).toString())));
        assertEquals(0, folder.getRoot().list().length);
        // A failed finish ends the session, so its token no longer works.
        assertEquals("写入备份失败：备份会话已失效", error(write(token, EMPTY_ZIP)));
    }
}
