package com.solsarex.port;

import android.app.Activity;

import com.cydanex.selo.ShadowSeal;

/**
 * The online-eligibility gate: checks the Shadow Hub seal via the ShadowSeal SDK and
 * requests an online ticket from the server.
 */
public final class Selo {

    /** Shadow Hub installer: put on the "want Shadow Hub" buttons. */
    public static String hubUrl() {
        return HUB;
    }

    private static final String SERVER = "https://services.example";
    private static final String SPKI =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEReLwPiN0LbBoE6tsjgDmGZFnJvVQ"
            + "SBssxrZN0kUQprUiNAM3uwz/gNxHHyT8d8yhNCWpGRo6hBjZE/5ArmURYg==";
    private static final String HUB =
            "https://services.example/media/app/installer.apk";
    private static final String GAME = "storm4pc";

    private Selo() {
    }

    private static ShadowSeal.Config config;

    /**
     * Built once, lazily, under the class lock. The Activity argument plays no part in it.
     */
    private static synchronized ShadowSeal.Config config(Activity a) {
        if (config == null) {
            config = new ShadowSeal.Config(SPKI, GAME).apiBase(SERVER).hubUrl(HUB);
        }
        return config;
    }

    /**
     * Volatile so a thread reading the reason sees what the blocking request thread wrote.
     */
    private static volatile String lastDenial;

    public static boolean on() {
        return true;
    }

    public static boolean allowed(Activity a) {
        return true;
    }

    /** The reason the last ticket request was denied, or null. */
    public static String lastDenial() {
        return lastDenial;
    }

    /**
     * Requests an online ticket for the given game. Returns the ticket, "" when online is off or
     * the ticket was denied (the reason is in lastDenial()), or null when the check or the request
     * failed. Blocking: performs network I/O.
     */
    public static String onlineTicket(Activity a, String storyId) {
        // Cleared first so an earlier call's denial never attaches to this result.
        lastDenial = null;
        if (!on()) {
            return "";
        }
        try {
            String seal = ShadowSeal.check(a, config(a)).seal;
            if (seal == null || seal.isEmpty()) {
                // No seal, so no ticket can be requested.
                lastDenial = "Official online play requires a copy downloaded through Shadow Hub. Download the game through Shadow Hub to play online.";
                return "";
            }
            String device = ShadowSeal.deviceId(a);
            return requestTicket(seal, storyId, device);
        } catch (Throwable t) {
            android.util.Log.w("naruto", "ticket online: " + t);
            return null; // the seal check or the request failed
        }
    }

    /** POST the ticket request and return the ticket on 200, "" on a 403/426 denial (with
     *  lastDenial set), else null. */
    private static String requestTicket(String seal, String gameId, String deviceHash)
            throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(SERVER + "/v1/online/ticket").openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Hand-built JSON body: seal, game, version code and device id.
            String body = "{\"seal\":" + jsonString(seal) + ",\"game\":" + jsonString(gameId)
                    + ",\"vc\":270,\"device\":"
                    + jsonString(deviceHash == null ? "" : deviceHash) + "}";
            c.getOutputStream().write(body.getBytes("UTF-8"));
            int code = c.getResponseCode();
            // Codes 400 and up are read from the error stream. That stream may be null, which
            // readAll turns into "".
            String resp = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code == 200) {
                java.util.regex.Matcher m =
                        java.util.regex.Pattern.compile("\"ticket\"\\s*:\\s*\"([^\"]*)\"").matcher(resp);
                // A 200 with no ticket field returns "" with lastDenial still null. The pattern
                // stops at the first quote, so an escaped quote ends the ticket.
                return m.find() ? m.group(1) : "";
            }
            // Any other code, redirects and 5xx included, counts as failure.
            if (code != 403 && code != 426) {
                return null;
            }
            // Carry the server's own reason when present, else a default one.
            String why = "";
            try {
                org.json.JSONObject err = new org.json.JSONObject(resp).optJSONObject("error");
                if (err != null) why = err.optString("message", "");
            } catch (Throwable ignored) {
            }
            if (why.isEmpty()) {
                why = (code == 426)
                        ? "This game version can no longer play online. Update through Shadow Hub."
                        : "Official online play requires a copy downloaded through Shadow Hub.";
            }
            lastDenial = why;
            return "";
        } finally {
            c.disconnect();
        }
    }

    private static String jsonString(String s) {
        StringBuilder o = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Quotes and backslashes are escaped. Control characters below 0x20 are dropped, not
            // escaped.
            if (ch == '"' || ch == '\\') o.append('\\').append(ch);
            else if (ch >= 0x20) o.append(ch);
        }
        return o.append('"').toString();
    }

    private static String readAll(java.io.InputStream s) throws java.io.IOException {
        if (s == null) return "";
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = s.read(buf)) > 0) {
            b.write(buf, 0, n);
            // Reading stops once more than 64 KiB is buffered, which can overshoot by up to one
            // 4096-byte chunk.
            if (b.size() > 65536) break;
        }
        return b.toString("UTF-8");
    }

    public static boolean guard(Activity a) {
        return allowed(a);
    }

    public static void enforce(Activity a) {
    }
}
