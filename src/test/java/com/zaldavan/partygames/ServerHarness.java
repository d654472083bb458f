package com.zaldavan.partygames;

import android.os.Looper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.Shadows;
import partyserver.PartyServer;

/** Runs the party server stand-in (stubs/partyserver) as the JVM's http and https proxy. */
public final class ServerHarness {
    private static PartyServer server;

    private ServerHarness() {}

    /** Starts the stand-in once (per class loader) and points the proxy settings at it; call before the activity starts. */
    public static synchronized PartyServer server() {
        if (server == null) {
            PartyServer started = new PartyServer(0);
            String port = String.valueOf(started.start());
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", port);
            }
            System.setProperty("http.nonProxyHosts", "");
            server = started;
        }
        return server;
    }

    /** Runs the steps with the proxy settings on a closed port, so that each request the app makes fails as with no network. */
    public static void offline(Runnable steps) {
        server();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        try {
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
    }

    /** POSTs the URL-encoded key/value pairs to the stand-in's endpoint, e.g. "User/createuser.php", and returns the body. */
    public static String call(String endpoint, String... keyValues) throws Exception {
        server();
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.partyhost.example/partyservice/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Idles the main looper every ~20 ms until the condition holds; fails after 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met within 10 seconds");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
