/*
 * Downloads one pinned model file over HTTPS into a private directory, resuming from saved bytes
 * when it can, then hashes and header-checks the whole file before handing it to an installer.
 * transfer validates the request and takes an exclusive lock file. It then compares a SHA-256
 * binding of the request identity with the saved manifest, and discards the partial file when they
 * differ. open follows redirects itself; transfer then checks status, Content-Range, encoding and
 * length, and streams bytes while reporting Update events to the listener. A shared Cancel handle
 * is checked between steps and can disconnect the live connection from another thread, and
 * actionable turns any thrown error into advice text.
 */
package com.dalberix.worker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Resumable, integrity-checked model download into private app storage.
 *
 * <p>A Range response is accepted only after it proves the exact pinned
 * resource starts at the saved offset; a non-resumable response restarts from
 * zero rather than appending bytes under a false assumption.  Remaining bytes
 * plus a reserve must fit in the reported free space, and a failed final
 * hash/header check deletes both the bytes and their resume binding.</p>
 */
public final class ModelDownloader {

    /** The largest model accepted, 8 GiB. */
    static final long MAX_MODEL_BYTES = 8L * 1024L * 1024L * 1024L;

    /**
     * transfer emits only STARTING, DOWNLOADING and VERIFYING, and reports failure or cancellation
     * by throwing; the other values are left for callers to report.
     */
    public enum State { STARTING, DOWNLOADING, VERIFYING, COMPLETED, FAILED, CANCELLED }

    /** Phase and byte counters reported to the progress listener. */
    public static final class Update {
        /**
         * After a resume the first event already carries the saved offset in bytes, with total
         * holding the expected size.
         */
        public final State state;
        public final long bytes;
        public final long total;
        public final String detail;
        Update(State s, long b, long t, String d) {
            state = s;
            bytes = b;
            total = t;
            detail = d;
        }
        /** 0..100; zero when the total is not positive. */
        public int percent() { return total > 0L ? (int) Math.min(100L, (bytes * 100L) / total) : 0; }
        /** User-facing progress line. */
        public String text() {
            final String name;
            // The default branch covers FAILED, so any state not listed renders as Failed.
            switch (state) {
                case STARTING:    name = "Download starting"; break;
                case DOWNLOADING: name = "Downloading"; break;
                case VERIFYING:   name = "Verifying SHA-256"; break;
                case COMPLETED:   name = "Completed"; break;
                case CANCELLED:   name = "Cancelled"; break;
                default:          name = "Failed"; break;
            }
            // The percent is computed as bytes*100 before dividing, so integer division keeps
            // precision; 250 of 1000 bytes while downloading gives "Downloading — 250 / 1000 bytes
            // (25%)" with the detail on a second line.
            return name + " — " + bytes + " / " + total + " bytes (" + percent() + "%)\n" + detail;
        }
    }

    /** Download failure with a stable machine-readable code. */
    public static final class Failure extends IOException {
        /**
         * The code is also the exception message, and actionable matches on this field, e.g.
         * size_invalid or http_404.
         */
        public final String code;
        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /** Cancellation handle attached to any connection created here. */
    public static final class Cancel {
        /**
         * Both fields are volatile because cancel() normally runs on a different thread than the
         * download loop that reads them.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        /**
         * Disconnecting the stored connection unblocks a read waiting on the network, which then
         * fails inside the download loop; reading the field into a local avoids a race with the
         * loop clearing it.
         */
        public void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }
        /**
         * A thread interrupt counts as cancellation as well, so interrupting the worker stops it
         * at the next check.
         */
        public boolean cancelled() { return cancelled || Thread.currentThread().isInterrupted(); }
        void check() throws InterruptedIOException {
            if (cancelled()) throw new InterruptedIOException("cancelled");
        }
        /**
         * Storing the connection first means a cancel() after the assignment disconnects it, while
         * one that ran before is caught by the following test.
         */
        void attach(HttpURLConnection c) throws InterruptedIOException {
            connection = c;
            // Close the check-then-attach race for explicit cancellation.
            if (cancelled()) {
                c.disconnect();
                check();
            }
        }
    }

    /**
     * The public constructor supplies URL.openConnection cast to HttpURLConnection; the
     * package-level constructor accepts any other source.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }

    /** Moves the verified partial file to its final place and returns it. */
    interface Installer { File install(File part) throws Exception; }

    private final Connections connections;

    public ModelDownloader() { this(url -> (HttpURLConnection) url.openConnection()); }

    ModelDownloader(Connections connections) { this.connections = connections; }

    private static void emit(Consumer<Update> progress, State s, long b, long t, String d) {
        progress.accept(new Update(s, b, t, d));
    }

    /**
     * With the identity installer the returned file is download.part inside root itself.
     */
    public File transfer(File root, String modelId, String pinnedUrl, String expectedSha256,
            long expectedSize, long freeBytes, Cancel cancel, Consumer<Update> progress) throws Exception {
        return transfer(root, modelId, pinnedUrl, expectedSha256, expectedSize, freeBytes,
                cancel, progress, part -> part);
    }

    /** Variant with a custom installer; the public overload returns the verified file unchanged. */
    File transfer(File root, String modelId, String pinnedUrl, String expectedSha256,
            long expectedSize, long freeBytes, Cancel cancel, Consumer<Update> progress,
            Installer installer) throws Exception {
        // Emitted before any validation, so the listener sees a start even when the arguments are
        // then rejected.
        emit(progress, State.STARTING, 0L, expectedSize,
                "Checking approved manifest and private storage. No controller enrollment required.");
        // The return values of the first two Policy calls are unused here; only the digest result
        // is kept, and the computed hex is compared against it.
        Policy.modelId(modelId);
        Policy.https(pinnedUrl);
        final String expected = Policy.digest(expectedSha256);
        // Zero, negative and above-8-GiB sizes are rejected before any file is touched.
        if (expectedSize <= 0L || expectedSize > MAX_MODEL_BYTES)
            throw new Failure("size_invalid");
        // An existing directory skips creation; otherwise mkdirs must succeed or the call ends.
        if (!root.isDirectory() && !root.mkdirs()) throw new Failure("storage_unavailable");

        // The lock file stays in place; holding a lock on it serialises downloads that share this
        // root. tryLock returns null when another process holds it and throws
        // OverlappingFileLockException when this JVM already does, so both become already_running.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "download.lock"), "rw")) {
            final FileLock lock;
            try {
                lock = lockFile.getChannel().tryLock();
            } catch (OverlappingFileLockException already) {
                throw new Failure("already_running");
            }
            if (lock == null) throw new Failure("already_running");
            try {
                final File part = new File(root, "download.part");
                final File manifest = new File(root, "download.manifest");
                // The binding is the SHA-256 hex of model id, URL, expected digest and size joined
                // by newlines, so changing any one of them invalidates saved bytes.
                final String identity = modelId + "\n" + pinnedUrl + "\n" + expected + "\n" + expectedSize;
                final String binding = hex(MessageDigest.getInstance("SHA-256")
                        .digest(identity.getBytes(StandardCharsets.UTF_8)));
                String oldBinding = "";
                // Only a manifest of exactly 64 bytes is read; any other length leaves the
                // placeholder in oldBinding, which cannot match the 64-character binding, so the
                // partial file is discarded.
                if (manifest.isFile() && manifest.length() == 64L) {
                    try (DataInputStream input = new DataInputStream(new FileInputStream(manifest))) {
                        final byte[] raw = new byte[64];
                        input.readFully(raw);
                        oldBinding = new String(raw, StandardCharsets.US_ASCII);
                    }
                }
                // A partial file longer than the expected size cannot be a prefix of it, so it is
                // dropped together with the manifest even when the binding matches.
                if (!oldBinding.equals(binding) || part.length() > expectedSize) {
                    delete(part);
                    delete(manifest);
                }
                // The manifest is written and fsynced before any data bytes, so bytes appended
                // below are tied to this request's binding.
                if (!manifest.isFile()) {
                    try (FileOutputStream out = new FileOutputStream(manifest)) {
                        out.write(binding.getBytes(StandardCharsets.US_ASCII));
                        out.getFD().sync();
                    }
                }

                // A missing part file reports length 0, so a matching manifest with no data
                // restarts from zero.
                long resumeAt = part.length();
                final long reserve = 512L * 1024L * 1024L;
                // Only bytes still to fetch count: with 4 GiB expected and 1 GiB saved, 3 GiB plus
                // the 512 MiB reserve must be free.
                if (freeBytes < (expectedSize - resumeAt) + reserve)
                    throw new Failure("storage_low");

                cancel.check();
                // When the saved file already has the full size, the network step is skipped and
                // the file goes straight to verification.
                if (resumeAt < expectedSize) {
                    emit(progress, State.STARTING, resumeAt, expectedSize,
                            resumeAt > 0L
                            ? "Connecting securely; attempting to resume saved partial download."
                            : "Connecting securely to the model publisher. Keep this app open.");
                    final HttpURLConnection conn = open(pinnedUrl, resumeAt, cancel);
                    try {
                        final int code = conn.getResponseCode();
                        if (resumeAt > 0L && code == HttpURLConnection.HTTP_OK) {
                            // The server ignored Range and would resend the whole file.
                            // Never append that entity to an arbitrary saved offset.
                            resumeAt = 0L;
                            emit(progress, State.STARTING, 0L, expectedSize,
                                    "Publisher did not accept resume. Restarting this transfer safely.");
                        } else if (code != HttpURLConnection.HTTP_OK
                                && code != HttpURLConnection.HTTP_PARTIAL) {
                            throw new Failure("http_" + code);
                        }
                        // For 206 the header must describe exactly the remainder: with 1000 bytes
                        // saved of 5000, only "bytes 1000-4999/5000" passes.
                        if (code == HttpURLConnection.HTTP_PARTIAL) {
                            final Matcher m = RANGE.matcher(Objects.toString(
                                    conn.getHeaderField("Content-Range"), ""));
                            if (!m.matches() || Long.parseLong(m.group(1)) != resumeAt
                                    || Long.parseLong(m.group(3)) != expectedSize
                                    || Long.parseLong(m.group(2)) != expectedSize - 1L) {
                                throw new Failure("range_invalid");
                            }
                        } else if (resumeAt != 0L) {
                            throw new Failure("range_invalid");
                        }
                        // Compressed bodies are refused because counted bytes must equal stored
                        // bytes; open requests identity encoding.
                        final String encoding = conn.getContentEncoding();
                        if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                            throw new Failure("encoding_invalid");
                        // An unknown length (-1) is tolerated since the loop enforces the size; a
                        // known length must equal the remaining bytes.
                        final long declared = conn.getContentLengthLong();
                        if (declared >= 0L && declared != expectedSize - resumeAt)
                            throw new Failure("length_mismatch");

                        long total = resumeAt;
                        long lastEventNanos = 0L;
                        emit(progress, State.DOWNLOADING, total, expectedSize,
                                "Receiving model data. Cancel preserves resumable bytes.");
                        // Only an overrun sets this flag, so cancellation or network errors leave
                        // the written prefix on disk for a later resume.
                        boolean failAndDiscard = false;
                        try (InputStream in = conn.getInputStream();
                             FileOutputStream out = new FileOutputStream(part, resumeAt > 0L)) {
                            final byte[] buffer = new byte[65536];
                            int n;
                            while (true) {
                                // Checked both before and after the blocking read, so a cancel
                                // during the read is noticed without writing that chunk.
                                cancel.check();
                                n = in.read(buffer);
                                if (n == -1) break;
                                cancel.check();
                                // The bound is tested before writing, so the file never grows past
                                // expectedSize.
                                if (n + total > expectedSize) {
                                    // A changed URL/body cannot force the pinned size cap to be exceeded.
                                    failAndDiscard = true;
                                    throw new Failure("size_exceeded");
                                }
                                out.write(buffer, 0, n);
                                total += n;
                                final long now = System.nanoTime();
                                // Progress events are throttled to at most one every 250 ms of
                                // System.nanoTime.
                                if (now - lastEventNanos >= 250_000_000L) {
                                    emit(progress, State.DOWNLOADING, total, expectedSize,
                                            "Receiving model data. Cancel preserves resumable bytes.");
                                    lastEventNanos = now;
                                }
                            }
                            // fsync before leaving the loop so counted bytes are durable before
                            // verification, or before a later run resumes from part.length().
                            out.getFD().sync();
                        } finally {
                            if (failAndDiscard) delete(part);
                        }
                        // An early end of stream keeps its bytes on disk; the next call resumes
                        // from the new length.
                        if (total != expectedSize) throw new Failure("transfer_incomplete");
                    } finally {
                        conn.disconnect();
                        // Clearing the handle stops a later cancel() from disconnecting this
                        // finished connection.
                        cancel.connection = null;
                    }
                }

                cancel.check();
                // Verification rereads every byte from disk instead of trusting the stream, so
                // bytes saved by earlier runs are covered too.
                emit(progress, State.VERIFYING, part.length(), expectedSize,
                        "Hashing the complete saved file, including resumed bytes. Do not close the app.");
                final MessageDigest full = MessageDigest.getInstance("SHA-256");
                long hashed = 0L;
                try (FileInputStream in = new FileInputStream(part)) {
                    final byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        cancel.check();
                        full.update(buffer, 0, n);
                        hashed += n;
                    }
                }
                final boolean gguf;
                try (DataInputStream in = new DataInputStream(new FileInputStream(part))) {
                    gguf = in.readInt() == 0x47475546; // "GGUF"
                }
                if (hashed != expectedSize || !hex(full.digest()).equals(expected) || !gguf) {
                    // Size, digest and header checks must pass before the installer runs;
                    // any failure destroys the unsafe bytes and their resume binding together.
                    delete(part);
                    delete(manifest);
                    throw new Failure("integrity_failed");
                }
                cancel.check();
                // Checked again so a file is not installed when cancellation arrived after the
                // last hashed chunk.
                return installer.install(part);
            } finally {
                // Released in finally on every outcome; the surrounding try then closes the lock
                // file.
                lock.release();
            }
        }
    }

    /**
     * Groups are first byte, last byte and total length; a header with an unknown total written as
     * "*" does not match.
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

    /**
     * Returns a connection whose response code is already read and is not a redirect; each
     * connection is attached to cancel before use so cancel() can abort it.
     */
    private HttpURLConnection open(String pinnedUrl, long offset, Cancel cancel) throws Exception {
        URL url = new URL(Policy.https(pinnedUrl));
        // Redirects are followed manually, at most five times, and every
        // target must pass the same HTTPS policy as the pinned URL.
        for (int redirects = 0; redirects <= 5; redirects++) {
            cancel.check();
            final HttpURLConnection conn = connections.open(url);
            cancel.attach(conn);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("User-Agent", "DalberixInferenceWorker/0.1.2");
            // The Range header is sent on every hop, so a redirected resume still asks for the
            // same offset.
            if (offset > 0L) conn.setRequestProperty("Range", "bytes=" + offset + "-");
            final int code;
            try {
                code = conn.getResponseCode();
            } catch (Exception e) {
                conn.disconnect();
                throw e;
            }
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                final String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) throw new Failure("redirect_invalid");
                // Relative Location values resolve against the current URL.
                url = new URL(url, location);
                // Checked again after resolution, so each redirect target meets the same HTTPS
                // policy.
                Policy.https(url.toString());
                continue;
            }
            return conn;
        }
        throw new Failure("redirect_limit");
    }


    /**
     * An absent file is fine; one that exists but cannot be removed becomes storage_unavailable.
     */
    static void delete(File f) throws IOException {
        if (f.exists() && !f.delete()) throw new Failure("storage_unavailable");
    }

    static String hex(byte[] raw) {
        final StringBuilder out = new StringBuilder();
        // Masking with 0xff stops negative bytes sign-extending, so -1 prints as ff; each byte
        // yields two lower-case digits.
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /** Maps a download failure to user-facing advice. */
    public static String actionable(Throwable t) {
        if (t instanceof Failure) {
            // Codes are matched exactly; one with no message of its own, such as size_invalid or
            // redirect_limit, falls through to the generic line quoting it.
            final String code = ((Failure) t).code;
            if (code.equals("already_running"))
                return "A model download is already running. Wait or cancel it first.";
            if (code.equals("model_already_installed"))
                return "A model is already installed. Run its local benchmark, or explicitly remove it before downloading a replacement.";
            if (code.equals("storage_low"))
                return "Free more storage; remaining model bytes plus 512 MiB are required. Tap Download to resume.";
            if (code.equals("integrity_failed") || code.equals("size_exceeded"))
                return "Model integrity check failed. Unsafe partial data was discarded. Reload the pinned details and retry.";
            if (code.equals("range_invalid") || code.equals("length_mismatch")
                    || code.equals("encoding_invalid"))
                return "Publisher response does not match the pinned file or byte range. Partial data is preserved. Retry on a stable network; report this code: " + code + ".";
            if (code.equals("transfer_incomplete"))
                return "Connection ended before the model was complete. Tap Download to resume saved bytes.";
            // Any http_ code shows the status number after the five-character prefix.
            if (code.startsWith("http_"))
                return "Model publisher returned HTTP " + code.substring(5)
                        + ". Check network access and reload the pinned model URL before retrying. Partial data is preserved.";
            return "Model download could not continue (" + code + "). Check private storage and pinned details, then retry.";
        }
        if (t instanceof SSLException)
            return "Model publisher TLS verification failed. Check device date/time, VPN or network filtering. Certificate checks remain enabled.";
        if (t instanceof UnknownHostException)
            return "Cannot resolve the model publisher. Check Wi-Fi/mobile data, DNS and VPN; retry to resume.";
        if (t instanceof SocketTimeoutException)
            return "Model publisher connection timed out. Check Wi-Fi/mobile data; tap Download to resume saved bytes.";
        if (t instanceof ConnectException)
            return "Cannot connect to the model publisher. Check internet/VPN/firewall access and retry.";
        if (t instanceof SecurityException)
            return "Android blocked network or private-storage access. Check this app's network restrictions in Settings.";
        // Anything else, including the InterruptedIOException thrown on cancellation, is reported
        // only by its class name.
        return "Model download failed (" + t.getClass().getSimpleName() + "). Partial data is preserved where safe. Retry, or open sanitized diagnostics.";
    }
}
