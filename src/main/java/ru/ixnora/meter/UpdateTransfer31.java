/*
 * Runs at most one background APK download at a time, described by a short JSON announcement
 * carrying a version code and a SHA-256 digest. start validates the announcement, then either
 * starts a new Session thread or reattaches a running session with the same announcement to a new
 * activity and replays its last event. Session hands the transfer to ApkTransfer31 and sends
 * progress through emit and the final state through finished, both via UpdateJob.notifyUi. active
 * and owner are guarded by the class monitor, and finished clears active so a later start can
 * begin again.
 */
package ru.ixnora.meter;

import android.app.Activity;

import java.io.File;
import java.net.URL;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateTransfer31 {
    private static final String RELEASES =
        "https://updates.example/v2/releases/";
    /**
     * This is the running session or null, changed only while holding the UpdateTransfer31.class
     * monitor.
     */
    private static Session active;

    private UpdateTransfer31() {}

    private static final class Session implements Runnable {
        final int code;
        final String digest;
        final File cache;
        Main owner;
        /**
         * The latest event is kept so a reattached activity can be brought up to date immediately.
         */
        String last = "progress:0:0";

        Session(Main m, int c, String d) {
            owner = m;
            code = c;
            digest = d;
            cache = m.getCacheDir();
        }

        private void cleanOldCache() {
            File[] entries = cache.listFiles();
            if (entries == null) return;
            // The age limit is 7 days, or 604800000 ms, and only regular files matching the
            // transfer's naming pattern are removed.
            long deadline = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
            for (File entry : entries) {
                if (entry.lastModified() < deadline
                        && entry.getName().matches(
                            "update_r31_[0-9]{1,9}_[a-f0-9]{64}\\.(part|apk)")
                        && entry.isFile()) {
                    entry.delete();
                }
            }
        }

        private void finished(String state, File package_) {
            synchronized (UpdateTransfer31.class) {
                // A session that has been replaced or already finished reports nothing.
                if (active != this) return;
                try {
                    owner.verifiedUpdate = package_;
                    new UpdateJob(owner, Integer.toString(code), digest).notifyUi(state);
                } finally {
                    active = null;
                    // This sits in finally so the slot is freed even if notifyUi throws, and
                    // clearing owner drops the activity reference.
                    owner = null;
                }
            }
        }

        private boolean identity(File candidate) {
            Main activity;
            synchronized (UpdateTransfer31.class) {
                // owner is read under the lock because start can swap it to a new activity at any
                // time.
                activity = owner;
            }
            return new UpdateJob(activity, Integer.toString(code), digest)
                .verifyIdentity(candidate);
        }

        void emit(String event) {
            synchronized (UpdateTransfer31.class) {
                if (active != this) return;
                last = event;
                // The lock is held while notifying, so a reattach cannot interleave with an event.
                new UpdateJob(owner, Integer.toString(code), digest).notifyUi(event);
            }
        }

        @Override
        public void run() {
            String result = "storage";
            File package_ = null;
            try {
                if (cache == null || !cache.isDirectory()) {
                    throw new ApkTransfer31.Failure("storage", false, false);
                }
                ApkTransfer31 transfer = new ApkTransfer31(cache, code, digest,
                        () -> (HttpsURLConnection) new URL(RELEASES + code + ".apk")
                            .openConnection(),
                        Session.this::identity,
                        Session.this::emit,
                        retry -> Thread.sleep(500L * retry));
                cleanOldCache();
                package_ = transfer.fetch();
                result = "ready";
            } catch (ApkTransfer31.Failure failure) {
                // A Failure carries its own state, a SecurityException maps to "storage", and any
                // other runtime exception maps to "server". package_ stays null, so finished
                // clears verifiedUpdate.
                result = failure.state;
            } catch (SecurityException ignored) {
                result = "storage";
            } catch (RuntimeException ignored) {
                result = "server";
            }
            finished(result, package_);
        }
    }

    static synchronized String start(Activity owner, String announcement) {
        // Only announcements of up to 256 characters are parsed.
        if (!(owner instanceof Main) || announcement == null
                || announcement.length() > 256) {
            return "error";
        }
        Main main = (Main) owner;
        try {
            JSONObject json = new JSONObject(announcement);
            Object rawCode = json.get("code");
            Object rawDigest = json.get("sha256");
            // The code must be a JSON integer, so a value of 12.0 or "12" is rejected.
            if (!(rawCode instanceof Integer) || !(rawDigest instanceof String)) {
                return "error";
            }
            int code = (Integer) rawCode;
            String digest = (String) rawDigest;
            // The digest must be 43 Base64 characters plus one '=', which is 32 bytes. The round
            // trip also rejects non-canonical encodings whose final character carries extra bits.
            if (code <= 0 || code > 999999999 || !digest.matches("[A-Za-z0-9+/]{43}=")
                    || !Base64.getEncoder().encodeToString(
                        Base64.getDecoder().decode(digest)).equals(digest)) {
                return "error";
            }
            if (active != null) {
                // A different announcement is refused while a transfer runs, rather than replacing
                // it.
                if (active.code != code || !active.digest.equals(digest)) return "error";
                active.owner = main;
                // verifiedUpdate is cleared so no earlier file stays available while the transfer
                // resumes.
                main.verifiedUpdate = null;
                active.emit(active.last);
                return "ok";
            }
            Session session = new Session(main, code, digest);
            active = session;
            main.verifiedUpdate = null;
            try {
                new Thread(session, "kommunal-apk-transfer").start();
                return "ok";
            } catch (RuntimeException ignored) {
                // If the thread cannot start, the slot is freed so a later start can try again.
                active = null;
                return "error";
            }
        } catch (Exception ignored) {
            return "error";
        }
    }
}
