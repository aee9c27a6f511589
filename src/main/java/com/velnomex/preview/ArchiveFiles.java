/*
 * Lets the web layer write a ZIP backup to storage the user picks, in base64 chunks, and check it
 * before it is accepted. A backup goes either to one document created through the system save
 * dialog (manual) or to a folder granted once and kept in preferences (automatic). Every write
 * follows begin, then writeChunk repeatedly, then finish or abort, tied together by the token of
 * the single WriteSession. The session and selecting fields allow only one picker or backup at a
 * time. The public methods are synchronized so that this state changes under one lock.
 */
package com.velnomex.preview;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

@CapacitorPlugin(name = "ArchiveFiles")
public final class ArchiveFiles extends Plugin {

    /**
     * Preference keys used are "tree", "folder", "autoRevision", "autoName" and "autoTime";
     * disconnectDirectory clears all of them at once.
     */
    private static final String PREFS = "wandering-archive-files";
    private static final String MIME = "application/zip";
    /**
     * The same read and write pair is used to request, take and release grants, so a release
     * covers exactly what was taken.
     */
    private static final int ACCESS = Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * 192 * 1024 = 196608 decoded bytes per chunk; 0xFFFF_FFFE = 4294967294 caps the whole file
     * just under 4 GiB.
     */
    private static final int CHUNK_LIMIT = 192 * 1024;
    private static final long ZIP_LIMIT = 0xFFFF_FFFEL;

    /**
     * Non-null from a successful begin until finish, abort, a failed write or destroy; selecting
     * is true while a system picker is open.
     */
    private WriteSession session;
    private boolean selecting;

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    private Uri tree() {
        String raw = prefs().getString("tree", null);
        return raw == null ? null : Uri.parse(raw);
    }

    /**
     * Only a persisted grant on exactly this tree URI with both read and write counts; a grant
     * with only one of them returns false.
     */
    private boolean hasAccess(Uri tree) {
        if (tree == null) return false;
        for (UriPermission permission : resolver().getPersistedUriPermissions()) {
            if (tree.equals(permission.getUri())
                && permission.isReadPermission()
                && permission.isWritePermission()) return true;
        }
        return false;
    }

    private static Uri rootDocument(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        );
    }

    /**
     * Returns the fallback when the cursor is null, empty, holds a null name, or the query throws.
     */
    private String displayName(Uri uri, String fallback) {
        try (Cursor cursor = resolver().query(
            uri,
            new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
            null,
            null,
            null
        )) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Fall back to the given name when the provider cannot be queried.
        }
        return fallback;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException cause) {
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Only names like "Wandering-abcdefghij.zip" pass (10 to 100 letters, digits or hyphens after
     * the prefix); "Wandering-abc.zip" is rejected.
     */
    private static String filename(PluginCall call) {
        String name = call.getString("name", "");
        if (!name.matches("Wandering-[A-Za-z0-9-]{10,100}\\.zip")) {
            throw new IllegalArgumentException("备份文件名无效");
        }
        return name;
    }

    private static void cancelled(PluginCall call) {
        call.resolve(new JSObject().put("cancelled", true));
    }

    @PluginMethod
    public synchronized void status(PluginCall call) {
        Uri tree = tree();
        SharedPreferences values = prefs();
        call.resolve(new JSObject()
            .put("folder", values.getString("folder", ""))
            .put("configured", tree != null)
            .put("authorized", hasAccess(tree))
            .put("autoRevision", values.getString("autoRevision", ""))
            .put("autoName", values.getString("autoName", ""))
            .put("autoTime", values.getLong("autoTime", 0L)));
    }

    @PluginMethod
    public synchronized void chooseDirectory(PluginCall call) {
        launchPicker(
            call,
            new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(ACCESS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
            "directoryResult"
        );
    }

    /**
     * Sets selecting before launching so a second request is refused until the callback clears it;
     * if the launch throws, the flag is cleared here because no callback will come.
     */
    private void launchPicker(PluginCall call, Intent intent, String completion) {
        if (session != null || selecting) {
            call.reject("有一个备份或文件选择正在进行，请稍后重试");
            return;
        }
        selecting = true;
        try {
            startActivityForResult(call, intent, completion);
        } catch (RuntimeException cause) {
            selecting = false;
            call.reject("无法打开系统文件选择器", cause);
        }
    }

    /**
     * Clears selecting before anything else so that a cancelled or failed pick never leaves later
     * requests blocked.
     */
    @ActivityCallback
    private synchronized void directoryResult(PluginCall call, ActivityResult result) {
        selecting = false;
        if (call == null) return;

        Intent picked = result.getData();
        if (
            result.getResultCode() != android.app.Activity.RESULT_OK
            || picked == null
            || picked.getData() == null
        ) {
            cancelled(call);
            return;
        }

        Uri tree = picked.getData();
        Uri old = tree();
        try {
            // Only the read and write bits the picker actually granted are persisted; hasAccess
            // then confirms both exist.
            resolver().takePersistableUriPermission(tree, picked.getFlags() & ACCESS);
            if (!hasAccess(tree)) {
                throw new IOException("未能获得可持续的读写权限");
            }
            SharedPreferences.Editor editor = prefs()
                .edit()
                .putString("tree", tree.toString())
                .putString(
                    "folder",
                    displayName(rootDocument(tree), "所选目录")
                );
            // A new folder makes the last automatic backup record meaningless, so it is dropped in
            // the same commit.
            if (!tree.equals(old)) {
                editor.remove("autoRevision")
                    .remove("autoName")
                    .remove("autoTime");
            }
            if (!editor.commit()) {
                throw new IOException("无法保存目录设置");
            }
            // The old grant is released only after the new folder is committed, so a failed save
            // leaves the previous setup working.
            if (old != null && !tree.equals(old)) {
                release(old);
            }
            call.resolve();
        } catch (Exception cause) {
            // When the user re-picked the current folder its grant is still in use, so it is kept
            // even on failure.
            if (!tree.equals(old)) {
                release(tree);
            }
            call.reject("目录授权失败：" + cause.getMessage(), cause);
        }
    }

    @PluginMethod
    public synchronized void disconnectDirectory(PluginCall call) {
        if (session != null || selecting) {
            call.reject("有一个备份正在进行，请稍后重试");
            return;
        }
        Uri tree = tree();
        // Preferences are cleared before the grant is released; if the commit fails, the folder
        // stays configured and authorized.
        if (!prefs().edit().clear().commit()) {
            call.reject("无法保存目录设置");
            return;
        }
        if (tree != null) {
            release(tree);
        }
        call.resolve();
    }

    private void release(Uri tree) {
        try {
            resolver().releasePersistableUriPermission(tree, ACCESS);
        } catch (SecurityException ignored) {
            // No persisted grant left to release.
        }
    }

    /**
     * The name is validated before the picker opens; an invalid name throws
     * IllegalArgumentException and is rejected here instead of launching.
     */
    @PluginMethod
    public synchronized void beginManual(PluginCall call) {
        try {
            launchPicker(
                call,
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(MIME)
                    .putExtra(Intent.EXTRA_TITLE, filename(call))
                    .addFlags(ACCESS),
                "manualResult"
            );
        } catch (IllegalArgumentException cause) {
            call.reject(cause.getMessage(), cause);
        }
    }

    @ActivityCallback
    private synchronized void manualResult(PluginCall call, ActivityResult result) {
        selecting = false;
        if (call == null) return;

        Intent picked = result.getData();
        if (
            result.getResultCode() != android.app.Activity.RESULT_OK
            || picked == null
            || picked.getData() == null
        ) {
            cancelled(call);
            return;
        }

        // The picked document becomes the target as is, so finish does no rename for a manual
        // session.
        session = new WriteSession(picked.getData(), filename(call), false);
        call.resolve(new JSObject().put("token", session.token));
    }

    @PluginMethod
    public synchronized void beginAutomatic(PluginCall call) {
        Uri tree = tree();
        try {
            // Both checks throw into the catch below, so every refusal is reported as a rejection
            // with its message.
            if (session != null || selecting) {
                throw new IOException("有一个备份或文件选择正在进行");
            }
            if (!hasAccess(tree)) {
                throw new IOException("请重新授权备份目录");
            }
            String name = filename(call);
            // Data is written under a ".partial" name and renamed in finish only after
            // verification, so an unfinished file never has the final name.
            Uri partial = DocumentsContract.createDocument(
                resolver(),
                rootDocument(tree),
                "application/octet-stream",
                name + ".partial"
            );
            if (partial == null) {
                throw new IOException("无法在目录中创建文件");
            }
            session = new WriteSession(partial, name, true);
            call.resolve(new JSObject().put("token", session.token));
        } catch (Exception cause) {
            call.reject("无法准备目录备份：" + cause.getMessage(), cause);
        }
    }

    /**
     * A missing session or a token that differs from the caller's throws, so a stale client cannot
     * write into a newer backup.
     */
    private WriteSession requireSession(PluginCall call) throws IOException {
        WriteSession current = session;
        if (current == null || !current.token.equals(call.getString("token"))) {
            throw new IOException("备份会话已失效");
        }
        return session;
    }

    @PluginMethod
    public synchronized void writeChunk(PluginCall call) {
        // current stays null until the token matches, so a request with a wrong token is rejected
        // without abandoning the active session.
        WriteSession current = null;
        try {
            current = requireSession(call);
            String encoded = call.getString("data", "");
            // Text longer than 262148 characters is refused before decoding; a full 196608-byte
            // chunk encodes to 262144.
            if (encoded.length() > 262_148) {
                throw new IOException("写入分片过大");
            }
            byte[] chunk = Base64.decode(encoded, Base64.DEFAULT);
            // Empty chunks are refused, and the running total check keeps bytes at or below
            // ZIP_LIMIT after every write.
            if (
                chunk.length == 0
                || chunk.length > CHUNK_LIMIT
                || current.bytes + chunk.length > ZIP_LIMIT
            ) {
                throw new IOException("写入分片大小无效");
            }
            // The stream opens on the first chunk in "w" mode and stays open across calls; later
            // chunks append to it.
            if (current.out == null) {
                OutputStream opened = resolver().openOutputStream(
                    current.uri,
                    "w"
                );
                if (opened == null) {
                    throw new IOException("无法打开备份文件");
                }
                current.out = new BufferedOutputStream(opened);
            }
            current.out.write(chunk);
            current.digest.update(chunk);
            current.bytes += chunk.length;
            call.resolve();
        } catch (Exception cause) {
            if (current != null) abandon();
            call.reject("写入备份失败：" + cause.getMessage(), cause);
        }
    }

    /**
     * Requires at least one written chunk and a byte count equal to the declared size, then reads
     * the document back and compares its SHA-256 with the digest of the bytes sent.
     */
    private void verify(WriteSession written, long expected) throws IOException {
        if (written.out == null || expected != written.bytes) {
            throw new IOException("备份写入不完整");
        }
        // Closing flushes the buffered stream so the read-back sees every byte; out is nulled so
        // abandon does not close it twice.
        written.out.close();
        written.out = null;

        MessageDigest actual = sha256();
        long total = 0;
        try (InputStream input = resolver().openInputStream(written.uri)) {
            if (input == null) throw new IOException("无法重新读取备份");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Stops as soon as more bytes come back than were written instead of hashing the
                // whole file.
                if (total > expected) throw new IOException("备份大小校验失败");
                actual.update(buffer, 0, read);
            }
        }

        if (total != expected || !MessageDigest.isEqual(written.digest.digest(), actual.digest())) {
            throw new IOException("备份内容校验失败");
        }
    }

    @PluginMethod
    public synchronized void finish(PluginCall call) {
        WriteSession current = null;
        try {
            current = requireSession(call);
            // A missing or non-numeric size becomes -1 and fails the check below.
            Object rawSize = call.getData().opt("size");
            double declared = rawSize instanceof Number ? ((Number) rawSize).doubleValue() : -1;
            // 22 bytes is the size of an empty ZIP's end-of-central-directory record; 22.5 fails
            // because it differs from its cast 22.
            if (declared < 22 || declared != (long) declared || declared > ZIP_LIMIT) {
                throw new IOException("备份大小无效");
            }

            verify(current, (long) declared);
            Uri finalUri = current.uri;
            // Automatic backups get their final name here; if renaming fails, the catch deletes
            // the ".partial" document.
            if (current.automatic) {
                finalUri = DocumentsContract.renameDocument(
                    resolver(),
                    current.uri,
                    current.name
                );
                if (finalUri == null) throw new IOException("目录无法完成备份重命名");
            }

            // The session ends before the record is written, so a failed preference commit only
            // sets recorded to false and the verified backup is still reported.
            session = null;
            String shownName = displayName(finalUri, current.name);
            long completedAt = System.currentTimeMillis();
            boolean recorded = !current.automatic
                || prefs()
                    .edit()
                    .putString("autoRevision", call.getString("revision", ""))
                    .putString("autoName", shownName)
                    .putLong("autoTime", completedAt)
                    .commit();

            call.resolve(new JSObject()
                .put("name", shownName)
                .put("time", completedAt)
                .put("recorded", recorded));
        } catch (Exception cause) {
            if (current != null) abandon();
            call.reject("备份未通过确认：" + cause.getMessage(), cause);
        }
    }

    @PluginMethod
    public synchronized void abort(PluginCall call) {
        WriteSession current = session;
        // Only the matching session is dropped; an unknown or stale token still resolves without
        // touching the active session.
        if (current != null && current.token.equals(call.getString("token"))) {
            abandon();
        }
        call.resolve();
    }

    /**
     * Clears the field first so repeated calls do nothing, then closes the stream and deletes the
     * document, including a manually chosen one.
     */
    private void abandon() {
        WriteSession current = session;
        session = null;
        if (current == null) return;
        try {
            if (current.out != null) current.out.close();
        } catch (IOException ignored) {
            // The partial document is deleted below either way.
        }
        try {
            DocumentsContract.deleteDocument(resolver(), current.uri);
        } catch (Exception ignored) {
            // Best-effort removal of the partial document.
        }
    }

    /**
     * A backup in progress when the plugin is destroyed is discarded with its document.
     */
    @Override
    protected synchronized void handleOnDestroy() {
        abandon();
    }

    private static final class WriteSession {
        /**
         * Random per session; clients must send it back with every writeChunk, finish and abort.
         */
        final String token = UUID.randomUUID().toString();
        final Uri uri;
        final String name;
        final boolean automatic;
        /**
         * Hashes the bytes as they are received, for comparison with the read-back in verify.
         */
        final MessageDigest digest = sha256();
        OutputStream out;
        long bytes;

        WriteSession(Uri uri, String name, boolean automatic) {
            this.uri = uri;
            this.name = name;
            this.automatic = automatic;
        }
    }
}
