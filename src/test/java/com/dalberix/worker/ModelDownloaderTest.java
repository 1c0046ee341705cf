/*
 * Exercises ModelDownloader.transfer with no network: the downloader is built with a function that
 * hands out queued Response objects, one per connection, so each test scripts the publisher's
 * replies in order. Every test then checks the Failure code, what is left of download.part in the
 * temporary folder, or the Range headers that were sent. The model is 1000 bytes opening with the
 * GGUF magic, and transfer pins both its size and its SHA-256, so a short body, an overlong body,
 * a misplaced range or a wrong digest each gives its own result.
 */
package com.dalberix.worker;

import static com.dalberix.worker.Device.sha;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Resume, restart, range, overrun and integrity rules of the download, through its Connections seam. */
public class ModelDownloaderTest {
    private static final String URL = "https://models.invalid/tiny.gguf";
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private final byte[] model = new byte[1000];
    /**
     * Scripted publisher replies, taken one per connection in order; ranges records each request's
     * Range header, empty when none was sent.
     */
    private final Deque<Response> responses = new ArrayDeque<>();
    private final List<String> ranges = new ArrayList<>();

    public ModelDownloaderTest() {
        // Bytes follow i * 31 truncated to a byte so the body is not uniform, then the first four
        // are overwritten with the GGUF magic.
        for (int i = 0; i < model.length; i++) model[i] = (byte) (i * 31);
        System.arraycopy("GGUF".getBytes(), 0, model, 0, 4);
    }

    /**
     * A 200 of unknown length (-1) that ends at 400 of 1000 bytes fails as transfer_incomplete but
     * keeps the 400; the next request asks for bytes=400- and the 206 for 400-999 completes the
     * exact file.
     */
    @Test public void shortBodyKeepsBytesAndTheNextTransferResumesWithRange() throws Exception {
        responses.add(new Response(200, Arrays.copyOf(model, 400), -1, null));
        expectFailure("transfer_incomplete", sha(model));
        assertEquals(400, part().length());
        responses.add(new Response(206, Arrays.copyOfRange(model, 400, 1000), 600, "bytes 400-999/1000"));
        assertArrayEquals(model, Files.readAllBytes(transfer(sha(model)).toPath()));
        assertEquals("", ranges.get(0));
        assertEquals("bytes=400-", ranges.get(ranges.size() - 1));
    }

    /**
     * Here 400 bytes are already saved, yet both replies are plain 200s; since the final 1000-byte
     * body yields exactly the model rather than 1400 bytes, a 200 body is written from offset
     * zero.
     */
    @Test public void publisherIgnoringRangeRestartsFromZero() throws Exception {
        Files.write(part().toPath(), Arrays.copyOf(model, 400));
        responses.add(new Response(200, Arrays.copyOf(model, 400), -1, null));
        expectFailure("transfer_incomplete", sha(model));
        responses.add(new Response(200, model, 1000, null));
        assertArrayEquals(model, Files.readAllBytes(transfer(sha(model)).toPath()));
    }

    /**
     * With 400 bytes saved, a 206 that starts at 300 is refused as range_invalid and the saved 400
     * bytes stay.
     */
    @Test public void rangeNotStartingAtTheSavedOffsetIsRefusedAndKeepsTheBytes() throws Exception {
        responses.add(new Response(200, Arrays.copyOf(model, 400), -1, null));
        expectFailure("transfer_incomplete", sha(model));
        responses.add(new Response(206, Arrays.copyOfRange(model, 300, 1000), 700, "bytes 300-999/1000"));
        expectFailure("range_invalid", sha(model));
        assertEquals(400, part().length());
    }

    /**
     * 1200 bytes against a pinned size of 1000 fail as size_exceeded and remove the partial file.
     */
    @Test public void bodyLongerThanThePinnedSizeIsDiscarded() throws Exception {
        responses.add(new Response(200, Arrays.copyOf(model, 1200), -1, null));
        expectFailure("size_exceeded", sha(model));
        assertFalse(part().exists());
    }

    @Test public void digestMismatchDestroysBytesAndResumeBinding() throws Exception {
        responses.add(new Response(200, model, 1000, null));
        // Pins the digest of a different 1000-byte array, so the complete body fails integrity and
        // both the partial file and its manifest are removed.
        expectFailure("integrity_failed", sha(new byte[1000]));
        assertFalse(part().exists());
        assertFalse(new File(root.getRoot(), "download.manifest").exists());
    }

    @Test public void redirectToPlainHttpIsRefused() throws Exception {
        Response redirect = new Response(302, new byte[0], 0, null);
        redirect.location = "http://models.invalid/tiny.gguf";
        responses.add(redirect);
        try {
            transfer(sha(model));
            fail("redirect followed");
        } catch (IllegalArgumentException expected) {
            // The empty queue shows the 302 itself was fetched before the http target was refused.
            assertTrue(responses.isEmpty());
        }
    }

    private File transfer(String sha) throws Exception {
        // Each connection takes the next scripted reply; a connection beyond the script makes
        // remove throw NoSuchElementException. Cancel is never triggered and progress updates are
        // dropped.
        ModelDownloader downloader = new ModelDownloader(url -> responses.remove());
        return downloader.transfer(root.getRoot(), "tiny-test", URL, sha, model.length, Long.MAX_VALUE / 2,
            new ModelDownloader.Cancel(), update -> { });
    }

    private void expectFailure(String code, String sha) throws Exception {
        try {
            transfer(sha);
            fail("expected " + code);
        } catch (ModelDownloader.Failure failure) {
            // Compares the failure's code, so each test pins down which rule refused the transfer.
            assertEquals(code, failure.code);
        }
    }

    private File part() {
        return new File(root.getRoot(), "download.part");
    }

    /** One publisher response. */
    private final class Response extends HttpURLConnection {
        final int code;
        final byte[] body;
        final long length;
        final String contentRange;
        String location;

        Response(int code, byte[] body, long length, String contentRange) {
            super(null);
            this.code = code;
            this.body = body;
            this.length = length;
            this.contentRange = contentRange;
        }

        /**
         * Records the request when its status is read, by which point the downloader's headers are
         * set; each status read adds one entry to ranges.
         */
        @Override public int getResponseCode() {
            String range = getRequestProperty("Range");
            ranges.add(range == null ? "" : range);
            return code;
        }

        /**
         * Only Content-Range and Location are answered; every other header reads as null.
         */
        @Override public String getHeaderField(String name) {
            return name.equals("Content-Range") ? contentRange : name.equals("Location") ? location : null;
        }

        /**
         * -1 stands for an unknown length, as HttpURLConnection reports it.
         */
        @Override public long getContentLengthLong() { return length; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }
}
