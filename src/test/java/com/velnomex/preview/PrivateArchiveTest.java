/*
 * Tests the PrivateArchive plugin, which keeps a JSON snapshot and images under the no-backup
 * files dir. Each image file is named by the lowercase hex SHA-256 of its bytes, so the stored
 * helper can place a file exactly where the plugin looks for it. Snapshots carry version 1, a
 * generation, and an entry with a revision and assets listed by hash and size. commit acts as
 * compare-and-set on the generation: expected must equal the current one, or "" when nothing has
 * been committed. When the revision changes, commit deletes images that neither the new snapshot
 * nor the replaced one references.
 */
package com.velnomex.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnomex.preview.host.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateArchiveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Page page;
    private File images;

    @Before
    public void start() throws Exception {
        page = new Page(folder.getRoot());
        // The image directory that the plugin reads and writes.
        images = new File(page.activity.getNoBackupFilesDir(), "wandering-v1/images");
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("PrivateArchive", method, options.toString());
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters. The plugin rejects uppercase (see
        // badHashesAreRejected).
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** Stores an image as a finished writeImage leaves it. */
    private String stored(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        images.mkdirs();
        Files.write(new File(images, sha256(bytes)).toPath(), bytes);
        return sha256(bytes);
    }

    private static JSONObject snapshot(String generation, String revision, String... hashes) throws Exception {
        JSONArray assets = new JSONArray();
        // Every asset is given size 5, which fits the five-byte strings used in these tests.
        for (String hash : hashes) assets.put(new JSONObject().put("sha256", hash).put("size", 5));
        return new JSONObject().put("version", 1).put("generation", generation)
            .put("entry", new JSONObject().put("revision", revision).put("archive", new JSONObject().put("assets", assets)));
    }

    private JSONObject commit(String expected, JSONObject snapshot) throws Exception {
        // The snapshot goes as JSON text inside a string field, and read hands back that same
        // text.
        return call("commit", new JSONObject().put("expected", expected).put("snapshot", snapshot.toString()));
    }

    @Test
    public void readAnswersNullWithoutArchive() throws Exception {
        // With nothing committed, data.snapshot is JSON null.
        assertTrue(call("read", new JSONObject()).getJSONObject("data").isNull("snapshot"));
    }

    @Test
    public void hasImageFindsTheStoredImageOfThatSize() throws Exception {
        String sha256 = stored("hello");
        assertTrue(call("hasImage", new JSONObject().put("sha256", sha256).put("size", 5)).getJSONObject("data").getBoolean("exists"));
        // The size must match too: the same 5-byte file counts as absent when asked about 4 bytes.
        assertFalse(call("hasImage", new JSONObject().put("sha256", sha256).put("size", 4)).getJSONObject("data").getBoolean("exists"));
    }

    @Test
    public void readImageAnswersTheRange() throws Exception {
        String sha256 = stored("hello");
        // Offset 1 and count 4 of "hello" give "ello", returned as Base64 in data.data.
        JSONObject reply = call("readImage", new JSONObject().put("sha256", sha256).put("offset", 1).put("count", 4));
        assertEquals("ello", new String(Base64.getDecoder().decode(reply.getJSONObject("data").getString("data")), StandardCharsets.UTF_8));
    }

    @Test
    public void writeImageJoinsOrderedChunksUnderTheHash() throws Exception {
        String sha256 = sha256("hello".getBytes(StandardCharsets.UTF_8));
        JSONObject chunk = new JSONObject().put("sha256", sha256).put("size", 5);
        // put changes the same chunk object, so the second call replaces offset and data. This
        // first chunk covers bytes 0 to 2, because the next one starts at 3.
        assertTrue(call("writeImage", chunk.put("offset", 0).put("data", "aGVs")).getBoolean("success"));
        assertTrue(call("writeImage", chunk.put("offset", 3).put("data", "bG8=")).getBoolean("success"));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(images, sha256).toPath()));
        // The file appears under the hash only after the last byte arrives, and no ".part" file is
        // left.
        assertFalse(new File(images, sha256 + ".part").exists());
    }

    @Test
    public void commitReplacesTheSnapshotAndDropsUnreferencedImages() throws Exception {
        String old = stored("hello");
        // The first commit expects "" because there is no archive yet, and it sets generation g1.
        assertTrue(commit("", snapshot("g1", "r1", old)).getBoolean("success"));
        // Stored after the first commit: kept will be referenced by g2, and stray by no snapshot.
        String kept = stored("world"), stray = stored("stray");
        JSONObject next = snapshot("g2", "r2", kept);
        assertTrue(commit("g1", next).getBoolean("success"));
        assertEquals(next.toString(), call("read", new JSONObject()).getJSONObject("data").getString("snapshot"));
        // The revision changed from r1 to r2. old, referenced only by the replaced snapshot,
        // survives, while stray, referenced by neither, is deleted.
        assertTrue(new File(images, kept).exists() && new File(images, old).exists());
        assertFalse(new File(images, stray).exists());
    }

    @Test
    public void sameRevisionKeepsUnreferencedImages() throws Exception {
        assertTrue(commit("", snapshot("g1", "r1")).getBoolean("success"));
        String stray = stored("stray");
        // The generation changes but the revision stays r1, so nothing is pruned.
        assertTrue(commit("g1", snapshot("g2", "r1")).getBoolean("success"));
        assertTrue(new File(images, stray).exists());
    }

    @Test
    public void badHashesAreRejected() throws Exception {
        String upper = sha256(new byte[0]).toUpperCase();
        assertEquals("无法检查本地图片", error(call("hasImage", new JSONObject().put("sha256", upper).put("size", 0))));
        // A path-like value is refused in place of a hash.
        assertEquals("无法读取本地图片", error(call("readImage", new JSONObject().put("sha256", "../snapshot.json").put("offset", 0).put("count", 1))));
    }

    @Test
    public void readImageRefusesRangesOutsideTheFile() throws Exception {
        String sha256 = stored("hello");
        // Offset 3 with count 2 ends exactly at byte 5 and is accepted.
        assertTrue(call("readImage", new JSONObject().put("sha256", sha256).put("offset", 3).put("count", 2)).getBoolean("success"));
        // Refused in turn: {4,2} runs to byte 6, past the end; {-1,1} starts before the file;
        // {0,0} asks for nothing.
        for (int[] range : new int[][] { { 4, 2 }, { -1, 1 }, { 0, 0 } }) {
            assertEquals("无法读取本地图片", error(call("readImage", new JSONObject().put("sha256", sha256).put("offset", range[0]).put("count", range[1]))));
        }
    }

    @Test
    public void writeImageRefusesGapsAndWrongContent() throws Exception {
        String sha256 = sha256("hello".getBytes(StandardCharsets.UTF_8));
        // Starting at offset 3 with nothing written before it is a gap.
        assertEquals("无法保存本地图片", error(call("writeImage", new JSONObject().put("sha256", sha256).put("size", 5).put("offset", 3).put("data", "bG8="))));
        // This data does not hash to sha256, so the finished write is refused.
        assertEquals("无法保存本地图片", error(call("writeImage", new JSONObject().put("sha256", sha256).put("size", 5).put("offset", 0).put("data", "SEVMTE8="))));
        assertFalse(new File(images, sha256).exists());
    }

    @Test
    public void commitRefusesStaleBadOrIncompleteSnapshots() throws Exception {
        String image = stored("hello");
        // A stale expected generation is refused even when no archive exists.
        assertEquals("无法提交本地档案：档案已变更，请重开应用", error(commit("g0", snapshot("g1", "r1"))));
        assertEquals("无法提交本地档案：档案快照无效", error(commit("", snapshot("g1", "r1").put("version", 2))));
        assertEquals("无法提交本地档案：档案快照无效", error(commit("", snapshot("", "r1"))));
        assertEquals("无法提交本地档案：档案引用的图片缺失或长度不符", error(commit("", snapshot("g1", "r1", sha256(new byte[1])))));
        // None of the refused commits stored a snapshot or pruned the unreferenced image.
        assertTrue(call("read", new JSONObject()).getJSONObject("data").isNull("snapshot"));
        assertTrue(new File(images, image).exists());
    }
}
