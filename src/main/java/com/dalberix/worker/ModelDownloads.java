package com.dalberix.worker;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The one model download of the process, on its own thread, so it outlives a recreated screen.
 * Every update is kept as the latest and sent to the observers.
 */
final class ModelDownloads {
    private static final Set<Consumer<ModelDownloader.Update>> observers = new CopyOnWriteArraySet<>();
    private static volatile ModelDownloader.Update latest;
    /** Non-null exactly while a download runs. */
    private static volatile ModelDownloader.Cancel running;

    private ModelDownloads() {
    }

    /**
     * Returns false when a download is already running.
     */
    static synchronized boolean start(Context context, String id, String url, String sha256, long bytes) {
        if (running != null) {
            return false;
        }
        ModelDownloader.Cancel cancel = new ModelDownloader.Cancel();
        running = cancel;
        Context app = context.getApplicationContext();
        new Thread(() -> download(app, cancel, id, url, sha256, bytes), "model-download").start();
        return true;
    }

    private static void download(Context context, ModelDownloader.Cancel cancel, String id, String url,
            String sha256, long bytes) {
        ModelStore store = new ModelStore(context);
        ModelDownloader.Update last;
        try {
            if (store.weights().exists()) {
                throw new ModelDownloader.Failure("model_already_installed");
            }
            long free = new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
            new ModelDownloader().transfer(store.root, id, url, sha256, bytes, free, cancel, ModelDownloads::publish,
                part -> store.install(part, id, sha256, bytes));
            last = new ModelDownloader.Update(ModelDownloader.State.COMPLETED, bytes, bytes,
                "Model verified and installed. Run the local benchmark next.");
        } catch (Exception error) {
            long saved = new File(store.root, "download.part").length();
            if (cancel.cancelled()) {
                last = new ModelDownloader.Update(ModelDownloader.State.CANCELLED, saved, bytes,
                    "Download cancelled. Saved partial data is kept; tap Download to resume.");
            } else {
                Diagnostics.record(context, "model_download", error);
                last = new ModelDownloader.Update(ModelDownloader.State.FAILED, saved, bytes,
                    ModelDownloader.actionable(error));
            }
        }
        // Cleared before the final update, so observers already see no active download.
        synchronized (ModelDownloads.class) {
            running = null;
        }
        publish(last);
    }

    private static void publish(ModelDownloader.Update update) {
        latest = update;
        for (Consumer<ModelDownloader.Update> observer : observers) {
            observer.accept(update);
        }
    }

    /**
     * Stops the running download; its partial data is kept for a resume.
     */
    static void cancel() {
        ModelDownloader.Cancel current = running;
        if (current != null) {
            current.cancel();
        }
    }

    static boolean active() {
        return running != null;
    }

    static ModelDownloader.Update latest() {
        return latest;
    }

    /**
     * The observer gets the latest update at once, then every new one.
     */
    static void observe(Consumer<ModelDownloader.Update> observer) {
        observers.add(observer);
        ModelDownloader.Update current = latest;
        if (current != null) {
            observer.accept(current);
        }
    }

    static void detach(Consumer<ModelDownloader.Update> observer) {
        observers.remove(observer);
    }
}
