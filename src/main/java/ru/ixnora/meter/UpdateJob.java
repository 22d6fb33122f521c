/*
 * Background job with two modes chosen by code. With no code it fetches the release manifest from
 * Platform18's URL and passes it to window.onReleaseCheck. With a code it downloads that version's
 * APK, compares its SHA-256 with the expected Base64 digest, writes it to the cache, and checks
 * its identity before publishing it as owner.verifiedUpdate. Results reach the page as quoted
 * strings through UpdateResult on the UI thread: "ready", "hash", "identity", or "" for any other
 * failure.
 */
package ru.ixnora.meter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UpdateJob implements Runnable {
    public Main owner;
    public String code;
    public String hash;

    public UpdateJob(Main m, String release, String digest) {
        owner = m;
        code = release;
        hash = digest;
    }

    /**
     * getResponseCode sends the request. Redirects are not followed, so a 3xx response fails like
     * any other non-200 status.
     */
    public HttpsURLConnection connect(String address) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        if (c.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException();
        }
        return c;
    }

    public void notifyUi(String event) {
        // The callback is chosen by whether code is set. UpdateTransfer31 creates jobs with a
        // code, so its events go to onUpdateDownload.
        String javascript = (code == null
            ? "window.onReleaseCheck("
            : "window.onUpdateDownload(")
            + JSONObject.quote(event)
            + ")";
        owner.runOnUiThread(new UpdateResult(owner, javascript));
    }

    public byte[] readBytes(HttpsURLConnection c, int limit) throws IOException {
        InputStream in = null;
        byte[] result;
        try {
            in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            for (int n; (n = in.read(data)) >= 0; ) {
                // The limit is checked before each write, so with a 32768 limit a body of 32769
                // bytes fails and the buffer never exceeds the limit.
                if (limit < out.size() + n) throw new IOException();
                out.write(data, 0, n);
            }
            result = out.toByteArray();
        } catch (Exception e) {
            // On failure the connection is disconnected and the stream closed before the exception
            // is rethrown.
            c.disconnect();
            if (in != null) in.close();
            throw e;
        }
        in.close();
        c.disconnect();
        return result;
    }

    @Override
    public void run() {
        File package_ = null;
        try {
            if (code == null) {
                byte[] data = readBytes(connect(Platform18.manifestUrl(owner)), 32768);
                String response = new String(data, StandardCharsets.UTF_8);
                notifyUi(response);
                return;
            }
            // The code must be 1 to 9 digits with no leading zero. Any other non-null code falls
            // through to the generic "" failure.
            if (code.matches("[1-9][0-9]{0,8}")) {
                byte[] data = readBytes(connect(
                    "https://updates.example/v2/releases/" + code + ".apk"), ApkTransfer31.LIMIT);
                // The expected digest is the Base64 form, without line breaks, of the raw 32-byte
                // hash.
                boolean valid = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP).equals(hash);
                if (!valid) {
                    notifyUi("hash");
                    return;
                }
                package_ = File.createTempFile("update_", ".apk", owner.getCacheDir());
                Files.write(package_.toPath(), data);
                // The file is written first because getPackageArchiveInfo reads the package from a
                // path.
                if (verifyIdentity(package_)) {
                    owner.verifiedUpdate = package_;
                    notifyUi("ready");
                    return;
                }
                package_.delete();
                notifyUi("identity");
                return;
            }
        } catch (Exception error) {
            // handled by the generic failure below
        }
        // package_ is only set here when a step after createTempFile threw, such as the write or
        // the identity check.
        if (package_ != null) package_.delete();
        notifyUi("");
    }

    public boolean verifyIdentity(File package_) {
        PackageManager manager = owner.getPackageManager();
        String installedName = owner.getPackageName();
        PackageInfo installed;
        PackageInfo candidate;
        try {
            // All conditions must hold: the same package name, a version code strictly above the
            // installed one and equal to code, and identical signature arrays in the same order. A
            // reinstall of the current version is therefore rejected.
            return (candidate = manager.getPackageArchiveInfo(package_.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES)) != null
                && installedName.equals(candidate.packageName)
                && (installed = manager.getPackageInfo(installedName, PackageManager.GET_SIGNATURES)).versionCode
                    < candidate.versionCode
                && Integer.toString(candidate.versionCode).equals(code)
                && installed.signatures != null
                && candidate.signatures != null
                && Arrays.equals(installed.signatures, candidate.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package is rethrown unchecked, and run reports it
            // as the generic "" failure.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
