/*
 * Runs named commands sent from the web gate against device services: speech, clipboard,
 * notifications, the home widget, saving images to Downloads, camera frame buffers and release
 * checks. Names it does not handle go to other command handlers. Release checks either read a
 * manifest over HTTPS or ask a store helper found by reflection. The result is cached per source
 * in the private preferences for six hours, and a notification is posted only when a higher
 * version code appears. The speech fields are shared between threads, so they are guarded by the
 * class monitor, and release checks are guarded by checkLock.
 */
package ru.ixnora.meter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Система, разрешения, обновления и сохранение файлов.
public final class Platform18 {
    /**
     * Root of the release server; the manifests read by checkVersion and manifestUrl sit under the
     * versioned path below it.
     */
    static final String BASE = "https://updates.example/meter/";
    static final String RELEASE_BASE = BASE + "v2/";
    /**
     * The engine is created lazily by the first speak call. ready becomes true only after init
     * succeeds and the Russian locale is accepted. pendingSpeech holds the latest requested text
     * so the init callback can speak it once the engine is up.
     */
    static TextToSpeech speaker;
    static boolean ready;
    static String pendingSpeech;
    /**
     * Serializes checkVersion, so concurrent callers such as the probe thread cannot fetch and
     * write the cached offer at the same time.
     */
    static final Object checkLock = new Object();

    /**
     * One private preferences file holds the channel, the alert switch, cached offers, check times
     * and synced home data.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("meter-device", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class, the same monitor the init callback takes, so pendingSpeech and
     * ready stay consistent. While the engine is still initializing, a call only replaces
     * pendingSpeech. After a failed init, ready stays false and the engine is kept, so later calls
     * also only update pendingSpeech.
     */
    static synchronized void speak(Context context, String text) {
        pendingSpeech = text;
        if (speaker == null) {
            // Uses the application context so the long-lived static engine does not hold on to the
            // calling activity.
            Context application = context.getApplicationContext();
            speaker = new TextToSpeech(application, status -> {
                synchronized (Platform18.class) {
                    // setLanguage returns a negative code for a missing or unsupported locale, so
                    // ready needs both a successful init and a non-negative language result;
                    // otherwise a short toast is shown instead of speech.
                    ready = status == TextToSpeech.SUCCESS && speaker != null
                            && speaker.setLanguage(new Locale("ru", "RU")) >= 0;
                    if (ready)
                        speaker.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "meter");
                    else Toast.makeText(application,
                            "\u0420\u0443\u0441\u0441\u043a\u043e\u0435 \u043e\u0437\u0432"
                                    + "\u0443\u0447\u0438\u0432\u0430\u043d\u0438\u0435 "
                                    + "\u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f"
                                    + "\u043d\u043e \u0432 \u043d\u0430\u0441\u0442\u0440"
                                    + "\u043e\u0439\u043a\u0430\u0445 \u0441\u0438\u043d"
                                    + "\u0442\u0435\u0437\u0430 \u0440\u0435\u0447\u0438 "
                                    + "Android.", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (ready) speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "meter");
    }

    /**
     * Builds the tap action as an intent with the gate's QUICK action, aimed at Main, carrying id
     * in the meter extra. The request code keeps pending intents of different notifications apart,
     * and FLAG_UPDATE_CURRENT replaces the extra on an existing one with the same code.
     */
    static PendingIntent open(Context context, String id, int requestCode) {
        Intent intent = new Intent(Gate.QUICK)
                .setClassName(context, "ru.ixnora.meter.Main").putExtra("meter", id);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns false without posting when the app's notifications are disabled or the user has set
     * this channel to none, so callers can try again later. true means the notification was handed
     * to the manager.
     */
    static boolean notify(Context context, String channelId, String title,
            String text, String id, int requestCode) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        // Creating a channel that already exists keeps the importance the user chose, which is why
        // the importance is read back right after. The software18 id gets one name and every other
        // id shares the second name.
        manager.createNotificationChannel(new NotificationChannel(channelId,
                channelId.equals("software18")
                        ? "\u041d\u043e\u0432\u044b\u0435 \u0432\u0435\u0440\u0441"
                                + "\u0438\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435"
                                + "\u043d\u0438\u044f"
                        : "\u041f\u043e\u043a\u0430\u0437\u0430\u043d\u0438\u044f "
                                + "\u0438 \u043f\u043e\u0432\u0435\u0440\u043a\u0430",
                NotificationManager.IMPORTANCE_DEFAULT));
        if (manager.getNotificationChannel(channelId).getImportance()
                == NotificationManager.IMPORTANCE_NONE) return false;
        // requestCode doubles as the notification id, so a later notice with the same code
        // replaces the earlier one. VISIBILITY_PRIVATE hides the content on a secure lock screen.
        manager.notify(requestCode, new Notification.Builder(context, channelId)
                .setContentTitle(title).setContentText(text)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(open(context, id, requestCode))
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
        return true;
    }

    /**
     * Returns a short string for the gate: ok, error, unsupported, a value or JSON. Network work
     * runs on a new thread and returns ok at once, then delivers its result later through
     * Community.send under the same command name. Parse and system exceptions propagate to the
     * caller.
     */
    static String command(Gate gate, String name, String data) throws Exception {
        if ("transfer31".equals(name)) return UpdateTransfer31.start(gate.activity, data);
        Activity context = gate.activity;
        SharedPreferences values = prefs(context);
        switch (name) {
            case "plus-state": case "plus-products":
            case "plus-buy": case "plus-restore":
                return PlusAccess21.command(gate, name, data);
            case "emergency19":
                return Recovery19.list(context);
            case "emergencyack19":
                return Recovery19.acknowledge(context, data);
            case "buildidentity25": {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Only the first signer of the current signing certificate set is fingerprinted.
                byte[] certificate = info.signingInfo.getApkContentsSigners()[0]
                        .toByteArray();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
                StringBuilder fingerprint = new StringBuilder();
                // value & 255 maps the signed byte to 0..255, so a byte of -1 prints as ff; the 32
                // digest bytes give 64 hex digits.
                for (byte value : digest)
                    fingerprint.append(String.format(Locale.ROOT, "%02x", value & 255));
                return info.versionName + " (" + info.getLongVersionCode()
                        + ") \u00b7 сертификат SHA-256 " + fingerprint;
            }
            case "installsource19":
                return Recovery19.store(context) ? "rustore" : "direct";
            case "speak":
                // Texts longer than 400 characters are refused before they reach the engine.
                if (data.length() > 400) return "error";
                speak(context, data);
                return "ok";
            case "copy":
                context.getSystemService(ClipboardManager.class).setPrimaryClip(
                        ClipData.newPlainText(
                                "\u041f\u043e\u043a\u0430\u0437\u0430\u043d\u0438\u044f",
                                data));
                return "ok";
            case "channelget":
                return channel(context);
            case "channelset":
                // Only the two known channel names are stored; channel() falls back to stable
                // while nothing is saved.
                if (!data.equals("stable") && !data.equals("beta")) return "error";
                values.edit().putString("stream18", data).apply();
                return "ok";
            case "noticepermission": {
                NotificationManager manager =
                        context.getSystemService(NotificationManager.class);
                return manager.areNotificationsEnabled() ? "granted" : "denied";
            }
            // Alerts count as on until releasealerts switches them off.
            case "releasepref": return !values.getBoolean("releaseAlerts18", true)
                    ? "off" : "on";
            case "releasealerts":
                // Any value other than on turns alerts off. Removing the check time for the
                // current channel makes the next check fetch again instead of waiting out the
                // six-hour cache. schedule then makes sure the periodic jobs exist.
                values.edit().putBoolean("releaseAlerts18", data.equals("on"))
                        .remove("checked18." + channel(context)).apply();
                schedule(context);
                return "ok";
            case "releaseprobe":
                // The probe forces a check even with alerts off. It reports an empty offer as none
                // and a failure as an empty string, so the page can tell the three outcomes apart.
                new Thread(() -> {
                    try {
                        String offer = checkVersion(context, true);
                        Community.send(gate, name, offer.isEmpty() ? "none" : offer);
                    } catch (Exception ignored) { Community.send(gate, name, ""); }
                }).start();
                return "ok";
            case "homesync": {
                JSONObject sync = new JSONObject(data);
                String id = sync.getString("home");
                // The home id becomes part of a preference key, so it must be 1 to 60 letters,
                // digits, underscores or hyphens. The whole payload is limited to 150000
                // characters, checked after it has been parsed.
                if (!id.matches("[a-zA-Z0-9_-]{1,60}") || data.length() > 150000)
                    return "error";
                // The last synced home becomes the active one, and its raw JSON is kept under its
                // own key before the widget is redrawn.
                values.edit().putString("active18", id)
                        .putString("home18." + id, data).apply();
                MeterWidget.refresh(context);
                schedule(context);
                return "ok";
            }
            case "widgetpin": {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Both a launcher without pin support and a request it declines are reported as
                // unsupported.
                if (!manager.isRequestPinAppWidgetSupported()) return "unsupported";
                boolean asked = manager.requestPinAppWidget(
                        new ComponentName(context, MeterWidget.class), null, null);
                return asked ? "ok" : "unsupported";
            }
            case "weather": {
                JSONObject request = new JSONObject(data);
                String station = request.getString("station");
                String month = request.getString("month");
                // station must be 11 uppercase letters or digits and month must have the form
                // YYYY-MM. YearMonth.parse still throws for a month number such as 13, and that
                // exception propagates.
                if (!station.matches("[A-Z0-9]{11}")
                        || !month.matches("[0-9]{4}-[0-9]{2}")) return "error";
                // The query covers the whole month: atEndOfMonth accounts for length and leap
                // years, so a leap-year February ends on day 29.
                YearMonth base = YearMonth.parse(month);
                String url = "https://www.ncei.noaa.gov/access/services/data/v1?"
                        + "dataset=daily-summaries&stations=" + station
                        + "&startDate=" + base.atDay(1).toString()
                        + "&endDate=" + base.atEndOfMonth().toString()
                        + "&dataTypes=TAVG,TMIN,TMAX&units=metric&format=json";
                new Thread(() -> {
                    // Bodies up to 180000 bytes are relayed; any failure sends an empty string
                    // instead.
                    try { Community.send(gate, name, readHttps(url, 180_000)); }
                    catch (Exception ignored) { Community.send(gate, name, ""); }
                }).start();
                return "ok";
            }
            case "savepng": case "savejpeg": {
                // Malformed Base64 throws here, and the 12000000-byte limit applies to the decoded
                // bytes, not to the text.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                if (bytes.length > 12_000_000) return "error";
                ContentValues item = new ContentValues();
                boolean png = name.equals("savepng");
                // The current millisecond time in the name keeps repeated saves from sharing a
                // file name.
                item.put(MediaStore.Downloads.DISPLAY_NAME,
                        (png
                                ? "QR-\u043f\u0440\u0438\u0431\u043e\u0440\u0430-"
                                : "\u041a\u0432\u0438\u0442\u0430\u043d\u0446"
                                        + "\u0438\u044f-")
                        + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
                item.put(MediaStore.Downloads.MIME_TYPE,
                        png ? "image/png" : "image/jpeg");
                // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written;
                // setting it back to 0 publishes the file.
                item.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, item);
                try {
                    try (OutputStream output = resolver.openOutputStream(uri)) {
                        output.write(bytes);
                    }
                    item.clear();
                    item.put(MediaStore.Downloads.IS_PENDING, 0);
                    // Exactly one updated row counts as success. Anything else, or a write error,
                    // deletes the half-written entry and rethrows the exception.
                    if (resolver.update(uri, item, null, null) != 1)
                        throw new IOException();
                } catch (Exception e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return "ok";
            }
            case "cyclearm":
                MeterCamera.armCycle = true;
                return "ok";
            case "cyclecount":
                return String.valueOf(MeterCamera.frames.size());
            case "cycleframe": {
                // A non-numeric index throws NumberFormatException. An index outside the current
                // frame count returns error, and a valid frame comes back as single-line Base64.
                int index = Integer.parseInt(data);
                if (index < 0 || index >= MeterCamera.frames.size()) return "error";
                return Base64.encodeToString(MeterCamera.frames.get(index), Base64.NO_WRAP);
            }
            case "cycleclear":
                MeterCamera.frames.clear();
                return "ok";
            // Every unrecognised name is passed on to AutoCopies.
            default: return AutoCopies.command(gate, name, data);
        }
    }

    public static String channel(Context context) {
        return prefs(context).getString("stream18", "stable");
    }

    public static String manifestUrl(Context context) {
        // Applies the same channel-to-file choice that checkVersion makes for non-store installs.
        return RELEASE_BASE + (channel(context).equals("beta") ? "beta.json" : "latest.json");
    }

    /**
     * Redirects are not followed, so a 3xx response counts as non-200 and throws IOException like
     * any other status. The body is read in 8 KB blocks and decoded as UTF-8. The connection is
     * disconnected in finally on every path.
     */
    static String readHttps(String address, int maxBytes) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException();
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] block = new byte[8192];
                for (int read; (read = input.read(block)) != -1;) {
                    // The limit is checked before each write. With maxBytes 32768, four full
                    // blocks fill it exactly, and any further byte throws.
                    if (output.size() + read > maxBytes) throw new IOException();
                    output.write(block, 0, read);
                }
                return output.toString("UTF-8");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Returns the offer JSON when it names a version code above the installed one, and otherwise
     * an empty string. force skips only the early return taken when alerts are off. The entire
     * check runs while holding checkLock.
     */
    static String checkVersion(Context context, boolean force)
            throws Exception {
        synchronized (checkLock) {
            SharedPreferences values = prefs(context);
        boolean alerts = values.getBoolean("releaseAlerts18", true);
        if (!alerts && !force) return "";
        boolean store = Recovery19.store(context);
        // Store installs cache under the rustore key and others under their channel, so switching
        // channel never reuses another channel's offer.
        String source = store ? "rustore" : channel(context);
        String lastKey = "checked18." + source;
        String offerKey = "offer18." + source;
        long now = System.currentTimeMillis();
        long last = values.getLong(lastKey, 0);
        long installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        String offer = values.getString(offerKey, "");
        // Fetches when nothing has been checked yet, when the clock is now earlier than the last
        // check, or when six hours (21600000 ms) have passed; otherwise the cached offer is
        // reused.
        if (last <= 0 || now < last || now - last >= 6L * 60 * 60 * 1000) {
            if (store) {
                // The store helper is resolved by reflection, and a build without it returns empty
                // without writing the cache.
                try { offer = (String) Class.forName("ru.ixnora.meter.StoreVersions")
                        .getDeclaredMethod("offer", Context.class).invoke(null, context);
                } catch (ClassNotFoundException missingStoreFlavour) { return ""; }
            } else {
                JSONObject manifest = new JSONObject(readHttps(
                        RELEASE_BASE + (source.equals("beta")
                                ? "beta.json" : "latest.json"), 32_768));
                int code = manifest.getInt("code");
                // Rejects the manifest unless it names this package, has a code in 1..999999999, a
                // dotted version of two to four numbers, a sha256 of 43 Base64 characters plus =,
                // and at least one note. A rejection throws before the cache is written, so the
                // next call fetches again.
                if (!"ru.ixnora.meter".equals(manifest.getString("package"))
                        || code <= 0 || code > 999_999_999
                        || !manifest.getString("version").matches("[0-9]+(?:[.][0-9]+){1,3}")
                        || !manifest.getString("sha256").matches("[A-Za-z0-9+/]{43}=")
                        || manifest.getJSONArray("notes").length() == 0) throw new IOException();
                // A valid manifest whose code is not above the installed one caches an empty
                // offer, which still restarts the six-hour timer.
                offer = code > installed ? manifest.toString() : "";
            }
            values.edit().putString(offerKey, offer).putLong(lastKey, now).apply();
        }
        if (offer.isEmpty()) return "";
        JSONObject safeOffer = new JSONObject(offer);
        int availableCode = safeOffer.getInt("code");
        // The code and channel are checked again after reading the cache, because the app may have
        // been updated or the channel changed since the offer was stored.
        if (availableCode <= installed
                || (!store && !source.equals(channel(context)))) return "";
        String noticeKey = store ? "notifiedStoreRelease" : "notifiedRelease18";
        // Notifies only with alerts on and a code higher than the last one notified. The stored
        // code advances only when notify posted, so a blocked notification is tried again on a
        // later check.
        if (values.getBoolean("releaseAlerts18", true)
                && values.getInt(noticeKey, 0) < availableCode) {
            String title = "Доступен Коммунальный Помощник "
                    + safeOffer.getString("version");
            if (notify(context, "software18", title, store
                    ? "Открыть обновление в RuStore"
                    : "Посмотреть изменения и обновить приложение",
                    "updates", 90018))
                values.edit().putInt(noticeKey, availableCode).apply();
        }
        return offer;
        }
    }

    /**
     * Ensures two periodic jobs with fixed ids: one with no network constraint and one that needs
     * any network.
     */
    static void schedule(Context context) {
        scheduleJob(context, 18041, false);
        scheduleJob(context, 18042, true);
    }

    private static void scheduleJob(Context context, int identifier, boolean network) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // A job that is already pending is left alone, so repeated calls do not restart its
            // period.
            if (scheduler == null || scheduler.getPendingJob(identifier) != null) return;
            // setPersisted needs the receive-boot-completed permission; without it the platform
            // throws, and the catch below logs the failure.
            JobInfo.Builder builder = new JobInfo.Builder(identifier,
                    new ComponentName(context, HouseJobs.class))
                    .setPersisted(true).setPeriodic(6L * 60 * 60 * 1000);
            if (network) builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            int result = scheduler.schedule(builder.build());
            if (result != JobScheduler.RESULT_SUCCESS)
                Log.w("MeterJobs", "Scheduling was deferred for job " + identifier);
        } catch (RuntimeException unavailable) {
            Log.w("MeterJobs",
                    "System scheduler unavailable for job " + identifier, unavailable);
        }
    }

    static void due(Context context) {
        HouseNotice29.due(context);
    }
}
