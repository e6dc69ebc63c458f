package com.solsarex.port.s4l.audio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/** Builds HCA streams for the tests, laid out as the format has them (v2.0, fixed 64-byte blocks). */
final class HcaStreams {
    static final int BLOCK = 64;
    static final int RATE = 44100;

    private HcaStreams() { }

    /**
     * Header: fmt, comp (resolutions 1..15, one track, no high bands), then loop 2..99 (100/24)
     * and rva 0.5 when {@code extras}, ciph, pad and the CRC. The magic has its high bits set.
     */
    static byte[] header(int channels, int blocks, int delay, int padding, int baseBands, int stereoBands,
                         int cipher, boolean extras) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0xC8C3C100);
        d.writeShort(0x0200);
        d.writeShort(0);
        d.writeInt(0x666D7400);
        d.writeInt(channels << 24 | RATE);
        d.writeInt(blocks);
        d.writeShort(delay);
        d.writeShort(padding);
        d.writeInt(0x636F6D70);
        d.writeShort(BLOCK);
        d.write(new byte[] {1, 15, 1, 0, (byte) (baseBands + stereoBands), (byte) baseBands, (byte) stereoBands, 0});
        d.writeShort(0);
        if (extras) {
            d.writeInt(0x6C6F6F70);
            d.writeInt(2);
            d.writeInt(99);
            d.writeShort(100);
            d.writeShort(24);
            d.writeInt(0x72766100);
            d.writeFloat(0.5f);
        }
        d.writeInt(0x63697068);
        d.writeShort(cipher);
        d.writeInt(0x70616400);
        d.writeShort(0);
        byte[] h = bytes.toByteArray();
        h[6] = (byte) (h.length >> 8);
        h[7] = (byte) h.length;
        seal(h, 0, h.length);
        return h;
    }

    /**
     * One block. {@code scales[ch]} are the channel's coded scale factors (all zero: none sent);
     * {@code intensity} the secondary channel's index per subframe, or -1. Every band with a
     * scale factor gets resolution 15 (noise level 0) and the line value {@code q} in each
     * subframe. Cipher 1 is applied before the CRC, as the format does.
     */
    static byte[] block(int[][] scales, int intensity, int q, int cipher) {
        Bits b = new Bits();
        b.put(0xFFFF, 16);
        b.put(0, 9);
        b.put(0, 7);
        for (int ch = 0; ch < scales.length; ch++) {
            boolean any = false;
            for (int s : scales[ch]) {
                any |= s != 0;
            }
            b.put(any ? 7 : 0, 3);
            if (any) {
                for (int s : scales[ch]) {
                    b.put(s, 6);
                }
            }
            if (ch == 1 && intensity >= 0) {
                for (int i = 0; i < 8; i++) {
                    b.put(intensity, 4);
                }
            }
        }
        for (int sub = 0; sub < 8; sub++) {
            for (int[] channel : scales) {
                for (int s : channel) {
                    if (s != 0) {
                        if (q == 0) {
                            b.put(0, 11);
                        } else {
                            b.put(Math.abs(q) << 1 | (q < 0 ? 1 : 0), 12);
                        }
                    }
                }
            }
        }
        byte[] block = new byte[BLOCK];
        System.arraycopy(b.bytes, 0, block, 0, BLOCK - 2);
        if (cipher == 1) {
            int[] table = type1Table();
            int[] encipher = new int[256];
            for (int i = 0; i < 256; i++) {
                encipher[table[i]] = i;
            }
            for (int i = 0; i < BLOCK - 2; i++) {
                block[i] = (byte) encipher[block[i] & 0xFF];
            }
        }
        seal(block, 0, BLOCK);
        return block;
    }

    /**
     * One block of a mono stream with raw scale factors {@code scales}, noise level {@code noise}
     * and the bands below {@code boundary} one level less noisy; the lines are a fixed
     * pseudo-random bit pattern, which decodes to some value at any resolution.
     */
    static byte[] noisyBlock(int noise, int boundary, int[] scales, long seed) {
        Bits b = new Bits();
        b.put(0xFFFF, 16);
        b.put(noise, 9);
        b.put(boundary, 7);
        b.put(7, 3);
        for (int s : scales) {
            b.put(s, 6);
        }
        Random random = new Random(seed);
        while (b.bit < (BLOCK - 2) * 8) {
            b.put(random.nextInt(2), 1);
        }
        byte[] block = Arrays.copyOf(b.bytes, BLOCK);
        seal(block, 0, BLOCK);
        return block;
    }

    /** The header followed by {@code count} copies of {@code block}. */
    static byte[] stream(byte[] header, byte[] block, int count) {
        byte[] s = new byte[header.length + count * block.length];
        System.arraycopy(header, 0, s, 0, header.length);
        for (int i = 0; i < count; i++) {
            System.arraycopy(block, 0, s, header.length + i * block.length, block.length);
        }
        return s;
    }

    /** An AFS2 archive holding one track, aligned to 32 bytes. */
    static byte[] awb(byte[] track) {
        byte[] a = new byte[32 + track.length];
        a[0] = 'A';
        a[1] = 'F';
        a[2] = 'S';
        a[3] = '2';
        a[4] = 1;
        a[5] = 4;
        a[6] = 2;
        le32(a, 8, 1);
        le32(a, 12, 32);
        le32(a, 18, 26);
        le32(a, 22, 32 + track.length);
        System.arraycopy(track, 0, a, 32, track.length);
        return a;
    }

    /** The fixed substitution of cipher type 1, as a decoder applies it. */
    static int[] type1Table() {
        int[] t = new int[256];
        int v = 0;
        for (int i = 1; i < 255; i++) {
            v = (v * 13 + 11) & 0xFF;
            if (v == 0 || v == 0xFF) {
                v = (v * 13 + 11) & 0xFF;
            }
            t[i] = v;
        }
        t[255] = 255;
        return t;
    }

    /** Writes the CRC of everything before the last two bytes into them. */
    static void seal(byte[] b, int offset, int length) {
        int crc = 0; // CRC-16, polynomial 0x8005, MSB first
        for (int i = offset; i < offset + length - 2; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x8005 : crc << 1) & 0xFFFF;
            }
        }
        b[offset + length - 2] = (byte) (crc >> 8);
        b[offset + length - 1] = (byte) crc;
    }

    private static void le32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static final class Bits {
        final byte[] bytes = new byte[BLOCK];
        int bit;

        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--, bit++) {
                if ((value >> i & 1) != 0) {
                    bytes[bit >> 3] |= (byte) (0x80 >> (bit & 7));
                }
            }
        }
    }
}
