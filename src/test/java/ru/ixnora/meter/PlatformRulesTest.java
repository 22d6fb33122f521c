/*
 * Checks the rules behind Main. These are release checks in Platform18 (caching, stream choice,
 * one notice per code), the HTTPS reader's size and status limits, manifest validation, and the
 * balance replies. They also cover input limits on public page commands, the Plus rights clock
 * checks, window and family missed-period notices, and the month-end alarm. Tests write
 * SharedPreferences directly to set the state each rule reads, call the rule, then count
 * notifications on the shadow NotificationManager. answer() adds a temporary handler on the test
 * HTTPS server so that one path returns a scripted series of status and body pairs, one per run of
 * a test body.
 */
package ru.ixnora.meter;

import static java.time.temporal.TemporalAdjusters.lastDayOfMonth;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixnora.meter.Page.*;

import android.app.*;
import android.content.*;
import android.os.SystemClock;
import android.util.Base64;

import com.sun.net.httpserver.HttpsServer;

import java.time.*;

import org.json.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import ru.ixnora.meter.stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {
    /**
     * One hour in milliseconds.
     */
    static final long H = 3_600_000;
    /**
     * "hartiya-" plus 31 hex digits. Tests append one more character, so each call gets its own
     * 32-digit id and reply() can find the reply meant for it.
     */
    static final String HEX = "hartiya-0123456789abcdef0123456";
    Context app = getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    ShadowNotificationManager notices = shadowOf(manager);
    SharedPreferences prefs = Platform18.prefs(app);

    /**
     * Stamps the beta check checkedAgo ms in the past and caches a beta offer whose version is
     * code + ".0", for example 5 → "5.0". It then runs the version check.
     */
    String check(long checkedAgo, int code, boolean force) throws Exception {
        prefs.edit().putLong("checked18.beta", System.currentTimeMillis() - checkedAgo)
                .putString("offer18.beta", "{\"code\":" + code + ",\"version\":\"" + code + ".0\"}").commit();
        return Platform18.checkVersion(app, force);
    }

    @Test
    public void releaseCacheAndOneNoticePerCode() throws Exception {
        Servers.start();
        // A fresh stable offer with code 9 is cached too. Since the stream preference is beta, the
        // answers below show beta codes, never 9.
        prefs.edit().putLong("checked18.stable", System.currentTimeMillis()).putString("offer18.stable", "{\"code\":9}")
                .putString("stream18", "beta").commit();
        notices.setNotificationsEnabled(false);
        // 21,000,000 ms is 5 h 50 min, so the cached beta offer still answers, and no notice is
        // counted while notifications are off.
        assertTrue(check(21_000_000, 5, false).contains("5.0"));
        notices.setNotificationsEnabled(true);
        // Once notifications are on, the same code 5 posts its one notice.
        assertTrue(check(0, 5, false).contains("5.0"));
        assertEquals(1, notices.size());
        manager.cancelAll();
        // Asking again for code 5 after the notice was cleared posts nothing; a notice is posted
        // once per code.
        check(0, 5, false);
        assertEquals(0, notices.size());
        // A new code, 6, posts a new notice.
        assertTrue(check(0, 6, false).contains("6.0"));
        assertEquals(1, notices.size());
        manager.cancelAll();
        prefs.edit().putBoolean("releaseAlerts18", false).commit();
        // With release alerts off, an unforced check returns an empty string. A forced one still
        // returns the offer but posts no notice.
        assertEquals("", check(0, 7, false));
        assertTrue(check(0, 7, true).contains("7.0"));
        assertEquals(0, notices.size());
        // A freshly checked cached code 1 gives an empty answer even when forced.
        assertEquals("", check(0, 1, true));
        // At 21,600,000 ms (exactly 6 h), or with a stamp an hour in the future, the answer stops
        // coming from the cache and carries version 1.1.
        assertTrue(check(21_600_000, 1, true).contains("\"1.1\""));
        assertTrue(check(-3_600_000, 1, true).contains("\"1.1\""));
    }

    @Test
    public void readHttpsRefusesLargeBodiesAndOtherStatuses() throws Exception {
        Servers.start();
        String manifest = "https://updates.example/meter/v2/latest.json";
        // Reads the manifest under a 32,768-byte limit, and its UTF-8 size becomes the limit for
        // the next check.
        int size = Platform18.readHttps(manifest, 32_768).getBytes("UTF-8").length;
        // A limit one byte below the body size must throw rather than return a truncated body.
        assertThrows(java.io.IOException.class, () -> Platform18.readHttps(manifest, size - 1));
        // A path the server does not serve must throw.
        assertThrows(java.io.IOException.class, () -> Platform18.readHttps(manifest.replace("latest", "none"), size));
    }

    /** Answers path on the stand-in server with each of answers in turn: status, then body. */
    static void answer(String path, Object[][] answers, ThrowingRunnable each) throws Throwable {
        Servers.start();
        // Servers publishes its running HttpsServer through this system property.
        HttpsServer server = (HttpsServer) System.getProperties().get("stubs.server");
        // The index sits in an array so the handler lambda can advance it.
        int[] next = {0};
        server.createContext(path, x -> {
            Object[] a = answers[next[0]++];
            byte[] body = a[1].toString().getBytes("UTF-8");
            // Every response carries a Location header; it matters for the 302 case, where
            // following it must not happen.
            x.getResponseHeaders().add("Location", "https://pay.hartiya.ru/");
            x.sendResponseHeaders((Integer) a[0], body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        try {
            // The body runs once per scripted answer, so each run is served exactly one pair in
            // order.
            for (Object[] ignored : answers) each.run();
        } finally {
            // The context is removed even when an assertion fails, so later tests reach the
            // server's default handlers again.
            server.removeContext(path);
        }
    }

    @Test
    public void manifestChecksRefuseAnOffer() throws Throwable {
        // A valid manifest. Its sha256 is 43 "A" plus "=", which is 44 base64 characters for 32
        // bytes.
        String good = "{\"package\":\"ru.ixnora.meter\",\"code\":5,\"version\":\"1.2\",\"sha256\":\""
                + "A".repeat(43) + "=\",\"notes\":[\"n\"]}";
        // Each bad entry breaks one field: another package, code 0, a one-part version, a
        // 43-character sha256, empty notes, then a 404 status. The last entry is valid.
        Object[][] bad = {{200, good.replace("ru.ixnora.meter", "ru.other")}, {200, good.replace(":5", ":0")},
                {200, good.replace("1.2", "1")}, {200, good.replace("A=", "=")}, {200, good.replace("\"n\"", "")},
                {404, good}, {200, good}};
        int[] n = {0};
        answer("/meter/v2/latest.json", bad, () -> {
            // Dropping the stable check stamp makes each forced check read the next served
            // manifest.
            prefs.edit().remove("checked18.stable").commit();
            // The first six answers must throw; only the seventh, valid one returns code 5.
            if (++n[0] < bad.length) assertThrows(Exception.class, () -> Platform18.checkVersion(app, true));
            else assertTrue(Platform18.checkVersion(app, true).contains("\"code\":5"));
        });
    }

    @Test
    public void hartiyaIsUnavailableOnOtherStatusLargeBodyOrRedirect() throws Throwable {
        Main m = open();
        int[] n = {0};
        // A 500 status, a 200 body padded past 8,200 characters, and a 302 redirect must each be
        // reported as "unavailable".
        answer("/api/account/get", new Object[][]{{500, "{\"exists\":true,\"amount\":5}"},
                {200, "{\"exists\":true,\"amount\":5,\"x\":\"" + "x".repeat(8200) + "\"}"},
                {302, "{\"exists\":true,\"amount\":5}"}},
                () -> assertEquals("unavailable", reply(m, HEX + n[0]++, "7654321")));
    }

    /**
     * Sends the balance prompt, then waits up to 200 × 50 ms for a reply script naming this id.
     */
    static String reply(Main m, String id, String account) throws Exception {
        prompt(m, "v14:public-" + id, account);
        for (int i = 0; i < 200 && !String.valueOf(script(m)).contains(id); i++) Thread.sleep(50);
        // The greedy ".*,\"" removes everything up to the last "," and the second branch removes
        // the trailing ")". For example, receivePublic("id","no-debt") becomes no-debt.
        return script(m).replaceAll(".*,\"|\"\\)$", "");
    }

    @Test
    public void hartiyaMapsCreditAndUnknownAccount() throws Exception {
        Servers.start();
        Main m = open();
        // The three stubbed accounts map to "no-debt", "0" and "missing".
        assertEquals("no-debt", reply(m, HEX + "1", "7654321"));
        assertEquals("0", reply(m, HEX + "2", "100200300"));
        assertEquals("missing", reply(m, HEX + "3", "1111111"));
    }

    @Test
    public void pageCommandsRefuseBadInput() {
        Main m = open();
        // Camera frames are cleared, so cycleframe is tested with no frames present.
        MeterCamera.frames.clear();
        // Each pair is refused with "error". They are a home with a slash, a 61-character home, a
        // 150,000-character payload, a lowercase station, month 13, frame counts 0 and -1,
        // accounts of 5 and 21 digits, and a PNG of 12,000,001 bytes.
        for (String[] c : new String[][]{{"homesync", "{\"home\":\"a/b\"}"}, {"homesync", "{\"home\":\"" + "a".repeat(61) + "\"}"},
                {"homesync", "{\"home\":\"a\",\"x\":\"" + "x".repeat(150000) + "\"}"},
                {"weather", "{\"station\":\"usw00094728\",\"month\":\"2024-01\"}"},
                {"weather", "{\"station\":\"USW00094728\",\"month\":\"2024-13\"}"},
                {"cycleframe", "0"}, {"cycleframe", "-1"}, {HEX + "0", "12345"}, {HEX + "0", "1".repeat(21)},
                {"savepng", Base64.encodeToString(new byte[12_000_001], Base64.NO_WRAP)}})
            assertEquals(c[0], "error", prompt(m, "v14:public-" + c[0], c[1]));
        // A 60-character home is accepted, which makes 61 the first length refused.
        assertEquals("ok", prompt(m, "v14:public-homesync", "{\"home\":\"" + "a".repeat(60) + "\"}"));
        // Only the accepted home was stored; none of the refused commands left a home18 key.
        assertEquals(1, prefs.getAll().keySet().stream().filter(k -> k.startsWith("home18.")).count());
    }

    /**
     * Writes the rights store's last check (wall clock, ago ms back), its elapsed-realtime stamp
     * (elapsedAgo ms back) and the expiry (expiresIn ms ahead), then asks PlusAccess21.active.
     */
    boolean plus(long ago, long elapsedAgo, long expiresIn) {
        long now = System.currentTimeMillis();
        app.getSharedPreferences("kp-store-rights", 0).edit().putLong("checked", now - ago)
                .putLong("elapsed", SystemClock.elapsedRealtime() - elapsedAgo).putLong("expires", now + expiresIn).commit();
        return PlusAccess21.active(app);
    }

    @Test
    public void plusNeedsA72HourCheckAndSaneClocks() {
        // A check 71 h old is still honoured.
        assertTrue(plus(71 * H, 71 * H, H));
        // The two clocks may disagree by a minute.
        assertTrue(plus(H, H + 60_000, H));
        // An elapsed stamp an hour ahead of the current elapsed realtime is still accepted.
        assertTrue(plus(H, -H, H));
        // Past 72 h the rights lapse, even with 99 h left before expiry.
        assertFalse(plus(73 * H, 73 * H, 99 * H));
        // Expiry 1 ms in the past ends the rights.
        assertFalse(plus(H, H, -1));
        // A check stamped in the future is refused.
        assertFalse(plus(-H, -H, H));
        // Wall clock says 1 h but elapsed realtime says 10 h; a gap that large is refused.
        assertFalse(plus(H, 10 * H, H));
    }

    /**
     * Builds one transfer window whose meterId is the kind plus "1", for example gas → gas1.
     */
    static String window(Object k, Object start, Object end, Object since, Object done) {
        return "{\"k\":\"" + k + "\",\"meterId\":\"" + k + "1\",\"startDay\":" + start + ",\"endDay\":" + end
                + ",\"since\":\"" + since + "\",\"donePeriods\":[" + done + "]}";
    }

    @Test
    public void windowNoticeOnlyInOpenPeriodsWhenDelivered() {
        String period = YearMonth.now().toString(), old = "2000-01-01";
        // today % 28 + 1 never equals today (for example 28 → 1, 31 → 4), so the cold window is
        // closed today.
        int other = LocalDate.now().getDayOfMonth() % 28 + 1;
        // Of the four windows only gas is open, undone and started. Hot is already done for this
        // period, cold is closed, and power only starts in 2999.
        prefs.edit().putString("home18.h1", "{\"house\":\"H\",\"windows\":[" + window("gas", 1, 31, old, "")
                + "," + window("hot", 1, 31, old, "\"" + period + "\"") + "," + window("cold", other, other, old, "")
                + "," + window("power", 1, 31, "2999-01-01", "") + "]}").commit();
        // A run with notifications off must not use up the gas notice, so the run after enabling
        // posts exactly one.
        notices.setNotificationsEnabled(false);
        Platform18.due(app);
        notices.setNotificationsEnabled(true);
        Platform18.due(app);
        assertEquals(1, notices.size());
    }

    @Test
    public void familyNoticeOncePerLatePeriod() throws Exception {
        Servers.start();
        // Both dates are moved back to day 28 or earlier so they exist as an endDay in any month.
        LocalDate today = LocalDate.now(), late = today.minusDays(1), old = today.minusDays(8);
        while (late.getDayOfMonth() > 28) late = late.minusDays(1);
        while (old.getDayOfMonth() > 28) old = old.minusDays(1);
        // The nanoTime id keeps familyMiss21 keys from earlier runs from matching.
        String id = "rules" + System.nanoTime(), y = "2000-01-01", t = today.toString(), p = YearMonth.from(late) + "";
        int d = late.getDayOfMonth();
        // Columns are kind, startDay, endDay, the watch's from, the window's since, and the done
        // periods. The cases are: a is late since yesterday; b starts on day 29; c closes today; d
        // closed 8 days ago; e has a watch starting today; f has a window starting today; g is
        // already done.
        Object[][] cases = {{"a", 1, d, y, y, ""}, {"b", 29, d, y, y, ""}, {"c", 1, today.getDayOfMonth(), y, y, ""},
                {"d", 1, old.getDayOfMonth(), y, y, ""}, {"e", 1, d, t, y, ""}, {"f", 1, d, y, t, ""}, {"g", 1, d, y, y, "\"" + p + "\""}};
        JSONArray windows = new JSONArray(), watches = new JSONArray();
        for (Object[] c : cases) {
            windows.put(new JSONObject(window(c[0], c[1], c[2], c[4], c[5])));
            JSONObject w = new JSONObject(window(c[0], 1, 1, y, "")).put("id", id + c[0]).put("token", "t").put("from", c[3]).put("until", "2999-01-01").put("name", "N");
            // Each watch is stored twice with one id, as an owner copy and a reader copy.
            watches.put(new JSONObject(w.toString()).put("role", "owner")).put(w.put("role", "reader"));
        }
        prefs.edit().putString("home18.f", new JSONObject().put("windows", windows).put("watches", watches).toString()).commit();
        // Without Plus rights nothing is posted.
        MissedTransfer21.poll(app);
        assertEquals(0, notices.size());
        plus(H, H, H);
        notices.setNotificationsEnabled(false);
        MissedTransfer21.poll(app);
        notices.setNotificationsEnabled(true);
        MissedTransfer21.poll(app);
        for (Object[] c : cases)
            assertEquals("a".equals(c[0]) ? p : "b".equals(c[0]) ? YearMonth.from(late).minusMonths(1) + "" : "",
                    prefs.getString("familyMiss21." + id + c[0], ""));
        // Two notices, one each for a and b, after the run with notifications off.
        assertEquals(2, notices.size());
        manager.cancelAll();
        // Polling again posts nothing, so each late period is reported once.
        MissedTransfer21.poll(app);
        assertEquals(0, notices.size());
    }

    @Test
    public void monthAlarmIsAt18OnTheLastDayAndStopsWhenOff() {
        Main m = open();
        prompt(m, "alarm-on", "");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The expected trigger is 18:00 local time on the last day of this month.
        ZonedDateTime next = LocalDate.now().with(lastDayOfMonth()).atTime(18, 0).atZone(ZoneId.systemDefault());
        // If that moment has passed, plusDays(1) moves to the next month and lastDayOfMonth picks
        // its last day.
        if (!next.isAfter(ZonedDateTime.now())) next = next.plusDays(1).with(lastDayOfMonth());
        assertEquals(next.toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm().triggerAtTime);
        prompt(m, "alarm-off", "");
        // The alarm delivered after alarm-off posts no notice.
        new MonthAlarm().onReceive(app, new Intent(MonthAlarm.ACTION));
        assertEquals(0, notices.size());
    }
}
