/*
 * Downloads an update APK into a given directory, resuming across requests with HTTP ranges. The
 * file is accepted only when its SHA-256 equals the digest given to the constructor and the
 * Identity check passes. fetch first reuses a verified .apk or .part file, then loops over
 * receive, which validates status and headers and hands the body to copy for appending to the
 * .part file. Errors surface as Failure, whose flags drive the loop: temporary ones wait via
 * Pause, and a range rejection restarts once from zero.
 */
package ru.ixnora.meter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApkTransfer31 {
    private static final int BUFFER = 32_768;

    private static final int MAX_FAILS = 3;

    private static final int MAX_SEGMENTS = 256;

    /**
     * This is a 180-second budget for one fetch call, checked between requests and between reads.
     */
    private static final long MAX_TIME_NS = 180_000_000_000L;

    /**
     * Matches a 206 Content-Range such as "bytes 1000-1999/5000", and the 10-digit cap keeps each
     * number well inside a long.
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]{1,10})-([0-9]{1,10})/([0-9]{1,10})", Pattern.CASE_INSENSITIVE);

    private static final Pattern UNSAT = Pattern.compile("bytes \\*/([0-9]{1,10})", Pattern.CASE_INSENSITIVE);

    private final byte[] expected;

    final File partial;

    final File complete;

    private final Connection network;

    private final Identity identity;

    private final Observer listener;

    private final Pause pause;

    ApkTransfer31(File directory, int release, String sha, Connection network, Identity identity, Observer listener, Pause pause) {
        // release must be 1 to 999,999,999 and sha must be the 44-character base64 form of a
        // 32-byte digest. The re-encode check also rejects strings whose padding bits are not
        // zero.
        if (release < 1 || release > 999_999_999 || sha == null || !sha.matches("[A-Za-z0-9+/]{43}=")) {
            throw new IllegalArgumentException("release");
        }
        expected = Base64.getDecoder().decode(sha);
        if (expected.length != 32 || !Base64.getEncoder().encodeToString(expected).equals(sha)) {
            throw new IllegalArgumentException("digest");
        }
        // Both file names derive from release and the hex digest, e.g. release 7 gives
        // update_r31_7_ followed by 64 hex digits, so a different release or digest never resumes
        // this partial file.
        StringBuilder name = new StringBuilder("update_r31_").append(release).append('_');
        for (byte value : expected) {
            name.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        partial = new File(directory, name + ".part");
        complete = new File(directory, name + ".apk");
        this.network = network;
        this.identity = identity;
        this.listener = listener;
        this.pause = pause;
    }

    File fetch() throws Failure {
        if (complete.exists()) {
            if (matches(complete)) {
                return verifyIdentity();
            }
            remove(complete);
        }
        if (partial.exists()) {
            // A .part that already hashes correctly is promoted. Otherwise it is kept for resuming
            // unless it is not a regular file or has reached LIMIT.
            if (matches(partial)) {
                return promote();
            }
            if (!partial.isFile() || partial.length() >= LIMIT) {
                remove(partial);
            }
        }
        long deadlineNs = System.nanoTime() + MAX_TIME_NS;
        boolean rangeSupported = true;
        boolean fullRetryUsed = false;
        int attempts = 0;
        // The loop ends after MAX_SEGMENTS receive calls that returned normally or when the
        // deadline passes. fails is never reset, so at most two waits happen across the whole
        // fetch.
        for (int fails = 0; attempts < MAX_SEGMENTS && System.nanoTime() < deadlineNs; ) {
            // After a range rejection the next request starts from 0 with no Range header.
            // Otherwise it resumes from the bytes already on disk.
            long requestedOffset = rangeSupported ? partial.length() : 0L;
            try {
                boolean received = receive(requestedOffset, deadlineNs);
                ++attempts;
                rangeSupported = true;
                // false means a 206 segment ended before the file's total, so the loop asks for
                // the next range: bytes 1000-1999/5000 leaves 2000 bytes on disk, and the next
                // request starts at 2000.
                if (!received) {
                    continue;
                }
                // A finished download with the wrong digest is deleted and not retried.
                if (!matches(partial)) {
                    remove(partial);
                    throw failure("hash");
                }
                return promote();
            } catch (Failure failure) {
                // The server rejected the resume range: restart once from the beginning
                if (failure.fullRetry && requestedOffset > 0L && !fullRetryUsed) {
                    fullRetryUsed = true;
                    rangeSupported = false;
                    listener.accept("retry:" + partial.length());
                    continue;
                }
                ++fails;
                // A non-temporary failure, the third counted failure, interruption or an expired
                // deadline ends the fetch.
                if (!failure.temporary || fails >= MAX_FAILS || Thread.currentThread().isInterrupted() || System.nanoTime() >= deadlineNs) {
                    throw failure;
                }
                listener.accept("retry:" + partial.length());
                try {
                    pause.retry(fails);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw failure("network");
                }
            }
        }
        // The failure is "server" when the segment budget ran out and "network" when time did.
        throw failure(attempts >= MAX_SEGMENTS ? "server" : "network");
    }

    private File promote() throws Failure {
        try {
            try {
                // Uses an atomic move where the filesystem supports it and a plain replace
                // otherwise, and the identity check then runs on the moved file.
                Files.move(
                    partial.toPath(),
                    complete.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                );
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(partial.toPath(), complete.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return verifyIdentity();
        } catch (IOException failure) {
            throw failure("storage");
        }
    }

    private boolean receive(long offset, long deadlineNs) throws Failure {
        HttpURLConnection connection;
        try {
            connection = network.open();
        } catch (IOException failure) {
            throw disconnect();
        }
        try {
            // Redirects, caching and content encodings are all refused, so the bytes and lengths
            // seen here are exactly those of the file.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0L) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException failure) {
                throw disconnect();
            }
            // A 416 on a resume is treated as a stale range and triggers the single full restart,
            // unless it carries a Content-Range that is malformed or beyond LIMIT.
            if (status == 416 && offset > 0L) {
                String unsatisfied = connection.getHeaderField("Content-Range");
                if (unsatisfied != null) {
                    Matcher parts = UNSAT.matcher(unsatisfied);
                    if (!parts.matches() || Long.parseLong(parts.group(1)) > LIMIT) {
                        throw failure("server");
                    }
                }
                throw invalidRange();
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                // Only 408, 429 and 5xx count as temporary. Every other status, including
                // redirects, fails at once.
                throw new Failure("server", status == 408 || status == 429 || status >= 500 && status < 600, false);
            }
            String encoding = connection.getContentEncoding();
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw failure("server");
            }
            long declared = parseLength(connection.getHeaderField("Content-Length"));
            long copyOffset = 0L;
            // For a 200 the body is copied from offset 0 with Content-Length as its limit, so a
            // resume answered with 200 truncates the .part file and starts over.
            long copyLimit = declared;
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                Matcher range = RANGE.matcher(Objects.toString(connection.getHeaderField("Content-Range"), ""));
                if (offset == 0L || !range.matches()) {
                    throw invalidRange();
                }
                copyOffset = Long.parseLong(range.group(1));
                long end = Long.parseLong(range.group(2));
                long total = Long.parseLong(range.group(3));
                copyLimit = end - copyOffset + 1L;
                // Content-Range must begin exactly at the requested offset and lie inside the
                // total. The total must stay within LIMIT, and the range length must agree with
                // Content-Length when that header is sent.
                if (copyOffset != offset || end < copyOffset || end >= total || total > LIMIT
                    || declared != -1L && declared != copyLimit) {
                    throw invalidRange();
                }
                // declared becomes the full file length, so the return check compares the bytes on
                // disk with the whole file, not with the segment.
                declared = total;
            }
            // Only a 200 with Content-Length 0 reaches this, and an empty file can never match.
            if (copyLimit == 0L) {
                throw failure("server");
            }
            long raw = copy(connection, copyOffset, copyLimit, declared, deadlineNs);
            // Without any length information the body is taken as complete, and the hash decides.
            return declared < 0L || raw == declared;
        } finally {
            connection.disconnect();
        }
    }

    private long copy(HttpURLConnection connection, long base, long expectedLength, long total, long deadlineNs) throws Failure {
        byte[] data = new byte[BUFFER];
        // Storage errors map to "storage"; a failure closing the response body counts as a network error
        try (InputStream body = openBody(connection)) {
            try (FileOutputStream output = new FileOutputStream(partial, base > 0L)) {
                long copied = base;
                long nextProgress = 0L;
                long announced = base;
                // total is -1 when unknown, so progress messages report it as 0.
                listener.accept("progress:" + base + ":" + Math.max(0L, total));
                while (true) {
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadlineNs) {
                        throw disconnect();
                    }
                    int count;
                    try {
                        count = body.read(data);
                    } catch (IOException failure) {
                        throw disconnect();
                    }
                    if (count < 0) {
                        break;
                    }
                    if (count == 0) {
                        continue;
                    }
                    copied += count;
                    // Copying stops as soon as the file would pass LIMIT or the server sends more
                    // than it declared.
                    if (copied > LIMIT || expectedLength >= 0L && copied - base > expectedLength) {
                        throw failure("server");
                    }
                    output.write(data, 0, count);
                    long now = System.nanoTime();
                    // Progress is sent at most once per 250 ms, and only when the count has grown.
                    if (now >= nextProgress && copied > announced) {
                        announced = copied;
                        nextProgress = now + 250_000_000L;
                        listener.accept("progress:" + copied + ":" + Math.max(0L, total));
                    }
                }
                // A body shorter than declared is a temporary network failure, and the bytes
                // already written stay in the .part file for the next resume.
                if (expectedLength >= 0L && copied - base != expectedLength) {
                    throw disconnect();
                }
                // The file is flushed to the device before success is reported, so a later resume
                // or hash sees these bytes.
                output.getFD().sync();
                if (announced != copied) {
                    listener.accept("progress:" + copied + ":" + Math.max(0L, total));
                }
                return copied;
            } catch (IOException failure) {
                throw failure("storage");
            }
        } catch (IOException failure) {
            throw disconnect();
        }
    }

    private static InputStream openBody(HttpURLConnection connection) throws Failure {
        try {
            return connection.getInputStream();
        } catch (IOException failure) {
            throw disconnect();
        }
    }

    private boolean matches(File file) throws Failure {
        // Hashes the whole file with SHA-256 and compares in constant time. Empty, non-regular or
        // oversized files simply do not match.
        if (!file.isFile() || file.length() == 0L || file.length() > LIMIT) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[BUFFER];
            long total = 0L;
            while (true) {
                int count = input.read(data);
                if (count == -1) {
                    return MessageDigest.isEqual(digest.digest(), expected);
                }
                total += count;
                // Guards against a file that grows while it is being read.
                if (total > LIMIT) {
                    return false;
                }
                digest.update(data, 0, count);
            }
        } catch (IOException failure) {
            throw failure("storage");
        }
    }

    private File verifyIdentity() throws Failure {
        boolean verified;
        try {
            verified = identity.verify(complete);
        } catch (RuntimeException failure) {
            verified = false;
        }
        if (verified) return complete;
        remove(complete);
        throw failure("identity");
    }

    /**
     * Returns -1 for a missing header. Otherwise the value must be 1 to 10 digits and not above
     * LIMIT, or a non-temporary server failure is thrown.
     */
    private static long parseLength(String value) throws Failure {
        if (value == null) {
            return -1L;
        }
        if (!value.matches("[0-9]{1,10}")) {
            throw failure("server");
        }
        long length = Long.parseLong(value);
        if (length > LIMIT) {
            throw failure("server");
        }
        return length;
    }

    private static void remove(File file) throws Failure {
        if (file.exists() && !file.delete()) {
            throw failure("storage");
        }
    }

    private static Failure failure(String stage) {
        return new Failure(stage, false, false);
    }

    /**
     * Temporary network failure, eligible for waiting and retrying.
     */
    private static Failure disconnect() {
        return new Failure("network", true, false);
    }

    /**
     * Range rejection: not temporary, but it allows one restart from byte 0 when a resume was
     * requested.
     */
    private static Failure invalidRange() {
        return new Failure("server", false, true);
    }

    interface Connection {
        HttpURLConnection open() throws IOException;
    }

    interface Identity {
        boolean verify(File file);
    }

    interface Observer {
        void accept(String value);
    }

    interface Pause {
        void retry(int attempt) throws InterruptedException;
    }

    /**
     * 33,554,432 bytes (32 MiB), the largest file accepted from disk or network.
     */
    static final int LIMIT = 33_554_432;

    static final class Failure extends Exception {
        /**
         * One of storage, network, server, hash or identity, also used as the exception message.
         */
        final String state;

        final boolean temporary;

        final boolean fullRetry;

        Failure(String state, boolean temporary, boolean fullRetry) {
            super(state);
            this.state = state;
            this.temporary = temporary;
            this.fullRetry = fullRetry;
        }
    }
}
