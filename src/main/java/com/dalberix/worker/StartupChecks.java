package com.dalberix.worker;

/**
 * Checks made before an operation starts. Each returns null when the input is fine, otherwise one
 * sentence telling the user what to fix.
 */
final class StartupChecks {
    private StartupChecks() {
    }

    static String identity(String endpoint, String workerId, boolean hasToken) {
        try {
            Policy.https(endpoint);
        } catch (IllegalArgumentException invalid) {
            return "Enter the approved controller URL; it must start with https:// and name a host.";
        }
        // The same pattern WorkerService checks before it starts.
        if (!workerId.matches("[A-Za-z0-9_-]+")) {
            return "Enter the enrolled worker ID (letters, digits, '-' and '_' only).";
        }
        if (!hasToken) {
            return "Enter the device worker token that the owner provisioned for this worker ID.";
        }
        return null;
    }

    static String download(String modelId, String url, String sha256, String bytes) {
        try {
            Policy.modelId(modelId);
        } catch (IllegalArgumentException invalid) {
            return "Enter the approved model ID (letters, digits, '.', '-' and '_').";
        }
        try {
            Policy.https(url);
        } catch (IllegalArgumentException invalid) {
            return "Enter the model's https GGUF URL.";
        }
        try {
            Policy.digest(sha256);
        } catch (IllegalArgumentException invalid) {
            return "Enter the pinned SHA-256 as 64 hexadecimal digits.";
        }
        long size;
        try {
            size = Long.parseLong(bytes);
        } catch (NumberFormatException invalid) {
            size = -1L;
        }
        // The bounds ModelDownloader enforces: positive and at most 8 GiB.
        if (size <= 0L || size > ModelDownloader.MAX_MODEL_BYTES) {
            return "Enter the exact model size in bytes, at most 8 GiB.";
        }
        return null;
    }

    static String protocol(int version, boolean leaseFencing, boolean modelInventory, boolean benchmarkReporting) {
        if (version == 1 && leaseFencing && modelInventory && benchmarkReporting) {
            return null;
        }
        return "Controller is not compatible with this worker: it must confirm this worker ID and offer "
            + "fenced worker protocol v1 with lease fencing, model inventory and benchmark reporting.";
    }
}
