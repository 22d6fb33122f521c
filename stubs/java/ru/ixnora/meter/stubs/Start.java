/*
 * The start (not a test): runs Main under Robolectric, the app's Android host here, with the
 * stand-ins of stubs/, from its launcher intent or from -Dstart.intent ("kompom://meter/<code>" or
 * "meter=<kind>" for a RECORD extra). It plays -Dstart.file, one "message<TAB>value" a line, through
 * Main's own chrome client as the page's prompt() would, lets the app's threads and main looper
 * finish, and prints each reply, every script the app evaluated in the page and every notice posted
 * since the line before. Lines for the system's part:
 *   #job<TAB>N                    run scheduled job N (HouseJobs)
 *   #result<TAB>ok|cancel [what]  answer the last started activity; what is "folder" (the picked
 *                                 folder), "document" (a new document there) or a file path (the
 *                                 camera writes its bytes; a picker returns it)
 *   #unlock<TAB>ok|fail           the system check of the journal lock succeeds or fails
 *   #alarm                        deliver MonthAlarm's alarm
 */
package ru.ixnora.meter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ru.ixnora.meter.HouseJobs;
import ru.ixnora.meter.Main;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Recorder.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Keeps every script evaluated in a WebView, not only the last. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (scripts) {
                scripts.add(script);
            }
        }
    }

    private Main main;
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void play() throws Exception {
        Stubs.install();
        // A phone with a screen lock, so the journal lock can be turned on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        main = Robolectric.buildActivity(Main.class, intent(System.getProperty("start.intent", ""))).setup().get();
        settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
        report();
        for (String line : Files.readAllLines(Path.of(System.getProperty("start.file")))) {
            if (line.isBlank()) continue;
            String[] part = line.split("\t", 2);
            String value = part.length > 1 ? part[1] : "";
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            String reply = part[0].startsWith("#") ? system(part[0], value) : prompt(part[0], value);
            settle(before);
            System.out.println("> " + line.replace('\t', ' '));
            System.out.println("< " + reply);
            report();
        }
    }

    private static Intent intent(String spec) {
        if (spec.startsWith("kompom:")) return new Intent(Intent.ACTION_VIEW, Uri.parse(spec));
        if (spec.startsWith("meter=")) return new Intent("ru.ixnora.meter.RECORD").putExtra("meter", spec.substring(6));
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private String prompt(String message, String value) {
        String[] answer = {null};
        JsPromptResult result = new JsPromptResult(done -> answer[0] = ((JsPromptResult) done).getStringResult());
        shadowOf(main.web).getWebChromeClient().onJsPrompt(main.web, "file:///android_asset/index.html",
                message, value, result);
        return answer[0];
    }

    private String system(String command, String value) throws Exception {
        switch (command) {
            case "#job": {
                HouseJobs job = Robolectric.buildService(HouseJobs.class).create().get();
                job.onStartJob(new JobParameters(null, null, Integer.parseInt(value.trim()), new PersistableBundle(),
                        new Bundle(), null, 0, false, false, false, null, null, null));
                for (long end = System.currentTimeMillis() + 60_000; !shadowOf(job).getIsJobFinished()
                        && System.currentTimeMillis() < end; ) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                }
                return shadowOf(job).getIsJobFinished() ? (shadowOf(job).getIsRescheduleNeeded() ? "retry" : "done")
                        : "running";
            }
            case "#result": {
                ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
                if (started == null) return "no activity waits";
                String[] words = value.trim().split(" ", 2);
                int code = words[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                Intent data = null;
                if (words.length > 1) data = answer(started.intent, words[1]);
                shadowOf(main).receiveResult(started.intent, code, data);
                return started.intent.getAction();
            }
            case "#unlock":
                if (value.trim().equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
                return "answered";
            case "#alarm": {
                ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next == null) return "no alarm set";
                alarms.fireAlarm(next);
                return "delivered";
            }
            default:
                return "unknown system line";
        }
    }

    private Intent answer(Intent request, String what) throws Exception {
        if (what.equals("folder")) return new Intent().setData(Stubs.folder())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (what.equals("document")) return new Intent().setData(Stubs.newDocument(
                request.getStringExtra(Intent.EXTRA_TITLE)));
        File file = new File(what);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (output == null) return new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
        // The camera writes the photo where it was asked to.
        try (OutputStream stream = main.getContentResolver().openOutputStream(output)) {
            stream.write(Files.readAllBytes(file.toPath()));
        }
        return null;
    }

    /** Runs the main looper until the threads that the line started have ended (60 s at most). */
    private static void settle(Set<Thread> before) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!before.contains(thread) && thread.isAlive() && !thread.isDaemon()) busy = true;
            if (!busy) break;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private void report() {
        synchronized (Recorder.scripts) {
            Recorder.scripts.forEach(script -> System.out.println("  js " + script));
            Recorder.scripts.clear();
        }
        for (Notification posted : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (seen.add(posted)) System.out.println("  notice " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
