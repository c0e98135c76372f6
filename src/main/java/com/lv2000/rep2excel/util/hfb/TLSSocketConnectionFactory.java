/*
 * SSLSocketFactory that HfbHelper installs on Java 6 runtimes. It wraps the runtime's default
 * factory and enables every TLS protocol that each new socket supports, so TLS 1.1 and 1.2 are
 * offered where the runtime has them instead of only its defaults.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every createSocket overload delegates to the wrapped factory and passes the result through
 * enableTLS, so each socket handed out has only TLS protocols enabled.
 */
public class TLSSocketConnectionFactory extends SSLSocketFactory {
    /**
     * Resolved when this factory is constructed, so it wraps whatever default the runtime has at
     * that moment; a later change of default is not seen by this instance.
     */
    private SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * Cipher suites pass through unchanged; only the protocol list differs from the wrapped
     * factory.
     */
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLS(Socket socket) {
        SSLSocket sslSocket = (SSLSocket) socket;
        ArrayList<String> protocols = new ArrayList<String>();
        // Names without the TLS prefix, such as SSLv3, are left out, and setEnabledProtocols
        // replaces the enabled list rather than adding to it.
        for (String protocol : sslSocket.getSupportedProtocols()) {
            if (protocol.startsWith("TLS")) {
                protocols.add(protocol);
            }
        }
        sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        return sslSocket;
    }
}
