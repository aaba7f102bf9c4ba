package com.garveren.browser;

import com.tencent.bugly.beta.Beta;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Bugly's upgrade server, which can't be had here. It does the server's part only: it serves an apk
 * over https on 127.0.0.1 with a self-signed key (stubs/upgrade-server.p12), and announces the upgrade to the SDK
 * through Beta.onUpgradeReceived, as the server's answer would.
 */
class UpgradeServer extends FileServer {
    private final byte[] apk;

    UpgradeServer(byte[] apk) throws Exception {
        super(apk, tls());
        this.apk = apk;
    }

    private static SSLContext tls() throws Exception {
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
        return tls;
    }

    /** The server's answer to the SDK: a suggested upgrade (type 1) to the apk it serves, under a new strategy id. */
    void announce(String title, int versionCode, String versionName, long publishTime, String features) throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        Beta.onUpgradeReceived(title, 1, features, publishTime, versionCode, versionCode, versionName, url("/app.apk"),
                apk.length, md5, "", 0, 1, 0L, "strategy" + System.nanoTime(), false, false, 0, null, 0L);
    }
}
