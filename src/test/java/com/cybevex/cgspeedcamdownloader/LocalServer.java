/*
 * An HTTPS MockWebServer standing in for the app's fixed host. The constructor makes a certificate
 * for that host, saves it in a temporary PKCS12 trust store named by the JVM's SSL properties,
 * starts the server and installs a default ProxySelector. That selector sends only the fixed host
 * through the server as an HTTP proxy and lets every other host go direct. Tests fill answers by
 * path before the code under test runs, and shutdown restores the earlier selector.
 */
package com.cybevex.cgspeedcamdownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A local server in place of the app's fixed https server: the JVM's proxy sends that host's
 * requests here (through a CONNECT tunnel), and the JVM trusts this server's certificate. It
 * answers each path with what the test put there, and 404 otherwise.
 */
class LocalServer {
    static final String HOST = "speedcamonline.ru";
    final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because dispatch runs on the server's threads while the test thread adds answers.
     */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<String, MockResponse>();
    /**
     * Saved at construction so shutdown can put it back.
     */
    final ProxySelector previous = ProxySelector.getDefault();

    LocalServer() throws Exception {
        // The subject alternative name must equal HOST for hostname verification to pass.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty store.
        trust.load(null, null);
        trust.setCertificateEntry(HOST, certificate.certificate());
        File trustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "secret".toCharArray());
        }
        // These are JVM-wide properties, and shutdown does not reset them.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // The true flag makes the server expect a CONNECT tunnel before the TLS handshake.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answering CONNECT with an upgrade makes the TLS handshake continue on the same
                // socket.
                if (request.getMethod().equals("CONNECT")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                // Looked up by the request path, for example "/cg7/spb/fixed". An unknown path
                // gets a 404.
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                // Each connection starts with the CONNECT of the tunnel
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        // The proxy address is this server itself.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName(), server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // For example, the custom URL at the server's own host and port does not match
                // HOST and goes direct.
                return Collections.singletonList(HOST.equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * A 200 response with the given body.
     */
    void answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
    }

    void shutdown() throws IOException {
        ProxySelector.setDefault(previous);
        server.shutdown();
    }
}
