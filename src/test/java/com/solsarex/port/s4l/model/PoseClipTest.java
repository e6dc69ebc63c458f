package com.solsarex.port.s4l.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoseClipTest {
    private static final float S = (float) Math.sqrt(0.5);

    /** One track (bone 1 of 2) over 3 frames: x = 0, 10, 20; rotation identity, -identity, 90° about Z. */
    private static Clip clip(boolean loop) {
        Clip c = new Clip();
        c.fps = 30;
        c.frameCount = 3;
        c.loop = loop;
        c.bones = new int[] {1};
        c.local = new float[] {
            0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
            10, 0, 0, 0, 0, 0, -1, 1, 1, 1,
            20, 0, 0, 0, 0, S, S, 3, 1, 1};
        return c;
    }

    private static float[] sample(Clip c, float frame) {
        float[] out = new float[20];
        out[0] = 7;
        c.sample(frame, out);
        assertEquals("untracked bones are left alone", 7, out[0], 0);
        return java.util.Arrays.copyOfRange(out, 10, 20);
    }

    @Test public void sampleInterpolatesWrapsAndClamps() {
        Clip once = clip(false);
        float[] p = sample(once, 0.5f);
        assertEquals(5, p[0], 1e-5);
        // -identity is the same rotation: the blend stays identity instead of passing through 0.
        assertArrayEquals(new float[] {0, 0, 0, 1}, java.util.Arrays.copyOfRange(p, 3, 7), 1e-5f);
        p = sample(once, 1.5f);
        assertEquals(15, p[0], 1e-5);
        assertEquals(2, p[7], 1e-5);
        float half = (float) Math.sin(Math.PI / 8);
        assertEquals(half, Math.abs(p[5]), 1e-4);
        assertEquals(1, p[5] * p[5] + p[6] * p[6], 1e-5);
        assertEquals(20, sample(once, 7f)[0], 0);
        assertEquals(0, sample(once, -2f)[0], 0);

        Clip loop = clip(true);
        // Past the last key a loop blends back toward frame 0, and whole laps wrap.
        assertEquals(10, sample(loop, 2.5f)[0], 1e-5);
        assertEquals(5, sample(loop, 3.5f)[0], 1e-5);
        assertEquals(15, sample(loop, -1.5f)[0], 1e-5);

        // A loop's length runs to its wrap, one frame past the last key.
        assertEquals(2 / 30f, once.seconds(), 1e-6);
        assertEquals(3 / 30f, loop.seconds(), 1e-6);
        loop.fps = 0;
        assertEquals(0, loop.seconds(), 0);
    }

    private static CharacterData twoBones() {
        CharacterData d = new CharacterData();
        Bone root = new Bone();
        root.name = "root";
        root.bindLocal = new float[] {1, 2, 3, 0, 0, S, S, 2, 2, 2};
        Bone child = new Bone();
        child.name = "child";
        child.parent = 0;
        child.bindLocal = new float[] {1, 0, 0, 0, 0, 0, 1, 1, 1, 1};
        d.bones = new Bone[] {root, child};
        return d;
    }

    private static float[] apply(float[] m, int o, float x, float y, float z) {
        return new float[] {
            m[o] * x + m[o + 4] * y + m[o + 8] * z + m[o + 12],
            m[o + 1] * x + m[o + 5] * y + m[o + 9] * z + m[o + 13],
            m[o + 2] * x + m[o + 6] * y + m[o + 10] * z + m[o + 14]};
    }

    @Test public void worldMatricesChainParentsAndInvertUndoesThem() {
        CharacterData d = twoBones();
        float[] pose = Pose.bind(d);
        assertEquals(20, pose.length);
        float[] world = new float[32];
        Pose.worldMatrices(d, pose, world);
        // Root: scale 2, then 90° about Z, then move by (1, 2, 3): x axis ends on +y.
        assertArrayEquals(new float[] {1, 4, 3}, apply(world, 0, 1, 0, 0), 1e-5f);
        // Child sits 1 along the root's x: 2 up in y from the root.
        assertArrayEquals(new float[] {1, 4, 3}, apply(world, 16, 0, 0, 0), 1e-5f);
        assertArrayEquals(new float[] {1, 6, 3}, apply(world, 16, 1, 0, 0), 1e-5f);

        float[] inverse = new float[16];
        assertTrue(Pose.invert(world, 16, inverse, 0));
        float[] product = new float[16];
        Pose.multiply(world, 16, inverse, 0, product, 0);
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, product, 1e-5f);

        // In place, as the animator descends: out is a's array at another offset.
        float[] both = new float[32];
        Pose.localMatrix(d.bones[0].bindLocal, 0, both, 0);
        Pose.localMatrix(d.bones[1].bindLocal, 0, both, 16);
        Pose.multiply(both, 0, both, 16, both, 16);
        assertArrayEquals(java.util.Arrays.copyOfRange(world, 16, 32),
                java.util.Arrays.copyOfRange(both, 16, 32), 1e-5f);

        float[] flat = new float[16];
        Pose.localMatrix(new float[] {0, 0, 0, 0, 0, 0, 1, 1, 0, 1}, 0, flat, 0);
        assertFalse(Pose.invert(flat, 0, inverse, 0));
    }
}
