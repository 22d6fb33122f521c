package ru.ixnora.meter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Answers the "v14:" commands that Gate does not handle itself: the quick action kinds and the
 * reading back of the last backup.
 */
final class Weekly {
    private Weekly() {
    }

    static String command(Activity activity, String type, String value) {
        try {
            if (type.matches("v14:enabled-(gas|power|entry|service)")
                    && ("on".equals(value) || "off".equals(value))) {
                // Stored under the key Gate.syncShortcuts reads, then the shortcuts follow.
                Platform18.prefs(activity).edit().putBoolean(type.substring(4), value.equals("on")).apply();
                Gate.syncShortcuts(activity);
                return "ok";
            }
            if (type.startsWith("v14:audit")) return BackupAudit.command(activity, type.substring(4), value);
        } catch (Exception ignored) {
        }
        return "error";
    }

    /** A kind counts as enabled unless its preference is explicitly false, as in Gate. */
    static boolean hasMeters(Context context) {
        SharedPreferences prefs = Platform18.prefs(context);
        for (String kind : new String[]{"gas", "power", "entry"}) {
            if (prefs.getBoolean("enabled-" + kind, true)) return true;
        }
        return false;
    }
}
