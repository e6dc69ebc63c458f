package com.solsarex.port.s4l.asset;

import java.io.IOException;

/**
 * CRI's CRILAYLA coder. A compressed file holds the magic, the uncompressed and compressed sizes,
 * a bit stream that is read backwards from its end, and 256 uncompressed header bytes after it.
 */
public final class CriLayla {

    private CriLayla() {
    }

    /** Whether {@code data} starts with the CRILAYLA magic. */
    public static boolean isCompressed(byte[] data) {
        return data.length >= 16
                && data[0] == 'C' && data[1] == 'R' && data[2] == 'I' && data[3] == 'L'
                && data[4] == 'A' && data[5] == 'Y' && data[6] == 'L' && data[7] == 'A';
    }

    private static int le32(byte[] a, int o) {
        return (a[o] & 0xff) | (a[o + 1] & 0xff) << 8 | (a[o + 2] & 0xff) << 16 | (a[o + 3] & 0xff) << 24;
    }

    /** Unpacks a CRILAYLA stream; the result starts with the 256 uncompressed header bytes. */
    public static byte[] decompress(byte[] data) throws IOException {
        if (!isCompressed(data)) {
            throw new IOException("not CRILAYLA");
        }
        int uncompressedSize = le32(data, 8);
        int compressedSize = le32(data, 12);
        // The sizes are summed as long so a huge compressedSize cannot wrap. data must hold the
        // 16-byte header, the stream and the 256 trailing bytes.
        if (uncompressedSize < 0 || compressedSize < 0 || (long) compressedSize + 0x100 + 0x10 > data.length) {
            throw new IOException("CRILAYLA: bad sizes");
        }
        byte[] out = new byte[uncompressedSize + 0x100];
        // The 256 bytes after the stream go verbatim to the start of the output.
        System.arraycopy(data, compressedSize + 0x10, out, 0, 0x100);

        // The bit stream is read backwards from its end and fills the output from its end.
        int pos = compressedSize + 0xF;
        int outPos = 0xFF + uncompressedSize;
        long bits = 0;
        int nbits = 0;
        while (outPos >= 0x100) {
            // Bits are refilled 32 at a time and read from the top of the live bits. At least 32
            // ready bits cover a 9-bit literal or a 15-bit reference head with its 3- and 5-bit
            // extensions.
            if (nbits < 32) {
                // Bytes before the stream's start read as zero.
                if (pos - 3 >= 0x10) {
                    bits = (bits << 32)
                            | ((data[pos] & 0xFFL) << 24) | ((data[pos - 1] & 0xFFL) << 16)
                            | ((data[pos - 2] & 0xFFL) << 8) | (data[pos - 3] & 0xFFL);
                    pos -= 4;
                } else {
                    for (int i = 0; i < 4; i++) {
                        bits = (bits << 8) | (pos >= 0x10 ? (data[pos] & 0xFFL) : 0L);
                        pos--;
                    }
                    // Past the stream's start, zero bytes are allowed only a short way.
                    if (pos < -48) {
                        throw new IOException("CRILAYLA: ran past the start");
                    }
                }
                nbits += 32;
            }
            nbits--;
            if (((bits >>> nbits) & 1) == 0) {
                int it = (int) ((bits >>> (nbits - 8)) & 0xFF);
                out[outPos--] = (byte) it;
                nbits -= 8;
                continue;
            }
            // Back reference: 13 bits of distance, then a copy length extended in 2, 3, 5 and
            // 8-bit steps while each field is all ones.
            int length = 3 + (int) ((bits >>> (nbits - 13)) & 0x1FFF);
            // Example: the fields 3, 7, 31, 255 and then 4 give 6 + 7 + 31 + 255 + 4 = 303 bytes.
            int flag = (int) ((bits >>> (nbits - 15)) & 3) + 3;
            nbits -= 15;
            if (flag == 6) {
                int ext = (int) ((bits >>> (nbits - 3)) & 7);
                nbits -= 3;
                flag += ext;
                if (ext == 7) {
                    ext = (int) ((bits >>> (nbits - 5)) & 0x1F);
                    nbits -= 5;
                    flag += ext;
                    if (ext == 0x1F) {
                        do {
                            if (nbits < 8) {
                                for (int i = 0; i < 4; i++) {
                                    bits = (bits << 8) | (pos >= 0x10 ? (data[pos] & 0xFFL) : 0L);
                                    pos--;
                                }
                                nbits += 32;
                            }
                            ext = (int) ((bits >>> (nbits - 8)) & 0xFF);
                            nbits -= 8;
                            flag += ext;
                        } while (ext == 0xFF);
                    }
                }
            }
            // The output fills from its end, so a reference points forward to bytes already
            // written.
            int src = length + outPos;
            if (src >= out.length) {
                throw new IOException("CRILAYLA: bad back reference");
            }
            // The copy stops at the start of the compressed part of the output.
            int count = flag;
            int left = outPos - 0xFF;
            if (count > left) {
                count = left;
            }
            // Copying one byte at a time from high to low lets a reference shorter than its count
            // repeat bytes this copy just wrote.
            for (int i = 0; i < count; i++) {
                out[outPos - i] = out[src - i];
            }
            outPos -= count;
        }
        return out;
    }
}
