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
    public void shadowMapSizePerTier() {
        Quality q = new Quality();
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
    }

    @Test
    public void particleDensityPerTier() {
        Quality q = new Quality();
        float last = -1f;
        for (int tier = 0; tier < 4; tier++) {
            q.particles = tier;
            float d = q.particleDensity();
            assertTrue("rises with the tier", d > last);
            last = d;
        }
        q.particles = 0;
        assertEquals(0f, q.particleDensity(), 0f);
        q.particles = 3;
        assertEquals(1f, q.particleDensity(), 0f);
        q.particles = 7;
        assertEquals(1f, q.particleDensity(), 0f);
    }

    @Test
    public void effectsTiersSwitchThePostPasses() {
        Quality q = new Quality();
        q.effects = 0;
        assertFalse(q.bloom() || q.fxaa() || q.depthOfField() || q.motionBlur());
        q.effects = 1;
        assertTrue(q.bloom() && q.fxaa());
        assertFalse(q.depthOfField() || q.motionBlur());
        q.effects = 2;
        assertTrue(q.bloom() && q.fxaa() && q.depthOfField() && q.motionBlur());
    }

    @Test
    public void defaultsDrawAFullStage() {
        // What the stage runs with when no director sets a quality.
        Quality q = new Quality();
        assertTrue(q.shadowSize() > 0 && q.particleDensity() > 0 && q.bloom());
        assertTrue(q.fpsCap > 0 && q.renderScale > 0 && q.dynamicMinimum <= 1f);
    }
}
