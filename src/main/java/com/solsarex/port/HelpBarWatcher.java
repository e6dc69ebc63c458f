package com.solsarex.port;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Lê a barra de ajuda do jogo (no fim da tela) a partir de fotos tiradas por PixelCopy e, numa
// luta, também os parceiros de apoio e os equipamentos do painel. Sem barra à vista e fora de
// luta, olha só a cada duas rodadas.
final class HelpBarWatcher {
    private final String tag;
    private final HandlerThread thread;
    private final Handler handler;
    private volatile HelpBarReader reader;
    /**
     * Holds the 1280x65 strip the reader works on and is reused on every copy. Its size must match
     * the rectangle passed to getPixels in looked.
     */
    private final int[] pixels = new int[1280 * 65];
    /**
     * The 88x52 piece of the support panel handed to SupportFaces.
     */
    private final int[] panel = new int[88 * 52];
    // Hora em que a última cópia foi pedida (0 quando nenhuma está em andamento). Enquanto uma
    // cópia está pendente há menos de 3 s, não se pede outra.
    private volatile long busySince;
    private int looks;
    private final Rect strip = new Rect();
    private final Rect whole = new Rect();
    private final int[] surfaceAt = new int[2];
    private final int[] controlsAt = new int[2];
    private List<HelpBarReader.Hit> hits = new ArrayList<>();
    private String shown = "";
    private String told = "";
    // Horário da última leitura que achou a barra, e quantas seguidas achou (até 1000). Voláteis
    // porque são lidos de outra thread.
    private volatile long foundAt;
    private volatile int foundRuns;
    private volatile boolean nothing;
    // Se a última olhada foi feita numa luta.
    private boolean fighting;
    private int failures;
    private boolean facesTold;
    /**
     * Per side (0 = LB, 1 = RB): whether a partner is marked, and a streak that counts up for
     * frames that found it and down for frames that found it dark.
     */
    private final boolean[] has = new boolean[2];
    private final int[] votes = new int[2];
    private final int[] palette = new int[ItemPalette.WIDE * ItemPalette.TALL];
    /**
     * Same scheme for the four palette places, in the order logged as up, left, right, down.
     */
    private final boolean[] holds = new boolean[ItemPalette.PLACES];
    private final int[] itemVotes = new int[ItemPalette.PLACES];
    private boolean itemsTold;
    private int ticks;
    private int slowTicks;

    HelpBarWatcher(String tag) {
        this.tag = tag;
        thread = new HandlerThread("barra-de-ajuda", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    void setReader(HelpBarReader ready) {
        reader = ready;
    }

    void stop() {
        thread.quitSafely();
    }

    // Se a barra de ajuda foi achada faz pouco (menos de 0,7 s), em pelo menos uma leitura, ou em
    // duas seguidas quando needTwo.
    boolean barShown(boolean needTwo) {
        return foundAt != 0 && SystemClock.uptimeMillis() - foundAt < 700
                && foundRuns >= (needTwo ? 2 : 1);
    }

    // Tira uma foto da tela e a lê na thread própria. "careful" espaça as olhadas enquanto a barra
    // não foi achada; "battle" diz se o jogo está numa luta.
    void look(SurfaceView view, ShinobiControlsView controls, boolean careful, boolean battle) {
        long now = SystemClock.uptimeMillis();
        // A copy still pending after 3 s is treated as lost, so a callback that never arrives
        // cannot block looking forever.
        if (busySince != 0 && now - busySince < 3000) return;
        // slowTicks only advances on calls that reach this test. With IDLE_EVERY at 3, the first
        // of every three such calls goes through.
        if (careful && foundRuns == 0 && slowTicks++ % HelpBarWatcher.IDLE_EVERY != 0) {
            return;
        }
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        if (!view.getHolder().getSurface().isValid() || controls.getVisibility() != View.VISIBLE) return;
        if (!controls.getHelpStrip(strip) || !controls.getPictureRect(whole)) return;
        // Outside a fight, with no bar found last time, only every other call goes on.
        if (nothing && !battle && (ticks++ & 1) != 0) return;
        view.getLocationOnScreen(surfaceAt);
        controls.getLocationOnScreen(controlsAt);
        // The strip and panel rectangles come in the controls' coordinates. This shifts them into
        // the surface's coordinates, since the copy is taken of the surface.
        strip.offset(controlsAt[0] - surfaceAt[0], controlsAt[1] - surfaceAt[1]);
        whole.offset(controlsAt[0] - surfaceAt[0], controlsAt[1] - surfaceAt[1]);
        // A strip below 64x8 is skipped, as it would need a huge scale-up.
        if (strip.width() < 64 || strip.height() < 8) return;
        // A foto pedida cobre a tela inteira, em escala tal que o pedaço da barra saia no tamanho
        // que o leitor espera (1280x65).
        float factor = 1280f / strip.width();
        float shrink = 65f / strip.height();
        // Example: a 640x65 strip on a 1280x720 view gives factor 2 and shrink 1, so the photo is
        // 2560x720. X and y scale separately.
        int wide = Math.round(view.getWidth() * factor);
        int tall = Math.round(view.getHeight() * shrink);
        int left = Math.round(strip.left * factor);
        int top = Math.round(strip.top * shrink);
        int areaLeft = Math.round(whole.left * factor);
        int areaTop = Math.round(whole.top * shrink);
        // The bar piece must lie wholly inside the photo, and the photo must stay within
        // 4096x2048.
        if (left < 0 || top < 0 || left + 1280 > wide || top + 65 > tall) return;
        if (wide > 4096 || tall > 2048) return;
        if (picture == null || picture.getWidth() != wide || picture.getHeight() != tall) {
            picture = Bitmap.createBitmap(wide, tall, Bitmap.Config.ARGB_8888);
        }
        final Bitmap into = picture;
        // Pixels da foto por unidade de altura do painel de 720.
        final float stretch = whole.height() * 65f / (strip.height() * 720f);
        // Marked busy before the request. The callback clears it in finally, and a request that
        // throws clears it here before rethrowing.
        busySince = now;
        try {
            PixelCopy.request(view, into, (result) -> {
                        try {
                            // Both run on the watcher thread. If looked throws, faces is skipped;
                            // any exception is only logged.
                            looked(result, into, left, top, controls);
                            faces(result, into, areaLeft, areaTop, top, stretch, controls, battle);
                        } catch (Throwable bug) {
                            Log.w(tag, "help bar: " + bug);
                        } finally {
                            busySince = 0;
                        }
                    },
                    handler);
        } catch (RuntimeException noSurface) {
            busySince = 0;
            throw noSurface;
        }
    }

    // Saiu a foto: lê a barra (reaproveitando a leitura anterior enquanto ela ainda vale), comenta
    // e repassa as zonas para os controles.
    private void looked(int result, Bitmap into, int left, int top, ShinobiControlsView controls) {
        final HelpBarReader current = reader;
        HelpBarReader.Zones zones = null;
        String said;
        if (result == PixelCopy.SUCCESS) {
            if (current != null) {
                into.getPixels(pixels, 0, 1280, left, top, 1280, 65);
                // Reuses the previous hits while the reader's still() accepts them, for at most
                // FULL_READ looks in a row. An empty list always forces a full read.
                if (hits.isEmpty() || looks >= HelpBarWatcher.FULL_READ ||
                        !current.still(pixels, hits)) {
                    hits = current.read(pixels);
                    looks = 0;
                } else {
                    looks++;
                }
                // With no reader set, hits keep their last value and zones stay null, which clears
                // the controls' zones.
                zones = HelpBarReader.zones(hits, pixels);
            }
            // foundRuns is capped at 1000 so it cannot overflow. Any frame without hits resets it
            // to 0.
            nothing = hits.isEmpty();
            if (nothing) foundRuns = 0;
            else {
                foundRuns = Math.min(1000, foundRuns + 1);
                foundAt = SystemClock.uptimeMillis();
            }
            // The text includes the copy size, so a size change alone logs again.
            StringBuilder b = new StringBuilder("copy " + into.getWidth() + "x" + into.getHeight() + ":");
            for (HelpBarReader.Hit hit : hits) b.append(' ').append(hit.button);
            said = b.toString();
            if (!said.equals(shown) && current != null) {
                shown = said;
                Log.i(tag, "help bar: " + HelpBarReader.describe(hits) + " (copy " + into.getWidth()
                        + "x" + into.getHeight() + ")");
            }
        } else {
            said = "failed " + result;
            hits = new ArrayList<>();
            foundRuns = 0;
        }
        // told remembers the last status, so a failure repeating with the same code is warned
        // about once.
        if (result != PixelCopy.SUCCESS && !said.equals(told)) {
            Log.w(tag, "help bar: copying game image failed (" + result + ")");
        }
        told = said;
        controls.setHelpZones(zones);
    }

    // Os parceiros de apoio da equipe. Só marca um lado quando dois quadros seguidos acharam, e só
    // apaga quando quatro seguidos não acharam. Depois de seis cópias falhas seguidas, tira as
    // caras e os equipamentos.
    private void faces(int result, Bitmap into, int areaLeft, int areaTop, int stripTop,
            float stretch, ShinobiControlsView controls, boolean battle) {
        if (!battle) {
            // Fora de luta, esquece a equipe e os equipamentos.
            if (fighting) {
                fighting = false;
                controls.forgetSupportFaces();
                controls.forgetItemPictures();
            }
            return;
        }
        if (!fighting) {
            // Início de uma luta: recomeça a leitura da equipe e dos equipamentos.
            fighting = true;
            has[0] = has[1] = false;
            votes[0] = votes[1] = 0;
            failures = 0;
            facesTold = false;
            controls.setSupportFaces(null, null);
            Arrays.fill(holds, false);
            Arrays.fill(itemVotes, 0);
            itemsTold = false;
            controls.forgetItemPictures();
        }
        int byLeft = areaLeft + 80;
        int byTop = areaTop + 88;
        if (result != PixelCopy.SUCCESS || byLeft < 0 || byTop < 0
                || areaLeft + 168 > into.getWidth()
                || areaTop + 140 > into.getHeight()) {
            // Only the sixth failure in a row clears the pictures. Later failures do not call
            // again until a success resets the count.
            if (++failures == 6) {
                controls.forgetSupportFaces();
                controls.forgetItemPictures();
            }
            return;
        }
        failures = 0;
        into.getPixels(panel, 0, 88, byLeft, byTop, 88, 52);
        // The first frame that reaches here in a fight always logs, even with no partner found.
        boolean changed = !facesTold;
        Bitmap[] pictures = new Bitmap[2];
        for (int side = 0; side < 2; side++) {
            boolean yellow = SupportFaces.present(panel, side);
            boolean dark = !yellow && !SupportFaces.ringThere(panel, side);
            // Example: a streak at -3 becomes 1 on a yellow frame and 2 on the next, which marks
            // the side. A frame that is neither yellow nor dark resets it to 0.
            votes[side] = yellow ? Math.max(1, votes[side] + 1)
                    : dark ? Math.min(-1, votes[side] - 1) : 0;
            if (votes[side] >= 2 && !has[side]) {
                has[side] = true;
                changed = true;
            } else if (votes[side] <= -4 && has[side]) {
                has[side] = false;
                changed = true;
            }
            // A picture is cut only from a frame that sees the face now. Otherwise null is passed
            // while has stays true.
            if (has[side] && yellow) {
                pictures[side] = SupportFaces.cut(panel, side);
            }
        }
        if (changed) {
            facesTold = true;
            Log.i(tag, "panel supports: " + (has[0] ? "LB " : "") + (has[1] ? "RB" : "")
                    + (has[0] || has[1] ? "" : "nenhum"));
        }
        controls.updateSupportFaces(has[0], pictures[0], has[1], pictures[1]);
        items(into, areaLeft, stripTop, stretch, controls);
    }

    // Os equipamentos da paleta. Só conta a leitura quando pelo menos dois lugares foram achados;
    // marca um lugar depois de duas leituras seguidas achando e apaga depois de três seguidas sem.
    private void items(Bitmap into, int areaLeft, int stripTop, float stretch,
            ShinobiControlsView controls) {
        int sceneLeft = areaLeft + 64;
        // A paleta começa 113,2 unidades (de 720) acima da barra de ajuda; a foto tem stretch px
        // por unidade.
        int sceneTop = stripTop + Math.round(stretch * -113.20001f);
        if (sceneLeft < 0 || sceneTop < 0 || areaLeft + 64 + ItemPalette.WIDE > into.getWidth()
                || sceneTop + ItemPalette.TALL > into.getHeight()) return;
        into.getPixels(palette, 0, ItemPalette.WIDE, sceneLeft, sceneTop,
                ItemPalette.WIDE, ItemPalette.TALL);
        float[] score = new float[ItemPalette.PLACES];
        int confident = 0;
        for (int item = 0; item < ItemPalette.PLACES; item++) {
            score[item] = ItemPalette.round(palette, item);
            if (ItemPalette.present(score[item])) confident++;
        }
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, "palette items: restore " + score[0] + " " + score[1] + " "
                    + score[2] + " " + score[3] + " (copy " + into.getWidth()
                    + "x" + into.getHeight() + ", piece at " + sceneLeft + "," + sceneTop + ")");
        }
        // A frame with fewer than two places seen leaves the streaks untouched.
        if (confident < 2) return;
        Bitmap[] pictures = new Bitmap[ItemPalette.PLACES];
        boolean changed = false;
        for (int place = 0; place < ItemPalette.PLACES; place++) {
            boolean inPlace = ItemPalette.present(score[place]);
            itemVotes[place] = inPlace ? Math.max(1, itemVotes[place] + 1)
                    : ItemPalette.gone(score[place]) ? Math.min(-1, itemVotes[place] - 1) : 0;
            if (itemVotes[place] >= 2 && !holds[place]) {
                holds[place] = true;
                changed = true;
            } else if (itemVotes[place] <= -3 && holds[place]) {
                holds[place] = false;
                changed = true;
            }
            if (holds[place] && inPlace) {
                pictures[place] = ItemPalette.cut(palette, place);
            }
        }
        // Until the first change in a fight, nothing is pushed to the controls.
        if (!itemsTold && !changed) return;
        if (changed) {
            itemsTold = true;
            Log.i(tag, "palette items: " + (holds[0] ? "up " : "") + (holds[1] ? "left " : "")
                    + (holds[2] ? "right " : "") + (holds[3] ? "baixo" : "")
                    + (holds[0] || holds[1] || holds[2] || holds[3] ? "" : "nenhum"));
        }
        controls.updateItemPictures(holds, pictures);
    }

    // Foto reaproveitada entre as cópias enquanto o tamanho não muda.
    private Bitmap picture;
    // Com "careful" e sem barra achada, uma olhada a cada 3 chamadas.
    private static final int IDLE_EVERY = 3;
    // Olhadas seguidas aproveitando a leitura anterior antes de reler tudo.
    private static final int FULL_READ = 3;
}
