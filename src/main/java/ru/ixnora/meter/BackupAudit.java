/*
 * Builds the names of backup files and lets the page read back the last finished backup in bounded
 * chunks. completed() stores its URI in the "meter-device" preferences, and "auditopen" reopens it
 * and returns its size. Each later command whose value is a byte count returns the next piece as
 * Base64 until "auditclose"; one shared stream serves them all.
 */
package ru.ixnora.meter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class BackupAudit {
    private static InputStream stream;

    public BackupAudit() {
    }

    /**
     * Keeps only letters, digits, spaces, underscores and hyphens, trims, cuts to 45 characters
     * and falls back to a fixed word when empty, then adds a local timestamp to the second, so a
     * time like 12:05:09 becomes 12-05-09 in the name.
     */
    public static String fileName(String home) {
        String name = home == null ? ""
                : home.replaceAll("[^\\p{L}\\p{N} _-]", "").trim();
        if (name.length() > 45) name = name.substring(0, 45);
        if (name.isEmpty()) name = "Дом";
        return "Коммунальный_" + name + "_"
                + LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .replace(':', '-') + ".mdom";
    }

    public static void completed(Activity activity, Uri uri) {
        SharedPreferences preferences = activity.getSharedPreferences(
                "meter-device", Activity.MODE_PRIVATE);
        preferences.edit().putString("last-audit-file", uri.toString()).apply();
    }

    static synchronized String command(Activity activity, String name,
                                       String value) throws Exception {
        if (name.equals("auditclose")) {
            close();
            return "ok";
        }
        if (name.equals("auditopen")) {
            close();
            SharedPreferences preferences = activity.getSharedPreferences(
                    "meter-device", Activity.MODE_PRIVATE);
            // Returns "error" until completed() has stored a URI.
            String raw = preferences.getString("last-audit-file", null);
            if (raw == null) return "error";
            Uri uri = Uri.parse(raw);
            long size = -1;
            // Size comes from OpenableColumns.SIZE; an unknown or zero size gives "error" before
            // any stream opens.
            try (Cursor cursor = activity.getContentResolver().query(uri,
                    new String[] {OpenableColumns.SIZE},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    size = cursor.getLong(0);
                }
            }
            if (size <= 0) return "error";
            stream = activity.getContentResolver().openInputStream(uri);
            if (stream == null) return "error";
            return Long.toString(size);
        }
        // Any other name is a read whose value is a byte count from 1 to 49152. It reads exactly
        // that many bytes and throws if the stream ends early, so the page must not ask for more
        // than the size "auditopen" gave.
        int length = Integer.parseInt(value);
        if (stream == null || length <= 0 || length > 49152) return "error";
        byte[] bytes = new byte[length];
        int done = 0;
        while (done < length) {
            int count = stream.read(bytes, done, length - done);
            if (count <= 0) throw new IOException();
            done += count;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * stream is set to null even when close throws, so "auditopen" can always start over.
     */
    private static void close() throws IOException {
        if (stream == null) return;
        try {
            stream.close();
        } finally {
            stream = null;
        }
    }

}
