/*
 * STAND-IN, not the real service: the controller that commands worker devices and the model
 * publisher can't be had here, so this one small HTTPS server on loopback plays both for the app.
 * It serves the worker routes the app calls, checking the bearer token and the lease token, and
 * model files with Range. JDK only: start it with `java stubs/controller/ControllerStub.java`
 * (see README), or in-process from tests. It prints each request and keeps it in `received`.
 */
package controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ControllerStub {
    private static final Pattern LEASE = Pattern.compile("\"lease_token\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TASK = Pattern.compile("/v1/worker/tasks/([^/]+)/(heartbeat|result)");

    /** Each request as "METHOD path body", or "METHOD path range" when it asks for a Range, in order of arrival. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Job payloads (JSON with model, messages, max_tokens) still to lease, in order. */
    public final Deque<String> jobs = new ConcurrentLinkedDeque<>();
    /** Milliseconds to wait after each 16 KiB of a model file, to pace a download. */
    public volatile long pauseMs;
    private final Map<String, String> leases = new ConcurrentHashMap<>();
    private final String workerId, token;
    private final File models;
    private final HttpsServer server;
    private int tasks;

    public ControllerStub(int port, String workerId, String token, File models) throws Exception {
        this.workerId = workerId;
        this.token = token;
        this.models = models;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Opens a lease on the payload under a new task ID and a fresh lease token. */
    private synchronized String lease(String payload) {
        String id = "task-" + (++tasks);
        String lease = UUID.randomUUID().toString();
        leases.put(id, lease);
        return "{\"task\":{\"task_id\":\"" + id + "\",\"lease_token\":\"" + lease + "\",\"payload\":" + payload + "}}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String line = exchange.getRequestMethod() + " " + path + " " + (range != null ? range : body);
        System.out.println(line);
        received.add(line);
        try {
            if (path.startsWith("/models/")) {
                model(exchange, path.substring("/models/".length()), range);
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.equals("/v1/worker/protocol")) {
                reply(exchange, 200, "{\"protocol_version\":1,\"lease_fencing\":true,\"model_inventory\":true,"
                    + "\"benchmark_reporting\":true,\"worker_id\":\"" + workerId + "\"}");
            } else if (path.equals("/v1/worker/heartbeat")) {
                reply(exchange, 200, "{\"worker_id\":\"" + workerId + "\",\"model_plan\":null}");
            } else if (path.equals("/v1/worker/claim")) {
                String payload = jobs.poll();
                reply(exchange, 200, payload == null ? "{\"task\":null}" : lease(payload));
            } else if (path.equals("/v1/worker/benchmark")) {
                reply(exchange, 200, "{}");
            } else {
                task(exchange, path, body);
            }
        } finally {
            exchange.close();
        }
    }

    /** A task heartbeat or result counts only with the task's open lease token; else 409. */
    private void task(HttpExchange exchange, String path, String body) throws IOException {
        Matcher route = TASK.matcher(path);
        if (!route.matches()) {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        Matcher lease = LEASE.matcher(body);
        String open = leases.get(route.group(1));
        if (open == null || !lease.find() || !open.equals(lease.group(1))) {
            reply(exchange, 409, "{\"error\":\"stale_lease\"}");
        } else if (route.group(2).equals("heartbeat")) {
            reply(exchange, 200, "{\"state\":\"leased\"}");
        } else {
            leases.remove(route.group(1));
            reply(exchange, 200, "{}");
        }
    }

    private void model(HttpExchange exchange, String name, String range) throws IOException {
        File file = new File(models, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            reply(exchange, 404, "");
            return;
        }
        long length = file.length();
        long from = 0L;
        if (range != null && range.matches("bytes=[0-9]+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                reply(exchange, 416, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
                if (pauseMs > 0) {
                    Thread.sleep(pauseMs);
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, raw.length == 0 ? -1 : raw.length);
        if (raw.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(raw);
            }
        }
    }

    /** Arguments: port, worker ID, token, model folder, then job payload files to lease in order. */
    public static void main(String[] args) throws Exception {
        ControllerStub stub = new ControllerStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        for (int i = 4; i < args.length; i++) {
            stub.jobs.add(new String(Files.readAllBytes(new File(args[i]).toPath()), StandardCharsets.UTF_8).trim());
        }
        System.out.println("Controller and model publisher stand-in on https://localhost:" + stub.start());
    }
}
