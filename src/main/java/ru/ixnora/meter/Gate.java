/*
 * Connects one activity and its WebView to an optional journal lock, launcher shortcuts and
 * incoming shortcut or deep-link intents. attach binds a single static current gate to an
 * activity, and the resume, pause, intent and destroy hooks act only when their activity matches
 * it. protect hides the WebView behind a native cover whenever the lock is on and the session is
 * unverified or not resumed. Accepted intents become one pending request, which dispatch hands to
 * page JavaScript only after the page reports ready, the activity is resumed and the lock is
 * passed. command answers string commands from the page and refuses most of them while the lock is
 * unpassed.
 */
package ru.ixnora.meter;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public final class Gate {
    static final String QUICK = "ru.ixnora.meter.RECORD";
    /**
     * The single active gate; destroy clears it, and callbacks compare against it to ignore gates
     * that are no longer active.
     */
    static Gate current;
    /**
     * Held weakly so a finished activity is not kept alive; attach reads it to learn whether
     * onResume already ran before the gate existed.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    final Activity activity;
    final WebView web;
    final SharedPreferences prefs;
    /**
     * At most one queued request, either "qr/<code>" or a quick-meter kind; a newly accepted
     * intent overwrites one that was not yet delivered.
     */
    String pending;
    /**
     * verified is set only by successful authentication and cleared by applicationHidden;
     * prompting blocks overlapping prompts.
     */
    boolean verified, ready, prompting, resumed;
    LinearLayout cover;
    CancellationSignal signal;
    MeterTorch torch;

    Gate(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Private preferences hold the lock flag and the per-kind shortcut switches.
        prefs = activity.getSharedPreferences("meter-device", Activity.MODE_PRIVATE);
    }

    public static void attach(Activity activity, WebView web) {
        current = new Gate(activity, web);
        current.accept(activity.getIntent());
        current.protect();
        syncShortcuts(activity);
        // Replays a resume that happened before attach, so resumed becomes true and the lock
        // prompt or dispatch still happens.
        if (foreground.get() == activity) resume(activity);
    }

    /**
     * Each switch defaults to true, so all four kinds appear until one is turned off; when rate
     * limited the update is skipped, and any runtime failure leaves the existing shortcuts in
     * place.
     */
    static void syncShortcuts(Activity activity) {
        Gate gate = current;
        if (gate == null) return;
        try {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            for (String kind : new String[]{"gas", "power", "entry", "service"}) {
                if (gate.prefs.getBoolean("enabled-" + kind, true)) shortcuts.add(gate.shortcut(kind));
            }
            if (!manager.isRateLimitingActive()) manager.setDynamicShortcuts(shortcuts);
        } catch (RuntimeException ignored) {
        }
    }

    boolean locked() {
        return prefs.getBoolean("journal-lock", false);
    }

    /**
     * The kind doubles as the shortcut id, so a pinned shortcut and a dynamic one share an id; any
     * kind other than entry, service or gas gets the last label.
     */
    ShortcutInfo shortcut(String kind) {
        String label = kind.equals("entry") ? "Внести показания" : kind.equals("service") ? "Вызов службы"
                : kind.equals("gas") ? "Снять газ" : "Снять свет";
        Intent intent = new Intent(QUICK).setClassName(activity, "ru.ixnora.meter.Main").putExtra("meter", kind);
        return new ShortcutInfo.Builder(activity, kind).setShortLabel(label).setLongLabel(label)
                .setIcon(Icon.createWithResource(activity, activity.getApplicationInfo().icon)).setIntent(intent).build();
    }

    void accept(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && "kompom".equals(intent.getData().getScheme()) && "meter".equals(intent.getData().getHost())) {
            String code = intent.getData().getLastPathSegment();
            if (code != null && code.matches("[a-z0-9]{5,100}")) pending = "qr/" + code;
            // Rewriting the Intent object means a later accept of the same object, such as a
            // repeated getIntent, finds nothing to process.
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(null);
            return;
        }
        if (intent != null && QUICK.equals(intent.getAction())) {
            String meter = intent.getStringExtra("meter");
            // Any other value, including null, leaves pending unchanged; the delivery form needs
            // four slash-separated parts ending in four digits, a dash and two digits.
            if ("gas".equals(meter) || "power".equals(meter) || "cold".equals(meter) || "hot".equals(meter)
                    || "entry".equals(meter) || "service".equals(meter)
                    || "updates".equals(meter) || "delivery".equals(meter)
                    || meter != null && meter.matches(
                    "delivery/[a-zA-Z0-9_-]{1,60}/(gas|power|cold|hot)/[a-zA-Z0-9._-]{1,140}/[0-9]{4}-[0-9]{2}"
            )) pending = meter;
            intent.setAction(Intent.ACTION_MAIN);
            intent.removeExtra("meter");
        }
    }

    void dispatch() {
        // If any condition fails the request stays queued and is retried from resume, the ready
        // command or successful authentication.
        if (!ready || pending == null || !resumed || locked() && !verified) return;
        String kind = pending;
        // Cleared before the call so each request is delivered at most once.
        pending = null;
        // JSONObject.quote yields a quoted, escaped JavaScript string literal, so the value
        // reaches the page as one string argument.
        if (kind.startsWith("qr/")) web.evaluateJavascript("window.openQR18(" + JSONObject.quote(kind.substring(3)) + ")", null);
        else web.evaluateJavascript("window.openQuickMeter(" + JSONObject.quote(kind) + ")", null);
    }

    public static void intent(Activity activity, Intent intent) {
        if (current != null && current.activity == activity) {
            current.accept(intent);
            current.dispatch();
        }
    }

    public static void resume(Activity activity) {
        // Recorded even when no gate matches, so a later attach can detect it.
        foreground = new WeakReference<>(activity);
        Gate current = Gate.current;
        if (current == null || current.activity != activity) return;
        current.resumed = true;
        current.protect();
        if (current.locked() && !current.verified) {
            // Posted rather than run inline; by the time it runs, a pause, destroy or finished
            // prompt may have changed state, so the condition is checked again.
            current.web.post(() -> {
                if (current.resumed && current == Gate.current && !current.verified) current.authenticate(false);
            });
        } else current.dispatch();
    }

    public static void pause(Activity activity) {
        if (foreground.get() == activity) foreground.clear();
        if (current == null || current.activity != activity) return;
        current.resumed = false;
        if (current.torch != null) current.torch.leave();
        // Because resumed is now false, protect shows the cover while the app leaves the
        // foreground.
        if (current.locked()) current.protect();
    }

    static void applicationHidden() {
        // Drops verification only when the lock is on, so the next resume prompts again.
        if (current != null && current.locked() && current.verified) {
            current.verified = false;
            current.protect();
        }
    }

    public static void destroy(Activity activity) {
        Gate current = Gate.current;
        if (current == null || current.activity != activity) return;
        if (current.torch != null) current.torch.leave();
        // Cleared before cancelling, so any error callback the cancellation produces sees a stale
        // gate and skips protect and refresh.
        Gate.current = null;
        if (current.signal != null) current.signal.cancel();
    }

    void protect() {
        boolean protect = locked();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.setRecentsScreenshotEnabled(!protect);
        MeterWidget.refresh(activity);
        // Locked, verified and resumed hides the cover; locked and verified but paused shows it;
        // with the lock off the WebView is always visible.
        boolean show = protect && (!verified || !resumed);
        web.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        // The cover is built once, lazily, and afterwards only its visibility changes.
        if (show && cover == null) {
            cover = new LinearLayout(activity);
            cover.setOrientation(LinearLayout.VERTICAL);
            cover.setGravity(Gravity.CENTER);
            boolean dark = InterfaceColors.systemDark(activity);
            cover.setBackgroundColor(dark ? 0xFF101916 : 0xFFF5F5EE);
            // Converts 24 dp to pixels, for example 48 px at density 2.0.
            int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
            cover.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(activity);
            title.setText("Журнал защищён");
            title.setTextSize(23);
            title.setTextColor(dark ? 0xFFF0F5EB : 0xFF172E28);
            title.setAccessibilityHeading(true);
            title.setPadding(0, 0, 0, pad);
            cover.addView(title);
            Button open = new Button(activity);
            open.setText("Открыть журнал");
            open.setOnClickListener(view -> authenticate(false));
            cover.addView(open);
            activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (cover != null) cover.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * With enable true the lock flag is written only on success, so a cancelled or failed prompt
     * leaves the lock off.
     */
    void authenticate(boolean enable) {
        if (prompting || activity.isFinishing() || !resumed) return;
        if (!activity.getSystemService(KeyguardManager.class).isDeviceSecure()) {
            toast("Сначала задайте код блокировки телефона.");
            return;
        }
        try {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle("Коммунальный Помощник").setSubtitle("Подтвердите вход в журнал");
            // From API 30 strong biometrics or the device credential are accepted; earlier
            // versions use the deprecated credential switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                //noinspection deprecation
                builder.setDeviceCredentialAllowed(true);
            }
            // Set before the prompt starts, so the cover button or a posted resume cannot open a
            // second prompt until a callback clears it.
            prompting = true;
            signal = new CancellationSignal();
            builder.build().authenticate(signal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (current != Gate.this) return;
                    prompting = false;
                    verified = true;
                    if (enable) prefs.edit().putBoolean("journal-lock", true).apply();
                    // protect runs first to drop the cover, then dispatch delivers the queued
                    // request now that verified is true, then the page rereads its settings.
                    protect();
                    dispatch();
                    refresh();
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    // Also reached on user cancel; prompting is cleared even for a stale gate, but
                    // only the current one redraws.
                    prompting = false;
                    if (current == Gate.this) {
                        protect();
                        refresh();
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // If building or starting the prompt throws, prompting is reset so later attempts are
            // not blocked.
            prompting = false;
            protect();
            toast("Системная проверка недоступна.");
        }
    }

    void refresh() {
        // The guard makes this a no-op when the page has not defined the function.
        web.evaluateJavascript("window.refreshDeviceSettings && window.refreshDeviceSettings()", null);
    }

    void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Unknown activity or any runtime exception, for example a null value for pin, yields "error";
     * ready and theme work while locked, and every later command answers "locked" until
     * verification.
     */
    public static String command(Activity activity, String type, String value) {
        Gate current = Gate.current;
        if (current == null || current.activity != activity) return "error";
        try {
            if (type.equals("v14:ready")) {
                current.ready = true;
                JournalStartup.ready(activity);
                // dispatch runs on the WebView's queue, after ready is already true.
                current.web.post(() -> {
                    current.dispatch();
                    Platform18.schedule(activity.getApplicationContext());
                });
                return "ok";
            }
            if (type.equals("v14:theme") && ("light".equals(value) || "dark".equals(value))) {
                InterfaceColors.applyBars(activity, "dark".equals(value));
                return "ok";
            }
            if (current.locked() && !current.verified) return "locked";
            if (type.equals("v14:lock-state")) return current.locked() ? "on" : "off";
            if (type.equals("v14:lock-on")) {
                // Returns "ok" at once; the real outcome arrives later through authenticate and
                // refresh.
                current.web.post(() -> current.authenticate(true));
                return "ok";
            }
            if (type.equals("v14:lock-off")) {
                current.prefs.edit().putBoolean("journal-lock", false).apply();
                current.protect();
                return "ok";
            }
            if (type.equals("v14:pin") && (value.equals("gas") || value.equals("power") || value.equals("entry") || value.equals("service"))) {
                ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
                // "unsupported" covers both a launcher without pinning and a refused request.
                return manager.isRequestPinShortcutSupported() && manager.requestPinShortcut(current.shortcut(value), null) ? "ok" : "unsupported";
            }
            // The prefix is 11 characters, so "v14:public-x" passes "x".
            if (type.startsWith("v14:public-")) return Community.command(current, type.substring(11), value);
            // Every other command, including theme or pin with an unaccepted value, goes here with
            // its full type.
            return Weekly.command(activity, type, value);
        } catch (RuntimeException ignored) {
            return "error";
        }
    }
}
