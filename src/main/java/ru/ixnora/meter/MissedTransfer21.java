/*
 * Background pass over every stored home summary (the "home18." keys) that sends each live watch
 * to a family feedback service. An owner watch reports the overdue reading period, found by
 * latePeriod from the home's submission windows, but only while PlusAccess21.active holds;
 * otherwise it reports an empty period. A reader watch gets back a period marker and raises one
 * notification per new marker. The last notified marker is stored per watch id. Exceptions from
 * parsing or the network are passed up out of poll, so one failure ends the pass for all remaining
 * watches.
 */
package ru.ixnora.meter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MissedTransfer21 {
    /**
     * The object passed as home (the watch, when called from poll) must carry k, meterId and from;
     * only windows whose k and meterId both match it are checked.
     */
    private static String latePeriod(JSONArray windows, JSONObject home, LocalDate today)
            throws JSONException {
        for (int index = 0; windows != null && index < windows.length(); index++) {
            JSONObject window = windows.getJSONObject(index);
            if (!home.getString("k").equals(window.getString("k")) ||
                    !home.getString("meterId").equals(window.getString("meterId"))) continue;

            // Offsets 0, -1 and -2 try the current month first and then the two before it; the
            // first eligible deadline decides the result.
            for (int offset = 0; offset >= -2; offset--) {
                YearMonth currentMonth = YearMonth.from(today).plusMonths(offset);
                int start = window.getInt("startDay");
                int end = window.getInt("endDay");
                // When endDay is less than startDay, the window wraps into the next month: with
                // startDay 25 and endDay 3, the window opened in month M closes on day 3 of M+1.
                YearMonth endMonth = end < start ? currentMonth.plusMonths(1) : currentMonth;
                // endDay is clamped to the month length, so endDay 31 in a 30-day month gives day
                // 30.
                LocalDate deadline = endMonth.atDay(Math.min(endMonth.lengthOfMonth(), end));
                // A deadline counts only if today is 1 to 7 days past it, and it is not earlier
                // than either from or since: with a deadline on day 3, today on day 5 qualifies,
                // but day 11 (8 days late) does not.
                if (!today.isAfter(deadline) || today.isAfter(deadline.plusDays(7)) ||
                        deadline.isBefore(LocalDate.parse(home.getString("from"))) ||
                        deadline.isBefore(LocalDate.parse(window.getString("since")))) continue;

                // periodOffset defaults to 0; YearMonth.toString gives the yyyy-MM form that the
                // server marker check expects.
                String period = currentMonth.plusMonths(window.optInt("periodOffset")).toString();
                JSONArray done = window.getJSONArray("donePeriods");
                for (int saved = 0; saved < done.length(); saved++) {
                    // A period already marked done means nothing is overdue, and no other offset
                    // or window is tried.
                    if (period.equals(done.getString(saved))) return "";
                }
                return period;
            }
        }
        return "";
    }

    static void poll(Context context) throws Exception {
        SharedPreferences prefs = Platform18.prefs(context);
        LocalDate today = LocalDate.now();
        for (String itemKey : prefs.getAll().keySet()) {
            if (!itemKey.startsWith("home18.")) continue;
            JSONObject home = new JSONObject(prefs.getString(itemKey, "{}"));
            JSONArray watches = home.optJSONArray("watches");
            for (int index = 0; watches != null && index < watches.length(); index++) {
                JSONObject watch = watches.getJSONObject(index);
                // A watch is still polled on its until day itself and is skipped from the next day
                // on.
                if (!HouseNotice29.pollNow(home, watch) ||
                        today.isAfter(LocalDate.parse(watch.getString("until")))) continue;
                boolean owner = "owner".equals(watch.getString("role"));
                JSONObject request = new JSONObject()
                        .put("feature", "family19")
                        .put("id", watch.getString("id"))
                        .put("token", watch.getString("token"))
                        .put("op", owner ? "notice-write" : "notice-read");
                if (owner) request.put("period",
                        PlusAccess21.active(context) ? latePeriod(home.optJSONArray("windows"), watch, today) : "");
                JSONObject response = post(request);
                String marker = response.optString("period");
                // A marker is only used when the reply is ok and shaped yyyy-MM with a year from
                // 2000 to 2099.
                if (!owner && response.optBoolean("ok")
                        && marker.matches("20[0-9]{2}-(0[1-9]|1[012])")) {
                    String seenKey = "familyMiss21." + watch.getString("id");
                    // The marker is saved only when notify reports success, so a failed
                    // notification is tried again on the next poll, and the same marker is never
                    // shown twice.
                    if (!marker.equals(prefs.getString(seenKey, "")) && Platform18.notify(context, "supply18",
                            "Срок передачи прошёл", watch.getString("name") + " · " + marker +
                                    ". В журнале владельца нет отметки об отправке.",
                            "entry", seenKey.hashCode())) {
                        prefs.edit().putString(seenKey, marker).apply();
                    }
                }
            }
        }
    }

    private static JSONObject post(JSONObject payload) throws Exception {
        HttpsURLConnection feed = (HttpsURLConnection) new URL("https://meter-feedback.example/updates/moy-dom/feedback")
                .openConnection();
        try {
            // Redirects are refused and a non-200 reply throws, so only a direct answer from this
            // endpoint is parsed.
            feed.setInstanceFollowRedirects(false);
            feed.setConnectTimeout(6000);
            feed.setReadTimeout(6000);
            feed.setRequestMethod("POST");
            feed.setDoOutput(true);
            feed.setRequestProperty("Content-Type", "application/json");
            try (OutputStream stream = feed.getOutputStream()) {
                stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (feed.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("family status");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    feed.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the body is read, so the reply must be single-line JSON.
                return new JSONObject(reader.readLine());
            }
        } finally {
            feed.disconnect();
        }
    }
}
