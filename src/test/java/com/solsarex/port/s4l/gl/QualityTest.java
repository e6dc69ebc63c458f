/*
 * Checks the values Quality derives from its tier fields: shadow map size per shadow tier,
 * particle density per particle tier and the effects switched on per effects tier. Tiers out of
 * range clamp, with anything below 0 off and anything above the top tier treated as the top tier.
 */
package com.solsarex.port.s4l.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualityTest {
    @Test
    public void derivedValuesFollowTheirTiers() {
        Quality q = new Quality();
        // Tiers 0 to 3 map to no shadows, then 512, 1024 and 2048.
        int[] sizes = {0, 512, 1024, 2048};
        for (int tier = 0; tier < 4; tier++) {
            q.shadows = tier;
            assertEquals("shadows " + tier, sizes[tier], q.shadowSize());
        }
        // Out of range: below is off, above stays at the top tier.
        q.shadows = -1;
        assertEquals(0, q.shadowSize());
        q.shadows = 9;
        assertEquals(2048, q.shadowSize());

        float last = -1f;
        for (int tier = 0; tier < 4; tier++) {
            q.particles = tier;
            float d = q.particleDensity();
            // Density must rise strictly with each tier, running from 0 at tier 0 up to 1 at the
            // top.
            assertTrue("rises with the tier", d > last);
            last = d;
        }
        q.particles = 0;
        assertEquals(0f, q.particleDensity(), 0f);
        q.particles = 7;
        assertEquals(1f, q.particleDensity(), 0f);

        q.effects = 0;
        // Tier 0 has no effects, tier 1 adds bloom and FXAA, and tier 2 adds depth of field and
        // motion blur.
        assertFalse(q.bloom() || q.fxaa() || q.depthOfField() || q.motionBlur());
        q.effects = 1;
        assertTrue(q.bloom() && q.fxaa());
        assertFalse(q.depthOfField() || q.motionBlur());
        q.effects = 2;
        assertTrue(q.bloom() && q.fxaa() && q.depthOfField() && q.motionBlur());
    }
}
