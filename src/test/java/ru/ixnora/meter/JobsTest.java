package ru.ixnora.meter;

import static android.app.Activity.RESULT_OK;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixnora.meter.Page.*;

import android.app.*;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.hardware.camera2.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.MediaStore.Downloads;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.webkit.*;
import android.webkit.WebChromeClient.FileChooserParams;
import android.widget.*;

import java.io.*;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import ru.ixnora.meter.stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static WebView last;
        @RealObject WebView real;

        @Implementation protected void loadUrl(String url) {
            super.loadUrl(url);
            last = real;
        }
    }

    private static void ok(Main m, String message, String value) { assertEquals("ok", prompt(m, message, value)); }
    private static Application app() { return RuntimeEnvironment.getApplication(); }
    private static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
    private static <T> T sys(Class<T> type) { return app().getSystemService(type); }
    private static ContentResolver files() { return app().getContentResolver(); }

    private static byte[] read(Uri uri) throws Exception {
        try (var in = files().openInputStream(uri)) { return in.readAllBytes(); }
    }

    private static ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app())); }

    private static String widget(int id) {
        String shown = "";
        for (int part : new int[]{R.id.widget_title, R.id.widget_reading, R.id.widget_due})
            shown += ((TextView) widgets().getViewFor(id).findViewById(part)).getText() + "|";
        return shown;
    }

    private static void authenticated() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
    }

    private static WebChromeClient chrome(Main m) { return shadowOf(m.web).getWebChromeClient(); }

    private static Intent asked(Main m, String action, int request) {
        var asked = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        assertEquals(request, asked.requestCode);
        return asked.intent;
    }

    private static FileChooserParams params(boolean capture, String... types) {
        return new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private static void runJob() throws Exception {
        var jobs = Robolectric.buildService(HouseJobs.class).create().get();
        jobs.onStartJob(new JobParameters(null, null, 18041, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        for (int i = 0; i < 500 && !shadowOf(jobs).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(jobs).getIsJobFinished());
        assertFalse(shadowOf(jobs).getIsRescheduleNeeded());
    }

    @Test
    public void journalAndWidget() {
        var m = open();
        int id = widgets().createWidget(MeterWidget.class, R.layout.home_widget);
        ok(m, "v14:public-homesync", "{\"home\":\"h1\",\"house\":\"Дом\",\"cost\":\"120 ₽\","
                + "\"last\":\"газ 12\",\"due\":\"до 25.06\"}");
        assertEquals("Дом  120 ₽|газ 12|до 25.06|", widget(id));
        widgets().setRequestPinAppWidgetSupported(true);
        ok(m, "v14:public-widgetpin", "");
    }

    @Test
    public void recovery() throws Exception {
        var m = open();
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        var screen = (ViewGroup) shadowOf(m).getContentView();
        screen.getChildAt(1).performClick();
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2)).setText("123,5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        var page = open();
        var list = new JSONArray(prompt(page, "v14:public-emergency19", ""));
        var reading = list.getJSONObject(0);
        assertEquals(1, list.length());
        assertEquals("gas", reading.getString("k"));
        assertEquals("[123.5]", reading.getJSONArray("values").toString());
        ok(page, "v14:public-emergencyack19", reading.getString("id"));
        assertEquals("[]", prompt(page, "v14:public-emergency19", ""));
    }

    @Test
    public void lock() {
        shadowOf(sys(KeyguardManager.class)).setIsDeviceSecure(true);
        int id = widgets().createWidget(MeterWidget.class, R.layout.home_widget);
        var c = Robolectric.buildActivity(Main.class).setup();
        Main m = c.get();
        ok(m, "v14:lock-on", "");
        authenticated();
        assertEquals("on", prompt(m, "v14:lock-state", ""));
        assertEquals(app().getString(R.string.app_name) + "|Откройте защищённый журнал||", widget(id));
        c.pause();
        assertEquals(View.VISIBLE, Gate.current.cover.getVisibility());
        m.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        c.resume();
        assertEquals("locked", prompt(m, "v14:lock-state", ""));
        authenticated();
        ok(m, "v14:lock-off", "");
        assertEquals("off", prompt(m, "v14:lock-state", ""));
    }

    @Test
    public void quickActions() {
        var c = Robolectric.buildActivity(Main.class).setup();
        Main m = c.get();
        prompt(m, "v14:ready", "");
        c.newIntent(new Intent("ru.ixnora.meter.RECORD").putExtra("meter", "gas"));
        assertEquals("window.openQuickMeter(\"gas\")", script(m));
        c.newIntent(new Intent(ACTION_VIEW, Uri.parse("kompom://meter/abc12345")));
        assertEquals("window.openQR18(\"abc12345\")", script(m));
        var shortcuts = sys(ShortcutManager.class);
        ok(m, "v14:enabled-gas", "off");
        assertEquals(List.of("entry", "power", "service"),
                shortcuts.getDynamicShortcuts().stream().map(ShortcutInfo::getId).sorted().toList());
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        ok(m, "v14:pin", "power");
    }

    @Test
    public void reminder() {
        var m = open();
        var alarms = sys(AlarmManager.class);
        ok(m, "alarm-on", "");
        assertEquals("on", prompt(m, "alarm-state", ""));
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(sys(NotificationManager.class)).getNotification(123));
        ok(m, "alarm-off", "");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void windowNotice() throws Exception {
        ok(open(), "v14:public-homesync", "{\"home\":\"h1\",\"house\":\"Дом\",\"windows\":[{\"k\":\"gas\",\"meterId\":"
                + "\"abc12345\",\"startDay\":1,\"endDay\":31,\"since\":\"2020-01-01\",\"periodOffset\":0,\"donePeriods\":[]}]}");
        var manager = sys(NotificationManager.class);
        runJob();
        var posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("delivery/h1/gas/abc12345/" + YearMonth.now(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("meter"));
        manager.cancelAll();
        runJob();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void buildIdentity() throws Exception {
        var m = open();
        byte[] certificate = {48, 1, 2, 3};
        var info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
        assertEquals("1.0 (1) · сертификат SHA-256 "
                        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate)),
                prompt(m, "v14:public-buildidentity25", ""));
        assertEquals("direct", prompt(m, "v14:public-installsource19", ""));
    }

    @Test
    public void backupAuditRestore() throws Exception {
        var m = open();
        byte[] bytes = {1, 2, 3, -4, 5};
        ok(m, "backup-begin", "Дом 1");
        ok(m, "backup-write", b64(bytes));
        ok(m, "backup-finish", "");
        var asked = asked(m, ACTION_CREATE_DOCUMENT, 103);
        String title = asked.getStringExtra(EXTRA_TITLE);
        assertTrue(title.matches("[^_ ]+_Дом 1_[0-9T-]+[.]mdom"));
        Stubs.install();
        var document = Stubs.newDocument(title);
        shadowOf(m).receiveResult(asked, RESULT_OK, new Intent().setData(document));
        assertEquals("window.receivePublic && window.receivePublic(\"backup\",\"ok\")", script(m));
        var written = read(document);
        assertArrayEquals(bytes, written);
        assertEquals("5", prompt(m, "v14:auditopen", ""));
        assertEquals(b64(bytes), prompt(m, "v14:auditread", "5"));
        ok(m, "v14:auditclose", "");
        Uri[][] chosen = new Uri[1][];
        chrome(m).onShowFileChooser(m.web, files -> chosen[0] = files, params(false, ".mdom", "application/octet-stream"));
        shadowOf(m).receiveResult(asked(m, ACTION_OPEN_DOCUMENT, 102), RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, chosen[0]);
    }

    @Test
    @Config(shadows = Web.class)
    public void tariffs() {
        var m = open();
        ok(m, "check:power", "");
        var remote = shadowOf(Web.last);
        assertTrue(remote.getLastLoadedUrl().startsWith("https://www.mosenergosbyt.ru/"));
        remote.getWebViewClient().onPageFinished(Web.last, remote.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        remote.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"Тарифы\"}");
        assertEquals("window.receivePage('power',{\"title\":\"Тарифы\"})", script(m));
        ok(m, "site:gas", "");
        var site = shadowOf(m).getNextStartedActivity();
        assertEquals(ACTION_VIEW, site.getAction());
        assertEquals("mosoblgaz.ru", site.getData().getHost());
    }

    @Test
    public void photos() throws Exception {
        var m = open();
        byte[] jpeg = {-1, -40, 7};
        prompt(m, "v14:public-cycleclear", "");
        ok(m, "v14:public-cyclearm", "");
        Uri[][] taken = new Uri[1][];
        chrome(m).onShowFileChooser(m.web, files -> taken[0] = files, params(true, "image/*"));
        var asked = asked(m, MediaStore.ACTION_IMAGE_CAPTURE, 101);
        var output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(output.toString().matches("content://ru.ixnora.meter.files/capture_\\d+.jpg"));
        try (OutputStream out = files().openOutputStream(output)) {
            out.write(jpeg);
        }
        shadowOf(m).receiveResult(asked, RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, taken[0]);
        assertEquals("1", prompt(m, "v14:public-cyclecount", ""));
        assertEquals(b64(jpeg), prompt(m, "v14:public-cycleframe", "0"));
        ok(m, "v14:public-cycleclear", "");
        assertEquals("0", prompt(m, "v14:public-cyclecount", ""));
        ok(m, "photo-done", "");
        assertFalse(new File(m.getCacheDir(), output.getLastPathSegment()).exists());
    }

    @Test
    public void shareCopySpeak() throws Exception {
        var m = open();
        String t = "Газ 12";
        ok(m, "share:Газ", t);
        var chooser = shadowOf(m).getNextStartedActivity();
        var send = chooser.getParcelableExtra(EXTRA_INTENT, Intent.class);
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        assertEquals(ACTION_SEND, send.getAction());
        assertEquals("Газ", send.getStringExtra(EXTRA_SUBJECT));
        assertEquals(t, send.getStringExtra(EXTRA_TEXT));
        ok(m, "v14:public-copy", t);
        assertEquals(t, sys(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        Platform18.speaker = null;
        var russian = new Locale("ru", "RU");
        ShadowTextToSpeech.addLanguageAvailability(russian);
        ok(m, "v14:public-speak", t);
        var speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(t, shadowOf(speech).getLastSpokenText());
        assertEquals(russian, shadowOf(speech).getCurrentLanguage());
        var init = shadowOf(speech).getOnInitListener();
        for (var held : init.getClass().getDeclaredFields()) {
            held.setAccessible(true);
            assertFalse(held.get(init) instanceof Activity);
        }
    }

    @Test
    public void saveImages() throws Exception {
        var m = open();
        ok(m, "v14:public-savepng", b64(new byte[]{1, 2}));
        ok(m, "v14:public-savejpeg", b64(new byte[]{3, 4}));
        var saved = new ArrayList<>();
        try (Cursor rows = files().query(Downloads.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "mime_type"}, null, null, null)) {
            while (rows.moveToNext()) saved.add(rows.getString(1) + " "
                    + Arrays.toString(read(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0)))));
        }
        assertEquals(List.of("image/png [1, 2]", "image/jpeg [3, 4]"), saved);
    }

    @Test
    public void torch() {
        var camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        ShadowCameraManager cameras = Shadow.extract(sys(CameraManager.class));
        cameras.addCamera("0", camera);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        var m = open();
        assertEquals("on", prompt(m, "v14:public-torch", "on"));
        assertTrue(cameras.getTorchMode("0"));
        assertEquals("on", prompt(m, "v14:public-torch", "status"));
        assertEquals("off", prompt(m, "v14:public-torch", "off"));
        assertFalse(cameras.getTorchMode("0"));
        m.web.evaluateJavascript("", null);
        m.onRequestPermissionsResult(238, new String[0], new int[0]);
        assertEquals("if(window.refreshTorch23)window.refreshTorch23()", script(m));
    }

    @Test
    public void plus() {
        var m = open();
        assertEquals("{\"store\":false}", prompt(m, "v14:public-plus-state", ""));
        assertEquals("unavailable", prompt(m, "v14:public-plus-buy", ""));
    }

    @Test
    public void dialogsBackClose() {
        var m = open();
        boolean[] confirmed = {false};
        assertTrue(chrome(m).onJsConfirm(m.web, "file:///android_asset/index.html", "Удалить?",
                new JsResult(result -> confirmed[0] = result.getResult())));
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);
        m.onBackPressed();
        assertTrue(m.isFinishing());
        var other = open();
        ok(other, "close", "");
        assertTrue(other.isFinishing());
    }
}
