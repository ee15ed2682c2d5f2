/*
 * Builds OkHttp client builders with 30-second connect, read and write timeouts and an ordered
 * list of connection specs. fixTls12OnAndroid41to50 returns the builder it is given unchanged.
 * SSLSocketFactoryCompat wraps another SSLSocketFactory: every cipher-suite query and socket
 * creation is delegated to the inner factory, and each returned SSL socket then has its enabled
 * protocols rewritten by fixSocket.
 */
package com.zenratia.util;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class MyOkHttpClientBuilder {

    @NonNull
    public static OkHttpClient.Builder getBuilder() {
        // A copy of ConnectionSpec.MODERN_TLS with all enabled cipher suites and TLS extensions switched
        // on.
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().supportsTlsExtensions(true).build();
        // Order matters for OkHttp, which tries the specs in list order: stock MODERN_TLS first,
        // then the widened copy, then CLEARTEXT, which permits plain http URLs.
        List<ConnectionSpec> list = new ArrayList<>();
        list.add(ConnectionSpec.MODERN_TLS);
        list.add(cs);
        list.add(ConnectionSpec.CLEARTEXT);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // タイムアウト指定
        long timeoutSecs = 30;
        // All three timeouts share the one 30-second value.
        builder.connectTimeout(timeoutSecs, TimeUnit.SECONDS);
        builder.readTimeout(timeoutSecs, TimeUnit.SECONDS);
        builder.writeTimeout(timeoutSecs, TimeUnit.SECONDS);

        // Replaces the builder's default connection specs with the list above.
        builder.connectionSpecs(list);

        return fixTls12OnAndroid41to50(builder);
    }

    @NonNull
    public static OkHttpClient.Builder fixTls12OnAndroid41to50(OkHttpClient.Builder client) {
        // Returns the same builder instance without changes.
        return client;
    }

    public static class SSLSocketFactoryCompat extends SSLSocketFactory {
        /**
         * Does the real work for every override; this class only adjusts the sockets it returns.
         */
        public final SSLSocketFactory innerFactory;

        public SSLSocketFactoryCompat(SSLSocketFactory innerFactory) {
            this.innerFactory = innerFactory;
        }

        private Socket fixSocket(final Socket socket) {

            // Null and non-SSL sockets are returned untouched; the instanceof test alone already
            // excludes null.
            if (socket != null && socket instanceof SSLSocket) {

                List<String> list = new ArrayList<>();
                SSLSocket ss = (SSLSocket)socket;
                String[] backupProtocols = ss.getEnabledProtocols();
                for (String protocol : backupProtocols) {
                    // Keeps only the protocol names that contain TLS, ignoring case, and then
                    // appends TLSv1.1 and TLSv1.2 if they are missing. For example, enabled
                    // {SSLv3, TLSv1} becomes {TLSv1, TLSv1.1, TLSv1.2}.
                    if (protocol.toUpperCase().contains("TLS")) {
                        list.add(protocol);
                    }
                }

                if (!list.contains("TLSv1.1")) {
                    list.add("TLSv1.1");
                }

                if (!list.contains("TLSv1.2")) {
                    list.add("TLSv1.2");
                }

                ss.setEnabledProtocols(list.toArray(new String[0]));
            }

            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return innerFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return innerFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return fixSocket(innerFactory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return fixSocket(innerFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return fixSocket(innerFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return fixSocket(innerFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return fixSocket(innerFactory.createSocket(address, port, localAddress, localPort));
        }
    }
}
