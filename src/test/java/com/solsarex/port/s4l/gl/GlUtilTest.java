/*
 * Pins down three GlUtil helpers: clamp, a smoothstep that holds its ends outside 0..1, and the
 * sRGB decode of a packed 0xRRGGBB colour into linear floats, whose top byte is ignored.
 */
package com.solsarex.port.s4l.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlUtilTest {
    @Test
    public void clampSmoothAndSrgbDecoding() {
        assertEquals(0.4f, GlUtil.clamp(0.4f, 0, 1), 0f);
        assertEquals(0f, GlUtil.clamp(-3f, 0, 1), 0f);
        assertEquals(1f, GlUtil.clamp(7f, 0, 1), 0f);
        assertEquals(3f, GlUtil.clamp(5, 0, 3), 0f);

        // Smoothstep is 3t² - 2t³: at 0.25 that is 0.1875 - 0.03125 = 0.15625.
        assertEquals(0.15625f, GlUtil.smooth(0.25f), 1e-6f);
        // Outside 0..1 it holds the ends rather than running past them.
        assertEquals(0f, GlUtil.smooth(-2f), 0f);
        assertEquals(1f, GlUtil.smooth(3f), 0f);

        float[] out = new float[3];
        GlUtil.linear(0xFF0080, out);
        // 0x80 is 128/255 ≈ 0.502, above the linear segment, so ((0.502 + 0.055) / 1.055)^2.4 ≈
        // 0.2159.
        assertArrayEquals(new float[]{1f, 0f, 0.2158605f}, out, 1e-5f);
        // The low segment is linear: 10/255/12.92.
        GlUtil.linear(0x0A0A0A, out);
        // 10/255 ≈ 0.039 is below the sRGB threshold of 0.04045, so it is only divided by 12.92.
        assertEquals(10f / 255f / 12.92f, out[1], 1e-7f);
        // Bits above 0xFFFFFF are ignored.
        float[] alpha = new float[3];
        GlUtil.linear(0x7F336699, alpha);
        GlUtil.linear(0x336699, out);
        assertArrayEquals(out, alpha, 0f);
    }
}
