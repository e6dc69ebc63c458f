/*
 * Decodes DDS images embedded in three xfbin atlases into row-major ARGB arrays and copies fixed
 * rectangles out of them into Android bitmaps for prompts, alternate prompts, icons and a lit and
 * a plain cross. load drives the whole path: texture() finds the chunk whose decoded DDS has the
 * expected size, decode() builds a Texture, and Texture.piece() cuts each area into the instance's
 * public arrays.
 */
package com.solsarex.port;

import android.graphics.Bitmap;
import android.util.Log;

import com.solsarex.port.s4l.asset.GameFiles;
import com.solsarex.port.s4l.asset.Nut;
import com.solsarex.port.s4l.asset.Xfbin;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Cuts the in-game button prompts and icons out of the game's DDS textures. */
final class GameButtonArt {
    /**
     * Indexes into every per-button table and into prompt, promptOther and icon, which load walks
     * from 0 to COUNT-1.
     */
    static final int A = 0, B = 1, X = 2, Y = 3, LB = 4, RB = 5, LT = 6, RT = 7, START = 8, BACK = 9, COUNT = 10;

    /** Prompt areas in d_boss_plat_i1 (left, top, right, bottom), one per button; null where there is none. */
    private static final int[][] BOSS_PROMPT = {
        {732, 168, 913, 327}, {549, 168, 730, 327}, {183, 329, 364, 488}, {366, 329, 547, 488},
        null, {855, 794, 1009, 900}, {364, 490, 544, 647}, {732, 329, 912, 486}, null, null};
    /** Alternate prompt areas from the same atlas. */
    private static final int[][] BOSS_OTHER = {
        {336, 0, 517, 159}, {519, 0, 700, 159}, {549, 329, 730, 488}, {0, 329, 181, 488},
        {543, 794, 697, 900}, {699, 794, 853, 900}, {0, 490, 180, 647}, {182, 490, 362, 647}, null, null};
    /** Lit cross; the plain cross is built from it with its top half replaced by the mirrored bottom half. */
    private static final int[] BOSS_CROSS_LIT = {0, 0, 166, 166};
    /** Button icons in xcmn_btn_plat_i4. */
    private static final int[][] COMMON_ICON = {
        {176, 144, 262, 214}, {656, 72, 742, 142}, {440, 144, 526, 214}, {920, 72, 1006, 142},
        {264, 216, 350, 286}, {0, 216, 86, 286}, {616, 144, 702, 214}, {88, 216, 174, 286},
        {98, 72, 194, 142}, {0, 72, 96, 142}};
    /** LB prompt in d_boss_plat_i13. */
    private static final int[] BOSS_2_LB = {0, 0, 154, 106};

    private static final String BOSS = "data/ui/flash/other/duel_boss/win64/d_boss_plat_i1.xfbin";
    private static final String BOSS_2 = "data/ui/flash/other/duel_boss/win64/d_boss_plat_i13.xfbin";
    private static final String COMMON = "data/ui/flash/other/xcmn/win64/xcmn_btn_plat_i4.xfbin";

    /**
     * An entry stays null where its table row is null, where its rectangle lies outside the
     * texture, or where that atlas was not found.
     */
    final Bitmap[] prompt = new Bitmap[COUNT], promptOther = new Bitmap[COUNT], icon = new Bitmap[COUNT];
    Bitmap cross, crossLit;

    private GameButtonArt() { }

    /**
     * Returns null when root is not a directory or when neither the first nor the third atlas
     * decoded; the LB prompt from BOSS_2 alone never sets loaded. A Throwable is logged, and the
     * instance is still returned if an earlier atlas had already set loaded, so callers must
     * accept null bitmaps.
     */
    static GameButtonArt load(File root) {
        if (root == null || !root.isDirectory()) return null;
        GameButtonArt art = new GameButtonArt();
        boolean loaded = false;
        try (GameFiles files = new GameFiles(root)) {
            Texture texture = texture(files, BOSS, 1024, 1024);
            if (texture != null) {
                for (int i = 0; i < COUNT; i++) {
                    art.prompt[i] = texture.piece(BOSS_PROMPT[i]);
                    art.promptOther[i] = texture.piece(BOSS_OTHER[i]);
                }
                int[] lit = texture.pixels(BOSS_CROSS_LIT);
                int size = BOSS_CROSS_LIT[2] - BOSS_CROSS_LIT[0];
                art.crossLit = Bitmap.createBitmap(lit, size, size, Bitmap.Config.ARGB_8888);
                int[] up = lit.clone();
                // Only the top half is rewritten: row y takes row size-1-y, so with size 166 row 0
                // gets row 165 and row 82 gets row 83, while rows 83 to 165 keep the lit bottom
                // half.
                for (int y = 0; y < size / 2; y++) System.arraycopy(lit, (size - 1 - y) * size, up, y * size, size);
                art.cross = Bitmap.createBitmap(up, size, size, Bitmap.Config.ARGB_8888);
                loaded = true;
            }
            texture = texture(files, BOSS_2, 256, 128);
            if (texture != null) art.prompt[LB] = texture.piece(BOSS_2_LB);
            Texture common = texture(files, COMMON, 1024, 512);
            if (common != null) {
                for (int i = 0; i < COUNT; i++) art.icon[i] = common.piece(COMMON_ICON[i]);
                loaded = true;
            }
        } catch (Throwable e) {
            Log.w("naruto", "game button images: " + e);
        }
        return loaded ? art : null;
    }

    /**
     * Returns the first nuccChunkBinary chunk whose DDS decodes to exactly width by height, so the
     * expected size picks the right image when a file holds several; null when the file is absent,
     * not an xfbin or has no match.
     */
    private static Texture texture(GameFiles files, String path, int width, int height) throws Exception {
        byte[] data = files.read(path);
        if (data == null || !Xfbin.isXfbin(data)) return null;
        // Each binary chunk holds a 4-byte prefix followed by a DDS file.
        for (Xfbin.Chunk chunk : Xfbin.parse(data).all("nuccChunkBinary")) {
            // A duplicate shares the bytes but has its own position, so moving it to 4 leaves the
            // chunk's buffer untouched.
            ByteBuffer duplicate = chunk.data.duplicate();
            // Skips chunks too short for the 4-byte prefix plus the 128-byte DDS header that
            // decode reads.
            if (duplicate.limit() < 128 + 4) continue;
            byte[] dds = new byte[duplicate.limit() - 4];
            ((Buffer) duplicate).position(4);
            duplicate.get(dds);
            Texture texture = decode(dds);
            if (texture != null && texture.width == width && texture.height == height) return texture;
        }
        return null;
    }

    private static int le32(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8
                | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }

    /**
     * Reads the DDS header (magic, height at 12, width at 16, pixel-format flags at 80, FourCC at
     * 84, pixels from 128) and returns null for anything it cannot handle: DXT1, DXT3 and DXT5 go
     * through Nut.decode, otherwise only uncompressed 32-bit pixels with channel masks are
     * accepted.
     */
    private static Texture decode(byte[] data) throws Exception {
        if (data[0] != 'D' || data[1] != 'D' || data[2] != 'S' || data[3] != ' ') return null;
        Texture texture = new Texture();
        texture.height = le32(data, 12);
        texture.width = le32(data, 16);
        // Capping both sides at 4096 keeps width*height at most 16,777,216, so the pixel count and
        // byte offsets stay within an int.
        if (texture.width <= 0 || texture.height <= 0 || texture.width > 4096 || texture.height > 4096) return null;
        int total = texture.width * texture.height, flags = le32(data, 80);
        String fourcc = new String(data, 84, 4, StandardCharsets.ISO_8859_1);
        texture.argb = new int[total];
        if ((flags & 0x4) != 0) {
            int format = fourcc.equals("DXT1") ? 0 : fourcc.equals("DXT3") ? 1
                    : fourcc.equals("DXT5") ? 2 : -1;
            if (format < 0) return null;
            Nut.Surface surface = new Nut.Surface();
            surface.format = format; surface.width = texture.width; surface.height = texture.height;
            surface.mipCount = 1; surface.dataAt = 128; surface.dataSize = data.length - 128;
            byte[] rgba = Nut.decode(ByteBuffer.wrap(data), surface);
            for (int i = 0; i < total; i++) {
                texture.argb[i] = (rgba[i * 4 + 3] & 255) << 24 | (rgba[i * 4] & 255) << 16
                        | (rgba[i * 4 + 1] & 255) << 8 | (rgba[i * 4 + 2] & 255);
            }
            return texture;
        }
        if ((flags & 0x40) == 0 || le32(data, 88) != 32 || data.length < 128 + total * 4) return null;
        int[] mask = {le32(data, 92), le32(data, 96), le32(data, 100), le32(data, 104)};
        int[] shift = new int[4];
        // Each channel's shift is the position of its mask's lowest set bit, e.g. mask 0x00FF0000
        // gives 16; a zero mask marks the channel absent with -1.
        for (int i = 0; i < 4; i++) shift[i] = mask[i] == 0 ? -1 : Integer.numberOfTrailingZeros(mask[i]);
        for (int i = 0; i < total; i++) {
            int pixel = le32(data, 128 + i * 4);
            int r = shift[0] < 0 ? 0 : pixel >>> shift[0] & 255;
            int g = shift[1] < 0 ? 0 : pixel >>> shift[1] & 255;
            int b = shift[2] < 0 ? 0 : pixel >>> shift[2] & 255;
            // An absent alpha mask gives opaque 255 and an absent colour mask gives 0; only 8 bits
            // are kept per channel.
            int a = shift[3] < 0 ? 255 : pixel >>> shift[3] & 255;
            texture.argb[i] = a << 24 | r << 16 | g << 8 | b;
        }
        return texture;
    }

    private static final class Texture {
        int width, height;
        int[] argb;

        /**
         * Copies row by row from (top+y)*width+left; for {176,144,262,214} in a 1024-wide atlas
         * row 0 starts at 147632 and each row is 86 pixels. No bounds check is made here.
         */
        int[] pixels(int[] area) {
            int w = area[2] - area[0], h = area[3] - area[1];
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                System.arraycopy(argb, (area[1] + y) * width + area[0], out, y * w, w);
            }
            return out;
        }

        Bitmap piece(int[] area) {
            // A null area, or one whose right or bottom edge passes the texture, yields null
            // instead of an exception.
            if (area == null || area[2] > width || area[3] > height) return null;
            return Bitmap.createBitmap(pixels(area), area[2] - area[0], area[3] - area[1],
                    Bitmap.Config.ARGB_8888);
        }
    }
}
