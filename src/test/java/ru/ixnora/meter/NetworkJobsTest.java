/*
 * Drives Main's network and storage jobs the way the page does. Each test installs Stubs, opens
 * Main, completes the ready handshake, then sends v14:public-* prompts through Page and waits for
 * the app's reply. Replies arrive later as JavaScript that the app evaluates, such as
 * receivePublic(name, value) or window.onUpdateDownload(...). So script() keeps running the main
 * looper and reading the WebView's last evaluated script until the expected text shows up. The
 * jobs covered are the release probe, update downloads, the family missed-period notice, a balance
 * lookup, weather rows, automatic copies kept to a limit, and a PDF act saved to Downloads.
 */
package ru.ixnora.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.ixnora.meter.stubs.FolderStub;
import ru.ixnora.meter.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private Main main;

    @Before
    public void start() throws Exception {
        Stubs.install();
        main = Page.open();
        // The handshake is asserted here, so a page that never gets ready fails in setup rather
        // than inside a test body.
        assertEquals("ok", Page.prompt(main, "v14:ready", ""));
    }

    /** Waits (bounded) for the app to evaluate a script containing part in the page. */
    private String script(String part) throws Exception {
        String last = null;
        // The wait is bounded at 400 rounds of 50 ms, about 20 seconds. Each round idles the main
        // looper first so that scripts posted from worker threads get evaluated.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            last = shadowOf(main.web).getLastEvaluatedJavascript();
            // This matches the part anywhere in the last script. An earlier reply with the same
            // text would match too, which is why published() overwrites the last script after
            // taking it.
            if (last != null && last.contains(part)) return last;
            Thread.sleep(50);
        }
        // The failure message carries the last script seen, so a wrong or missing reply can be
        // read straight from the assertion.
        throw new AssertionError("no " + part + " in " + last);
    }

    /** The value of the next receivePublic(name, value). */
    private String published(String name) throws Exception {
        String js = script("receivePublic(" + JSONObject.quote(name));
        main.web.evaluateJavascript("", null); // taken, so a later wait sees only a new one
        // "receivePublic(" is 14 characters, so the substring starts just after the opening
        // parenthesis and drops the closing one. Wrapping it in brackets makes the two arguments a
        // JSON array. For example, receivePublic("weather","[...]") becomes ["weather","[...]"],
        // and index 1 is the value.
        return new JSONArray("[" + js.substring(js.lastIndexOf("receivePublic(") + 14, js.length() - 1) + "]")
                .getString(1);
    }

    /**
     * Asks for the release probe and parses its published value as the offer object that the
     * download tests reuse.
     */
    private JSONObject offer() throws Exception {
        assertEquals("ok", Page.prompt(main, "v14:public-releaseprobe", ""));
        return new JSONObject(published("releaseprobe"));
    }

    @Test
    public void releaseProbeOffersTheNewerBuild() throws Exception {
        JSONObject offer = offer();
        // The stubbed manifest offers build code 2, which the later download names and prompts
        // depend on.
        assertEquals(2, offer.getInt("code"));
        assertEquals("ru.ixnora.meter", offer.getString("package"));
        assertTrue(offer.getJSONArray("notes").length() > 0);
    }

    @Test
    public void transfer31IsReady() throws Exception {
        JSONObject offer = offer();
        // The download request repeats the offer's code and sha256, so the app can match the file
        // it fetches against the offer.
        assertEquals("ok", Page.prompt(main, "v14:public-transfer31", new JSONObject().put("code", offer.getInt("code"))
                .put("sha256", offer.getString("sha256")).toString()));
        script("window.onUpdateDownload(\"ready\")");
        // The verified file's name carries the job marker and the offered code 2.
        assertTrue(main.verifiedUpdate.getName().startsWith("update_r31_2_"));
    }

    @Test
    public void updateDownloadIsReady() throws Exception {
        // The old-style command puts the build code after the colon and passes the expected sha256
        // as the prompt value.
        assertEquals("ok", Page.prompt(main, "update-download:2", offer().getString("sha256")));
        script("window.onUpdateDownload(\"ready\")");
        assertTrue(main.verifiedUpdate.isFile());
    }

    @Test
    public void familyReaderHearsOfTheOwnersMissedPeriod() throws Exception {
        // The deadline is three days ago and becomes the window's endDay, so the window closed
        // without a transfer. When today is in the first three days of a month, the period that
        // was missed is last month.
        LocalDate deadline = LocalDate.now().minusDays(3);
        // The owner sends its late period only with Plus rights: recorded here as the store would.
        PlusAccess21.record(main, System.currentTimeMillis() + 86_400_000L);
        // One watch with id fam-1 is shared by both homes; its id forms the familyMiss21.fam-1 key
        // checked below.
        JSONObject watch = new JSONObject().put("id", "fam-1").put("token", "secret-1").put("name", "Мама")
                .put("k", "gas").put("meterId", "gas01").put("from", "2020-01-01").put("until", "2099-12-31");
        JSONObject window = new JSONObject().put("k", "gas").put("meterId", "gas01").put("startDay", 1)
                .put("endDay", deadline.getDayOfMonth()).put("since", "2020-01-01").put("periodOffset", 0)
                .put("donePeriods", new JSONArray());
        // The owner home carries the window and an owner copy of the watch. The copy is taken
        // before role is set to reader for the second home, so the two entries keep different
        // roles.
        assertEquals("ok", Page.prompt(main, "v14:public-homesync", new JSONObject().put("home", "owner").put("house", "Дом")
                .put("windows", new JSONArray().put(window))
                .put("watches", new JSONArray().put(new JSONObject(watch.toString()).put("role", "owner"))).toString()));
        // The reader home has no windows of its own and learns of the miss only through the shared
        // watch.
        assertEquals("ok", Page.prompt(main, "v14:public-homesync", new JSONObject().put("home", "reader").put("house", "Дача")
                .put("windows", new JSONArray())
                .put("watches", new JSONArray().put(watch.put("role", "reader"))).toString()));
        // Owner and reader are polled in the order of the stored homes, so twice to be sure.
        MissedTransfer21.poll(main);
        MissedTransfer21.poll(main);
        // The recorded miss is the month of the deadline, for example 2024-03 for a deadline of
        // 2024-03-28.
        assertEquals(YearMonth.from(deadline).toString(),
                Platform18.prefs(main).getString("familyMiss21.fam-1", ""));
        // Exactly one notice is posted even though poll ran twice.
        assertEquals(1, shadowOf(main.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void hartiyaBalance() throws Exception {
        // The id is "hartiya-" followed by 32 hex digits, and the reply is published under the
        // same id.
        String id = "hartiya-0123456789abcdef01234567";
        assertEquals("ok", Page.prompt(main, "v14:public-" + id, "1234567"));
        // The stubbed account balance comes back as the string "2500".
        assertEquals("2500", published(id));
    }

    @Test
    public void weatherRows() throws Exception {
        assertEquals("ok", Page.prompt(main, "v14:public-weather", "{\"station\":\"RSM00027612\",\"month\":\"2024-01\"}"));
        JSONArray rows = new JSONArray(published("weather"));
        // The stubbed month yields three rows; the second one's TAVG is "-8.4", read as a string.
        assertEquals(3, rows.length());
        assertEquals("-8.4", rows.getJSONObject(1).getString("TAVG"));
    }

    @Test
    public void automaticCopyIsWritten() throws Exception {
        // Seven days between copies, two copies kept, and the password is returned again by each
        // autobegin.
        assertEquals("ok", Page.prompt(main, "v14:public-autofolder", new JSONObject().put("home", "h1").put("days", 7)
                .put("keep", 2).put("password", "long password").put("name", "Дом").toString()));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The folder picker is started for result with request code 318, and that same code is
        // used to deliver the chosen folder.
        assertEquals(318, picker.requestCode);
        // The result grants read and write on the test folder URI; only after that is the
        // autofolder reply published.
        main.onActivityResult(318, Activity.RESULT_OK, new Intent().setData(Stubs.folder())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals("ok", published("autofolder"));
        // Three forced copies are written, each as one base64 chunk holding "snapshot N", then
        // finished.
        for (int copy = 1; copy <= 3; copy++) {
            assertEquals("long password", Page.prompt(main, "v14:public-autobegin", "h1"));
            assertEquals("ok", Page.prompt(main, "v14:public-autochunk",
                    Base64.encodeToString(("snapshot " + copy).getBytes(), Base64.NO_WRAP)));
            assertEquals("ok", Page.prompt(main, "v14:public-autofinish", "force"));
            assertEquals("ok", published("autofinish"));
        }
        // keep 2: the oldest copy was deleted again.
        File[] copies = FolderStub.folder.listFiles();
        // With keep set to 2, three copies leave two files, and the first one written is gone.
        assertEquals(2, copies.length);
        assertTrue(copies[0].getName().endsWith(".mdom"));
        // The stored file holds the chunk bytes exactly as sent. listFiles order is not fixed, so
        // either remaining copy may come first.
        assertTrue(Files.readString(copies[0].toPath()).matches("snapshot [23]"));
    }

    @Test
    public void actPdfIsWritten() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 8×6 RGB image as JPEG, to be embedded in the act.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        JSONObject image = new JSONObject().put("label", "Счётчик газа").put("jpeg",
                Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        // One text block with a line break and one labelled image make up the act.
        assertEquals("ok", Page.prompt(main, "v14:public-actpdf19", new JSONObject().put("kind", "act")
                .put("text", "Акт передачи показаний\nГаз: 123").put("images", new JSONArray().put(image)).toString()));
        assertEquals("ok", published("actpdf19"));
        try (Cursor rows = main.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            // The last row of the Downloads query is taken as the PDF just written.
            assertTrue(rows.moveToLast());
            Uri pdf = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getString(0));
            try (InputStream in = main.getContentResolver().openInputStream(pdf)) {
                // ISO-8859-1 maps each byte to one char, so binary PDF bytes survive the decoding.
                // The check looks for the %PDF header and a Tj text operator that follows a hex
                // string.
                String text = new String(in.readAllBytes(), "ISO-8859-1");
                assertTrue(text.startsWith("%PDF") && text.contains("> Tj"));
            }
        }
    }
}
