package ru.ixnora.meter;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading-window notices from the scheduled job: one notice per home, meter and period while
 * today lies inside the meter's reading window.
 */
final class HouseNotice29 {
    private HouseNotice29() {
    }

    static void due(Context context) {
        SharedPreferences prefs = Platform18.prefs(context);
        LocalDate today = LocalDate.now();
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("home18.")) continue;
            // A broken home is skipped so the others still get their notices.
            try {
                String id = key.substring(7);
                JSONObject home = new JSONObject(prefs.getString(key, "{}"));
                JSONArray windows = home.optJSONArray("windows");
                for (int index = 0; windows != null && index < windows.length(); index++) {
                    JSONObject window = windows.getJSONObject(index);
                    String period = openPeriod(window, today);
                    if (period.isEmpty()) continue;
                    String k = window.getString("k");
                    String meterId = window.getString("meterId");
                    String seenKey = "notice29." + id + "." + k + "." + meterId;
                    if (period.equals(prefs.getString(seenKey, ""))) continue;
                    // The mark is kept only once notify delivers, so a blocked notice is tried
                    // again on the next run.
                    if (Platform18.notify(context, "supply18", "Пора передать показания",
                            home.optString("house", id) + " · " + meterId + " · " + period,
                            "delivery/" + id + "/" + k + "/" + meterId + "/" + period, seenKey.hashCode()))
                        prefs.edit().putString(seenKey, period).apply();
                }
            } catch (JSONException | RuntimeException ignored) {
            }
        }
    }

    /**
     * The period whose window holds today, read the way MissedTransfer21.latePeriod reads a
     * window: a window with endDay before startDay ends in the next month, and days past the
     * month's length are clamped. Returns "" when none is open, done, or before since.
     */
    private static String openPeriod(JSONObject window, LocalDate today) throws JSONException {
        for (int offset = 0; offset >= -1; offset--) {
            YearMonth month = YearMonth.from(today).plusMonths(offset);
            int start = window.getInt("startDay");
            int end = window.getInt("endDay");
            YearMonth endMonth = end < start ? month.plusMonths(1) : month;
            LocalDate opens = month.atDay(Math.min(month.lengthOfMonth(), start));
            LocalDate deadline = endMonth.atDay(Math.min(endMonth.lengthOfMonth(), end));
            if (today.isBefore(opens) || today.isAfter(deadline)
                    || deadline.isBefore(LocalDate.parse(window.getString("since")))) continue;
            String period = month.plusMonths(window.optInt("periodOffset")).toString();
            JSONArray done = window.getJSONArray("donePeriods");
            for (int saved = 0; saved < done.length(); saved++) {
                if (period.equals(done.getString(saved))) return "";
            }
            return period;
        }
        return "";
    }

    /** A watch is polled once its "from" date has come; MissedTransfer21 checks "until". */
    static boolean pollNow(JSONObject home, JSONObject watch) throws JSONException {
        return !LocalDate.now().isBefore(LocalDate.parse(watch.getString("from")));
    }
}
