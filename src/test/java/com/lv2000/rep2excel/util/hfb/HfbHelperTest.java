/*
 * Exercises HfbHelper against in-process HTTP and HTTPS servers bound to an ephemeral loopback
 * port, and against local files, then checks the Hfb it returns. serve installs one handler that
 * records the request's Cookie header into a shared field and answers with a fixed body and
 * Content-Type, and keeps the server so tearDown can stop it. The tests cover charset from
 * Content-Type, memory versus temp-file buffering, missing files and refused connections, wrapping
 * of an older buffer class, and HTTPS on a faked Java 6 runtime. Tests that alter global state
 * restore it in finally blocks.
 */
package com.lv2000.rep2excel.util.hfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HfbHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that start no server, which tearDown checks before stopping.
     */
    HttpServer server;
    /**
     * Written on the server's handler thread; null when the request carried no Cookie header.
     */
    String cookieReceived;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the URL without its scheme so the caller prefixes "http" or "https" to match the
     * server type; the port is read back because the server was created with port 0.
     */
    String serve(HttpServer httpServer, final String contentType, final byte[] body) throws IOException {
        server = httpServer;
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                cookieReceived = exchange.getRequestHeaders().getFirst("Cookie");
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // Declaring the exact body length sends a fixed-length response rather than a
                // chunked one.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    /**
     * 48 full 64 KiB chunks plus 300000 bytes, so 3445728 bytes ending in a partial chunk. The
     * i/65536 term makes the same offset in chunks k and k' differ by k-k' mod 256, because
     * 65536*31 is a multiple of 256; without it every chunk would repeat the same contents and a
     * read from the wrong chunk would pass.
     */
    static byte[] bigBody() {
        byte[] body = new byte[48 * 65536 + 300000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31 + i / 65536);
        }
        return body;
    }

    /**
     * Mixed-case tags and an attribute test the case-insensitive search and the skip to '>'. The é
     * is one byte in windows-1252 but two in UTF-8, so lengths and offsets depend on the encoding.
     */
    static final String PAGE = "<HTML><Title lang=x>Caf\u00e9</title></html>";

    @Test
    public void downloadsIntoMemoryWithCookieAndCharset() throws Throwable {
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "text/html; charset=windows-1252", PAGE.getBytes("windows-1252"));
        Hfb hfb = HfbHelper.getHtmlFileBuffer(url, "a=1", "html", null);
        assertEquals("a=1", cookieReceived);
        assertEquals("windows-1252", hfb.getCharsetString());
        assertNull(hfb.getLocalFilePath());
        // Equal to the character count only because windows-1252 encodes each character, é
        // included, in one byte.
        assertEquals(PAGE.length(), hfb.getFileLength_Long());
        long tagEnd = hfb.indexOf_return_at_tag_end("<TITLE", 0);
        assertEquals(19, tagEnd);
        long close = hfb.indexOf("</TITLE", tagEnd);
        assertEquals("Caf\u00e9", hfb.getString(tagEnd + 1, (int) (close - tagEnd - 1)));
        assertEquals(-1, hfb.indexOf("<body", 0));
        // "</html>" is found at 32, but the '>' search starts at 39, the page length, so no tag
        // end exists and -1 comes back.
        assertEquals(-1, hfb.indexOf_return_at_tag_end("</html>", 0));
        assertTrue(hfb.strEqualsIgnoreCase(1, 4, "html"));
        // Start 7 and length 5 cover "Title", matched against "TITLE" case-insensitively.
        assertTrue(hfb.strEqualsIgnoreCaseCombine(StringInfo.bindStartAndLength(7, 5), "TITLE"));
        assertTrue(hfb.strEqualsIgnoreCase_LengthByStr(PAGE.length() - 5, "HTML>"));
        // Start 37 plus length 5 runs past the 39-byte page, so the result is false from the range
        // check instead of an exception.
        assertFalse(hfb.strEqualsIgnoreCase(PAGE.length() - 2, 5, "l>"));
        try {
            hfb.byteAt(PAGE.length());
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void largeDownloadSpillsToTempFileOnlyWithBaseDir() throws Throwable {
        byte[] body = bigBody();
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "text/plain", body);
        // With a base directory, the large body is expected in a file named r2e*.suf directly
        // inside it, holding every byte.
        Hfb disk = HfbHelper.getHtmlFileBuffer(url, null, "suf", tmp.getRoot().getPath());
        File file = new File(disk.getLocalFilePath());
        assertEquals(tmp.getRoot(), file.getParentFile());
        assertTrue(file.getName().startsWith("r2e") && file.getName().endsWith(".suf"));
        assertEquals(body.length, file.length());
        assertEquals(body.length, disk.getFileLength_Long());
        // Probes both sides of the first 64 KiB boundary, a middle chunk and the last byte, then
        // offset 1, which forces the disk buffer's single cached block to reload block 0.
        for (int pos : new int[] { 0, 65535, 65536, 50 * 65536, body.length - 1, 1 }) {
            assertEquals(body[pos], disk.byteAt(pos));
        }
        disk.clearDataBeforeRemoved();

        // Without a base directory, the same large body is expected to stay in memory.
        Hfb mem = HfbHelper.getHtmlFileBuffer(url, null, "suf", null);
        assertNull(mem.getLocalFilePath());
        assertEquals(body.length, mem.getFileLength_Long());
        assertEquals(body[65535], mem.byteAt(65535));
        assertEquals(body[65536], mem.byteAt(65536));
        assertEquals(body[body.length - 1], mem.byteAt(body.length - 1));
    }

    @Test
    public void opensLocalFile() throws Throwable {
        File file = tmp.newFile("page.html");
        FileOutputStream out = new FileOutputStream(file);
        out.write(PAGE.getBytes("UTF-8"));
        out.close();
        Hfb hfb = HfbHelper.getHtmlFileBuffer(file.getPath());
        assertEquals(file.getPath(), hfb.getLocalFilePath());
        assertEquals(1, hfb.indexOf("html", 0));
        assertEquals(PAGE, hfb.getString(0, (int) hfb.getFileLength_Long()));
        // A null path yields null rather than an exception.
        assertNull(HfbHelper.getHtmlFileBuffer(null));
        try {
            HfbHelper.getHtmlFileBuffer(new File(tmp.getRoot(), "missing").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void refusedConnectionIsReported() throws Throwable {
        // The port is bound and then closed, so nothing listens there and the connection is
        // refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        try {
            HfbHelper.getHtmlFileBuffer("http://127.0.0.1:" + port + "/", null, "html", null);
            fail();
        } catch (Exception e) {
            // The message itself is passed as the failure text, so a mismatch shows what was
            // actually thrown.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to open the connection. URL:"));
        }
    }

    /** A buffer class of the older int-based form, as callers may hand in. */
    public static class OldMem {
        /**
         * Offers only int-based methods and does not implement Hfb, so the test expects HfbHelper
         * to wrap it. Its constructor takes the same parameters as HtmlFileBufferMem, which lets
         * it be swapped in.
         */
        HtmlFileBufferMem mem;

        public OldMem(ArrayList<byte[]> dataList, int totalSize) {
            mem = new HtmlFileBufferMem(dataList, totalSize);
        }

        public int getFileLength() {
            return (int) mem.getFileLength_Long();
        }

        public byte byteAt(int pos) throws Exception {
            return mem.byteAt(pos);
        }

        public boolean strEqualsIgnoreCase(int start, int length, String toCompare) throws Exception {
            return mem.strEqualsIgnoreCase(start, length, toCompare);
        }

        public String getString(int start, int length) throws Exception {
            return mem.getString(start, length);
        }

        public void setCharsetString(String charsetString) {
            mem.setCharsetString(charsetString);
        }

        public String getCharsetString() {
            return mem.getCharsetString();
        }

        /**
         * Narrowing keeps -1 for not found, since the long -1 casts to the int -1.
         */
        public int indexOf(String seq, int start) throws Exception {
            return (int) mem.indexOf(seq, start);
        }
    }

    @Test
    public void olderBufferClassIsWrapped() throws Throwable {
        String url = "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "text/html; charset=UTF-8", PAGE.getBytes("UTF-8"));
        // A global setting, reset in finally so later tests get HtmlFileBufferMem again.
        HfbHelper.setClassHtmlFileBufferMem(OldMem.class);
        try {
            Hfb hfb = HfbHelper.getHtmlFileBuffer(url, null, "html", null);
            assertTrue(hfb instanceof OldHfbWrap);
            assertNull(hfb.getLocalFilePath());
            assertEquals("UTF-8", hfb.getCharsetString());
            assertEquals(PAGE.getBytes("UTF-8").length, hfb.getFileLength_Long());
            assertEquals(20, hfb.indexOf("caf", 0));
            // OldMem has neither the combined nor the length-by-string comparison, so these pass
            // only if the wrapper supplies them.
            assertTrue(hfb.strEqualsIgnoreCaseCombine(StringInfo.bindStartAndLength(7, 5), "TITLE"));
            assertTrue(hfb.strEqualsIgnoreCase_LengthByStr(1, "html"));
            // In UTF-8 the é takes two bytes, so 5 bytes from offset 20 decode to the 4 characters
            // "Café".
            assertEquals("Caf\u00e9", hfb.getString(20, 5));
        } finally {
            HfbHelper.setClassHtmlFileBufferMem(HtmlFileBufferMem.class);
        }
    }

    @Test
    public void downloadsHttpsThroughTlsFactoryOnJava6() throws Throwable {
        File store = new File(tmp.getRoot(), "store.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        keyStore.load(in, "secret".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore supplies both the key and the trust material, so a client on this
        // context trusts the server's self-signed certificate.
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        String url = "https" + serve(httpsServer, "text/html", PAGE.getBytes("UTF-8"));
        // The connection's own default factory keeps the runtime's trust, so only the
        // TLSSocketConnectionFactory, built on the default SSLContext, trusts this server.
        HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext oldDefault = SSLContext.getDefault();
        String version = System.getProperty("java.version");
        // The default context is switched before the download so the TLS factory, created during
        // the call, wraps this trusting context.
        SSLContext.setDefault(context);
        // Faking the version makes HfbHelper take its Java 6 path, which installs
        // TLSSocketConnectionFactory.
        System.setProperty("java.version", "1.6.0_45");
        try {
            Hfb hfb = HfbHelper.getHtmlFileBuffer(url, null, "html", null);
            assertEquals(PAGE, hfb.getString(0, (int) hfb.getFileLength_Long()));
        } finally {
            System.setProperty("java.version", version);
            SSLContext.setDefault(oldDefault);
        }
    }
}
