/*
 * Serves a byte array over loopback http or https for download tests and lets a test pause each
 * response halfway. Every handler thread writes up to the file's midpoint, then waits on
 * secondHalf before writing the rest. The constructor starts the server on a free port; url()
 * builds addresses for it, and stop() releases held handlers before shutting down.
 */
package com.garveren.browser;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * A web server on 127.0.0.1 for tests, over https when given a TLS context. It serves one file under any name but
 * /missing, which it answers with 404, or the part that a Range asks for, and holds its second half back until
 * secondHalf is let go.
 */
class FileServer {
    /**
     * Released once, by a test or by stop(); after that, every response goes straight through.
     */
    final CountDownLatch secondHalf = new CountDownLatch(1);
    private final HttpServer server;

    FileServer(byte[] file, SSLContext tls) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
        if (tls == null) {
            server = HttpServer.create(loopback, 0);
        } else {
            server = HttpsServer.create(loopback, 0);
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Without a Range header the whole file is sent, from byte 0 to the last.
            int from = 0, to = file.length - 1, half = file.length / 2;
            if (range != null) {
                // A header such as bytes=100000- gives from 100000, and the empty end, kept by the
                // -1 split limit, leaves to at the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            }
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + path.substring(1) + "\"");
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // With length 300 000 and no range, this writes bytes 0 to 149 999 and flushes
                // them, so the client sees progress before the wait.
                out.write(file, from, Math.min(to + 1, half) - from);
                out.flush();
                if (to >= half) {
                    // The wait gives up after 10 seconds and the rest is written anyway, so a test
                    // that never releases the latch still sees the response end.
                    secondHalf.await(10, TimeUnit.SECONDS);
                    out.write(file, Math.max(from, half), to + 1 - Math.max(from, half));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool gives each request its own thread, so one held response doesn't block
        // another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        secondHalf.countDown();
        server.stop(0);
    }
}
