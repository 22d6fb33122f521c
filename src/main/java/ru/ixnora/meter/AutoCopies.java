/*
 * Keeps automatic backup settings for each home as JSON in preferences under "copy18." plus the
 * home, and copies that home's snapshot into a folder the user picked through the system folder
 * picker. The page drives it through command(): "autofolder" checks the settings, seals the
 * password and opens the picker, and result() turns the picked folder into a saved config.
 * "autobegin", "autochunk" and "autofinish" then stream a snapshot into a ".partial" file, rename
 * it to ".mdom" and start copy() on a new thread. copy() writes the file into the folder, reads it
 * back to compare checksums and drops old copies; runPending() runs the same check for every home.
 * The static fields are shared by all calls, and because command(), copy() and failure() are
 * static synchronized methods on one class, a command waits while a copy is running.
 */
package ru.ixnora.meter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoCopies {
    /**
     * Keystore alias of the AES key that seals the passwords; with another alias, key() would make
     * a new key and every stored "sealed" value would fail to decrypt.
     */
    private static final String ALIAS = "kommunal-copy-password-v1";
    /**
     * Request from "autofolder" that waits for the picker; while it is non-null, further
     * "autofolder" calls get "busy", and result() always clears it.
     */
    private static JSONObject pending;
    /**
     * Open ".partial" stream between "autobegin" and "autofinish" or "autocancel"; owner is the
     * home it belongs to, and only one write can be open at a time.
     */
    private static FileOutputStream writing;
    private static String owner;

    /**
     * Allows only 1 to 60 letters, digits, underscores or hyphens, so a home used in file names
     * and preference keys has no slash or dot; "home_1" passes, "../x" and "" fail.
     */
    static boolean house(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,60}");
    }

    /**
     * Called before every file access, so the directory is recreated if it was removed; the result
     * of mkdirs is not checked, so a failure shows up when the file is opened.
     */
    static File dir(Context context) {
        File value = new File(context.getFilesDir(), "snapshots18");
        value.mkdirs();
        return value;
    }

    /**
     * Loads the Android keystore and creates the AES-GCM key the first time; the key is returned
     * by reference and stays inside the keystore, so both lock and unlock depend on the alias
     * existing.
     */
    static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey(ALIAS, null);
    }

    /**
     * The cipher picks a fresh IV on each call, and the result is "IV.ciphertext", each part in
     * Base64 with no line breaks; the ciphertext part also carries the GCM tag.
     */
    static String lock(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")),
                        Base64.NO_WRAP);
    }

    /**
     * Splits at the dot, which Base64 never produces, and uses the first part as the IV with a
     * 128-bit tag; doFinal throws if the text was changed or the key was replaced.
     */
    static String unlock(String value) throws Exception {
        String[] part = value.split("[.]");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(part[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(part[1], Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * Returns "{}" for a home with no settings, so callers see an empty object whose "enabled"
     * reads false.
     */
    static JSONObject config(Context context, String home) throws Exception {
        return new JSONObject(Platform18.prefs(context)
                .getString("copy18." + home, "{}"));
    }

    /**
     * Returns the reply string for the page; "busy" and "error" are replies, while JSON or file
     * errors are thrown to the caller.
     */
    static synchronized String command(Gate gate, String name, String value) throws Exception {
        Activity activity = gate.activity;
        switch (name) {
            case "autostate": {
                if (!house(value)) return "error";
                JSONObject result = config(activity, value);
                // The sealed password, copy list and folder URI stay out of the state sent to the
                // page.
                result.remove("sealed");
                result.remove("files");
                result.remove("tree");
                return result.toString();
            }
            case "autofolder": {
                if (pending != null) return "busy";
                JSONObject request = new JSONObject(value);
                // Days must be 1 to 30, keep must be 2 to 20 copies and the password at least 8
                // characters; a missing key throws instead of returning "error".
                if (!house(request.getString("home"))
                        || request.getInt("days") < 1 || request.getInt("days") > 30
                        || request.getInt("keep") < 2 || request.getInt("keep") > 20
                        || request.getString("password").length() < 8) return "error";
                // The password is kept only encrypted with the keystore key
                request.put("sealed", lock(request.getString("password")));
                // Only the sealed form goes into pending and, through result(), into preferences.
                request.remove("password");
                // 318 is the request code result() waits for; the persistable flag lets result()
                // keep access to the folder after a restart.
                activity.startActivityForResult(new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 318);
                pending = request;
                return "ok";
            }
            case "autooff": {
                if (!house(value)) return "error";
                // Removing "sealed" means "autobegin" can't unlock a password until a folder and
                // password are chosen again; the folder and copy list are kept.
                JSONObject stopped = config(activity, value);
                stopped.put("enabled", false);
                stopped.remove("sealed");
                stopped.put("message", "Автоматические копии выключены");
                save(activity, value, stopped);
                return "ok";
            }
            // The password is decrypted before the stream opens, so if unlock fails, writing stays
            // null and the next "autobegin" is not refused as busy.
            case "autobegin":
                if (writing != null) return "busy";
                if (!house(value)) return "error";
                JSONObject started = config(activity, value);
                if (!started.optBoolean("enabled")) return "error";
                String password = unlock(started.getString("sealed"));
                // Truncates any leftover ".partial" of this home.
                writing = new FileOutputStream(new File(dir(activity), value + ".partial"));
                owner = value;
                return password;
            case "autochunk":
                // The chunk is Base64 text of at most 68000 characters, which decodes to at most
                // 51000 bytes (68000 / 4 × 3).
                if (writing == null || value.length() > 68000) return "error";
                writing.write(Base64.decode(value, Base64.NO_WRAP));
                return "ok";
            case "autocancel":
                // Does nothing when no write is open; otherwise it closes the stream and deletes
                // the half-written file of owner.
                if (writing != null) {
                    writing.close();
                    new File(dir(activity), owner + ".partial").delete();
                    writing = null;
                }
                return "ok";
            case "autofinish": {
                if (writing == null) return "error";
                // Flushing to disk before the atomic rename means an existing ".mdom" is replaced
                // only by a complete file and is never seen half-written.
                writing.getFD().sync();
                writing.close();
                writing = null;
                String home = owner;
                Files.move(new File(dir(activity), home + ".partial").toPath(),
                        new File(dir(activity), home + ".mdom").toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                // The page gets "ok" at once for the rename, and later a second reply under the
                // same name: "ok" if the copy worked or "" if it failed; "force" skips the
                // interval and unchanged-file checks.
                new Thread(() -> {
                    try {
                        copy(activity, home, value.equals("force"));
                        Community.send(gate, name, "ok");
                    } catch (Exception ignored) {
                        failure(activity, home);
                        Community.send(gate, name, "");
                    }
                }).start();
                return "ok";
            }
            default:
                return "error";
        }
    }

    /**
     * commit() writes synchronously, so a copy() or runPending() that reads the config right after
     * sees the new value.
     */
    static void save(Context context, String name, JSONObject value) {
        Platform18.prefs(context).edit().putString("copy18." + name,
                value.toString()).commit();
    }

    /**
     * Called with every activity result; it returns true only for request 318. It takes and clears
     * pending first, so even a cancelled picker frees "autofolder" again.
     */
    static boolean result(Activity activity, int request, int result, Intent data) {
        if (request != 318) return false;
        JSONObject selected = pending;
        pending = null;
        Gate gate = Gate.current;
        // With no current Gate, the selection is dropped but still counts as handled.
        if (gate == null) return true;
        try {
            if (selected == null || result != Activity.RESULT_OK || data == null
                    || data.getData() == null) throw new IOException();
            Uri tree = data.getData();
            // Only the read and write bits of the returned flags are passed on, which is all
            // takePersistableUriPermission accepts.
            activity.getContentResolver().takePersistableUriPermission(tree,
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            JSONObject old = config(activity, selected.getString("home"));
            selected.put("tree", tree.toString()).put("enabled", true)
                    .put("message", "Папка выбрана");
            // The same folder keeps the old copy list, so the cleanup still deletes older copies
            // there; a new folder starts with an empty list. "last" and "copied" are not carried
            // over, so both are 0 and the next scheduled run copies at once.
            if (tree.toString().equals(old.optString("tree"))) {
                selected.put("files", old.optJSONArray("files"));
            }
            save(activity, selected.getString("home"), selected);
            Platform18.schedule(activity);
            Community.send(gate, "autofolder", "ok");
        } catch (Exception ignored) {
            Community.send(gate, "autofolder", "");
        }
        return true;
    }

    /**
     * Changes only the message and keeps the other settings; it swallows its own errors because it
     * is called from catch blocks.
     */
    static synchronized void failure(Context context, String home) {
        try {
            JSONObject value = config(context, home);
            value.put("message", "Копирование не завершено. Проверьте свободное место и доступ к папке.");
            save(context, home, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies only when enabled and the snapshot exists; unless required, it also returns when less
     * than "days" have passed since "last" or the snapshot is not newer than "copied". With days =
     * 7 the interval is 604800000 ms, so a run six days after the last copy does nothing.
     */
    static synchronized void copy(Context context, String home, boolean required)
            throws Exception {
        JSONObject config = config(context, home);
        File source = new File(dir(context), home + ".mdom");
        long now = System.currentTimeMillis();
        if (!config.optBoolean("enabled") || !source.isFile()
                || !required && (now - config.optLong("last")
                < config.getInt("days") * 86400000L
                || source.lastModified() <= config.optLong("copied"))) return;
        ContentResolver resolver = context.getContentResolver();
        Uri tree = Uri.parse(config.getString("tree"));
        // Creates a new file at the root of the picked folder, named by BackupAudit.fileName from
        // the config's "name" or else the home.
        Uri document = DocumentsContract.createDocument(resolver,
                DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree)),
                "application/octet-stream", BackupAudit.fileName(
                        config.optString("name", home)));
        if (document == null) throw new IOException();
        try {
            // One digest covers the bytes sent and the other covers the bytes read back, so a copy
            // that the provider shortened or changed is caught.
            MessageDigest before = MessageDigest.getInstance("SHA-256");
            MessageDigest after = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            try (FileInputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(document)) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    before.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // Read the written copy back and compare checksums
            try (InputStream input = resolver.openInputStream(document)) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    after.update(buffer, 0, read);
                }
            }
            if (!MessageDigest.isEqual(before.digest(), after.digest())) {
                throw new IOException();
            }
            // New copies are appended, so index 0 is always the oldest. The config is saved before
            // the cleanup, so the new copy stays recorded even if a delete fails.
            JSONArray files = config.optJSONArray("files");
            if (files == null) files = new JSONArray();
            files.put(document.toString());
            config.put("files", files).put("last", now).put("copied", source.lastModified())
                    .put("message", "Копия сохранена и проверена · "
                            + LocalDate.now());
            save(context, home, config);
            // Drop the oldest copies; a failed delete just stops the cleanup
            while (files.length() > config.getInt("keep")) {
                // With keep = 3 and four entries, one pass deletes the oldest and saves the
                // shorter list, so the list matches the folder after each step.
                Uri old = Uri.parse(files.getString(0));
                try {
                    if (!DocumentsContract.deleteDocument(resolver, old)) return;
                } catch (Exception ignored) {
                    return;
                }
                files.remove(0);
                save(context, home, config);
            }
        } catch (Exception error) {
            try {
                DocumentsContract.deleteDocument(resolver, document);
            } catch (Exception ignored) {
            }
            throw error;
        }
    }

    /**
     * Visits every "copy18." key and strips those 7 characters to get the home; a failure in one
     * home is recorded and does not stop the others.
     */
    static void runPending(Context context) {
        for (String key : Platform18.prefs(context).getAll().keySet()) {
            if (!key.startsWith("copy18.")) continue;
            String home = key.substring(7);
            try {
                copy(context, home, false);
            } catch (Exception ignored) {
                failure(context, home);
            }
        }
    }

}
