/*
 * Stand-in for the outside HTTPS servers the app calls (updates.example, portal.example and a COS
 * storage host): one in-process server on 127.0.0.1:443. The code's URLs stay as written;
 * -Djdk.net.hosts.file=stubs/hosts (surefire's argLine) points those names at this machine. A test
 * gives a status, headers and a body per host and path, and reads the requests that came in. The
 * certificate for those names is made by the JDK's keytool and trusted by the JVM under test.
 */
package com.ralnolin.flowline.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class HttpsHosts {
    private static final String NAMES = "updates.example,portal.example,www.portal.example,"
            + "photos-1250000000.cos.ap-guangzhou.myqcloud.com";
    private static final char[] PASSWORD = "flowline".toCharArray();
    private static final Map<String, Response> RESPONSES = new ConcurrentHashMap<>();
    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private HttpsHosts() {}

    public record Request(String host, String path, String query, Headers headers) {}

    private record Response(int status, Map<String, String> headers, byte[] body) {}

    /** Starts the server once and forgets every response and request of an earlier test. */
    public static synchronized void start() throws IOException, GeneralSecurityException, InterruptedException {
        RESPONSES.clear();
        REQUESTS.clear();
        if (server != null) return;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = certificate();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            REQUESTS.add(new Request(host, path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders()));
            Response response = RESPONSES.getOrDefault(host + path, new Response(404, Map.of(), new byte[0]));
            response.headers().forEach(exchange.getResponseHeaders()::set);
            // A given Content-Length is sent as it is, so a body may fall short of it.
            String length = response.headers().get("Content-Length");
            exchange.sendResponseHeaders(response.status(),
                    length != null ? Long.parseLong(length) : response.body().length == 0 ? -1 : response.body().length);
            // Short of a given Content-Length, closing throws: the server then drops the connection.
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(response.body());
                output.flush();
            }
        });
        server.start();
    }

    public static void serve(String host, String path, int status, Map<String, String> headers, byte[] body) {
        RESPONSES.put(host + path, new Response(status, headers, body));
    }

    public static List<Request> requests(String host, String path) {
        return REQUESTS.stream().filter(request -> request.host().equals(host) && request.path().equals(path)).toList();
    }

    private static KeyStore certificate() throws IOException, GeneralSecurityException, InterruptedException {
        File file = new File(Files.createTempDirectory("flowline-https").toFile(), "hosts.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "hosts", "-keyalg", "EC", "-dname", "CN=updates.example", "-validity", "2",
                "-ext", "SAN=dns:" + NAMES.replace(",", ",dns:")).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(file)) {
            keys.load(input, PASSWORD);
        }
        return keys;
    }
}
