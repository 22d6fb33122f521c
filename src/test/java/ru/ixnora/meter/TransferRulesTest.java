/*
 * Checks how ApkTransfer31 resumes, restarts, retries and verifies a download. Each fetch hands it
 * scripted HttpURLConnection fakes from a queue and returns either the fetched file's text or the
 * state of the Failure it throws. The fakes log each request's Range header into asked, and the
 * transfer's callbacks log into seen, so a test that fetches again clears both first. Every fetch
 * builds a new transfer over the same cache directory and may first seed its partial file. The
 * last test drives the update offer through the Page helpers open, prompt and script.
 */
package ru.ixnora.meter;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static ru.ixnora.meter.Page.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    /**
     * Expected content of every successful fetch; its SHA-256 is the hash each transfer is built
     * with.
     */
    static final String DATA = "0123456789";
    /**
     * asked gets the Range request header of each response read, null when none was set; seen gets
     * what the transfer reports, with pauses logged as "pause" plus their number.
     */
    List<String> asked = new ArrayList<>(), seen = new ArrayList<>();
    boolean trusted = true;
    ApkTransfer31 t;

    class C extends HttpURLConnection {
        final String[] h;
        final String body;

        C(int code, String body, String... headers) {
            super(null);
            responseCode = code;
            this.body = body;
            h = headers;
        }

        public int getResponseCode() {
            // Logged when the status is read, so each entry is the Range the transfer set for that
            // request.
            asked.add(getRequestProperty("Range"));
            return responseCode;
        }

        public String getHeaderField(String n) {
            // Headers are name, value pairs in one flat array; names match case-sensitively and an
            // unknown name gives null.
            for (int i = 0; i < h.length; i += 2) if (h[i].equals(n)) return h[i + 1];
            return null;
        }

        public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes()); }

        public void connect() { }
        public void disconnect() { }
        public boolean usingProxy() { return false; }
    }

    C part(String range, String body) {
        return new C(206, body, "Content-Range", "bytes " + range);
    }

    static String sha(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes()));
    }

    /**
     * The queue hands out the answers in order, and remove throws once they run out.
     */
    String fetch(String partial, C... answers) throws Exception {
        Deque<C> queue = new ArrayDeque<>(asList(answers));
        t = new ApkTransfer31(getApplication().getCacheDir(), 7, sha(DATA), queue::remove, f -> trusted, seen::add, n -> seen.add("pause" + n));
        if (partial != null) Files.write(t.partial.toPath(), partial.getBytes());
        try {
            return new String(Files.readAllBytes(t.fetch().toPath()));
        } catch (ApkTransfer31.Failure e) {
            return e.state;
        }
    }

    @Test
    public void resumesAndAsksAgainAfterAShort206() throws Exception {
        // The five seeded bytes make the first request bytes=5-; that 206 covers only 5-6 of 10,
        // so the transfer must ask again from 7.
        assertEquals(DATA, fetch("01234", part("5-6/10", "56"), part("7-9/10", "789")));
        assertEquals(asList("bytes=5-", "bytes=7-"), asked);
        assertFalse(t.partial.exists());
    }

    @Test
    public void restartsFromZeroOnlyOnceAfter416() throws Exception {
        C unsat = new C(416, "", "Content-Range", "bytes */10");
        assertEquals(DATA, fetch("01234", unsat, new C(200, DATA)));
        // After the 416 the transfer restarts without a Range header and takes the full 200.
        assertEquals(asList("bytes=5-", null), asked);
        asked.clear();
        t.complete.delete();
        // Here the restart's 200 carries only five of the ten announced bytes, and the next
        // request, again without Range, gets 416; the expected result is the "server" failure
        // rather than a second restart.
        assertEquals("server", fetch("01234", unsat, new C(200, "01234", "Content-Length", "10"), new C(416, "")));
        assertEquals(asList("bytes=5-", null, null), asked);
    }

    @Test
    public void badHashOrIdentityRemovesTheFile() throws Exception {
        // "01234x" does not match the expected hash.
        assertEquals("hash", fetch(null, new C(200, "01234x")));
        assertFalse(t.partial.exists());
        trusted = false;
        assertEquals("identity", fetch(null, new C(200, DATA)));
        assertFalse(t.complete.exists() || t.partial.exists());
    }

    @Test
    public void retriesOnly408And429And5xxThrice() throws Exception {
        for (int code : new int[]{408, 429, 500, 599, 404, 600, 302}) {
            asked.clear();
            seen.clear();
            assertEquals("server", fetch(null, new C(code, ""), new C(code, ""), new C(code, ""), new C(200, DATA)));
            // 599 counts as 5xx but 600 does not, since 600 / 100 is 6; a retried code uses three
            // requests and ends in "server" without reaching the queued 200.
            boolean retried = code == 408 || code == 429 || code / 100 == 5;
            assertEquals(retried ? 3 : 1, asked.size());
            assertEquals(retried, seen.contains("pause2") && !seen.contains("pause3"));
        }
    }

    @Test
    public void startChecksOfferKeepsOneRelease() throws Exception {
        String d = sha(DATA), good = "{\"code\":2,\"sha256\":\"" + d + "\"}";
        Main m = open();
        // Refused offers: a fractional code, a code given as a string, code 0, a hash changed in
        // its last characters, and an offer padded with a 200-character field.
        for (String bad : new String[]{good.replace(":2", ":2.5"), good.replace(":2", ":\"2\""), good.replace(":2", ":0"),
                good.replace(d, d.substring(0, 42) + "B="), good.replace("}", ",\"x\":\"" + "x".repeat(200) + "\"}")})
            assertEquals(bad, "error", prompt(m, "v14:public-transfer31", bad));
        synchronized (UpdateTransfer31.class) {
            assertEquals("ok", prompt(m, "v14:public-transfer31", good));
            m = open();
            assertEquals("ok", prompt(m, "v14:public-transfer31", good));
            assertEquals("window.onUpdateDownload(\"progress:0:0\")", script(m));
            // After the same offer is accepted again on a reopened page and shows progress 0:0, an
            // offer with code 3 is refused.
            assertEquals("error", prompt(m, "v14:public-transfer31", good.replace(":2", ":3")));
        }
        // Waits up to 200 times 50 ms for the progress script to lose its ':' once the lock is
        // released.
        for (int i = 0; i < 200 && script(m).contains(":"); i++) Thread.sleep(50);
    }
}
