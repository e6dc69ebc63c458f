package com.solsarex.port;

import android.graphics.Bitmap;

// Lê os quatro equipamentos da paleta do painel num recorte de 160x160 da foto do jogo.
final class ItemPalette {
    private ItemPalette() {
    }

    static final int SIDE = 64;
    static final int LEFT = 64;
    static final int TOP = 524;
    static final int WIDE = 160;
    static final int TALL = 160;
    // Centro de cada lugar no recorte e a direção (em graus) para onde ele aponta.
    static final int PLACES = 4;
    private static final float[] CENTER_X = {80.3f, 33f, 128.3f, 80.3f};
    private static final float[] CENTER_Y = {32.099976f, 80.099976f, 80.099976f, 128.09998f};
    private static final int[] TOWARDS = {90, 0, 180, 270};
    static final float DISC = 27.5f;
    private static final float COUNT = 10f;
    private static final float COUNT_X = 17f;
    private static final float COUNT_Y = 15.5f;

    // Nota de 0 a 1 do lugar, a melhor entre três alturas vizinhas.
    static float round(int[] panel, int slot) {
        float round = 0;
        for (int slide = -1; slide <= 1; slide++) {
            // Tries the center one pixel up, on it and one pixel down, so a crop one pixel off
            // vertically still scores.
            round = Math.max(round, round(panel, slot, slide));
        }
        return round;
    }

    // Fração dos raios medidos em que o anel de dentro é mais escuro que o de fora. Pula o trecho
    // de 10 a 75 graus e os 45 graus em volta da direção do lugar.
    private static float round(int[] panel, int slot, int slide) {
        float cx = CENTER_X[slot];
        float cy = CENTER_Y[slot] + slide;
        int lit = 0;
        int measured = 0;
        for (int degrees = 0; degrees < 360; degrees += 10) {
            // This range includes the direction of the counter circle drawn in cut: 17 right and
            // 15.5 down, about 42 degrees, with y pointing down.
            if (degrees >= 10 && degrees <= 75) continue;
            // Signed angle gap folded into -180..179. Example: 350 against 0 gives
            // (350+540)%360-180 = -10, so it is skipped.
            if (Math.abs((degrees - TOWARDS[slot] + 540) % 360 - 180) < 45) continue;
            double angle = Math.toRadians(degrees);
            float front = (float) Math.cos(angle);
            float side = (float) Math.sin(angle);
            int background = Math.max(
                    at(panel, cx + 22f * front, cy + 22f * side),
                    at(panel, cx + 23.5f * front, cy + 23.5f * side));
            int ball = Math.min(
                    at(panel, cx + 29.5f * front, cy + 29.5f * side),
                    at(panel, cx + 31f * front, cy + 31f * side));
            measured++;
            // Example: with ball light 100, the background must be below 82.
            if (background < ball * 0.85f - 3) lit++;
        }
        // measured is never 0, since at most 7 + 9 of the 36 angles are skipped; slot 0 measures
        // 23.
        return (float) lit / measured;
    }

    // A luz do pixel mais próximo do ponto, preso às bordas do recorte.
    private static int at(int[] panel, float x, float y) {
        int left = Math.max(0, Math.min(WIDE - 1, Math.round(x)));
        int top = Math.max(0, Math.min(TALL - 1, Math.round(y)));
        return light(panel[top * WIDE + left]);
    }

    // Luz aproximada: 30% vermelho, 60% verde, 10% azul.
    private static int light(int pixel) {
        // Example: 0xff8040 gives (255*3 + 128*6 + 64)/10 = 159.
        return ((pixel >> 16 & 0xff) * 3 + (pixel >> 8 & 0xff) * 6 + (pixel & 0xff)) / 10;
    }

    // Recorta o lugar num disco de 64x64, junto com o pequeno círculo do contador, com a borda
    // suavizada no alfa.
    static Bitmap cut(int[] panel, int slot) {
        float cx = CENTER_X[slot];
        float cy = CENTER_Y[slot];
        int[] pixels = new int[SIDE * SIDE];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                float dx = x - (SIDE - 1) / 2f;
                float dy = y - (SIDE - 1) / 2f;
                // Alpha ramps over 1.3 px: 0 at radius 27.5 and 1 from 26.2 inward. The counter
                // circle has radius 10 around (17, 15.5) from the center.
                float disc = (DISC - (float) Math.hypot(dx, dy)) / 1.3f;
                float bar = (COUNT - (float) Math.hypot(dx - COUNT_X, dy - COUNT_Y)) / 1.3f;
                float alpha = Math.max(0, Math.min(1, Math.max(disc, bar)));
                if (alpha <= 0) continue;
                // Points past the crop edge repeat the edge pixel.
                int countering = Math.max(0, Math.min(WIDE - 1, Math.round(dx + cx)));
                int counter = Math.max(0, Math.min(TALL - 1, Math.round(dy + cy)));
                int rgb = panel[counter * WIDE + countering] & 0xffffff;
                pixels[y * SIDE + x] = Math.round(alpha * 255) << 24 | rgb;
            }
        }
        return Bitmap.createBitmap(pixels, SIDE, SIDE, Bitmap.Config.ARGB_8888);
    }

    static boolean present(float round) {
        // Between 0.25 and 0.45 a place is neither present nor gone, which resets its streak.
        return round >= 0.45f;
    }

    static boolean gone(float round) {
        return round < 0.25f;
    }
}
