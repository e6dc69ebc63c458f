/*
 * Parses NUT texture containers and turns one surface into RGBA8 bytes. surfaces finds the NTP3
 * block and walks its chained surface records, producing Surface entries whose dataAt and dataSize
 * are checked against the buffer's limit. decode takes one of those entries with the same buffer,
 * sizes level 0 through levelBytes, copies those bytes and hands them to the block decoders (dxt,
 * bc4 and bc5, built on colors, alphas and channel) or to the per-pixel unpacking inline. reduce
 * can then halve the RGBA result into a TextureData, weighting colours by alpha and flagging
 * whether any pixel is less than fully opaque.
 */
package com.solsarex.port.s4l.asset;

import com.solsarex.port.s4l.model.TextureData;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads NUT textures: finds the "NTP3" block, lists its surfaces (a size, a pixel format, the mip
 * count, a cube flag and where the pixel data starts) and decodes level 0 of a surface into plain
 * RGBA pixels. The block is looked for at offset 12 first, then by scanning the first 64 bytes for
 * the magic. All header fields are big-endian.
 */
public final class Nut {
    /**
     * Holds only static methods, so no instance is ever made.
     */
    private Nut() {}

    /** Pixel format codes. */
    public static final int DXT1 = 0, DXT3 = 1, DXT5 = 2,
            RGB5A1 = 6, RGBA4 = 7, RGB565 = 8, RGBA8 = 17, RGBX8 = 14, BC4 = 21, BC5 = 22;

    /** One texture: a size, a pixel format, the mip count, a cube flag and where the data starts. */
    public static final class Surface {
        /**
         * dataAt is an absolute offset into the buffer given to surfaces, so decode must be passed
         * that same buffer; dataSize starts as the record's total size and may be cut down to the
         * first level's size.
         */
        public int width, height, format, mipCount, dataSize, dataAt;
        public boolean cube;
    }

    /** Lists the surfaces of the NTP3 block in a NUT. */
    public static List<Surface> surfaces(ByteBuffer in) throws IOException {
        // Every read below is an absolute get, so the duplicate only serves to set big-endian
        // order without touching the caller's buffer.
        ByteBuffer buf = in.duplicate().order(ByteOrder.BIG_ENDIAN);
        int index = -1;
        // The fixed position needs at least 28 bytes: the magic at 12 plus the 16-byte block
        // header that follows it.
        if (buf.limit() >= 28 && buf.getInt(12) == 0x4E545033) index = 12;
        else {
            // i + 4 <= end keeps each four-byte read inside both the buffer and the first 64
            // bytes.
            for (int i = 0, end = Math.min(buf.limit(), 64); i + 4 <= end; i++)
                if (buf.getInt(i) == 0x4E545033) { index = i; break; }
        }
        if (index < 0) throw new IOException("texture: no NTP3 inside");

        // Version and count are unsigned 16-bit values, hence the masks.
        int version = buf.getShort(index + 4) & 0xffff;
        int count = buf.getShort(index + 6) & 0xffff;
        List<Surface> result = new ArrayList<>();
        // Surface records start right after the 16-byte block header.
        int record = index + 16;
        // Stops after count records, or earlier when a full 48-byte record header no longer fits,
        // so a truncated file yields fewer surfaces instead of an exception.
        for (int i = 0; i < count && record + 0x30 <= buf.limit(); i++) {
            // next is the byte distance from this record to the following one.
            int next = buf.getInt(record);
            int rawSize = buf.getInt(record + 8);
            int offset = buf.getShort(record + 12) & 0xffff;
            Surface s = new Surface();
            s.mipCount = buf.get(record + 17) & 0xff;
            s.format = buf.get(record + 19) & 0xff;
            s.width = buf.getShort(record + 20) & 0xffff;
            s.height = buf.getShort(record + 22) & 0xffff;
            // Bit 0x200 of the int at +28 is what marks a cubemap.
            s.cube = (buf.getInt(record + 28) & 0x200) != 0;
            // From version 0x200 on, the data offset sits at +32 and counts from 16 bytes into the record.
            s.dataAt = version < 0x200 ? record + offset : record + 16 + buf.getInt(record + 32);
            s.dataSize = rawSize;
            // With mips, a size table follows the record header, after 16 more bytes for a
            // cubemap, and its first entry is taken as the level-0 size; min keeps it from
            // exceeding the record's own size.
            if (s.mipCount > 1) {
                int at = record + 0x30 + (s.cube ? 16 : 0);
                if (at + 4 <= buf.limit()) s.dataSize = Math.min(rawSize, buf.getInt(at));
            } else if (s.cube) {
                // For a cubemap the size is read right after the 48-byte record header.
                if (record + 0x34 <= buf.limit()) s.dataSize = Math.min(rawSize, buf.getInt(record + 0x30));
            }
            // The long cast keeps dataAt + dataSize from overflowing int, and a negative dataAt
            // can come from a large int at +32.
            if (s.dataAt < 0 || (long) s.dataAt + s.dataSize > buf.limit())
                throw new IOException("texture: surface " + i + " past the end");
            result.add(s);
            // A next of zero or less ends the chain, so the loop can never revisit the same
            // record.
            if (next <= 0) break;
            record += next;
        }
        return result;
    }

    /** The bytes one surface level needs, or -1 for a format this does not know. */
    public static int levelBytes(int format, int w, int h) {
        // Sides round up to whole 4x4 blocks: a 5x3 surface has 2x1 blocks, so DXT1 needs 16 bytes
        // while RGBA8 needs 5 * 3 * 4 = 60.
        int bw = (w + 3) / 4, bh = (h + 3) / 4;
        switch (format) {
            case DXT1: case BC4: return bw * bh * 8;
            case DXT3: case DXT5: case BC5: return bw * bh * 16;
            case RGB5A1: case RGBA4: case RGB565: return w * h * 2;
            case RGBA8: case RGBX8: return w * h * 4;
            default: return -1;
        }
    }

    /**
     * A 4x4 probe gives a positive size for every listed format and -1 for anything else.
     */
    public static boolean known(int format) {
        return levelBytes(format, 4, 4) > 0;
    }

    /** Decodes level 0 of one surface into RGBA8. */
    public static byte[] decode(ByteBuffer whole, Surface s) throws IOException {
        int w = s.width, h = s.height;
        // Requiring size <= dataSize, together with the bounds check in surfaces, keeps the copy
        // below inside the buffer.
        int size = levelBytes(s.format, w, h);
        if (size < 0) throw new IOException("texture: pixel format " + s.format + " not known");
        if (size > s.dataSize)
            throw new IOException("texture: " + s.dataSize + " bytes for " + w + "x" + h + " format " + s.format);
        byte[] data = new byte[size];
        ByteBuffer in = whole.duplicate();
        ((Buffer) in).position(s.dataAt);
        in.get(data);
        // Output is always four bytes per pixel, R, G, B, A, rows top to bottom.
        byte[] rgba = new byte[w * h * 4];

        switch (s.format) {
            case DXT1: case DXT3: case DXT5:
                dxt(data, w, h, s.format, rgba); break;
            case BC4:
                bc4(data, w, h, rgba); break;
            case BC5:
                bc5(data, w, h, rgba); break;
            case RGBA8: {
                // The source pixels are stored alpha first.
                for (int p = 0, n = w * h; p < n; p++) {
                    rgba[p * 4] = data[p * 4 + 1];
                    rgba[p * 4 + 1] = data[p * 4 + 2];
                    rgba[p * 4 + 2] = data[p * 4 + 3];
                    rgba[p * 4 + 3] = data[p * 4];
                }
                break;
            }
            // Same shuffle as RGBA8: the first source byte becomes alpha.
            case RGBX8: {
                for (int p = 0, n = w * h; p < n; p++) {
                    rgba[p * 4] = data[p * 4 + 1];
                    rgba[p * 4 + 1] = data[p * 4 + 2];
                    rgba[p * 4 + 2] = data[p * 4 + 3];
                    rgba[p * 4 + 3] = data[p * 4];
                }
                break;
            }
            case RGB565: {
                for (int p = 0, n = w * h; p < n; p++) {
                    // Each pixel is a big-endian 16-bit value.
                    int c = ((data[p * 2] & 0xff) << 8) | (data[p * 2 + 1] & 0xff);
                    int r5 = c >> 11 & 0x1f, g6 = c >> 5 & 0x3f, b5 = c & 0x1f;
                    // Repeating the top bits fills the low ones, so 5-bit 31 becomes 248 | 7 = 255
                    // and 16 becomes 128 | 4 = 132.
                    rgba[p * 4] = (byte) (r5 << 3 | r5 >> 2);
                    rgba[p * 4 + 1] = (byte) (g6 << 2 | g6 >> 4);
                    rgba[p * 4 + 2] = (byte) (b5 << 3 | b5 >> 2);
                    rgba[p * 4 + 3] = (byte) 0xff;
                }
                break;
            }
            case RGB5A1: {
                for (int p = 0, n = w * h; p < n; p++) {
                    int c = ((data[p * 2] & 0xff) << 8) | (data[p * 2 + 1] & 0xff);
                    // Red sits in bits 10 to 14, green in 5 to 9 and blue in 0 to 4; the top bit
                    // is a one-bit alpha.
                    int r5 = c >> 10 & 0x1f, g5 = c >> 5 & 0x1f, b5 = c & 0x1f;
                    rgba[p * 4] = (byte) (r5 << 3 | r5 >> 2);
                    rgba[p * 4 + 1] = (byte) (g5 << 3 | g5 >> 2);
                    rgba[p * 4 + 2] = (byte) (b5 << 3 | b5 >> 2);
                    rgba[p * 4 + 3] = (byte) ((c & 0x8000) != 0 ? 0xff : 0);
                }
                break;
            }
            case RGBA4: {
                for (int p = 0, n = w * h; p < n; p++) {
                    int c = ((data[p * 2] & 0xff) << 8) | (data[p * 2 + 1] & 0xff);
                    // Multiplying a nibble by 0x11 maps 0xF to 0xFF and 0x8 to 0x88; alpha comes
                    // from the top nibble.
                    rgba[p * 4] = (byte) ((c >> 8 & 0xf) * 0x11);
                    rgba[p * 4 + 1] = (byte) ((c >> 4 & 0xf) * 0x11);
                    rgba[p * 4 + 2] = (byte) ((c & 0xf) * 0x11);
                    rgba[p * 4 + 3] = (byte) ((c >> 12 & 0xf) * 0x11);
                }
                break;
            }
            default:
                throw new IOException("texture: pixel format " + s.format);
        }
        return rgba;
    }

    /**
     * Fills a four-entry palette with red in the low byte and alpha in the top byte, which is the
     * layout dxt unpacks byte by byte.
     */
    private static void colors(int c0, int c1, boolean bc1, int[] out) {
        int r0 = c0 >> 11 & 0x1f, g0 = c0 >> 5 & 0x3f, b0 = c0 & 0x1f;
        int r1 = c1 >> 11 & 0x1f, g1 = c1 >> 5 & 0x3f, b1 = c1 & 0x1f;
        r0 = r0 << 3 | r0 >> 2; g0 = g0 << 2 | g0 >> 4; b0 = b0 << 3 | b0 >> 2;
        r1 = r1 << 3 | r1 >> 2; g1 = g1 << 2 | g1 >> 4; b1 = b1 << 3 | b1 >> 2;
        out[0] = 0xff000000 | b0 << 16 | g0 << 8 | r0;
        out[1] = 0xff000000 | b1 << 16 | g1 << 8 | r1;
        // The raw 16-bit endpoints are compared: for DXT1 with c0 <= c1 the block uses three
        // colours plus transparent; red 0xF800 against blue 0x001F gives four colours, the third
        // with red (255 * 2 + 0) / 3 = 170.
        if (!bc1 || c0 > c1) {
            out[2] = 0xff000000 | ((b0 * 2 + b1) / 3) << 16 | ((g0 * 2 + g1) / 3) << 8 | (r0 * 2 + r1) / 3;
            out[3] = 0xff000000 | ((b0 + b1 * 2) / 3) << 16 | ((g0 + g1 * 2) / 3) << 8 | (r0 + r1 * 2) / 3;
        } else {
            out[2] = 0xff000000 | ((b0 + b1) / 2) << 16 | ((g0 + g1) / 2) << 8 | (r0 + r1) / 2;
            // DXT1's 1-bit alpha: an index of 3 means the texel is transparent.
            out[3] = 0x00000000;
        }
    }

    /** Eight BC4 values: the two endpoints plus six between them, or four between them plus 0 and 255. */
    private static void alphas(int a0, int a1, int[] out) {
        out[0] = a0;
        out[1] = a1;
        // With a0 = 255 and a1 = 0 the eight-value mode gives out[2] = 6 * 255 / 7 = 218; with a0
        // = 0 and a1 = 255 the six-value mode gives out[2] = 255 / 5 = 51.
        if (a0 > a1) {
            for (int i = 1; i < 7; i++) out[i + 1] = ((7 - i) * a0 + i * a1) / 7;
        } else {
            for (int i = 1; i < 5; i++) out[i + 1] = ((5 - i) * a0 + i * a1) / 5;
            out[6] = 0;
            out[7] = 255;
        }
    }

    /** Decodes one BC4 block into the byte at {@code offset} of each covered RGBA pixel. */
    private static void channel(byte[] data, int at, int[] palette, int bx, int by, int w, int h, byte[] rgba, int offset) {
        alphas(data[at] & 0xff, data[at + 1] & 0xff, palette);
        // The 16 texels take 3 bits each, 48 bits in all, read as a little-endian value in
        // row-major texel order.
        long index = 0;
        for (int b = 0; b < 6; b++) index |= (data[at + 2 + b] & 0xffL) << (8 * b);
        // The bounds on py and px skip texels past the image edge when a side is not a multiple of
        // 4.
        for (int py = 0; py < 4 && by * 4 + py < h; py++) {
            for (int px = 0; px < 4 && bx * 4 + px < w; px++) {
                int idx = (int) (index >>> ((py * 4 + px) * 3) & 7);
                rgba[((by * 4 + py) * w + bx * 4 + px) * 4 + offset] = (byte) palette[idx];
            }
        }
    }

    /** BC4: one channel per 8-byte block, spread to grey and made opaque. */
    private static void bc4(byte[] data, int w, int h, byte[] rgba) {
        int[] pal = new int[8];
        int blocksX = (w + 3) / 4, blocksY = (h + 3) / 4;
        for (int by = 0; by < blocksY; by++) {
            for (int bx = 0; bx < blocksX; bx++) {
                // BC4 blocks are 8 bytes each, laid out row by row; the value goes into red first.
                channel(data, (by * blocksX + bx) * 8, pal, bx, by, w, h, rgba, 0);
            }
        }
        // Copies red into green and blue to give grey.
        for (int p = 0, n = w * h; p < n; p++) {
            rgba[p * 4 + 1] = rgba[p * 4];
            rgba[p * 4 + 2] = rgba[p * 4];
            rgba[p * 4 + 3] = (byte) 0xff;
        }
    }

    /** BC5: two BC4 blocks per 4x4 tile, X then Y, with Z rebuilt so the normal has unit length. */
    private static void bc5(byte[] data, int w, int h, byte[] rgba) {
        int[] pal = new int[8];
        int blocksX = (w + 3) / 4, blocksY = (h + 3) / 4;
        for (int by = 0; by < blocksY; by++) {
            for (int bx = 0; bx < blocksX; bx++) {
                // Each tile has 16 bytes: the first BC4 half fills red with X, the second fills
                // green with Y.
                int at = (by * blocksX + bx) * 16;
                channel(data, at, pal, bx, by, w, h, rgba, 0);
                channel(data, at + 8, pal, bx, by, w, h, rgba, 1);
            }
        }
        for (int p = 0, n = w * h; p < n; p++) {
            // Map X and Y from [0, 255] to [-1, 1].
            float x = (rgba[p * 4] & 0xff) / 127.5f - 1f;
            float y = (rgba[p * 4 + 1] & 0xff) / 127.5f - 1f;
            // max clamps the case where x² + y² exceeds 1, such as X and Y both 255, giving z = 0.
            float z = (float) Math.sqrt(Math.max(0f, 1f - x * x - y * y));
            // Maps z back to a byte: z = 1 gives 255 and z = 0 gives round(127.5) = 128.
            int outZ = Math.round((z * 0.5f + 0.5f) * 255f);
            rgba[p * 4 + 2] = (byte) outZ;
            rgba[p * 4 + 3] = (byte) 0xff;
        }
    }

    /** DXT1, DXT3, DXT5 */
    private static void dxt(byte[] data, int w, int h, int format, byte[] rgba) {
        int[] colors = new int[4];
        int[] alphas = new int[8];
        // DXT1 blocks hold only the 8-byte colour part; DXT3 and DXT5 put 8 alpha bytes before it.
        int block = format == DXT1 ? 8 : 16;
        int blocksX = (w + 3) / 4, blocksY = (h + 3) / 4;
        for (int by = 0; by < blocksY; by++) {
            for (int bx = 0; bx < blocksX; bx++) {
                int at = (by * blocksX + bx) * block;
                int color = format == DXT1 ? at : at + 8;
                // Endpoints are little-endian 16-bit RGB565 values.
                int c0 = (data[color] & 0xff) | (data[color + 1] & 0xff) << 8;
                int c1 = (data[color + 2] & 0xff) | (data[color + 3] & 0xff) << 8;
                colors(c0, c1, format == DXT1, colors);
                // 32 bits hold one 2-bit palette index per texel, texel 0 lowest.
                int indices = (data[color + 4] & 0xff) | (data[color + 5] & 0xff) << 8
                        | (data[color + 6] & 0xff) << 16 | (data[color + 7] & 0xff) << 24;
                long alphaBits = 0;
                if (format == DXT5) {
                    alphas(data[at] & 0xff, data[at + 1] & 0xff, alphas);
                    for (int b = 0; b < 6; b++) alphaBits |= (data[at + 2 + b] & 0xffL) << (8 * b);
                } else if (format == DXT3) {
                    // DXT3 stores an explicit 4-bit alpha per texel, 64 bits in all.
                    for (int b = 0; b < 8; b++) alphaBits |= (data[at + b] & 0xffL) << (8 * b);
                }
                for (int py = 0; py < 4 && by * 4 + py < h; py++) {
                    for (int px = 0; px < 4 && bx * 4 + px < w; px++) {
                        int pixel = py * 4 + px;
                        int argb = colors[indices >>> (2 * pixel) & 3];
                        // For DXT1 the palette's top byte gives alpha, 0 for a transparent index
                        // and 255 otherwise.
                        int alpha = argb >>> 24;
                        if (format == DXT5) alpha = alphas[(int) (alphaBits >>> (3 * pixel) & 7)];
                        else if (format == DXT3) alpha = (int) (alphaBits >>> (4 * pixel) & 0xf) * 0x11;
                        int p = ((by * 4 + py) * w + bx * 4 + px) * 4;
                        rgba[p] = (byte) argb;
                        rgba[p + 1] = (byte) (argb >> 8);
                        rgba[p + 2] = (byte) (argb >> 16);
                        rgba[p + 3] = (byte) alpha;
                    }
                }
            }
        }
    }

    /** Halves the surface until both sides fit, averaging the colours weighted by their alpha. */
    public static TextureData reduce(byte[] data, int w, int h, int maxSize) {
        // Halves while a side exceeds maxSize, but stops once either side drops below 2; 1024x512
        // with a maxSize of 256 goes to 512x256 and then 256x128, and odd sides lose their last
        // row or column.
        while ((w > maxSize || h > maxSize) && w >= 2 && h >= 2) {
            int nw = w / 2, nh = h / 2;
            byte[] out = new byte[nw * nh * 4];
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    int p0 = (y * 2 * w + x * 2) * 4, p1 = p0 + w * 4;
                    int a0 = data[p0 + 3] & 0xff, a1 = data[p0 + 7] & 0xff;
                    int a2 = data[p1 + 3] & 0xff, a3 = data[p1 + 7] & 0xff;
                    int a = a0 + a1 + a2 + a3;
                    int q = (y * nw + x) * 4;
                    // When all four source pixels are fully transparent there is no weight, so
                    // colour is a plain rounded mean.
                    if (a == 0) {
                        for (int c = 0; c < 3; c++) {
                            out[q + c] = (byte) (((data[p0 + c] & 0xff) + (data[p0 + 4 + c] & 0xff)
                                    + (data[p1 + c] & 0xff) + (data[p1 + 4 + c] & 0xff) + 2) >> 2);
                        }
                    } else {
                        // Weighting by alpha keeps transparent texels from darkening edges: red
                        // 200 at alpha 255 with three red-0 texels at alpha 0 gives 200, not 50.
                        for (int c = 0; c < 3; c++) {
                            out[q + c] = (byte) (((data[p0 + c] & 0xff) * a0 + (data[p0 + 4 + c] & 0xff) * a1
                                    + (data[p1 + c] & 0xff) * a2 + (data[p1 + 4 + c] & 0xff) * a3 + a / 2) / a);
                        }
                    }
                    // Alpha itself is the plain rounded mean of the four.
                    out[q + 3] = (byte) ((a + 2) >> 2);
                }
            }
            data = out;
            w = nw;
            h = nh;
        }
        TextureData result = new TextureData();
        result.width = w;
        result.height = h;
        result.rgba = ByteBuffer.wrap(data);
        boolean any = false;
        // hasAlpha becomes true as soon as any alpha byte is not 255.
        for (int p = 3; p < data.length; p += 4)
            if (data[p] != (byte) 0xff) { any = true; break; }
        result.hasAlpha = any;
        return result;
    }
}
