/*
 * Fetches the controller's protocol description with the worker token. It rejects the controller
 * when the startup checks report a failure, or when the controller names a different worker ID.
 */
package com.dalberix.worker;

import org.json.JSONObject;

final class ControllerHandshake {
    static void verify(String controller, String token, String workerId) throws Exception {
        JSONObject protocol = Net.request(
            controller + "/v1/worker/protocol",
            null,
            token,
            10000
        );
        String failure = StartupChecks.protocol(
            protocol.optInt("protocol_version", 0),
            protocol.optBoolean("lease_fencing"),
            protocol.optBoolean("model_inventory"),
            protocol.optBoolean("benchmark_reporting")
        );
        // StartupChecks returns null when the advertised version and features are acceptable.
        if (failure != null) {
            throw new ProtocolException();
        }
        if (!workerId.equals(protocol.optString("worker_id"))) {
            throw new ProtocolException();
        }
    }

    /**
     * Carries no message; Diagnostics.message turns it into user text.
     */
    static final class ProtocolException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
