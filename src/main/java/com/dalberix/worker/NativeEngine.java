package com.dalberix.worker;

import android.content.Context;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaIterator;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;
import de.kherud.llama.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * llama.cpp on the CPU. One model at a time; close may come from another thread while a
 * generation runs, and then ends it at the next token.
 */
final class NativeEngine {
    private static final String BENCHMARK_PROMPT = "Explain in two sentences why local inference protects privacy.";
    private final int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
    private final Object generation = new Object();
    private volatile LlamaModel model;

    NativeEngine(Context context) {
    }

    /**
     * Checks the full SHA-256 of the weights against the installed metadata, then loads them.
     */
    void start(ModelStore store) throws Exception {
        JSONObject metadata = store.metadata();
        File weights = store.weights();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(weights)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("cancelled");
                }
                digest.update(buffer, 0, count);
            }
        }
        if (!ModelDownloader.hex(digest.digest()).equals(metadata.getString("sha256"))) {
            throw new ModelDownloader.Failure("integrity_failed");
        }
        close();
        model = new LlamaModel(new ModelParameters().setModel(weights.getAbsolutePath()).setCtxSize(2048)
            .setThreads(threads));
    }

    /**
     * Generates from a fixed prompt and returns what was measured.
     */
    JSONObject benchmark() throws Exception {
        JSONObject run = generate(new InferenceParameters(BENCHMARK_PROMPT).setNPredict(64).setTemperature(0f));
        run.remove("text");
        return run.put("prompt", BENCHMARK_PROMPT).put("threads", threads).put("context_length", 2048)
            .put("tokens_per_second", run.getInt("generated_tokens") * 1000.0 / Math.max(1L, run.getLong("generation_ms")));
    }

    /**
     * Answers the payload's chat messages with at most 256 new tokens.
     */
    JSONObject infer(JSONObject payload) throws Exception {
        JSONArray messages = payload.getJSONArray("messages");
        String system = null;
        List<Pair<String, String>> turns = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (i == 0 && "system".equals(message.optString("role"))) {
                system = message.getString("content");
            } else {
                turns.add(new Pair<>(message.getString("role"), message.getString("content")));
            }
        }
        int limit = Math.min(256, payload.optInt("max_tokens", 256));
        JSONObject run = generate(new InferenceParameters("").setMessages(system, turns).setUseChatTemplate(true)
            .setNPredict(limit).setTemperature(0f));
        int tokens = run.getInt("generated_tokens");
        return new JSONObject()
            .put("choices", new JSONArray().put(new JSONObject()
                .put("index", 0)
                .put("message", new JSONObject().put("role", "assistant").put("content", run.getString("text")))
                .put("finish_reason", tokens >= limit ? "length" : "stop")))
            .put("usage", new JSONObject().put("completion_tokens", tokens));
    }

    private JSONObject generate(InferenceParameters parameters) throws Exception {
        synchronized (generation) {
            LlamaModel current = model;
            if (current == null) {
                throw new IllegalStateException("Model not loaded");
            }
            StringBuilder text = new StringBuilder();
            int tokens = 0;
            long started = System.nanoTime();
            long first = -1L;
            LlamaIterator outputs = current.generate(parameters).iterator();
            while (outputs.hasNext()) {
                if (model != current || Thread.currentThread().isInterrupted()) {
                    outputs.cancel();
                    throw new InterruptedIOException("Generation stopped");
                }
                String piece = outputs.next().text;
                // The closing output of a generation carries no text and is not a token.
                if (piece.isEmpty()) {
                    continue;
                }
                text.append(piece);
                if (tokens++ == 0) {
                    first = (System.nanoTime() - started) / 1_000_000L;
                }
            }
            return new JSONObject().put("text", text.toString()).put("generated_tokens", tokens)
                .put("first_token_ms", first).put("generation_ms", (System.nanoTime() - started) / 1_000_000L);
        }
    }

    /**
     * Safe twice and from any thread: a running generation stops at its next token before the
     * model is freed.
     */
    void close() {
        LlamaModel current = model;
        model = null;
        if (current != null) {
            synchronized (generation) {
                current.close();
            }
        }
    }
}
