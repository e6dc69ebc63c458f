/*
 * Brings each listed item onto local storage, resuming work across runs through small marker files
 * in the working folder. Items whose name ends in .cpk are downloaded straight into the data/disc
 * folder under root. Other items are downloaded into the working folder as zips, unpacked into
 * root through DataImporter, and then deleted. Each download resumes with HTTP Range requests from
 * links tried in turn: a browser-supplied session, the last link that worked, and a link scraped
 * from the item's page. Progress and cancellation flow through a Listener, and a cancel surfaces
 * as a Paused exception.
 */
package com.solsarex.port;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DataDownload {
    /**
     * Sent when no session supplies its own user agent.
     */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) Storm4-Android";

    /**
     * Raised when every link fails without a network-level error; it carries the item whose links
     * could not be used.
     */
    static final class BrowserRequired extends IOException {
        final Item item;

        BrowserRequired(Item item) {
            super("MediaFire requires verification on this device.");
            this.item = item;
        }
    }

    /**
     * Parses a Content-Range value such as "bytes 100-199/1000" into start 100, end 199 and full
     * size 1000.
     */
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    final File root;
    final File work;
    /**
     * Links that worked before, keyed by item nome; held in memory only, so it is empty again for
     * each new instance.
     */
    private final Map<String, String> lastGood = new HashMap<>();
    /**
     * Reset at the start of each connect call, and set only for network-level failures, so a null
     * value after all sources fail means the sources answered but gave no file.
     */
    private IOException linkError;

    static final class Item {
        final int n;
        final String nome;
        final String rotulo;
        final String tam;
        final String pagina;

        Item(int n, String nome, String rotulo, String tam, String pagina) {
            this.n = n;
            this.nome = nome;
            this.rotulo = rotulo;
            this.tam = tam;
            this.pagina = pagina;
        }

        /**
         * Marks the items that are downloaded whole into data/disc rather than unpacked as a zip.
         */
        boolean filme() {
            return nome.toLowerCase(Locale.ROOT).endsWith(".cpk");
        }

        /**
         * Converts a size given in gigabytes, with a comma or a dot as the decimal mark, into
         * bytes: "1,5 GB" becomes 1.5 × 1073741824 = 1610612736. Any text that does not parse
         * after "GB" is removed, such as "700 MB", yields 0.
         */
        long bytes() {
            try {
                return (long) (Double.parseDouble(tam.toUpperCase(Locale.ROOT)
                        .replace("GB", "").trim().replace(',', '.')) * 1073741824.0);
            } catch (Exception ignored) {
                return 0L;
            }
        }
    }

    /**
     * update receives the item index, the item count, an action label, the item, and the bytes
     * done out of a total; cancelled is polled between chunks and entries.
     */
    interface Listener {
        void update(int item, int total, String action, Item data, long done, long total2);
        boolean cancelled();
    }

    /**
     * Browser-provided download sessions keyed by item nome; connect tries these first.
     */
    final Map<String, Session> sessions = new HashMap<>();

    DataDownload(File root, File work) {
        this.root = root;
        this.work = work;
    }

    /**
     * An item counts as finished only when its nome.ok marker exists in the working folder, so
     * partial downloads still appear here.
     */
    List<Item> remaining(List<Item> all) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item item : all) {
            if (!new File(work, item.nome + ".ok").isFile()) out.add(item);
        }
        return out;
    }

    /**
     * Processes the items in list order and stops at the first exception. Finished items are
     * skipped by marker, so calling this again after a Paused or an error continues from where it
     * stopped.
     */
    void run(List<Item> all, Listener listener) throws IOException {
        if (!work.isDirectory() && !work.mkdirs()) throw new IOException("could not create working folder " + work);
        int total = all.size();
        for (int n = 0; n < total; n++) {
            Item item = all.get(n);
            File marker = new File(work, item.nome + ".ok");
            if (marker.isFile()) continue;
            if (item.filme()) {
                File out = new File(root, "data/disc/" + item.nome);
                File folder = out.getParentFile();
                if (folder != null && !folder.isDirectory() && !folder.mkdirs()) throw new IOException("could not create " + folder);
                // The .tam file holds the full size reported by the server; 0 means unknown or
                // absent.
                long expected = readLong(new File(work, item.nome + ".tam"));
                // A file that already has the recorded size is kept, for example when an earlier
                // run renamed it but stopped before writing the marker.
                if (out.isFile() && expected > 0 && out.length() == expected) {
                    // complete already
                } else {
                    // Downloading to .part and renaming afterwards means data/disc never holds a
                    // half-written file under the final name.
                    File cache = new File(out.getPath() + ".part");
                    download(item, cache, n, total, listener);
                    if (out.exists() && !out.delete()) throw new IOException("could not replace " + out);
                    if (!cache.renameTo(out)) throw new IOException("could not write " + out);
                }
            } else {
                File zip = new File(work, item.nome);
                File cache = new File(work, item.nome + ".baixando");
                // A zip that is already present is reused, so an install that failed can retry
                // without downloading again.
                if (!zip.isFile()) {
                    download(item, cache, n, total, listener);
                    if (!cache.renameTo(zip)) throw new IOException("could not write " + zip);
                }
                importZip(item, zip, n, total, listener);
                zip.delete();
            }
            // The size record is no longer needed once the item is done; a failure to create the
            // marker is ignored.
            try {
                new File(work, item.nome + ".tam").delete();
                marker.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Unpacks every file entry of a downloaded zip into root and reports installing progress
     * against the sum of the file entry sizes. A damaged archive or a failed extraction deletes
     * the zip and its .tam, so the next run downloads it fresh.
     */
    private void importZip(Item item, File zip, int n, int total, Listener listener) throws IOException {
        try (FileInputStream input = new FileInputStream(zip); FileChannel channel = input.getChannel()) {
            List<DataImporter.Entry> entries;
            try {
                entries = DataImporter.readEntries(channel);
            } catch (IOException e) {
                zip.delete();
                new File(work, item.nome + ".tam").delete();
                throw new IOException(item.nome + " was damaged (" + e.getMessage() + ")."
                        + " Tap Continue to download it again.");
            }
            long totalBytes = 0;
            // The total counts file entries only, so the progress total matches the bytes actually
            // written.
            for (DataImporter.Entry entry : entries) if (DataImporter.isFile(entry)) totalBytes += entry.size;
            // A one-element array lets extract advance the shared byte count across entries.
            final long[] done = {0};
            final long sum = totalBytes;
            DataImporter.Progress progress = new DataImporter.Progress() {
                @Override public void onProgress(long d, long t, String name) {
                    listener.update(n, total, "Installing", item, d, sum);
                }
                @Override public boolean cancelled() { return listener.cancelled(); }
            };
            for (DataImporter.Entry entry : entries) {
                if (listener.cancelled()) throw new Paused();
                if (!DataImporter.isFile(entry)) continue;
                // Entries already present in root still add their size, so progress does not fall
                // behind the total.
                if (DataImporter.alreadyThere(root, entry)) {
                    done[0] += entry.size;
                    continue;
                }
                String error = DataImporter.extract(channel, entry, root, done, sum, progress);
                if (error != null) {
                    // Error strings returned by extract choose the outcome: a cancel pauses, a
                    // storage shortage keeps the zip, and anything else discards the zip.
                    if (error.equals("cancelado")) throw new Paused();
                    if (error.contains("no space")) {
                        throw new IOException("Not enough storage. Free some space and tap Continue.");
                    }
                    // The zip cache may be damaged; discard it so retry downloads it again.
                    zip.delete();
                    new File(work, item.nome + ".tam").delete();
                    throw new IOException(item.nome + ": " + error + ". Tap Continue to download this part again.");
                }
            }
        }
    }

    /**
     * Fills the cache file until its length equals the size the server reports, reconnecting and
     * resuming from the current cache length after each break. Eight attempts in a row that gain
     * no bytes end with an error, and a cancel ends with Paused.
     */
    private void download(Item item, File cache, int n, int total, Listener listener) throws IOException {
        File meta = new File(work, item.nome + ".tam");
        long expected = readLong(meta);
        byte[] buffer = new byte[256 * 1024];
        int stalled = 0;
        while (!listener.cancelled()) {
            // The length of the cache file on disk is the resume offset, so data written by an
            // earlier run or an earlier attempt is kept.
            long have = cache.isFile() ? cache.length() : 0;
            if (expected > 0 && have == expected) return;
            // A cache longer than the known size cannot be a prefix of the file, so it is
            // discarded and the download starts from byte 0.
            if (expected > 0 && have > expected) {
                cache.delete();
                have = 0;
            }
            Conn connection;
            try {
                connection = connect(item, have);
            } catch (BrowserRequired e) {
                // BrowserRequired is itself an IOException, so it must be caught first to skip the
                // retry path.
                throw e;
            } catch (IOException e) {
                // No source could be reached; retried with the same stall count and backoff.
                if (++stalled >= 8)
                    throw new IOException("The connection is not delivering the file."
                            + " Check your internet and tap Continue.");
                try {
                    // The wait grows with each failure and is capped: 2.5 s, 5 s, 7.5 s, then 10 s
                    // for each later attempt.
                    Thread.sleep(Math.min(stalled, 4) * 2500L);
                } catch (InterruptedException ie) {
                    throw new Paused();
                }
                continue;
            }
            // The server reports a different full size than the one recorded, for example 1000
            // recorded against 1200 now.
            if (expected != connection.total) {
                // Bytes from the old size cannot be appended to the new file, so the cache is
                // dropped and the loop reconnects from 0 with the new size recorded.
                if (expected > 0 && have > 0) {
                    connection.connection.disconnect();
                    cache.delete();
                    expected = connection.total;
                    writeLong(meta, expected);
                    continue;
                }
                expected = connection.total;
                writeLong(meta, expected);
            }
            long read = 0;
            long last = 0;
            long before = connection.start;
            try (InputStream input = connection.connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(cache, connection.start > 0)) {
                int size;
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                    read += size;
                    long now = SystemClock.uptimeMillis();
                    // Listener updates and cancel checks are throttled to one every 250 ms.
                    if (now - last > 250) {
                        last = now;
                        listener.update(n, total, "Downloading", item, connection.start + read, expected);
                        if (listener.cancelled()) throw new Paused();
                    }
                }
                // The data is flushed to disk before the cache length is trusted as the resume
                // offset.
                output.getFD().sync();
            } catch (Paused e) {
                // Paused extends IOException, so this catch must come before the general one or a
                // cancel would be retried.
                throw e;
            } catch (IOException e) {
                // Connection errors (refused, reset, timeout) are retryable; they land here
                // from getInputStream() or the body read. The retry loop reconnects with a Range
                // request and keeps whatever already reached the cache file.
                Log.w("naruto", "data: " + item.nome + " " + e);
                // ENOSPC means the disk is full: a retry cannot succeed and would only loop
                // forever, so surface it.
                if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                    throw new IOException("Not enough storage. Free some space and tap Continue.");
                }
            } finally {
                connection.connection.disconnect();
            }
            // Clamped so the done count never exceeds the expected total.
            listener.update(n, total, "Downloading", item, Math.min(connection.start + read, expected), expected);
            // before is the offset this attempt started at; ending at that same offset means no
            // bytes arrived.
            if (connection.start + read == before) {
                if (++stalled >= 8)
                    throw new IOException("The connection is not delivering the file."
                            + " Check your internet and tap Continue.");
            } else {
                stalled = 0;
            }
            // No wait once the cache is complete; the next iteration returns at the length check.
            if (cache.length() != expected) {
                try {
                    // After progress the wait is a short 500 ms; after a stall it uses the growing
                    // backoff.
                    Thread.sleep(stalled == 0 ? 500 : Math.min(stalled, 4) * 2500L);
                } catch (InterruptedException e) {
                    throw new Paused();
                }
            }
        }
        throw new Paused();
    }

    /**
     * Accepts mediafire.com and its subdomains only; a host such as xmediafire.com fails both
     * tests.
     */
    private static boolean mediafire(URL url) {
        String host = url.getHost();
        return host.equals("mediafire.com") || host.endsWith(".mediafire.com");
    }

    /**
     * Follows at most 8 redirects by hand so that HTTPS is required and the cookie rule is applied
     * on every hop, and returns the first response that is not a 3xx, which includes error codes.
     */
    private HttpURLConnection open(String link, long start, Session session) throws IOException {
        URL url = new URL(link);
        for (int hops = 0; hops < 8; hops++) {
            if (!url.getProtocol().equals("https")) throw new IOException("download must use HTTPS");
            // The system property s4l.data.host=host:port (a stand-in of the file host on this
            // machine) takes the connection there; the URL and every check on it stay as they are.
            String local = System.getProperty("s4l.data.host");
            HttpURLConnection connection = (HttpURLConnection) (local == null ? url
                    : new URL("https://" + local + url.getFile())).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            // Asking for identity encoding keeps Content-Length and byte ranges in terms of the
            // raw file.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", session != null && session.userAgent != null
                    ? session.userAgent : USER_AGENT);
            // Session cookies and referer only ride along to MediaFire hosts.
            if (session != null && mediafire(url)) {
                if (session.cookie != null && !session.cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", session.cookie);
                }
                if (session.referer != null) {
                    connection.setRequestProperty("Referer", session.referer);
                }
            }
            if (start > 0) connection.setRequestProperty("Range", "bytes=" + start + "-");
            int code = connection.getResponseCode();
            if (code < 300 || code > 399) return connection;
            String next = connection.getHeaderField("Location");
            connection.disconnect();
            if (next == null) throw new IOException("invalid redirect");
            // A relative Location value is resolved against the current URL.
            url = new URL(url, next);
        }
        throw new IOException("too many redirects");
    }

    /**
     * Returns an open connection only when the response looks like the file itself; otherwise it
     * disconnects and returns null.
     */
    private Conn tryLink(String link, long start, Session session) {
        if (link == null || link.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = open(link, start, session);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // An HTML response is a web page rather than the file, so it is rejected.
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("text/html")) {
                Conn conn = new Conn();
                if (code == 206) {
                    Matcher range = RANGE.matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                    // A 206 is accepted only if the server resumed at exactly the offset asked
                    // for; otherwise appending would corrupt the cache.
                    if (range.find() && Long.parseLong(range.group(1)) == start) {
                        conn.connection = connection;
                        conn.start = start;
                        conn.total = Long.parseLong(range.group(3));
                        return conn;
                    }
                } else if (code == 200 && connection.getContentLengthLong() > 0) {
                    conn.connection = connection;
                    conn.start = 0;
                    conn.total = connection.getContentLengthLong();
                    return conn;
                }
            }
        } catch (IOException e) {
            Log.w("naruto", "data link: " + e);
            noteLinkError(e);
        }
        if (connection != null) connection.disconnect();
        return null;
    }

    /**
     * Finds the first anchor tag whose id is downloadButton and returns its href with &amp;
     * unescaped, so href="/f?a=1&amp;b=2" yields "/f?a=1&b=2"; returns null when either the anchor
     * or the href is missing.
     */
    static String parseMediafireLink(String html) {
        Matcher button = Pattern.compile("(?is)<a\\b[^>]*\\bid\\s*=\\s*['\"]downloadButton['\"][^>]*>").matcher(html);
        if (!button.find()) return null;
        Matcher href = Pattern.compile("(?is)\\bhref\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(button.group());
        return href.find() ? href.group(1).replace("&amp;", "&").replace("&#38;", "&") : null;
    }

    private String linkFromPage(String page) {
        if (page == null || page.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            // The page is fetched without session headers, and only a 200 response is parsed.
            connection = open(page, 0, null);
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream input = connection.getInputStream()) {
                int size;
                // Reading stops once about 2 MiB is buffered; the check runs before each write, so
                // up to one more buffer can still be added.
                while ((size = input.read(buffer)) != -1 && out.size() < 2 * 1024 * 1024) {
                    out.write(buffer, 0, size);
                }
            }
            return parseMediafireLink(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            noteLinkError(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sources are tried in order: the session link, the last link that worked, then a link scraped
     * fresh from the item's page. If all fail and none was unreachable, the user must pass
     * verification in a browser.
     */
    private Conn connect(Item item, long start) throws IOException {
        Conn connection = null;
        linkError = null;
        Session session = sessions.get(item.nome);
        if (session != null) connection = tryLink(session.url, start, session);
        if (connection == null) connection = tryLink(lastGood.get(item.nome), start, null);
        if (connection == null) {
            String link = linkFromPage(item.pagina);
            connection = tryLink(link, start, null);
            // Only a freshly scraped link is remembered; a working session link does not replace
            // lastGood.
            if (connection != null) lastGood.put(item.nome, link);
        }
        // A network error wins over BrowserRequired, so an offline device gets retried by download
        // rather than sent to a browser.
        if (connection == null) throw linkError != null ? linkError : new BrowserRequired(item);
        return connection;
    }

    /**
     * Only socket, timeout and unknown-host failures count as unreachable; other failures such as
     * a plain HTTP link or a bad redirect leave linkError unset.
     */
    private void noteLinkError(IOException e) {
        if (e instanceof SocketException || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException) linkError = e;
    }

    /**
     * start is the offset in the file at which the response body begins; total is the full size of
     * the file.
     */
    private static final class Conn {
        HttpURLConnection connection;
        long start;
        long total;
    }

    /** Download link with the user agent, cookie and referer to send along with it. */
    static final class Session {
        final String url;
        final String userAgent;
        final String cookie;
        final String referer;

        Session(String url, String userAgent, String cookie, String referer) {
            this.url = url;
            this.userAgent = userAgent;
            this.cookie = cookie;
            this.referer = referer;
        }
    }

    /**
     * Thrown on cancel or on interrupt; as an IOException it passes through the methods' throws
     * clauses.
     */
    static final class Paused extends IOException {
        Paused() { super("Download paused."); }
    }

    /**
     * Reads up to 32 bytes of decimal text; a missing, empty or unparseable file yields 0, which
     * callers treat as an unknown size.
     */
    private static long readLong(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] raw = new byte[32];
            int size = in.read(raw);
            return size <= 0 ? 0 : Long.parseLong(new String(raw, 0, size, StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Replaces the whole file with the decimal value and no trailing newline.
     */
    private static void writeLong(File file, long value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }
    }
}
