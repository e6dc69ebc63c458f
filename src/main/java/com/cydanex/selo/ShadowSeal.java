package com.cydanex.selo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import np.dcc.protect.EntryPoint;

import org.json.JSONObject;

/**
 * Shadow Seal — verificacao da licenca (selo) gravada no bloco de assinatura do APK e da ATIVACAO
 * por aparelho.
 *
 * <p>O selo {@code "SHS1.<payload>.<assinatura>"} e assinado com ECDSA P-256; a chave PUBLICA
 * (SPKI em Base64) vem na {@link Config}. Aqui so verificamos.</p>
 *
 * <p>ATIVACAO POR DISPOSITIVO: {@code POST apiBase+/v1/seal/activate} com {@code { seal, device }}
 * (device = SHA-256 do ANDROID_ID + dados do aparelho). A resposta traz
 * {@code { ok, revoked, token, deviceOk, message, hubUrl }}. O token {@code "ACT1.<p>.<s>"} fica em
 * cache e e VERIFICADO LOCALMENTE com a mesma chave publica; ele amarra o selo ({@code sid}), o jogo
 * ({@code gid}) e o aparelho ({@code dev}).</p>
 */
public final class ShadowSeal {

    private static final String TAG = "ShadowSeal";
    /** ID do par do selo dentro do bloco de assinatura do APK. */
    private static final int SEAL_ID = 0x53484457;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int EOCD_SIG = 0x06054b50;
    private static final int EOCD_MIN = 22;
    private static final int EOCD_MAX_TAIL = EOCD_MIN + 65535; // comentario EOCD <= 65535
    private static final long MAX_BLOCK = 4L * 1024 * 1024;     // teto de bytes do bloco de assinatura
    private static final int MAX_SEAL = 1024;                  // teto do valor do selo (defesa)

    // SharedPreferences: ultima confirmacao online (epoch-ms), revogacao, motivo e token por selo.
    private static final String PREFS = "shadow_selo";
    private static final String K_CONFERIDO = "conferido_";   // + sealId -> lastCheckedMs
    private static final String K_REVOGADO = "revogado_";     // + sealId -> boolean
    private static final String K_MENSAGEM = "mensagem_";     // + sealId -> motivo
    /** + sealId -> token ACT1; cache da ativacao por dispositivo deste selo. */
    private static final String K_TOKEN = "token_";
    /** Ultima URL do hub recebida na resposta de ativacao. */
    private static final String K_HUBURL = "hub_url";

    /**
     * Only static members are used, so no instances are made.
     */
    private ShadowSeal() {
    }

    /** Resultado possivel da verificacao. */
    public enum State {
        /** Licenca presente, verificada, nao revogada e ativada neste aparelho. */
        OK,
        /** APK sem licenca. */
        SEM_SELO,
        /** Licenca presente mas invalida (assinatura ruim, de outro jogo/versao, certificado errado). */
        SELO_INVALIDO,
        /** Licenca revogada. */
        REVOGADO,
        /** Licenca valida mas ainda NAO ATIVADA neste aparelho (sem token de ativacao valido). */
        PRECISA_ATIVAR,
        /** Licenca valida, mas ja ativada em OUTRO aparelho (token travado para outro device). */
        OUTRO_APARELHO
    }

    /** Resultado da verificacao com os campos do payload do selo (vazios/0 se nao houver payload). */
    public static final class Result {
        public final State state;
        /** Mensagem humana para mostrar ao usuario/log. */
        public final String motivo;
        public final String uid;
        public final String username;
        public final String sealId;
        public final String gameId;
        public final String releaseId;
        public final long versionCode;
        public final String channel;
        public final long issuedAt;
        /** Texto original do selo lido do APK. */
        public final String seal;
        /** Copiado de {@link Config#exigirAtivacao}. */
        boolean exigirAtivacao;
        private final boolean seloObrigatorio;

        static {
            EntryPoint.stub(22);
        }

        Result(State state, String motivo, String seal, JSONObject p, boolean seloObrigatorio) {
            this.state = state;
            this.motivo = motivo;
            this.seal = seal;
            this.seloObrigatorio = seloObrigatorio;
            // Without a payload, the text fields are empty and the numeric fields are 0, never
            // null.
            this.uid = p == null ? "" : p.optString("uid", "");
            this.username = p == null ? "" : p.optString("un", "");
            this.sealId = p == null ? "" : p.optString("sid", "");
            this.gameId = p == null ? "" : p.optString("gid", "");
            this.releaseId = p == null ? "" : p.optString("rid", "");
            this.versionCode = p == null ? 0 : p.optLong("vc", 0);
            this.channel = p == null ? "" : p.optString("ch", "");
            this.issuedAt = p == null ? 0 : p.optLong("iat", 0);
        }

        /** Copia deste resultado com outro estado e motivo. */
        native Result com(State state, String motivo);

        /** Data legivel da emissao deste selo. */
        public native String dataEmissao();

        /** Rotulo curto para mostrar no HUD/rodape. */
        public native String licenseLabel();

        /** True se o jogo pode abrir com este resultado. */
        public native boolean permitido();

        @Override
        public native String toString();
    }

    /** Configuracao da verificacao. Campos obrigatorios: {@code publicKeySpkiB64} e {@code gameId}. */
    public static final class Config {
        /** Chave PUBLICA ECDSA P-256 em SPKI (X.509 SubjectPublicKeyInfo) codificada em Base64. */
        public final String publicKeySpkiB64;
        /** gid ESPERADO. Se o selo trouxer outro gid, e selo de outro jogo -> invalido. */
        public final String gameId;
        /** Base da API p/ a confirmacao ONLINE; null/vazio pula a rede (so local). */
        public String apiBase;
        /**
         * SHA-256 (hex; aceita ':' e espacos) do UNICO certificado de assinatura esperado, para pegar
         * APK re-assinado. null/vazio pula a checagem.
         */
        public String certSha256;
        /** Padrao true. */
        public boolean seloObrigatorio = true;
        /**
         * Janela minima entre confirmacoes online de um resultado OK, em ms. Padrao 6h.
         */
        public long intervaloOnlineMs = 6L * 60 * 60 * 1000;
        /**
         * Se {@code true}, quando o selo e valido mas ainda NAO foi ativado neste aparelho, o
         * {@link #enforce(Activity, Config)} exibe um dialog e ESPERA a ativacao online antes de liberar.
         * Padrao {@code false}: segue e confirma em background.
         */
        public boolean exigirAtivacao = false;
        /**
         * URL do hub usada pelo dialog de bloqueio. null/vazio = usa o ultimo valor cacheado
         * (SharedPreferences, gravado pela ativacao online); se nem isso houver, o dialog so fecha.
         */
        public String hubUrl;

        /**
         * @param publicKeySpkiB64 chave publica ECDSA P-256, DER SPKI, em Base64.
         * @param gameId           gid que este jogo deve aceitar.
         */
        public Config(String publicKeySpkiB64, String gameId) {
            this.publicKeySpkiB64 = publicKeySpkiB64;
            this.gameId = gameId;
        }

        public Config apiBase(String apiBase) {
            this.apiBase = apiBase;
            return this;
        }

        public Config certSha256(String certSha256) {
            this.certSha256 = certSha256;
            return this;
        }

        public Config seloObrigatorio(boolean obrigatorio) {
            this.seloObrigatorio = obrigatorio;
            return this;
        }

        public Config intervaloOnlineMs(long ms) {
            this.intervaloOnlineMs = ms;
            return this;
        }

        public Config exigirAtivacao(boolean exigir) {
            this.exigirAtivacao = exigir;
            return this;
        }

        public Config hubUrl(String url) {
            this.hubUrl = url;
            return this;
        }
    }

    /** Callback da verificacao online (chamada no THREAD PRINCIPAL). */
    public interface OnlineListener {
        /** {@code result}: resultado atualizado; {@code activated}: status (ONLINE_*). */
        void onOnline(Result result, int activated);
    }

    /** Status do callback online (ver checkOnline). */
    public static final int ONLINE_OK = 0;       // ativado NESTE aparelho
    public static final int ONLINE_REVOGADO = 1; // backend informou revogacao
    public static final int ONLINE_OUTRO_APARELHO = 4; // deviceOk=false: licenca ativa em OUTRO aparelho
    public static final int ONLINE_FALHA = 2;    // sem rede/erro/resposta nao reconhecida: nada muda
    public static final int ONLINE_PULADO = 3;   // pulado (sem confirmacao online ou confirmado recentemente)

    // =====================================================================
    // 1) Entrada principal
    // =====================================================================

    /**
     * Conferencia LOCAL: certificado, selo, payload, cache de revogacao e token de ativacao.
     * NAO chama a rede.
     */
    public static Result check(Context context, Config cfg) {
        // A missing config counts as a required seal.
        boolean seloObrigatorio = cfg == null || cfg.seloObrigatorio;
        Result r;
        try {
            r = checkInterno(context, cfg);
        } catch (Throwable t) {
            Log.w(TAG, "unexpected license verification error", t);
            r = new Result(State.SELO_INVALIDO, "Error reading license: " + t, null, null, seloObrigatorio);
        }
        // copia a exigencia de ativacao online da configuracao
        r.exigirAtivacao = cfg != null && cfg.exigirAtivacao;
        return r;
    }

    private static Result checkInterno(Context context, Config cfg) throws Exception {
        if (context == null || cfg == null || vazio(cfg.publicKeySpkiB64) || vazio(cfg.gameId)) {
            // The seal is treated as required here regardless of the config.
            return new Result(State.SELO_INVALIDO, "Incomplete license configuration (public key or game ID).", null, null, true);
        }
        boolean seloObrigatorio = cfg.seloObrigatorio;

        // (1) certificado de assinatura (pega APK re-assinado).
        if (!vazio(cfg.certSha256)) {
            String esperado = limparHex(cfg.certSha256);
            String atual = signingCertSha256(context);
            if (atual == null || !atual.equals(esperado)) {
                return new Result(State.SELO_INVALIDO,
                        "The APK was signed with a different certificate (modified APK).", null, null, seloObrigatorio);
            }
        }

        // (2) selo lido do bloco de assinatura do APK.
        String seal = readSealFromApk(context.getPackageCodePath());
        if (seal == null) {
            return new Result(State.SEM_SELO, "This APK has no license.", null, null, seloObrigatorio);
        }
        // (3) payload assinado: "SHS1.<base64url(payload)>.<base64url(sig)>"
        String[] partes = seal.split("\\.");
        if (partes.length != 3 || !"SHS1".equals(partes[0])) {
            return new Result(State.SELO_INVALIDO, "Unknown license format.", seal, null, seloObrigatorio);
        }
        byte[] sig = b64url(partes[2]);
        if (sig == null || sig.length != 64) {
            return new Result(State.SELO_INVALIDO, "Incorrect license signature length.", seal, null, seloObrigatorio);
        }
        // The public key uses the standard Base64 alphabet, while the seal and token use
        // base64url.
        byte[] spki = Base64.decode(cfg.publicKeySpkiB64.trim(), Base64.DEFAULT);
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        Signature verif = Signature.getInstance("SHA256withECDSA");
        verif.initVerify(pub);
        // The signed bytes are the literal text before the last dot, "SHS1." plus the
        // still-encoded payload. The payload is decoded and parsed only after the signature
        // passes.
        verif.update((partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII));
        boolean assinOk = false;
        try {
            // Malformed DER or a signature out of range can make verify throw. That is treated the
            // same as a mismatch.
            assinOk = verif.verify(p1363ParaDer(sig));
        } catch (Exception ignorado) {
        }
        if (!assinOk) {
            return new Result(State.SELO_INVALIDO, "The license signature does not match (invalid or modified license).", seal, null, seloObrigatorio);
        }
        // (4) payload: versao/gid/vercode.
        byte[] payloadBytes = b64url(partes[1]);
        if (payloadBytes == null) {
            return new Result(State.SELO_INVALIDO, "Unreadable license data.", seal, null, seloObrigatorio);
        }
        // Invalid JSON throws here. check() turns that into SELO_INVALIDO.
        JSONObject p = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (p.optInt("v", 0) != 1) {
            return new Result(State.SELO_INVALIDO, "Unknown license version.", seal, p, seloObrigatorio);
        }
        if (!cfg.gameId.equals(p.optString("gid", ""))) {
            return new Result(State.SELO_INVALIDO, "License is for a different game (" + p.optString("gid", "?") + ").", seal, p, seloObrigatorio);
        }
        long vcInstalado = versionCodeInstalado(context);
        // The seal must name exactly the installed versionCode, so every build needs its own seal.
        // A missing "vc" reads as -1.
        if (p.optLong("vc", -1) != vcInstalado) {
            return new Result(State.SELO_INVALIDO, "License version mismatch (license " + p.optLong("vc", -1) + ", installed " + vcInstalado + ").", seal, p, seloObrigatorio);
        }
        // (5) cache de revogacao LOCAL deste selo (gravado pelo checkOnline).
        String sealId = p.optString("sid", "");
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        // A cached revocation is checked before the activation token, so it wins even over a valid
        // token for this device.
        if (sp.getBoolean(K_REVOGADO + sealId, false)) {
            String msg = sp.getString(K_MENSAGEM + sealId, "");
            return new Result(State.REVOGADO, vazio(msg) ? "License revoked." : msg, seal, p, seloObrigatorio);
        }
        // (6) ATIVACAO por dispositivo: o token ACT1 cacheado tem de ser verificavel com a MESMA chave
        //     e amarrar ESTE selo (sid), ESTE jogo (gid) e ESTE device (dev).
        //     Sem token valido a licenca ainda nao foi ATIVADA neste aparelho -> PRECISA_ATIVAR.
        String token = sp.getString(K_TOKEN + sealId, null);
        if (token != null) {
            JSONObject ta = verificarToken(cfg.publicKeySpkiB64, token);
            // The token must verify with the same key and name this seal and game, otherwise it is
            // ignored as if absent.
            if (ta != null
                    && sealId.equals(ta.optString("sid", ""))
                    && cfg.gameId.equals(ta.optString("gid", ""))) {
                String devHash = deviceHash(context);
                String tokDev = ta.optString("dev", "");
                boolean lockedTok = ta.optInt("lk", 0) == 1;
                // An empty dev never matches, so a token without a device binding cannot give OK.
                if (!vazio(tokDev) && tokDev.equals(devHash)) {
                    return new Result(State.OK, "License verified (activated on this device).", seal, p, seloObrigatorio);
                }
                // token travado em OUTRO aparelho -> OUTRO_APARELHO
                if (lockedTok) {
                    String msgOut = sp.getString(K_MENSAGEM + sealId, "");
                    return new Result(State.OUTRO_APARELHO,
                            vazio(msgOut) ? "This license is active on another device." : msgOut, seal, p, seloObrigatorio);
                }
            }
        }
        return new Result(State.PRECISA_ATIVAR, "License not yet activated on this device.", seal, p, seloObrigatorio);
    }

    /** Rotulo de exibicao do resultado ({@link Result#licenseLabel()}); vazio se {@code r} for null. */
    public static String licenseLabel(Result r) {
        return r == null ? "" : r.licenseLabel();
    }

    // =====================================================================
    // 2) Confirmacao online + revogacao
    // =====================================================================

    /**
     * Confirma a licenca online (em BACKGROUND) e grava localmente revogacao/token/motivo para
     * verificacoes futuras. Chama {@code POST /v1/seal/activate} com
     * {@code { "seal": <selo original>, "device": deviceHash }}.
     *
     * <p>So roda para selos validos (OK, REVOGADO, PRECISA_ATIVAR, OUTRO_APARELHO) com {@code apiBase};
     * um resultado OK confirmado ha menos de {@code intervaloOnlineMs} e pulado. Sem rede, resposta
     * nao-200, {@code ok=false} ou {@code deviceOk} sem token ACT1 verificavel para este aparelho: nada
     * e gravado e o status e {@link #ONLINE_FALHA}.</p>
     */
    public static void checkOnline(final Context context, final Config cfg, final Result local, final OnlineListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // so ha o que confirmar online para estes estados
        final boolean searchOnline = local != null
                && (local.state == State.OK || local.state == State.REVOGADO
                || local.state == State.PRECISA_ATIVAR || local.state == State.OUTRO_APARELHO);
        // SELO_INVALIDO and SEM_SELO never reach the network, and neither does a seal without a
        // sid. Every early return still calls the listener once, on the main thread.
        if (context == null || cfg == null || local == null || vazio(cfg.apiBase) || local.seal == null
                || local.sealId.isEmpty() || !searchOnline) {
            entregar(main, listener, local, ONLINE_PULADO);
            return;
        }
        // The background thread and the preferences hold the application context, not the
        // Activity.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final SharedPreferences sp = app.getSharedPreferences(PREFS, 0);
        // Pula se confirmado recentemente (intervalo) — vale so para OK.
        final long ultimaConferencia = sp.getLong(K_CONFERIDO + local.sealId, 0L);
        final long agoraMs = System.currentTimeMillis();
        // A stored value of 0 means this seal was never confirmed online.
        if (local.state == State.OK && ultimaConferencia > 0
                && agoraMs >= ultimaConferencia && (agoraMs - ultimaConferencia) < cfg.intervaloOnlineMs) {
            entregar(main, listener, local, ONLINE_PULADO);
            return;
        }
        final String seal = local.seal;
        final String device = deviceHash(app);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Result atual = local;
                int activated = ONLINE_FALHA;
                try {
                    JSONObject resp = postActivate(cfg.apiBase, seal, device);
                    // A missing "ok" counts as true. Only an explicit false is treated as an
                    // unrecognized seal.
                    if (resp != null && !resp.optBoolean("ok", true)) {
                        // selo nao reconhecido pelo backend: nada muda.
                        Log.i(TAG, "activation: server did not recognize license (ok=false); no changes.");
                    } else if (resp != null && !resp.optBoolean("revoked", false)
                            && resp.optBoolean("deviceOk", true)
                            && !tokenAtivacaoValido(cfg, local.sealId, device, resp, sp)) {
                        // sem token ACT1 assinado para este selo/jogo/aparelho: nada muda.
                        Log.i(TAG, "activation: no verifiable activation token for this device; no changes.");
                    } else if (resp != null) {
                        boolean revoked = resp.optBoolean("revoked", false);
                        String message = resp.isNull("message") ? "" : resp.optString("message", "");
                        SharedPreferences.Editor ed = sp.edit();
                        // The confirmation time is written for every applied answer, but
                        // checkOnline skips the network only while the state is OK.
                        ed.putLong(K_CONFERIDO + local.sealId, System.currentTimeMillis());
                        // cacheia o hubUrl sempre que vier na resposta, para o dialog de bloqueio usar depois;
                        // so sobrescreve se veio valor.
                        String hubUrl = resp.isNull("hubUrl") ? "" : resp.optString("hubUrl", "");
                        if (!hubUrl.isEmpty()) {
                            ed.putString(K_HUBURL, hubUrl);
                        }
                        if (revoked) {
                            ed.putBoolean(K_REVOGADO + local.sealId, true).putString(K_MENSAGEM + local.sealId, message);
                            atual = local.com(State.REVOGADO, vazio(message) ? "License revoked." : message);
                            activated = ONLINE_REVOGADO;
                        } else {
                            // A non-revoked answer clears any cached revocation. This is the only
                            // place it is lifted.
                            ed.remove(K_REVOGADO + local.sealId);
                            boolean deviceOk = resp.optBoolean("deviceOk", true);
                            String token = resp.isNull("token") ? null : resp.optString("token", "");
                            // The token is stored even when deviceOk is false. check() verifies it
                            // again whenever it reads it.
                            if (token != null && !token.isEmpty()) {
                                // o token e verificado localmente quando lido pelo check
                                ed.putString(K_TOKEN + local.sealId, token);
                            }
                            if (deviceOk) {
                                ed.remove(K_MENSAGEM + local.sealId);
                                atual = local.com(State.OK, "License verified (activated on this device).");
                                activated = ONLINE_OK;
                            } else {
                                // outro aparelho: mensagem sobre compartilhamento, nao sobre revogacao.
                                String msgOut = vazio(message) ? "This license is active on another device." : message;
                                ed.putString(K_MENSAGEM + local.sealId, msgOut);
                                atual = local.com(State.OUTRO_APARELHO, msgOut);
                                activated = ONLINE_OUTRO_APARELHO;
                            }
                        }
                        ed.apply();
                    }
                } catch (Throwable t) {
                    Log.i(TAG, "online activation incomplete: " + t); // sem rede/timeout/HTTP: nao mexe
                }
                entregar(main, listener, atual, activated);
            }
        }, "ShadowSeal-online");
        // A daemon thread does not keep the process alive while it waits on the network.
        t.setDaemon(true);
        t.start();
    }

    /**
     * True se o token da resposta (ou, sem ele, o token ja cacheado) for um ACT1 com assinatura valida
     * que amarra este selo, este jogo e este aparelho.
     */
    private static boolean tokenAtivacaoValido(Config cfg, String sealId, String device,
                                               JSONObject resp, SharedPreferences sp) {
        // Without a token in the response, the already cached token is checked instead. A blank
        // device hash never validates.
        String token = resp.isNull("token") ? "" : resp.optString("token", "");
        if (token.isEmpty()) token = sp.getString(K_TOKEN + sealId, null);
        if (vazio(token) || vazio(device)) return false;
        JSONObject ta = verificarToken(cfg.publicKeySpkiB64, token);
        return ta != null
                && ta.optString("sid", "").equals(sealId)
                && ta.optString("gid", "").equals(cfg.gameId)
                && ta.optString("dev", "").equals(device);
    }

    /** Entrega o resultado no THREAD PRINCIPAL. */
    private static void entregar(Handler main, final OnlineListener listener, final Result r, final int activated) {
        if (listener == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onOnline(r, activated);
                } catch (Throwable t) {
                    Log.w(TAG, "error in online verification listener", t);
                }
            }
        });
    }

    /**
     * {@code POST {apiBase}/v1/seal/activate} com {@code { "seal": ..., "device": ... }}.
     * Retorna o JSON da resposta HTTP 200, ou null para outro codigo ou resposta maior que 64 KiB.
     */
    private static JSONObject postActivate(String apiBase, String seal, String device) throws Exception {
        String base = apiBase.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        byte[] body = new JSONObject().put("seal", seal).put("device", device)
                .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/v1/seal/activate").openConnection();
        try {
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            // The body length is known up front, so it is sent with a fixed length instead of
            // chunked.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            int code = c.getResponseCode();
            if (code != 200) return null;
            InputStream in = c.getInputStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    // The size check runs after each buffered write, so a body over 65536 bytes is
                    // dropped once that limit is crossed, not before reading it.
                    if (bos.size() > 65536) return null; // resposta anormal: desiste
                }
                return new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    // =====================================================================
    // Conveniencia: conferencia local + bloqueio + confirmacao online
    // =====================================================================

    /**
     * Modo BLOQUEIO. Confere localmente e, conforme o estado:
     * <ul>
     *   <li>OK: confirma online em background; revogacao/outro aparelho mostram o bloqueio.</li>
     *   <li>PRECISA_ATIVAR: com {@code exigirAtivacao} e {@code apiBase}, espera a ativacao online
     *       ({@link #ativarBloqueante}); senao segue como OK.</li>
     *   <li>OUTRO_APARELHO / REVOGADO: mostra o bloqueio e reconfirma online; {@code ONLINE_OK} recria a Activity.</li>
     *   <li>demais: bloqueia se {@link Result#permitido()} for false.</li>
     * </ul>
     * Retorna o {@link Result} inicial (nunca null).
     */
    public static Result enforce(final Activity activity, final Config cfg) {
        final Result r = check(activity, cfg);
        Log.i(TAG, r.toString());
        OnlineListener reavaliarBloqueio = new OnlineListener() {
            @Override
            public void onOnline(Result novo, int activated) {
                if (activated == ONLINE_REVOGADO || activated == ONLINE_OUTRO_APARELHO) {
                    mostrarBloqueio(activity, novo, cfg);
                }
            }
        };
        switch (r.state) {
            case OK:
                checkOnline(activity, cfg, r, reavaliarBloqueio);
                return r;
            case PRECISA_ATIVAR:
                if (cfg != null && cfg.exigirAtivacao && !vazio(cfg.apiBase)) {
                    ativarBloqueante(activity, cfg, r); // espera a ativacao online
                } else {
                    // Without required activation, a seal that is not yet activated is let through
                    // while activation runs in the background. Only a later revocation or
                    // another-device answer blocks it.
                    checkOnline(activity, cfg, r, reavaliarBloqueio); // libera; ativa em background
                }
                return r;
            case OUTRO_APARELHO:
            case REVOGADO:
                // The block is shown at once from cached state. A background answer with ONLINE_OK
                // recreates the Activity.
                mostrarBloqueio(activity, r, cfg);
                // re-confirma em background: se o backend liberar este aparelho, recria a Activity.
                checkOnline(activity, cfg, r, new OnlineListener() {
                    @Override
                    public void onOnline(Result novo, int activated) {
                        if (activated == ONLINE_OK) {
                            try {
                                activity.recreate();
                            } catch (Throwable ignorado) {
                            }
                        }
                    }
                });
                return r;
            case SELO_INVALIDO:
            case SEM_SELO:
            default:
                // permitido() decides whether a missing or invalid seal still lets the game open.
                if (!r.permitido()) mostrarBloqueio(activity, r, cfg);
                return r;
        }
    }

    /**
     * Ativacao bloqueante: mostra um dialog "Activating license" e ESPERA o {@link #checkOnline}.
     * <ul>
     *   <li>{@code ONLINE_OK} -> {@code recreate()}.</li>
     *   <li>{@code ONLINE_REVOGADO} / {@code ONLINE_OUTRO_APARELHO} -> {@link #mostrarBloqueio}.</li>
     *   <li>demais -> dialog "Try again" ({@code recreate()}) / "Close" ({@code finishAffinity()}).</li>
     * </ul>
     */
    private static void ativarBloqueante(final Activity activity, Config cfg, final Result local) {
        if (activity == null) return;
        // This one-element array lets both callbacks share the dialog reference. Both the dialog
        // creation and the listener delivery go through the main looper, and the dialog is queued
        // first, so dlg[0] is set before dismiss runs unless showing it failed.
        final android.app.AlertDialog[] dlg = new android.app.AlertDialog[1];
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    dlg[0] = new android.app.AlertDialog.Builder(activity)
                            .setTitle("Activating license")
                            .setMessage("Checking your license on this device\u2026")
                            .setCancelable(false)
                            .show();
                } catch (Throwable ignorado) {
                }
            }
        });
        checkOnline(activity, cfg, local, new OnlineListener() {
            @Override
            public void onOnline(Result novo, int activated) {
                try {
                    if (dlg[0] != null) dlg[0].dismiss();
                } catch (Throwable ignorado) {
                }
                if (activated == ONLINE_OK) {
                    try {
                        activity.recreate();
                    } catch (Throwable ignorado) {
                    }
                } else if (activated == ONLINE_REVOGADO || activated == ONLINE_OUTRO_APARELHO) {
                    mostrarBloqueio(activity, novo, cfg);
                } else {
                    // falha ao ativar: NAO libera, oferece tentar de novo ou fechar.
                    try {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle("No connection")
                                .setMessage("Could not activate the license. Connect to the internet and try again.")
                                .setCancelable(false)
                                .setPositiveButton("Try again", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface d, int w) {
                                        activity.recreate(); // refaz a confirmacao online
                                    }
                                })
                                .setNegativeButton("Close", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface d, int w) {
                                        activity.finishAffinity(); // nao permite continuar
                                    }
                                })
                                .show();
                    } catch (Throwable ex) {
                        // If even the error dialog cannot be shown, the app closes instead of
                        // continuing.
                        try {
                            activity.finishAffinity();
                        } catch (Throwable ignorado) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Mensagem de BLOQUEIO para o {@code state} do resultado; mensagem generica para {@code null}
     * e vazia para estados sem bloqueio.
     */
    public static String mensagemBloqueio(Result r) {
        if (r == null) {
            return "Could not verify this copy's license. Download your official copy through Shadow Hub.";
        }
        switch (r.state) {
            case REVOGADO:
                return "This copy's license has been revoked."
                        + (vazio(r.motivo) || "License revoked.".equals(r.motivo) ? "" : "\n\n" + r.motivo)
                        + "\n\nEach Shadow Hub copy has a personal license and cannot be shared. Download your official copy through Shadow Hub.";
            case OUTRO_APARELHO:
                return "This license was activated on ANOTHER device.\n\n"
                        + "Each copy works only on the phone where it was first activated. If you changed devices, request a reset through Shadow Hub or support, then reopen the game while connected to the internet.";
            case SEM_SELO:
                return "This APK has no Shadow Hub license. Download your official copy through Shadow Hub.";
            case SELO_INVALIDO:
                return "Invalid APK license: the file was modified or belongs to another version. Download your official copy through Shadow Hub.";
            default:
                return "";
        }
    }

    /**
     * Dialog modal de BLOQUEIO com a mensagem do {@code state}. Com URL http(s) do hub, o botao abre o
     * link no navegador e fecha o app; sem URL, so fecha. Sempre na UI THREAD.
     */
    private static void mostrarBloqueio(final Activity activity, final Result r, Config cfg) {
        if (activity == null) return;
        final String url = resolveHubUrl(activity, cfg);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(activity)
                            .setTitle("Unauthorized copy")
                            .setMessage(mensagemBloqueio(r))
                            .setCancelable(false);
                    // Only http or https URLs get the link button. Anything else is treated as if
                    // no URL were set.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        b.setPositiveButton("Get official copy", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface d, int w) {
                                try {
                                    activity.startActivity(new android.content.Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            android.net.Uri.parse(url))
                                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (Throwable t) {
                                    Log.w(TAG, "could not open Shadow Hub link", t);
                                }
                                // The app closes whether or not the link could be opened.
                                activity.finishAffinity();
                            }
                        });
                    } else {
                        b.setPositiveButton("Close", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface d, int w) {
                                activity.finishAffinity();
                            }
                        });
                    }
                    b.show();
                } catch (Throwable t) {
                    // If the dialog cannot be shown, the app closes instead of staying open
                    // unblocked.
                    Log.w(TAG, "could not show license dialog", t);
                    try {
                        activity.finishAffinity();
                    } catch (Throwable ignorado) {
                    }
                }
            }
        });
    }

    /**
     * URL do hub para o dialog de bloqueio: {@code cfg.hubUrl} se vier, senao o ultimo {@code hubUrl}
     * cacheado em SharedPreferences, senao null (sem botao de link).
     */
    private static String resolveHubUrl(Context ctx, Config cfg) {
        // A URL from the config takes precedence over the cached one from the last activation.
        if (cfg != null && !vazio(cfg.hubUrl)) return cfg.hubUrl.trim();
        try {
            String u = ctx.getSharedPreferences(PREFS, 0).getString(K_HUBURL, "");
            return vazio(u) ? null : u.trim();
        } catch (Throwable t) {
            return null;
        }
    }

    // =====================================================================
    // Utilidades de plataforma (assinatura do APK + metadados)
    // =====================================================================

    /**
     * SHA-256 (hex minuscula) do UNICO certificado de assinatura do APK em execucao, ou null.
     */
    public static String signingCertSha256(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNING_CERTIFICATES and signingInfo require API 28 or later.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi.signingInfo == null) return null;
            android.content.pm.Signature[] all = pi.signingInfo.getApkContentsSigners();
            // Exactly one signer is required. Several signers give null, which never matches the
            // expected hash.
            if (all != null && all.length == 1) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] d = md.digest(all[0].toByteArray());
                return hex(d);
            }
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "could not read app certificate", t);
            return null;
        }
    }

    private static long versionCodeInstalado(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode() requires API 28 or later and includes the major part of the version
        // code.
        return pi.getLongVersionCode();
    }

    // =====================================================================
    // ATIVACAO por aparelho: device id + verificacao LOCAL do token ACT1
    // =====================================================================

    /** ID deste aparelho enviado ao backend na ativacao (ver {@link #deviceHash}). */
    public static String deviceId(Context context) {
        return deviceHash(context);
    }

    /**
     * SHA-256 hex (minuscula) de ANDROID_ID|fabricante|modelo|device|packageName. Se o ANDROID_ID
     * falhar, usa o mesmo sem ele; em ultimo caso, 64 'f'.
     */
    static String deviceHash(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The fields are joined with "|". The package name makes the hash differ between apps
            // on the same device. A null ANDROID_ID is hashed as an empty field.
            String base = (androidId == null ? "" : androidId) + "|"
                    + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
                    + "|" + context.getPackageName();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(base.getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Throwable t) {
            Log.w(TAG, "could not read device ANDROID_ID", t);
            try {
                // The fallback hash omits ANDROID_ID, so it differs from the normal hash on the
                // same device, and a token bound to one will not match the other.
                String base = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
                        + "|" + context.getPackageName();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                return hex(md.digest(base.getBytes(StandardCharsets.UTF_8)));
            } catch (Throwable ig) {
                // This last-resort constant is the same on every device where hashing fails.
                return "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
            }
        }
    }

    /**
     * Verifica LOCALMENTE (mesma chave P-256, {@code SHA256withECDSA}) um token
     * {@code "ACT1.<p64url>.<s64url>"}. Devolve o payload JSON se a assinatura for valida, senao null;
     * nunca lanca (qualquer erro = null).
     */
    static JSONObject verificarToken(String publicKeySpkiB64, String token) {
        try {
            String[] partes = token.split("\\.");
            // The token format mirrors the seal: a prefix, base64url payload and a 64-byte P1363
            // signature over the text before the last dot.
            if (partes.length != 3 || !"ACT1".equals(partes[0])) return null;
            byte[] sig = b64url(partes[2]);
            if (sig == null || sig.length != 64) return null;
            byte[] spki = Base64.decode(publicKeySpkiB64.trim(), Base64.DEFAULT);
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            Signature verif = Signature.getInstance("SHA256withECDSA");
            verif.initVerify(pub);
            verif.update((partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII));
            boolean ok;
            try {
                ok = verif.verify(p1363ParaDer(sig));
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) return null;
            byte[] pb = b64url(partes[1]);
            if (pb == null) return null;
            return new JSONObject(new String(pb, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Le o valor do par {@link #SEAL_ID} do bloco de assinatura do APK (antes do diretorio central).
     * Retorna null se nao houver bloco de assinatura ou selo.
     */
    static String readSealFromApk(String path) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        try {
            long fileLen = raf.length();
            if (fileLen < EOCD_MIN) throw new IOException("file is too small to be an APK");

            // The record is at most 22 + 65535 = 65557 bytes from the end, so only that tail is
            // read. For files shorter than that, the whole file is read.
            int tail = (int) Math.min(fileLen, EOCD_MAX_TAIL);
            byte[] tailBuf = new byte[tail];
            long tailStart = fileLen - tail;
            raf.seek(tailStart);
            raf.readFully(tailBuf);
            ByteBuffer tb = ByteBuffer.wrap(tailBuf).order(ByteOrder.LITTLE_ENDIAN);

            int eocdOff = -1;
            // Scan backwards from the latest position where a 22-byte record still fits. With no
            // ZIP comment the record sits at tail - 22, so it is usually found on the first step.
            for (int i = tail - EOCD_MIN; i >= 0; i--) {
                if (tb.getInt(i) == EOCD_SIG) {
                    // The comment length is an unsigned 16-bit field at offset 20. A candidate
                    // counts only if its record plus its comment ends exactly at the end of the
                    // file, so comment bytes that happen to contain the signature are skipped.
                    int commentLen = tb.getShort(i + 20) & 0xffff;
                    if (i + EOCD_MIN + commentLen == tail) {
                        eocdOff = i;
                        break;
                    }
                }
            }
            if (eocdOff < 0) throw new IOException("ZIP end record (EOCD) not found");

            long eocdPos = tailStart + eocdOff;
            long cdSize = tb.getInt(eocdOff + 12) & 0xffffffffL;
            // Both 32-bit fields are read as unsigned through the mask.
            long cdOffset = tb.getInt(eocdOff + 16) & 0xffffffffL;
            // The central directory must end exactly where the end record starts. The signing
            // block is then looked for immediately before cdOffset.
            if (cdSize + cdOffset != eocdPos)
                throw new IOException("central directory is out of place");
            // At least 32 bytes (an empty block of outer 24 plus its leading size) are needed
            // before the central directory. Below that there is simply no block, not an error.
            if (cdOffset < 32) return null;

            byte[] footer = new byte[24];
            // The last 24 bytes before the central directory are the block footer, holding an
            // 8-byte size followed by the magic at bytes 8 to 23.
            raf.seek(cdOffset - 24);
            raf.readFully(footer);
            for (int i = 0; i < MAGIC.length; i++) {
                if (footer[8 + i] != MAGIC[i]) return null;
            }
            ByteBuffer fb = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            long outer = fb.getLong(0);
            // The signing block is laid out as size (8 bytes), ID-value pairs, size again (8),
            // then the 16-byte magic. Here outer counts every byte after the first size field, so
            // an empty block has outer = 24, and outer + 8 must fit between the file start and the
            // central directory.
            if (outer < 24 || outer > MAX_BLOCK || outer + 8 > cdOffset)
                throw new IOException("invalid signing block");

            // The int cast cannot overflow because outer is capped at MAX_BLOCK, which is 4 MiB.
            byte[] body = new byte[(int) (outer + 8)];
            raf.seek(cdOffset - body.length);
            raf.readFully(body);
            ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            // The leading size must equal the footer size, or the two copies describe different
            // blocks.
            if (bb.getLong(0) != outer)
                throw new IOException("inconsistent signing block");
            // pares ID-valor entre o tamanho inicial e o rodape (tamanho + magic)
            long pos = 8;
            // Pairs occupy body[8 .. outer - 16). The last 24 bytes of body are the footer, and
            // body.length is outer + 8.
            long end = outer - 16;
            while (pos < end) {
                // Each pair needs at least 12 bytes: an 8-byte length and a 4-byte ID.
                if (end - pos < 12) throw new IOException("invalid entry in signing block");
                long entryLen = bb.getLong((int) pos);
                // entryLen covers the ID plus the value, so it is at least 4. It may not run past
                // end after its own 8-byte length field.
                if (entryLen < 4 || entryLen > (end - pos) - 8)
                    throw new IOException("invalid entry in signing block");
                int id = bb.getInt((int) pos + 8);
                if (id == SEAL_ID) {
                    int valLen = (int) (entryLen - 4);
                    if (valLen > MAX_SEAL)
                        throw new IOException("license larger than expected");
                    // The value starts after the length (8) and the ID (4). ISO-8859-1 maps each
                    // byte to one char, so no byte is lost or rejected. A value that is blank
                    // after trimming counts as no seal.
                    String seal = new String(body, (int) pos + 12, valLen, StandardCharsets.ISO_8859_1).trim();
                    return seal.isEmpty() ? null : seal;
                }
                // Advance past the length field and entryLen bytes to the next pair. Only the
                // first pair with SEAL_ID is used.
                pos += 8 + entryLen;
            }
            return null;
        } finally {
            try {
                raf.close();
            } catch (IOException ignorado) {
            }
        }
    }

    // =====================================================================
    // Assinatura P1363 (r||s, 64 bytes) -> DER (que o Signature do Java espera)
    // =====================================================================

    static byte[] p1363ParaDer(byte[] sig) {
        // r and s are each 32 big-endian bytes of the 64-byte P1363 signature. Java's
        // SHA256withECDSA accepts only the DER form.
        byte[] r = inteiroDer(sig, 0, 32);
        byte[] s = inteiroDer(sig, 32, 32);
        byte[] der = new byte[2 + r.length + s.length];
        der[0] = 0x30; // SEQUENCE
        // The short-form length fits: each INTEGER is at most 2 + 33 bytes, so the content is at
        // most 70, below 128.
        der[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, der, 2, r.length);
        System.arraycopy(s, 0, der, 2 + r.length, s.length);
        return der;
    }

    /** Codifica o inteiro {@code [off..off+len)} (big-endian) como TLV INTEGER DER, sem zeros a esquerda. */
    private static byte[] inteiroDer(byte[] b, int off, int len) {
        int start = off;
        int end = off + len;
        while (start < end - 1 && b[start] == 0) start++; // tira zero-padding a esquerda
        // A value whose first byte has the top bit set gets a 0x00 prefix so it stays positive.
        // For example, 80 ... becomes 02 21 00 80 ...
        int pad = (b[start] & 0x80) != 0 ? 1 : 0;           // evita numero negativo
        int vlen = (end - start) + pad;
        byte[] out = new byte[2 + vlen];
        out[0] = 0x02;
        out[1] = (byte) vlen;
        System.arraycopy(b, start, out, 2 + pad, end - start);
        return out;
    }

    // =====================================================================
    // Utilidades
    // =====================================================================

    private static byte[] b64url(String s) {
        try {
            // This is URL-safe Base64 without padding. Bad input gives null instead of an
            // exception.
            return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            // Masking after the shift handles negative bytes, so 0xAB gives "ab". The lowercase
            // output matches limparHex.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static String limparHex(String s) {
        // For example, "AB:CD EF" becomes "abcdef", the same form that hex() produces.
        return s.replace(":", "").replace(" ", "").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean vazio(String s) {
        // A string made only of spaces counts as empty.
        return s == null || s.trim().isEmpty();
    }
}
