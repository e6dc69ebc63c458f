/*
 * Checks Environment.mix at weights 0, 0.25, 0.5 and 1. Colours and fog blend linearly, while
 * element and name switch over at the halfway point. Ridge height sinks to 0 by 0.5 and then rises
 * to the second arena's, and angles blend the short way, even across the 0/360 seam. A second test
 * shows the output may be one of the inputs.
 */
package com.solsarex.port.s4l.gl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    @Test
    public void blendOfTwoArenas() {
        Environment leaves = Environment.of(Environment.ELEMENT_LEAVES);
        Environment storm = Environment.of(Environment.ELEMENT_LIGHTNING);
        Environment out = new Environment();

        Environment.mix(leaves, storm, 0f, out);
        assertEquals("folhas", out.name);
        // At weight 0 the result is the first arena unchanged.
        assertEquals(leaves.zenith[2], out.zenith[2], 0f);
        assertEquals(leaves.ridgeHeight, out.ridgeHeight, 0f);

        Environment.mix(leaves, storm, 0.25f, out);
        assertEquals(Environment.ELEMENT_LEAVES, out.element);
        assertEquals(leaves.zenith[0] * 0.75f + storm.zenith[0] * 0.25f, out.zenith[0], 1e-6f);
        assertEquals(leaves.fogDensity * 0.75f + storm.fogDensity * 0.25f, out.fogDensity, 1e-6f);
        // The ridges sink to nothing at the switch and rise as the other arena's.
        assertEquals(leaves.ridgeHeight * 0.5f, out.ridgeHeight, 1e-6f);

        Environment.mix(leaves, storm, 0.5f, out);
        assertEquals(Environment.ELEMENT_LIGHTNING, out.element);
        assertEquals("raios", out.name);
        assertEquals(0f, out.ridgeHeight, 0f);
        // Past the switch the ridge shape comes from the new arena, though its height is still 0.
        assertEquals(storm.ridgeFreq, out.ridgeFreq, 0f);
        // Angles go the short way: 14 and -20 meet at -3.
        assertEquals(-3f, out.sunAzimuth, 1e-4f);

        Environment.mix(leaves, storm, 1f, out);
        assertEquals(storm.keyLight[1], out.keyLight[1], 1e-6f);
        assertEquals(storm.ridgeHeight, out.ridgeHeight, 0f);

        // Across the 0/360 seam too.
        Environment a = Environment.of(Environment.ELEMENT_LEAVES);
        Environment b = Environment.of(Environment.ELEMENT_LEAVES);
        a.keyAzimuth = 358f;
        b.keyAzimuth = 2f;
        Environment.mix(a, b, 0.5f, out);
        // 358 and 2 are 4 apart across the seam, so the midpoint is 360 and not 180; the result is
        // not wrapped back to 0.
        assertEquals(360f, out.keyAzimuth, 1e-4f);
    }

    @Test
    public void blendMayWriteIntoItsOwnInput() {
        // Stage mixes into a holder that is also read.
        Environment a = Environment.of(Environment.ELEMENT_EMBERS);
        Environment b = Environment.of(Environment.ELEMENT_WOOD);
        // The expected value is taken before mixing, because a is overwritten.
        float expected = a.horizon[0] + (b.horizon[0] - a.horizon[0]) * 0.3f;
        Environment.mix(a, b, 0.3f, a);
        assertEquals(expected, a.horizon[0], 1e-6f);
    }
}
