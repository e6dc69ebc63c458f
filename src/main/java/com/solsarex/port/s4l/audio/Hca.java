package com.solsarex.port.s4l.audio;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decoder for HCA, the block audio format of the game's music tracks.
 *
 * <p>The constructor reads the header (chunks {@code fmt}, {@code comp} or {@code dec},
 * {@code vbr}, {@code ath}, {@code loop}, {@code ciph}, {@code rva}, {@code comm}, {@code pad},
 * ids with their high bits masked off) and checks its CRC. Only mono or stereo, fixed-size
 * blocks, the plain threshold curve (ath 0) and the unkeyed ciphers (0: none, 1: fixed table) are
 * supported; a keyed stream (56) is refused, since no key is known here.</p>
 *
 * <p>Each block holds 8 subframes of 128 spectral lines per channel: scale factors, a
 * resolution per band from the block's noise level, the quantised lines, high-band
 * reconstruction, intensity stereo, then an inverse MDCT with the format's own window and
 * overlap-add with the previous subframe.</p>
 */
final class Hca {
    private static final int MASK = 0x7F7F7F7F;
    private static final int HCA = 0x48434100;
    private static final int FMT = 0x666D7400;
    private static final int COMP = 0x636F6D70;
    private static final int DEC = 0x64656300;
    private static final int VBR = 0x76627200;
    private static final int ATH = 0x61746800;
    private static final int LOOP = 0x6C6F6F70;
    private static final int CIPH = 0x63697068;
    private static final int RVA = 0x72766100;
    private static final int COMM = 0x636F6D6D;

    private static final int LINES = 128;
    private static final int SUBFRAMES = 8;

    /** Dequantiser scaling by scale factor: sqrt(128) * 2^((i - 63) * 53 / 128). */
    private static final float[] SCALING = new float[64];
    /** Ratio of two scalings 53/128 octave steps apart, index = difference + 64. */
    private static final float[] RATIO = new float[128];
    /** Quantiser step by resolution: 2 / levels (3, 5, .. 15 levels, then 31 .. 4095). */
    private static final float[] STEP = new float[16];
    /** Intensity ratio of the primary channel: 2 .. 0 in 14 steps. */
    private static final float[] INTENSITY = new float[16];
    /** Resolution for a curve position of 0 .. 57 (below: 15, above: 1). */
    private static final byte[] RESOLUTION = {
            14, 14, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12,
            12, 12, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 10, 10, 9,
            9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 7, 6, 6, 5, 4,
            4, 4, 3, 3, 3, 2, 2, 2, 2, 1};
    /** Bits read ahead for resolutions 0 .. 7 (prefix codes), 8 .. 15 use resolution - 3. */
    private static final int[] PEEK = {0, 2, 3, 3, 4, 4, 4, 4};
    /** Per resolution 0 .. 7 and peeked code: bits really used, then the value. */
    private static final byte[] CODE_BITS = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 2, 2, 2, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4,
            3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    private static final byte[] CODE_VALUE = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, 1, -1, -1, 2, -2, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, -1, 2, -2, 3, -3, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, 1, -1, -1, 2, 2, -2, -2, 3, 3, -3, -3, 4, -4,
            0, 0, 1, 1, -1, -1, 2, 2, -2, -2, 3, -3, 4, -4, 5, -5,
            0, 0, 1, 1, -1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6,
            0, 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 7, -7};
    /** The format's window, rising half; the falling half mirrors it. */
    private static final float[] WINDOW = {
            0.000690534f, 0.00197623f, 0.00367386f, 0.00572424f, 0.0080967f, 0.0107732f, 0.0137425f, 0.0169979f,
            0.0205353f, 0.0243529f, 0.0284505f, 0.0328291f, 0.0374906f, 0.0424379f, 0.0476744f, 0.0532043f,
            0.0590321f, 0.0651629f, 0.071602f, 0.0783552f, 0.0854285f, 0.092828f, 0.10056f, 0.108631f,
            0.117048f, 0.125817f, 0.134944f, 0.144437f, 0.1543f, 0.164539f, 0.175161f, 0.186169f,
            0.197569f, 0.209363f, 0.221555f, 0.234145f, 0.247136f, 0.260526f, 0.274313f, 0.288493f,
            0.303062f, 0.318012f, 0.333333f, 0.349015f, 0.365044f, 0.381403f, 0.398073f, 0.415034f,
            0.43226f, 0.449725f, 0.4674f, 0.485251f, 0.503245f, 0.521344f, 0.539509f, 0.557698f,
            0.575869f, 0.593978f, 0.611981f, 0.629831f, 0.647486f, 0.6649f, 0.682031f, 0.698838f,
            0.71528f, 0.731323f, 0.746932f, 0.762077f, 0.776732f, 0.790873f, 0.804481f, 0.817542f,
            0.830044f, 0.84198f, 0.853347f, 0.864144f, 0.874375f, 0.884046f, 0.893167f, 0.901749f,
            0.909806f, 0.917354f, 0.924409f, 0.93099f, 0.937117f, 0.942809f, 0.948087f, 0.952971f,
            0.957482f, 0.961641f, 0.965467f, 0.968981f, 0.972202f, 0.975148f, 0.977838f, 0.980289f,
            0.982518f, 0.98454f, 0.986371f, 0.988024f, 0.989514f, 0.990853f, 0.992053f, 0.993126f,
            0.994082f, 0.994931f, 0.995682f, 0.996344f, 0.996926f, 0.997433f, 0.997875f, 0.998256f,
            0.998584f, 0.998863f, 0.999099f, 0.999297f, 0.999461f, 0.999595f, 0.999703f, 0.999789f,
            0.999856f, 0.999906f, 0.999942f, 0.999967f, 0.999984f, 0.999993f, 0.999998f, 1.0f};
    /** Windowed inverse MDCT, 256 outputs by 128 lines, orthonormal scale sqrt(2/128) folded in. */
    private static final float[] IMDCT = new float[2 * LINES * LINES];

    static {
        for (int i = 0; i < 64; i++) {
            SCALING[i] = (float) (Math.sqrt(128) * Math.pow(2, (i - 63) * 53.0 / 128.0));
        }
        for (int i = 1; i < 128; i++) {
            RATIO[i] = (float) Math.pow(2, (i - 64) * 53.0 / 128.0);
        }
        for (int r = 1; r < 16; r++) {
            STEP[r] = 2f / (r < 8 ? 2 * r + 1 : (1 << (r - 3)) - 1);
        }
        for (int i = 0; i < 15; i++) {
            INTENSITY[i] = 2f - i * (2f / 14f);
        }
        for (int n = 0; n < 2 * LINES; n++) {
            final double window = WINDOW[n < LINES ? n : 2 * LINES - 1 - n];
            for (int k = 0; k < LINES; k++) {
                IMDCT[n * LINES + k] = (float) (Math.sqrt(2.0 / LINES) * window
                        * Math.cos(Math.PI / LINES * (n + 0.5 + LINES / 2.0) * (k + 0.5)));
            }
        }
    }

    int headerSize;
    int blockSize;
    int blockCount;
    int channels;
    int sampleRate;
    int encoderDelay;
    int encoderPadding;
    boolean loop;
    int loopStartBlock;
    int loopEndBlock;
    int loopStartDelay;
    int loopEndPadding;
    float volume = 1f;

    private int minResolution;
    private int maxResolution;
    private int totalBands;
    private int baseBands;
    private int stereoBands;
    private int bandsPerHfrGroup;
    private int hfrGroups;
    /** Byte substitution of the cipher; identity for type 0. */
    private final int[] cipher = new int[256];
    /** 0 discrete, 1 primary and 2 secondary of an intensity stereo pair. */
    private int[] types;

    private byte[] block;
    private int bit;
    private boolean bad;
    private int[][] scale;
    private int[][] resolution;
    private float[][] base;
    private int[][] intensity;
    private int[][] hfrScale;
    private float[][] spectra;
    private float[][] overlap;
    private final float[] samples = new float[2 * LINES];

    /** Reads and checks the header of the stream at {@code data[offset .. offset+length)}. */
    Hca(final byte[] data, final int offset, final int length) throws IOException {
        if (offset < 0 || length < 8 || offset + length > data.length) {
            throw new IOException("HCA stream truncated: " + length + " bytes");
        }
        if ((be32(data, offset) & MASK) != HCA) {
            throw new IOException("not an HCA stream");
        }
        final int version = be16(data, offset + 4);
        headerSize = be16(data, offset + 6);
        if (headerSize < 10 || headerSize > length) {
            throw new IOException("HCA stream truncated: header of " + headerSize + " bytes in " + length);
        }
        if (crc16(data, offset, headerSize) != 0) {
            throw new IOException("HCA header checksum mismatch");
        }
        int trackCount = 1;
        int athType = version < 0x200 ? 1 : 0;
        int cipherType = 0;
        boolean fmt = false;
        boolean comp = false;
        final int end = offset + headerSize - 2;
        int p = offset + 8;
        while (p + 4 <= end) {
            final int id = be32(data, p) & MASK;
            final int size;
            if (id == FMT) {
                size = 16;
                check(p, size, end);
                channels = data[p + 4] & 0xFF;
                sampleRate = be32(data, p + 4) & 0xFFFFFF;
                blockCount = be32(data, p + 8);
                encoderDelay = be16(data, p + 12);
                encoderPadding = be16(data, p + 14);
                fmt = true;
            } else if (id == COMP || id == DEC) {
                size = id == COMP ? 16 : 12;
                check(p, size, end);
                blockSize = be16(data, p + 4);
                minResolution = data[p + 6] & 0xFF;
                maxResolution = data[p + 7] & 0xFF;
                if (id == COMP) {
                    trackCount = data[p + 8] & 0xFF;
                    totalBands = data[p + 10] & 0xFF;
                    baseBands = data[p + 11] & 0xFF;
                    stereoBands = data[p + 12] & 0xFF;
                    bandsPerHfrGroup = data[p + 13] & 0xFF;
                } else {
                    totalBands = (data[p + 8] & 0xFF) + 1;
                    baseBands = (data[p + 9] & 0xFF) + 1;
                    trackCount = (data[p + 10] & 0xF0) >> 4;
                    if (data[p + 11] == 0) { // no stereo coding: every band is a base band
                        baseBands = totalBands;
                    }
                    stereoBands = totalBands - baseBands;
                }
                comp = true;
            } else if (id == VBR) {
                size = 8; // frame size limit and noise level of variable-size blocks, refused below
            } else if (id == ATH) {
                size = 6;
                check(p, size, end);
                athType = be16(data, p + 4);
            } else if (id == LOOP) {
                size = 16;
                check(p, size, end);
                loop = true;
                loopStartBlock = be32(data, p + 4);
                loopEndBlock = be32(data, p + 8);
                loopStartDelay = be16(data, p + 12);
                loopEndPadding = be16(data, p + 14);
            } else if (id == CIPH) {
                size = 6;
                check(p, size, end);
                cipherType = be16(data, p + 4);
            } else if (id == RVA) {
                size = 8;
                check(p, size, end);
                volume = Float.intBitsToFloat(be32(data, p + 4));
            } else if (id == COMM) {
                size = 5 + (data[p + 4] & 0xFF);
            } else {
                break; // "pad" or anything else: the rest of the header is padding
            }
            check(p, size, end);
            p += size;
        }
        if (!fmt || !comp) {
            throw new IOException("HCA header without " + (fmt ? "comp" : "fmt"));
        }
        if (channels < 1 || channels > 2 || sampleRate < 1 || blockCount < 0) {
            throw new IOException("HCA: " + channels + " channels at " + sampleRate + " Hz");
        }
        if (blockSize == 0) {
            throw new IOException("HCA with variable block size is not supported");
        }
        if (blockSize < 8 || minResolution > maxResolution || maxResolution > 15 || totalBands < 1
                || totalBands > LINES || baseBands + stereoBands > totalBands) {
            throw new IOException("HCA: bad comp (block " + blockSize + ", bands " + totalBands + "/"
                    + baseBands + "/" + stereoBands + ")");
        }
        if (athType != 0) {
            throw new IOException("HCA threshold curve " + athType + " is not supported");
        }
        if (cipherType == 56) {
            throw new IOException("HCA stream is enciphered with a key, which is not known here");
        } else if (cipherType != 0 && cipherType != 1) {
            throw new IOException("HCA cipher " + cipherType + " is not supported");
        }
        for (int i = 0; i < 256; i++) {
            cipher[i] = i;
        }
        if (cipherType == 1) {
            int v = 0;
            for (int i = 1; i < 255; i++) {
                v = (v * 13 + 11) & 0xFF;
                if (v == 0 || v == 0xFF) {
                    v = (v * 13 + 11) & 0xFF;
                }
                cipher[i] = v;
            }
        }
        final int hfrBands = totalBands - baseBands - stereoBands;
        hfrGroups = bandsPerHfrGroup > 0 ? (hfrBands + bandsPerHfrGroup - 1) / bandsPerHfrGroup : 0;

        types = new int[channels];
        if (stereoBands > 0 && channels == 2 && trackCount <= 1) {
            types[0] = 1;
            types[1] = 2;
        }
        block = new byte[blockSize];
        scale = new int[channels][LINES];
        resolution = new int[channels][LINES];
        base = new float[channels][LINES];
        intensity = new int[channels][SUBFRAMES];
        hfrScale = new int[channels][LINES];
        spectra = new float[channels][LINES];
        overlap = new float[channels][LINES];
    }

    private static void check(final int p, final int size, final int end) throws IOException {
        if (p + size > end) {
            throw new IOException("HCA header chunk runs past the header");
        }
    }

    /** Clears what carries over from one block to the next (the overlap of the last subframe). */
    void reset() {
        for (final float[] o : overlap) {
            Arrays.fill(o, 0f);
        }
    }

    /**
     * Decodes the block at {@code data[offset]} into 1024 samples per channel in {@code out}, in
     * [-1, 1]. A block that fails its CRC or sync word gives silence and resets the overlap.
     */
    void decodeBlock(final byte[] data, final int offset, final float[][] out) {
        bad = crc16(data, offset, blockSize) != 0;
        for (int i = 0; i < blockSize; i++) {
            block[i] = (byte) cipher[data[offset + i] & 0xFF];
        }
        bit = 0;
        bad |= read(16) != 0xFFFF;
        final int noiseLevel = read(9);
        final int boundary = read(7);
        final int packed = (noiseLevel << 8) - boundary;
        for (int ch = 0; ch < channels && !bad; ch++) {
            readChannel(ch, packed);
        }
        if (bad) {
            reset();
            for (int ch = 0; ch < channels; ch++) {
                Arrays.fill(out[ch], 0, SUBFRAMES * LINES, 0f);
            }
            return;
        }
        for (int sub = 0; sub < SUBFRAMES; sub++) {
            for (int ch = 0; ch < channels; ch++) {
                readSpectra(ch);
            }
            for (int ch = 0; ch < channels; ch++) {
                if (types[ch] != 2 && hfrGroups > 0) {
                    reconstructHighBands(ch);
                }
            }
            for (int ch = 0; ch + 1 < channels; ch++) {
                if (types[ch] == 1 && stereoBands > 0) {
                    final float ratio = INTENSITY[intensity[ch + 1][sub]];
                    final float[] primary = spectra[ch];
                    final float[] secondary = spectra[ch + 1];
                    for (int i = baseBands; i < totalBands; i++) {
                        secondary[i] = primary[i] * (2f - ratio);
                        primary[i] *= ratio;
                    }
                }
            }
            for (int ch = 0; ch < channels; ch++) {
                inverseTransform(ch, out[ch], sub * LINES);
            }
        }
    }

    /** Scale factors, intensity or high-band scales, then each band's resolution and step. */
    private void readChannel(final int ch, final int packed) {
        final int count = types[ch] == 2 ? baseBands : baseBands + stereoBands;
        final int[] sf = scale[ch];
        Arrays.fill(sf, 0);
        final int deltaBits = read(3);
        if (deltaBits >= 6) {
            for (int i = 0; i < count; i++) {
                sf[i] = read(6);
            }
        } else if (deltaBits > 0) {
            final int escape = (1 << deltaBits) - 1;
            int v = read(6);
            sf[0] = v;
            for (int i = 1; i < count; i++) {
                final int delta = read(deltaBits);
                v = delta == escape ? read(6) : v + delta - (escape >> 1);
                if (v < 0 || v > 63) {
                    bad = true;
                    return;
                }
                sf[i] = v;
            }
        }
        if (types[ch] == 2) {
            if (peek(4) < 15) {
                for (int i = 0; i < SUBFRAMES; i++) {
                    intensity[ch][i] = read(4);
                }
            } else {
                Arrays.fill(intensity[ch], 15);
            }
        } else {
            for (int i = 0; i < hfrGroups; i++) {
                hfrScale[ch][i] = read(6);
            }
        }
        for (int i = 0; i < LINES; i++) {
            int r = 0;
            if (i < count && sf[i] > 0) {
                // The threshold curve (ath 0) adds nothing; bands under the boundary get one level less noise.
                final int position = ((packed + i) >> 8) + 1 - ((5 * sf[i]) >> 1);
                r = position < 0 ? 15 : position < RESOLUTION.length ? RESOLUTION[position] : 1;
                r = Math.max(minResolution, Math.min(maxResolution, r));
            }
            resolution[ch][i] = r;
            base[ch][i] = SCALING[sf[i]] * STEP[r];
        }
    }

    /** One subframe of quantised lines: prefix codes up to resolution 7, sign and magnitude above. */
    private void readSpectra(final int ch) {
        final int[] res = resolution[ch];
        final float[] s = spectra[ch];
        for (int i = 0; i < LINES; i++) {
            final int r = res[i];
            final int q;
            if (r == 0) {
                q = 0;
            } else if (r < 8) {
                final int code = r * 16 + peek(PEEK[r]);
                bit += CODE_BITS[code];
                q = CODE_VALUE[code];
            } else {
                final int bits = r - 3;
                final int code = read(bits);
                q = (code & 1) != 0 ? -(code >> 1) : code >> 1;
                if (q == 0) {
                    bit--; // zero is coded in one bit less
                }
            }
            s[i] = base[ch][i] * q;
        }
    }

    /** Fills the bands above the coded ones by mirroring those below, scaled per group. */
    private void reconstructHighBands(final int ch) {
        final float[] s = spectra[ch];
        final int[] sf = scale[ch];
        int k = baseBands + stereoBands;
        int l = k - 1;
        for (int g = 0; g < hfrGroups; g++) {
            for (int j = 0; j < bandsPerHfrGroup && k < totalBands && l >= 0; j++, k++, l--) {
                s[k] = RATIO[Math.max(1, hfrScale[ch][g] - sf[l] + 64)] * s[l];
            }
        }
        s[LINES - 1] = 0f;
    }

    /** Windowed inverse MDCT of one subframe, overlapped with the second half of the last one. */
    private void inverseTransform(final int ch, final float[] out, final int at) {
        final float[] s = spectra[ch];
        final float[] o = overlap[ch];
        for (int n = 0; n < 2 * LINES; n++) {
            float sum = 0f;
            final int row = n * LINES;
            for (int k = 0; k < LINES; k++) {
                sum += IMDCT[row + k] * s[k];
            }
            samples[n] = sum;
        }
        for (int n = 0; n < LINES; n++) {
            final float v = samples[n] + o[n];
            out[at + n] = v > 1f ? 1f : (v < -1f ? -1f : v);
            o[n] = samples[n + LINES];
        }
    }

    private int peek(final int bits) {
        if (bits == 0) {
            return 0;
        }
        final int i = bit >> 3;
        final int word = (byteAt(i) << 16) | (byteAt(i + 1) << 8) | byteAt(i + 2);
        return (word >>> (24 - (bit & 7) - bits)) & ((1 << bits) - 1);
    }

    private int read(final int bits) {
        final int v = peek(bits);
        bit += bits;
        return v;
    }

    private int byteAt(final int i) {
        return i < blockSize ? block[i] & 0xFF : 0;
    }

    /** CRC-16, polynomial 0x8005, MSB first, initial 0: a block or header that ends in its own CRC gives 0. */
    private static int crc16(final byte[] data, final int offset, final int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[offset + i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static int be16(final byte[] b, final int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static int be32(final byte[] b, final int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
