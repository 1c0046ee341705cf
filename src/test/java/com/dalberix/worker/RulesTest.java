/*
 * Checks the static rules the app's jobs lean on, with inputs on both sides of each line: Policy's
 * URL, digest and eligibility rules, and StartupChecks, where null means the input passes and any
 * other value is the explanation shown. JobJournal is checked on Robolectric's application
 * database for its single pending job, and Diagnostics for turning exceptions into user sentences.
 */
package com.dalberix.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: policy, start-up checks, the job journal and user-facing errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Upper-case, so Policy.digest can be seen to lower-case it.
     */
    private static final String SHA = "74A4DA8C9FDBCD15BD1F6D01D621410D31C6FC00986F5EB687824E7B93D7A9DB";

    @Test public void policyAcceptsOnlyAbsoluteHttpsAndPinnedValues() {
        assertEquals("https://localhost:8443/x", Policy.https("https://localhost:8443/x"));
        // Refused in turn: plain http, an empty host, a relative path and a host containing a
        // space.
        for (String url : new String[] {"http://localhost/x", "https:///x", "/v1/worker", "https://bad host"}) {
            try {
                Policy.https(url);
                fail(url);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(SHA.toLowerCase(), Policy.digest(SHA));
        // A 63-character digest and a model ID that climbs out of its folder are both refused.
        assertNotNull(StartupChecks.download("m", "https://h/m.gguf", SHA.substring(1), "10"));
        assertNotNull(StartupChecks.download("../m", "https://h/m.gguf", SHA, "10"));
    }

    /**
     * 20% battery passes while 19.9 fails when the fourth argument is false, and with it true 5%
     * passes; a true second argument, moderate heat or 900 MB of memory for a 491,400,032-byte
     * model each refuse even at 90%.
     */
    @Test public void eligibilityNeedsMemoryCoolnessAndPower() {
        long model = 491_400_032L;
        assertTrue(Policy.eligible(8192, false, 20, false, "light", model));
        assertTrue(Policy.eligible(8192, false, 5, true, "none", model));
        assertFalse(Policy.eligible(8192, false, 19.9, false, "none", model));
        assertFalse(Policy.eligible(8192, true, 90, true, "none", model));
        assertFalse(Policy.eligible(8192, false, 90, true, "moderate", model));
        assertFalse(Policy.eligible(900, false, 90, true, "none", model));
    }

    @Test public void startupChecksExplainWhatIsMissing() {
        assertNull(StartupChecks.identity("https://localhost:8443", "phone-1", true));
        // A worker ID with a space is refused, as is a false third argument.
        assertNotNull(StartupChecks.identity("https://localhost:8443", "phone 1", true));
        assertNotNull(StartupChecks.identity("https://localhost:8443", "phone-1", false));
        // 8589934592 is 8 << 30 bytes and passes while one byte more fails, so the size cap is
        // inclusive; zero is refused.
        assertNull(StartupChecks.download("m", "https://h/m.gguf", SHA, "8589934592"));
        assertNotNull(StartupChecks.download("m", "https://h/m.gguf", SHA, "8589934593"));
        assertNotNull(StartupChecks.download("m", "https://h/m.gguf", SHA, "0"));
        // Only protocol version 1 with every capability true passes.
        assertNull(StartupChecks.protocol(1, true, true, true));
        assertNotNull(StartupChecks.protocol(2, true, true, true));
        assertNotNull(StartupChecks.protocol(1, true, false, true));
    }

    @Test public void journalHoldsOneJobUntilItIsFinished() throws Exception {
        JobJournal journal = new JobJournal(RuntimeEnvironment.getApplication());
        journal.lease(new JSONObject().put("task_id", "t1").put("lease_token", "l1"));
        try {
            // A second lease while the first is unfinished breaks the table's constraint and
            // throws.
            journal.lease(new JSONObject().put("task_id", "t2").put("lease_token", "l2"));
            fail("second lease replaced the first");
        } catch (SQLiteConstraintException expected) {
        }
        // A leased job has no report until its result is recorded, which moves it to the outbox
        // state; finishing it by task ID clears it.
        assertTrue(journal.pending().isNull("report"));
        journal.result(new JSONObject().put("ok", true));
        assertEquals("outbox", journal.pending().getString("state"));
        journal.finish("t1", "acknowledged");
        assertNull(journal.pending());
    }

    @Test public void errorsBecomeSentencesByKind() {
        assertTrue(Diagnostics.message(new Net.ApiError(401)).startsWith("Enrollment rejected"));
        assertTrue(Diagnostics.message(new Net.ApiError(404)).startsWith("Controller route unavailable"));
        assertTrue(Diagnostics.message(new Net.ApiError(409)).startsWith("Controller protocol or lease rejected"));
        // SocketTimeoutException is a kind of InterruptedIOException, yet the two get different
        // sentences, so a timeout is told apart from a cancel.
        assertTrue(Diagnostics.message(new SocketTimeoutException()).startsWith("Controller unavailable"));
        assertTrue(Diagnostics.message(new InterruptedIOException()).startsWith("Operation canceled"));
        // The protocol exception shows the same sentence the protocol start-up check gives for
        // version 0 with no capabilities.
        assertEquals(StartupChecks.protocol(0, false, false, false),
            Diagnostics.message(new ControllerHandshake.ProtocolException()));
    }
}
