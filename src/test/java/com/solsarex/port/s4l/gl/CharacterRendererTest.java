/*
 * Builds character data in memory, with no loader or files, and checks what an Actor accepts and
 * where the renderer finds the head and the bounds. The play tests show that a clip plays only
 * while the actor holds the very character that owns it. The placement tests trace how place, set
 * and setDissolve decide the head position and the bounding sphere of one or two actors.
 */
package com.solsarex.port.s4l.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsarex.port.s4l.model.Bone;
import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;
import com.solsarex.port.s4l.model.MeshData;

import org.junit.Test;

public class CharacterRendererTest {

    /**
     * A minimal clip: one frame at 30 fps with no tracks, enough to be accepted or refused by
     * role.
     */
    private static Clip clip(int role) {
        Clip c = new Clip();
        c.name = "clip" + role;
        c.role = role;
        c.fps = 30;
        c.frameCount = 1;
        c.bones = new int[0];
        c.local = new float[0];
        return c;
    }

    /** Two bones, the head 1.5 above the root, identity stage matrix, one clip of role 1. */
    private static CharacterData character(String headName) {
        CharacterData d = new CharacterData();
        Bone root = new Bone();
        root.name = "abcd trall";
        Bone head = new Bone();
        head.name = headName;
        head.parent = 0;
        // Index 1 of bindLocal is the y translation, which puts the head 1.5 above the root.
        head.bindLocal[1] = 1.5f;
        d.bones = new Bone[] {root, head};
        d.meshes = new MeshData[0];
        d.modelToStage = new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        d.boundsMax[1] = d.height = 1.7f;
        d.clips = new Clip[] {clip(1)};
        return d;
    }

    @Test public void playAnswersWhetherTheClipCanPlay() {
        CharacterRenderer r = new CharacterRenderer();
        CharacterRenderer.Actor actor = r.actor(0);
        CharacterData d = character("abcd head");
        // No character is set yet, so nothing can play.
        assertFalse(actor.play(d.clips[0], 0.2f));
        actor.set(d);
        assertTrue(actor.play(d.clips[0], 0.2f));
        assertTrue(actor.queue(d.clips[0], 0.2f));
        assertTrue(actor.playRole(1, 0.1f));
        // The director falls through roles the character lacks, and clips of another character.
        assertFalse(actor.playRole(3, 0.1f));
        // This clip is equal in content but belongs to another CharacterData object, so it is
        // refused: ownership is checked by identity.
        assertFalse(actor.play(character("abcd head").clips[0], 0.2f));
        assertFalse(actor.queue(null, 0.2f));
        actor.set(null);
        assertFalse(actor.play(d.clips[0], 0.2f));
    }

    @Test public void headAndBoundsFollowThePlacedCharacter() {
        CharacterRenderer r = new CharacterRenderer();
        float[] out = new float[4];
        assertFalse(r.bounds(out));
        CharacterRenderer.Actor actor = r.actor(1);
        actor.set(character("abcd spine"));
        // No bone is named "abcd head" here, so no head is reported.
        assertFalse(actor.head(out));
        actor.place(1f, 2f, 0f);
        actor.set(character("abcd head"));
        assertTrue(actor.head(out));
        // place(1, 2, 0) sets x 1 and z 2, and the head adds its 1.5 in y, giving (1, 1.5, 2).
        assertArrayEquals(new float[] {1f, 1.5f, 2f}, new float[] {out[0], out[1], out[2]}, 1e-5f);
        assertFalse("a new character waits to appear", r.bounds(out));
        actor.setDissolve(0f);
        assertTrue(r.bounds(out));
        // The centre sits at half the 1.7 height, so y is 0.85.
        assertArrayEquals(new float[] {1f, 0.85f, 2f}, new float[] {out[0], out[1], out[2]}, 1e-5f);
        actor.setDissolve(1f);
        assertFalse("a dissolved character is no focus", r.bounds(out));
        // Two characters standing apart: the sphere holds both.
        actor.setDissolve(0f);
        CharacterRenderer.Actor other = r.actor(0);
        other.place(-1f, 2f, 0f);
        other.set(character("abcd head"));
        other.setDissolve(0f);
        assertTrue(r.bounds(out));
        // The centre is midway between x = 1 and x = -1, and the radius 1.85 matches the half gap
        // of 1 plus 0.85.
        assertArrayEquals(new float[] {0f, 0.85f, 2f, 1.85f}, out, 1e-5f);
    }
}
