/*
 * Checks storage rules. These cover which cache files Main's content URIs serve and in which
 * modes, backup naming and the audit reader's bounds, when AutoCopies copies a due home and what
 * settings a failed copy keeps, and removal of a copy whose read-back differs. They also cover the
 * autofolder limits and busy states, and the temporary readings dialog's checks and cap. Fixtures
 * are written into the app cache and exposed through Main.uri. Folder copies land in FolderStub's
 * directory, which tests list directly.
 */
package ru.ixnora.meter;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixnora.meter.Page.*;

import android.app.*;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.view.ViewGroup;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import ru.ixnora.meter.stubs.FolderStub;
import ru.ixnora.meter.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    Context app = getApplication();

    Uri file(String name) throws Exception {
        // Every fixture holds the five bytes of "hello", which the size column check relies on.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), "hello".getBytes());
        return Main.uri(f);
    }

    @Test
    public void captureFilesServeCapturesAndReadOnlyApks() throws Exception {
        ContentResolver r = app.getContentResolver();
        // A capture_*.jpg in the cache opens for read and write.
        r.openFileDescriptor(file("capture_1.jpg"), "rw").close();
        Uri apk = file("update_1.apk");
        r.openFileDescriptor(apk, "r").close();
        // Refused: a .png capture, a name without the capture_ prefix, a file outside the cache
        // directory, and the apk opened for writing.
        for (Uri bad : new Uri[]{file("capture_1.png"), file("other.jpg"), Main.uri(new File("capture_2.jpg")), apk})
            assertThrows(FileNotFoundException.class, () -> r.openFileDescriptor(bad, bad == apk ? "w" : "r"));
        try (Cursor c = r.query(apk, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // A query returns just the display name and size columns, and the size is the 5 bytes
            // written.
            assertEquals("[_display_name, _size]", java.util.Arrays.toString(c.getColumnNames()));
            assertEquals(5, c.getLong(1));
        }
    }

    @Test
    public void backupNameIsCleanedAndReadsStopAtEnd() throws Exception {
        Main m = open();
        // Before any backup target is chosen, the audit reader answers "error".
        assertEquals("error", prompt(m, "v14:auditopen", ""));
        prompt(m, "backup-begin", "Дом/№1:" + "x".repeat(60));
        prompt(m, "backup-write", "aGVsbG8=");
        prompt(m, "backup-finish", "");
        Intent ask = shadowOf(m).getNextStartedActivityForResult().intent;
        // The slash, "№" and colon are dropped and the name is cut to "Дом1" plus 41 "x". A 16–19
        // character timestamp and .mdom follow.
        assertTrue(ask.getStringExtra(Intent.EXTRA_TITLE).matches(".*_Дом1x{41}_[0-9T-]{16,19}\\.mdom"));
        // The backup is delivered into a writable capture file, which the audit reader then opens.
        shadowOf(m).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(file("capture_b.jpg")));
        // The opened backup's size is 5 bytes.
        assertEquals("5", prompt(m, "v14:auditopen", ""));
        // A read of 49,153 bytes is refused.
        assertEquals("error", prompt(m, "v14:auditread", "49153"));
        // A read of 5 bytes returns the whole backup, base64 encoded.
        assertEquals("aGVsbG8=", prompt(m, "v14:auditread", "5"));
        // Once the end is reached, further reads answer "error".
        assertEquals("error", prompt(m, "v14:auditread", "1"));
    }

    @Test
    public void copyWhenDueAndNewerFailureKeepsSettings() throws Exception {
        long now = System.currentTimeMillis();
        for (String home : new String[]{"due", "recent", "copied"}) {
            // Each home gets a one-byte snapshot. Their configs differ only in last (recent copied
            // an hour ago) and copied (copied matches the snapshot's time).
            File snapshot = new File(AutoCopies.dir(app), home + ".mdom");
            Files.write(snapshot.toPath(), new byte[]{1});
            AutoCopies.save(app, home, new JSONObject().put("enabled", true).put("days", 2).put("keep", 2)
                    .put("tree", "content://none.example/tree/x").put("message", "m")
                    .put("last", home.equals("recent") ? now - 3_600_000 : 0)
                    .put("copied", home.equals("copied") ? snapshot.lastModified() : 0));
        }
        // Only "due" is both past its two days and changed since its last copy. Its copy goes to
        // an unreachable tree and fails.
        AutoCopies.runPending(app);
        JSONObject due = AutoCopies.config(app, "due");
        // The failure replaces the stored message but keeps days, enabled and tree.
        assertNotEquals("m", due.getString("message"));
        assertTrue(due.getInt("days") == 2 && due.getBoolean("enabled") && due.has("tree"));
        // Neither the recent home nor the unchanged one was attempted, so both keep message "m".
        assertEquals("m", AutoCopies.config(app, "recent").getString("message"));
        assertEquals("m", AutoCopies.config(app, "copied").getString("message"));
    }

    /** A folder whose read-back is one byte short of what was written. */
    public static class Shortening extends FolderStub {
        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Opening for read first trims one byte from the file named by the id after its first
            // five characters, so the read-back differs.
            if (mode.equals("r")) try (var file = new RandomAccessFile(new File(folder, id.substring(5)), "rw")) {
                file.setLength(file.length() - 1);
            } catch (IOException e) {
                // openDocument may only throw FileNotFoundException, so a trimming failure is
                // reported as one.
                throw new FileNotFoundException();
            }
            return super.openDocument(id, mode, signal);
        }
    }

    @Test
    public void copyWithOtherBytesReadBackIsRemoved() throws Exception {
        Stubs.install();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderStub.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        // Shortening is registered under FolderStub's authority, so copies to the test folder go
        // through it.
        Robolectric.buildContentProvider(Shortening.class).create(info);
        Files.write(new File(AutoCopies.dir(app), "h.mdom").toPath(), new byte[]{1, 2, 3});
        AutoCopies.save(app, "h", new JSONObject().put("enabled", true).put("days", 1).put("keep", 2)
                .put("tree", Stubs.folder().toString()));
        // Three bytes written and two read back must fail the forced copy.
        assertThrows(IOException.class, () -> AutoCopies.copy(app, "h", true));
        // The mismatching copy is removed, leaving the folder empty.
        assertEquals(0, FolderStub.folder.list().length);
    }

    @Test
    public void autofolderLimitsAndBusy() throws Exception {
        Stubs.install();
        Main m = open();
        String ok = "{\"home\":\"h\",\"days\":30,\"keep\":20,\"password\":\"12345678\"}", a = "v14:public-autofolder";
        // Refused: days 31 or 0, keep 1 or 21, a 7-character password, a home with a dot, and
        // missing fields.
        for (String bad : new String[]{ok.replace("30", "31"), ok.replace("30", "0"), ok.replace("20", "1"), ok.replace("20", "21"),
                ok.replace("8\"", "\""), ok.replace("\"h\"", "\"h.\""), "{\"home\":\"h\"}"})
            assertEquals(bad, "error", prompt(m, a, bad));
        assertEquals("ok", prompt(m, a, ok));
        // While the folder picker is open, a second request answers "busy".
        assertEquals("busy", prompt(m, a, ok));
        // A cancelled picker frees the request.
        m.onActivityResult(318, Activity.RESULT_CANCELED, null);
        assertEquals("ok", prompt(m, a, ok));
        // Flags 3 are the read and write URI grants together.
        m.onActivityResult(318, Activity.RESULT_OK, new Intent().setData(Stubs.folder()).addFlags(3));
        // autobegin returns the stored password, and while that copy is open a second begin
        // answers "busy".
        assertEquals("12345678", prompt(m, "v14:public-autobegin", "h"));
        assertEquals("busy", prompt(m, "v14:public-autobegin", "h"));
        prompt(m, "v14:public-autocancel", "");
    }

    /**
     * Opens the capture dialog, picks the reading kind in the spinner (child 0) and types into the
     * field (child 2). It presses save and reports "bad" when the field shows an error.
     */
    static String save(Button capture, int kind, String text) {
        capture.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((Spinner) form.getChildAt(0)).setSelection(kind);
        EditText in = (EditText) form.getChildAt(2);
        in.setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return in.getError() == null ? "ok" : "bad";
    }

    @Test
    public void temporaryReadingsChecksAndCap() throws Exception {
        Main m = open();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The capture button is the second child of the content view's first child.
        Button capture = (Button) ((ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Kind 0 refuses two numbers, kind 1 refuses four, and kind 2 refuses non-digits.
        assertEquals("bad", save(capture, 0, "1 2"));
        assertEquals("bad", save(capture, 1, "1 2 3 4"));
        assertEquals("bad", save(capture, 2, "12a"));
        assertEquals("ok", save(capture, 1, "1 2 3"));
        // A comma decimal is accepted and stored as 124.56.
        assertEquals("ok", save(capture, 3, "124,560"));
        JSONArray saved = new JSONArray(prompt(m, "v14:public-emergency19", ""));
        assertEquals(2, saved.length());
        assertTrue(saved.toString().contains("[124.56]"));
        String id = saved.getJSONObject(0).getString("id");
        // The acknowledgement id must match in case.
        assertEquals("error", prompt(m, "v14:public-emergencyack19", id.toUpperCase()));
        assertEquals("ok", prompt(m, "v14:public-emergencyack19", id));
        SharedPreferences.Editor more = app.getSharedPreferences("journal-emergency19", 0).edit();
        // 199 filler entries are added, and the journal then lists 200. A further save is refused,
        // so 200 is the cap.
        for (int i = 1; i < 200; i++) more.putString("k" + i, "{}");
        more.commit();
        assertEquals("bad", save(capture, 0, "5"));
        assertEquals(200, new JSONArray(prompt(m, "v14:public-emergency19", "")).length());
    }
}
