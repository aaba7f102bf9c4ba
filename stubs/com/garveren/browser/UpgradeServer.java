package com.garveren.browser;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.bugly.beta.Beta;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Bugly's upgrade server, which can't be had here. It does the server's part only: it serves an apk
 * over https on 127.0.0.1 with a self-signed key (stubs/upgrade-server.p12), the second half once let go, and
 * announces the upgrade to the SDK through Beta.onUpgradeReceived, as the server's answer would.
 */
public class UpgradeServer {
    public final CountDownLatch secondHalf = new CountDownLatch(1);
    private final HttpsServer server;
    private final byte[] apk;

    public UpgradeServer(byte[] apk) throws Exception {
        this.apk = apk;
        char[] password = "upgrade".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/upgrade-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // the client's side: the host trusts this key
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, 0, apk.length / 2);
                out.flush();
                secondHalf.await(10, TimeUnit.SECONDS);
                out.write(apk, apk.length / 2, apk.length - apk.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    /** The server's answer to the SDK: a suggested upgrade to the apk it serves. */
    public void announce(String title, int versionCode, String versionName, long publishTime, String features)
            throws Exception {
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        Beta.onUpgradeReceived(title, 1, features, publishTime, versionCode, versionCode, versionName, url,
                apk.length, md5, "", 0, 1, 0L, "strategy" + System.nanoTime(), false, false, 0, null, 0L);
    }

    public void stop() {
        secondHalf.countDown();
        server.stop(0);
    }
}
