// Part of the stand-in for the AuronEarth dataset download server (not the real server): serves world.data.
package com.britelor.datasetstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A loopback HTTP server for the world.data that {@link DatasetBuilder} writes: GET or HEAD of any
 * path whose last segment is world.data (e.g. /world.data, /releases/download/dataset-v1/world.data) answers 200
 * with the file; other paths 404, other methods 405. Point the plugin's dataset.download-url at {@link #url()}.
 */
public final class DatasetServer implements AutoCloseable {
    private final HttpServer http;
    private final Path data;

    private DatasetServer(HttpServer http, Path data) {
        this.http = http;
        this.data = data;
    }

    /** Builds folder/world.data afresh, then serves it on 127.0.0.1:port (0 = a free port). */
    public static DatasetServer start(Path folder, int port) throws IOException {
        return serve(DatasetBuilder.write(folder), port);
    }

    /** Serves a world.data already written by {@link DatasetBuilder#write} on 127.0.0.1:port (0 = a free port). */
    public static DatasetServer serve(Path worldData, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        DatasetServer server = new DatasetServer(http, worldData);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** The download URL of world.data. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/world.data";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/world.data") && !path.endsWith("/world.data")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long length = Files.size(data);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, length);
            try (InputStream in = Files.newInputStream(data); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /**
     * Usage: DatasetServer [folder [port]] — builds folder/world.data (default folder: dataset-standin),
     * serves it on 127.0.0.1 (port 0 or absent: a free one), prints its URL and runs until stopped.
     */
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "dataset-standin");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        DatasetServer server = start(folder, port);
        System.out.println("Serving " + server.data.toAbsolutePath() + " at " + server.url());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
    }
}
