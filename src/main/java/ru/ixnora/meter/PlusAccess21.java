/*
 * Decides and forwards premium access. A build counts as a store build when the store payment
 * class is present. An entitlement counts as valid from a stored expiry, a wall-clock check time
 * and an elapsed-realtime stamp, which record writes together. Plus commands are sent to the
 * payment class by reflection.
 */
package ru.ixnora.meter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

final class PlusAccess21 {
    /**
     * Looks the class up without initializing it; finding it is enough to mark a store build.
     */
    static boolean storeBuild() {
        try {
            Class.forName("ru.ixnora.meter.StorePayments21", false,
                    PlusAccess21.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException flexible) { return false; }
    }

    /**
     * Valid only if checked within the last 72 hours, not in the wall clock's future, and before
     * expires. The last clause rejects a wall clock set back: if 10 minutes of real time passed
     * but the clock shows 5, then 5 + 2 < 10 fails. A smaller elapsed value means a reboot, and
     * that case passes.
     */
    static boolean active(Context context) {
        SharedPreferences values =
                context.getSharedPreferences("kp-store-rights", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long verified = values.getLong("checked", 0);
        long verifiedElapsed = values.getLong("elapsed", 0);
        long nowElapsed = SystemClock.elapsedRealtime();
        return verified > 0 && now >= verified
                && now - verified <= 72L * 60 * 60 * 1000
                && now < values.getLong("expires", 0)
                && (nowElapsed < verifiedElapsed
                        || now - verified + 2 * 60_000 >= nowElapsed - verifiedElapsed);
    }

    /**
     * commit writes synchronously, so all three values are stored before the method returns.
     */
    static void record(Context context, long expires) {
        context.getSharedPreferences("kp-store-rights", Context.MODE_PRIVATE).edit()
                .putLong("expires", expires)
                .putLong("checked", System.currentTimeMillis())
                .putLong("elapsed", SystemClock.elapsedRealtime()).commit();
    }

    /**
     * plus-state is answered here from the stored rights, and other names go to the payment
     * class's command method. Builds without that class answer unavailable, or store false for
     * plus-state.
     */
    static String command(Gate gate, String name, String data) throws Exception {
        try {
            Class<?> store = Class.forName("ru.ixnora.meter.StorePayments21");
            if (name.equals("plus-state"))
                return new JSONObject().put("store", true)
                        .put("active", active(gate.activity))
                        .put("until", gate.activity.getSharedPreferences(
                                "kp-store-rights", Context.MODE_PRIVATE)
                                .getLong("expires", 0)).toString();
            return (String) store.getDeclaredMethod("command",
                    Gate.class, String.class, String.class).invoke(null, gate, name, data);
        } catch (ClassNotFoundException unavailable) {
            return name.equals("plus-state") ? "{\"store\":false}" : "unavailable";
        }
    }
}
