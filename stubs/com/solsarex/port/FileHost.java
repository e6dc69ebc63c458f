/*
 * Stand-in for the file host that DataDownload fetches the game data from (its item pages and
 * its downloadN servers), which cannot be reached here. A small HTTPS server on 127.0.0.1 (the
 * JDK's HttpsServer, with a self-signed certificate for 127.0.0.1 that the JDK's keytool makes at
 * start) serving the files of a folder:
 *
 *   GET /file/<id>/<name>/file, /file_premium/<id>/<name>/file
 *       the item page: HTML whose <a id="downloadButton"> links to
 *       https://download1.mediafire.com/<key>/<id>/<name> when <folder>/<name> exists, and a page
 *       without that button when it does not (as the host's browser check does)
 *   GET /<key>/<id>/<name>
 *       the file <folder>/<name>; "Range: bytes=N-" (or N-M) gives 206 with Content-Range
 *
 * Point the app at it with the system property s4l.data.host=127.0.0.1:<port>: DataDownload
 * then opens its connections to this address while every URL, and each check on it, stays as it
 * is. Clients trust the certificate through trustingFactory() (e.g. as HttpsURLConnection's
 * default socket factory); requests lists each request served.
 * Run on its own: java com.solsarex.port.FileHost <folder> [port]
 */
package com.solsarex.port;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class FileHost implements AutoCloseable {
    private static final Pattern PAGE = Pattern.compile("^/file(?:_premium)?/([^/]+)/([^/]+)/file$");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final char[] PASS = "filehost".toCharArray();

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final KeyStore keys;
    private final HttpsServer server;

    public FileHost(File folder, int port) throws Exception {
        this.folder = folder;
        File store = File.createTempFile("filehost", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "filehost", "-keypass", "filehost")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, PASS);
        }
        store.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A socket factory that trusts this host's certificate (and nothing else). */
    public SSLSocketFactory trustingFactory() throws Exception {
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tm.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " Range: " + range)
                    + (cookie == null ? "" : " Cookie: " + cookie));
            Matcher page = PAGE.matcher(path);
            if (page.matches()) {
                String name = page.group(2);
                String body = new File(folder, name).isFile()
                        ? "<html><body><a class=\"input\" id=\"downloadButton\" href=\"https://download1.mediafire.com/"
                                + Long.toHexString(new File(folder, name).lastModified()) + "/" + page.group(1) + "/"
                                + name + "\">Download " + name + "</a></body></html>"
                        : "<html><body><p>Verify that you are not a robot to continue.</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (path.split("/").length != 4 || !file.isFile()) {
                send(exchange, 404, "text/html; charset=utf-8", "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            Matcher r = range == null ? null : RANGE.matcher(range);
            if (r != null && r.matches()) {
                start = Long.parseLong(r.group(1));
                if (!r.group(2).isEmpty()) end = Math.min(end, Long.parseLong(r.group(2)));
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416, "text/plain", new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(r != null && r.matches() ? 206 : 200, end - start + 1);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[64 * 1024];
                long left = end - start + 1;
                int size;
                while (left > 0 && (size = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, size);
                    left -= size;
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FileHost host = new FileHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("file host on 127.0.0.1:" + host.port() + " (-Ds4l.data.host=127.0.0.1:" + host.port() + ")");
    }
}
