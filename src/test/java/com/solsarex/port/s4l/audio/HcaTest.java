/*
 * Checks Hca against streams built by HcaStreams: header fields, the energy of one decoded line,
 * the CRC check and cipher 1, intensity stereo, low-resolution bands against a reference file, and
 * headers it refuses. Each decodeBlock call turns one 64-byte block into 1024 samples per channel,
 * and an instance carries state from one block to the next.
 */
package com.solsarex.port.s4l.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class HcaTest {
    /**
     * Eight zero scale factors: no band is coded, so the block decodes to silence.
     */
    private static final int[] NONE = new int[8];
    /** Band 5 of 8 carries a line; scale factor 63 at noise level 0 is resolution 15. */
    private static final int[] TONE = {0, 0, 0, 0, 0, 63, 0, 0};

    @Test
    public void readsTheHeaderFields() throws IOException {
        // Two channels, 10 blocks, delay 896, padding 5, 4 base and 4 stereo bands, no cipher,
        // with the loop and rva chunks.
        byte[] h = HcaStreams.header(2, 10, 896, 5, 4, 4, 0, true);
        Hca hca = new Hca(h, 0, h.length);
        assertEquals(h.length, hca.headerSize);
        assertEquals(2, hca.channels);
        assertEquals(44100, hca.sampleRate);
        assertEquals(10, hca.blockCount);
        assertEquals(HcaStreams.BLOCK, hca.blockSize);
        assertEquals(896, hca.encoderDelay);
        assertEquals(5, hca.encoderPadding);
        assertTrue(hca.loop);
        assertEquals(2, hca.loopStartBlock);
        assertEquals(99, hca.loopEndBlock);
        assertEquals(100, hca.loopStartDelay);
        assertEquals(24, hca.loopEndPadding);
        assertEquals(0.5f, hca.volume, 0f);
    }

    @Test
    public void decodesALineWithItsEnergyThenSilence() throws IOException {
        // Worked numbers: line is about 11.314 * 2 / 4095 * 700 ≈ 3.868, so 8 * line * line ≈
        // 119.7, with a tolerance of about 0.12.
        int q = 700;
        byte[] s = HcaStreams.header(1, 2, 0, 0, 8, 0, 0, false);
        Hca hca = new Hca(s, 0, s.length);
        float[][] tone = new float[1][1024];
        float[][] after = new float[1][1024];
        hca.decodeBlock(HcaStreams.block(new int[][] {TONE}, -1, q, 0), 0, tone);
        // Uses the same Hca as the tone block, since the tone's tail only reaches the instance
        // that decoded it.
        hca.decodeBlock(HcaStreams.block(new int[][] {NONE}, -1, 0, 0), 0, after);
        // The transform is orthonormal: 8 subframes of one line X give 8 X^2 of energy, the last
        // subframe's tail landing in the next block, which is silent after it.
        double line = Math.sqrt(128) * 2.0 / 4095 * q;
        double energy = 0;
        for (int n = 0; n < 1024; n++) {
            energy += tone[0][n] * tone[0][n] + after[0][n] * after[0][n];
        }
        assertEquals(8 * line * line, energy, 8 * line * line * 1e-3);
        // Only the first 128 samples, one subframe, of the silent block may hold that tail.
        for (int n = 128; n < 1024; n++) {
            assertEquals(0f, after[0][n], 0f);
        }
    }

    @Test
    public void checksEachBlockAndUndoesCipherOne() throws IOException {
        byte[] h = HcaStreams.header(1, 1, 0, 0, 8, 0, 0, false);
        byte[] h1 = HcaStreams.header(1, 1, 0, 0, 8, 0, 1, false);
        float[][] plain = new float[1][1024];
        float[][] ciphered = new float[1][1024];
        new Hca(h, 0, h.length).decodeBlock(HcaStreams.block(new int[][] {TONE}, -1, 700, 0), 0, plain);
        byte[] block1 = HcaStreams.block(new int[][] {TONE}, -1, 700, 1);
        Hca hca1 = new Hca(h1, 0, h1.length);
        hca1.decodeBlock(block1, 0, ciphered);
        // The substitution is undone exactly, so the outputs match bit for bit; the check below
        // rules out two silent outputs passing.
        assertArrayEquals(plain[0], ciphered[0], 0f);
        assertTrue(plain[0][500] != 0f);

        // Right after decoding a tone, this decoder must return zeros for all 1024 samples,
        // including where the previous tail would fall.
        block1[20] ^= 4; // fails its CRC: silence, not noise
        hca1.decodeBlock(block1, 0, ciphered);
        assertArrayEquals(new float[1024], ciphered[0], 0f);
    }

    @Test
    public void intensityStereoPansTheSharedBand() throws IOException {
        byte[] h = HcaStreams.header(2, 1, 0, 0, 4, 4, 0, false);
        Hca hca = new Hca(h, 0, h.length);
        float[][] out = new float[2][1024];
        // Band 6 is a stereo band: coded in the primary only, shared by ratio r : 2 - r.
        int[] primary = {0, 0, 0, 0, 0, 0, 63, 0};
        // The secondary channel sends scale factors only for its 4 base bands; its band 6 comes
        // from the primary through intensity index 3.
        hca.decodeBlock(HcaStreams.block(new int[][] {primary, new int[4]}, 3, 700, 0), 0, out);
        // r = 2 - 3 * 2 / 14 ≈ 1.571, so the secondary carries (2 - r) / r ≈ 0.273 of each primary
        // sample.
        float r = 2f - 3 * 2f / 14f;
        assertTrue(Math.abs(out[0][300]) > 0.01f);
        for (int n = 0; n < 1024; n++) {
            assertEquals(out[0][n] * (2f - r) / r, out[1][n], 1e-5f);
        }
    }

    @Test
    public void lowResolutionBandsDecodeAsTheServedDecoderDoes() throws IOException {
        // Curve positions 58 to 41, resolutions 1 to 9; the first 4 bands lie below the boundary.
        // low-bands.f32 is this stream of 2 blocks as ffmpeg decodes it
        // (-f hca -i low.hca -f f32le -acodec pcm_f32le), whose transform has the opposite sign.
        int[] scales = {47, 48, 51, 53, 49, 50, 52, 54, 56, 53};
        byte[] h = HcaStreams.header(1, 2, 0, 0, scales.length, 0, 0, false);
        byte[] block = HcaStreams.noisyBlock(175, 4, scales, 14);
        ByteBuffer expected;
        try (InputStream in = getClass().getResourceAsStream("low-bands.f32")) {
            // Read in order across both blocks, so the file has to hold 2048 little-endian floats.
            expected = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        }
        Hca hca = new Hca(h, 0, h.length);
        float[][] out = new float[1][1024];
        for (int k = 0; k < 2; k++) {
            // The same block is decoded twice, so the second comparison covers the overlap carried
            // over from the first.
            hca.decodeBlock(block, 0, out);
            for (int n = 0; n < 1024; n++) {
                assertEquals(-expected.getFloat(), out[0][n], 1e-6f);
            }
        }
    }

    @Test
    public void refusesWhatItCannotPlay() throws IOException {
        byte[] good = HcaStreams.header(1, 1, 0, 0, 8, 0, 0, false);
        byte[] magic = good.clone();
        magic[0] = 'X';
        // Resealed so the CRC matches and only the magic is wrong.
        HcaStreams.seal(magic, 0, magic.length);
        assertThrows(IOException.class, () -> new Hca(magic, 0, magic.length));

        // Cipher type 56 is refused, with a message that mentions a key.
        byte[] keyed = HcaStreams.header(1, 1, 0, 0, 8, 0, 56, false);
        IOException e = assertThrows(IOException.class, () -> new Hca(keyed, 0, keyed.length));
        assertTrue(e.getMessage(), e.getMessage().contains("key"));

        // A length 6 bytes short of the header size stored in bytes 6 and 7.
        assertThrows(IOException.class, () -> new Hca(good, 0, good.length - 6));

        byte[] damaged = good.clone();
        // Flips a bit of the sample rate without resealing, so the stored CRC no longer matches.
        damaged[14] ^= 1;
        assertThrows(IOException.class, () -> new Hca(damaged, 0, damaged.length));
    }
}
