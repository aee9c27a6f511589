/*
 * Stores an app-private archive as a JSON snapshot in an AtomicFile plus a folder of images, each
 * named by its SHA-256 hex digest, and exposes both to the web layer as Capacitor plugin calls.
 * Images arrive as ordered Base64 chunks in a .part file that is hashed and renamed when the final
 * chunk lands. commit replaces the snapshot only when the caller's expected generation matches the
 * stored one and every newly referenced image exists, then deletes image files that neither
 * snapshot references. Every plugin method is synchronized, so calls on one instance run one at a
 * time.
 */
package com.velnomex.preview;

import android.util.AtomicFile;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PrivateArchive")
public final class PrivateArchive extends Plugin {
    /**
     * Largest chunk accepted or returned per call (131072 bytes), also used as the hashing buffer
     * size.
     */
    private static final int CHUNK = 128 * 1024;

    /**
     * The archive lives under the no-backup files directory, which Android auto backup skips.
     */
    private File directory() {
        return new File(getContext().getNoBackupFilesDir(), "wandering-v1");
    }

    private File images() throws IOException {
        File dir = new File(directory(), "images");
        // The folder is created on demand, and a failed mkdirs becomes an IOException that the
        // calling method rejects.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建档案目录");
        return dir;
    }

    private AtomicFile snapshotFile() {
        return new AtomicFile(new File(directory(), "snapshot.json"));
    }

    private String readSnapshot() throws IOException {
        AtomicFile file = snapshotFile();
        File main = file.getBaseFile();
        // Returns null only when neither the base file nor AtomicFile's .bak backup exists, so a
        // snapshot left only in the backup is still read.
        if (!main.exists() && !new File(main.getPath() + ".bak").exists()) return null;
        return new String(file.readFully(), StandardCharsets.UTF_8);
    }

    @PluginMethod
    public synchronized void read(PluginCall call) {
        try {
            String value = readSnapshot();
            // A missing archive resolves with JSON null instead of rejecting, which separates an
            // empty archive from an unreadable one.
            call.resolve(new JSObject().put("snapshot", value == null ? JSONObject.NULL : value));
        } catch (Exception error) {
            call.reject("无法读取本地档案", error);
        }
    }

    private static String requireSha256(PluginCall call) throws IOException {
        String sha256 = call.getString("sha256", "");
        // Only 64 lowercase hex characters pass, so the value can serve directly as a file name
        // with no path separators.
        if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("图片校验值无效");
        return sha256;
    }

    @PluginMethod
    public synchronized void hasImage(PluginCall call) {
        try {
            String sha256 = requireSha256(call);
            File file = new File(images(), sha256);
            // A missing size key makes getLong throw, which rejects the call; a length mismatch
            // short-circuits, so the full hash runs only on a file of the right size.
            boolean exists = file.isFile() && file.length() == call.getData().getLong("size");
            if (exists) try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                exists = matchesHash(raf, sha256);
            }
            call.resolve(new JSObject().put("exists", exists));
        } catch (Exception error) {
            call.reject("无法检查本地图片", error);
        }
    }

    @PluginMethod
    public synchronized void readImage(PluginCall call) {
        try (RandomAccessFile raf = new RandomAccessFile(new File(images(), requireSha256(call)), "r")) {
            long offset = call.getData().getLong("offset");
            int count = call.getInt("count", 0);
            // The range must lie inside the file: with a length of 1000 and a count of 200, offset
            // 800 passes and offset 801 is rejected.
            if (offset < 0 || count < 1 || count > CHUNK || offset > raf.length() - count) throw new IOException("图片长度不匹配");
            byte[] data = new byte[count];
            raf.seek(offset);
            raf.readFully(data);
            call.resolve(new JSObject().put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
        } catch (Exception error) {
            call.reject("无法读取本地图片", error);
        }
    }

    @PluginMethod
    public synchronized void writeImage(PluginCall call) {
        try {
            String sha256 = requireSha256(call);
            long size = call.getData().getLong("size");
            long offset = call.getData().getLong("offset");
            File dir = images();
            File temporary = new File(dir, sha256 + ".part");
            byte[] data = Base64.decode(call.getString("data", ""), Base64.NO_WRAP);
            // Each chunk must be 1 to CHUNK bytes and must end at or before size; a 300000-byte
            // image is sent at offsets 0, 131072 and 262144, and the last chunk is 37856 bytes.
            if (offset < 0 || data.length < 1 || data.length > CHUNK || offset > size - data.length) throw new IOException("图片分片不完整");
            // The final chunk is the one that ends exactly at size, e.g. 262144 + 37856 = 300000.
            boolean last = offset + data.length == size;
            try (RandomAccessFile raf = new RandomAccessFile(temporary, "rw")) {
                // Offset 0 restarts the upload and discards any earlier partial data.
                if (offset == 0) raf.setLength(0);
                // Chunks must arrive in order with no gaps or repeats, because the current file
                // length has to equal the offset being written.
                if (raf.length() != offset) throw new IOException("图片分片顺序有误");
                raf.seek(offset);
                raf.write(data);
                if (last) {
                    raf.getFD().sync();
                    if (!matchesHash(raf, sha256)) throw new IOException("图片内容校验失败");
                }
            }
            // A failed hash throws before this point and leaves the .part file in place, so an
            // unverified file never gets the name that hasImage and commit look up.
            if (last && !temporary.renameTo(new File(dir, sha256))) throw new IOException("无法提交图片");
            call.resolve();
        } catch (Exception error) {
            call.reject("无法保存本地图片", error);
        }
    }

    /**
     * Hashes the whole file from position 0, whatever the current file pointer is.
     */
    private static boolean matchesHash(RandomAccessFile raf, String sha256) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] data = new byte[CHUNK];
        raf.seek(0);
        int count;
        while ((count = raf.read(data)) != -1) digest.update(data, 0, count);
        byte[] expected = new byte[32];
        // Each hex pair becomes one byte, e.g. "a0" parses to 160 and casts to -96.
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) Integer.parseInt(sha256.substring(i * 2, i * 2 + 2), 16);
        return MessageDigest.isEqual(expected, digest.digest());
    }

    /**
     * Adds every hash under entry.archive.assets to out; a snapshot without an entry adds nothing.
     * When require is set, each referenced image must exist with its declared size, or the method
     * throws.
     */
    private static void collectImages(JSONObject snapshot, File images, Set<String> out, boolean require) throws Exception {
        JSONObject entry = snapshot.optJSONObject("entry");
        if (entry == null) return;
        JSONArray assets = entry.getJSONObject("archive").getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String sha256 = asset.getString("sha256");
            if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("图片校验值无效");
            File file = new File(images, sha256);
            if (require && (!file.isFile() || file.length() != asset.getLong("size"))) throw new IOException("档案引用的图片缺失或长度不符");
            out.add(sha256);
        }
    }

    @PluginMethod
    public synchronized void commit(PluginCall call) {
        AtomicFile file = snapshotFile();
        FileOutputStream output = null;
        try {
            String current = readSnapshot();
            JSONObject previous = current == null ? new JSONObject() : new JSONObject(current);
            String expected = call.getString("expected", "");
            // With no stored snapshot the generation reads as "", so the first commit must send
            // expected "" and each later commit must send the generation currently stored.
            if (!previous.optString("generation", "").equals(expected)) throw new IOException("档案已变更，请重开应用");
            String snapshot = call.getString("snapshot", "");
            JSONObject next = new JSONObject(snapshot);
            // Requiring a non-empty generation means the next commit always has a generation to
            // match.
            if (next.getInt("version") != 1 || next.getString("generation").isEmpty()) throw new IOException("档案快照无效");
            File images = images();
            Set<String> keep = new HashSet<>();
            // New references are checked strictly, while old ones are only collected so their
            // files survive cleanup.
            collectImages(next, images, keep, true);
            collectImages(previous, images, keep, false);
            output = file.startWrite();
            output.write(snapshot.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
            file.finishWrite(output);
            // Clearing output after finishWrite makes the catch block call failWrite only for an
            // unfinished write.
            output = null;
            if (!snapshot.equals(readSnapshot())) throw new IOException("无法确认档案写入");
            JSONObject oldEntry = previous.optJSONObject("entry");
            JSONObject newEntry = next.optJSONObject("entry");
            // Drop images referenced by neither the old nor the new snapshot once the revision changes
            if (newEntry != null && (oldEntry == null || !newEntry.getString("revision").equals(oldEntry.getString("revision")))) {
                File[] files = images.listFiles();
                // Deletes any file whose name is not a kept hash, which includes leftover .part
                // uploads; if listFiles returns null, cleanup is skipped.
                if (files != null) for (File item : files) if (!keep.contains(item.getName())) item.delete();
            }
            call.resolve();
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            call.reject("无法提交本地档案：" + error.getMessage(), error);
        }
    }
}
