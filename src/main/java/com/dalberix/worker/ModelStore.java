package com.dalberix.worker;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * One private folder holding the installed weights, their metadata and the downloader's partial
 * files.
 */
final class ModelStore {
    final File root;

    ModelStore(Context context) {
        root = new File(context.getFilesDir(), "model");
    }

    File weights() {
        return new File(root, "model.gguf");
    }

    /**
     * Throws FileNotFoundException when no model is installed.
     */
    JSONObject metadata() throws Exception {
        File file = new File(root, "model.json");
        if (!file.isFile()) {
            throw new FileNotFoundException("No installed model");
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Written to a temporary file, synced and renamed, so a crash never leaves half a file.
     */
    void write(JSONObject metadata) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new ModelDownloader.Failure("storage_unavailable");
        }
        File temporary = new File(root, "model.json.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temporary.renameTo(new File(root, "model.json"))) {
            throw new ModelDownloader.Failure("storage_unavailable");
        }
    }

    /**
     * Moves the verified download into place and records it as not yet benchmarked.
     */
    File install(File part, String id, String sha256, long bytes) throws Exception {
        if (!part.renameTo(weights())) {
            throw new ModelDownloader.Failure("storage_unavailable");
        }
        ModelDownloader.delete(new File(root, "download.manifest"));
        write(new JSONObject().put("id", id).put("sha256", Policy.digest(sha256)).put("bytes", bytes)
            .put("engine_verified", false));
        return weights();
    }

    /**
     * Removes only incomplete download bytes and their resume binding.
     */
    void discardPartial() throws IOException {
        ModelDownloader.delete(new File(root, "download.part"));
        ModelDownloader.delete(new File(root, "download.manifest"));
    }

    void remove() throws IOException {
        ModelDownloader.delete(new File(root, "model.json"));
        ModelDownloader.delete(weights());
    }
}
