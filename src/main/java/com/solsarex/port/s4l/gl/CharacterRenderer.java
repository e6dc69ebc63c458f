/*
 * Draws up to two character slots with three GL programs: depth for the shadow pass, toon for the
 * reflection, opaque and transparent passes, and outline for the ink hull. Any thread may change
 * an Actor under the actor's lock. Once a frame on the GL thread, update copies that state into
 * per-frame arrays (fx, headShown, auraShown, drawn), advances fades and animation, and uploads or
 * replaces the actor's Gpu when its data changes. Each pass then binds the bone palette, the noise
 * texture and each mesh's material. onGlCreated must run before any draw, because it builds the
 * programs and the white texture.
 */
package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;

import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;
import com.solsarex.port.s4l.model.MaterialData;
import com.solsarex.port.s4l.model.MeshData;
import com.solsarex.port.s4l.model.TextureData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Draws the characters on the stage: two {@link Actor} slots, each animated by its own
 * {@link Animator} and drawn with the {@link CharacterShaders} passes (depth for the shadow map,
 * toon for the opaque, transparent and reflection passes, outline for the ink hull).
 */
public class CharacterRenderer implements Renderable {

    /**
     * Uniforms binds the uTex, uNoise and uBones samplers to these units, and StageUniforms gets
     * UNIT_SHADOW; draw binds the bone and noise textures to the same units.
     */
    private static final int UNIT_TEX = 0, UNIT_SHADOW = 1, UNIT_NOISE = 2, UNIT_BONES = 3;
    /** Width of the dissolve's burning rim, and its colour. */
    private static final float EDGE = 0.08f;
    /**
     * Sent as uFxCol on every draw call, whatever the pass.
     */
    private static final float[] EDGE_COLOUR = {1.0f, 0.55f, 0.18f, 1f};

    /**
     * actor(slot) indexes this array directly, so a slot other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Actor[] actors = {new Actor(), new Actor()};
    /** One actor's sphere while bounds() gathers them; bounds runs once a frame on the GL thread. */
    private final float[] sphere = new float[4];

    private Stage stage;
    private GlUtil.Program depth, toon, outline;
    private ShaderLib.StageUniforms toonStage, outlineStage;
    /**
     * Each program has its own Uniforms because uniform locations are per program, even for the
     * same uniform name.
     */
    private Uniforms depthU, toonU, outlineU;
    private int toonKey, toonLight, toonShade, toonSkin, toonRimDir, toonRim, toonFlashDir, toonFlash,
            toonRamp, toonRamp2, toonLook, toonHead, toonAura, toonTime, toonMat;
    private int outlineView, outlineSize, outlineP, outlineInk;
    private int depthAlpha;
    private int white;

    /** Slot 0 or 1. */
    public Actor actor(int slot) {
        return actors[slot];
    }

    /** The uniforms all three passes share. */
    private static final class Uniforms {
        /**
         * Locations of uViewProj, uFx, uInvHeight and uFxCol in the program this instance was
         * built for.
         */
        final int viewProj, fx, invHeight, fxCol;

        /**
         * Sampler units are program state, so they are set once here rather than on every draw.
         */
        Uniforms(GlUtil.Program p) {
            p.sampler("uBones", UNIT_BONES);
            p.sampler("uNoise", UNIT_NOISE);
            p.sampler("uTex", UNIT_TEX);
            viewProj = p.u("uViewProj");
            fx = p.u("uFx");
            invHeight = p.u("uInvHeight");
            fxCol = p.u("uFxCol");
        }
    }

    // ------------------------------------------------------------------ Renderable

    @Override
    public void onGlCreated(Stage stage) {
        // Kept so that draw can fetch the stage's noise texture each frame.
        this.stage = stage;
        depth = GlUtil.program("character depth", CharacterShaders.DEPTH_VS, CharacterShaders.DEPTH_FS);
        depthU = new Uniforms(depth);
        depthAlpha = depth.u("uAlphaRef");

        toon = GlUtil.program("character toon", CharacterShaders.TOON_VS, CharacterShaders.TOON_FS);
        toonU = new Uniforms(toon);
        toonStage = new ShaderLib.StageUniforms(toon, UNIT_SHADOW);
        toonMat = toon.u("uMat");
        toonKey = toon.u("uKeyDir");
        toonLight = toon.u("uLightTint");
        toonShade = toon.u("uShadeTint");
        toonSkin = toon.u("uSkinShade");
        toonRimDir = toon.u("uRimDir");
        toonRim = toon.u("uRimCol");
        toonFlashDir = toon.u("uFlashDir");
        toonFlash = toon.u("uFlashCol");
        toonRamp = toon.u("uRamp");
        toonRamp2 = toon.u("uRamp2");
        toonLook = toon.u("uLook");
        toonHead = toon.u("uHead");
        toonAura = toon.u("uAura");
        toonTime = toon.u("uTime");

        outline = GlUtil.program("character outline", CharacterShaders.OUTLINE_VS, CharacterShaders.OUTLINE_FS);
        outlineU = new Uniforms(outline);
        outlineStage = new ShaderLib.StageUniforms(outline, UNIT_SHADOW);
        outlineView = outline.u("uView");
        outlineSize = outline.u("uOutline");
        outlineP = outline.u("uOutlineP");
        outlineInk = outline.u("uInk");

        // Each of the four bytes is 0xFF, so this is one opaque white texel. It is bound for
        // meshes whose material has no diffuse texture. put leaves the buffer position at 4, which
        // texture() handles by resetting a duplicate's position to 0.
        white = texture(1, 1, ByteBuffer.allocateDirect(4).put(new byte[] {-1, -1, -1, -1}), false);
        // The old context took its objects with it; everything is uploaded again.
        for (Actor a : actors) a.gpu = null;
    }

    @Override
    public void onGlReleased() {
        // Frees each uploaded character and clears the reference, so nothing tries to delete the
        // same names again.
        for (Actor a : actors) {
            if (a.gpu != null) a.gpu.delete();
            a.gpu = null;
        }
        GLES30.glDeleteTextures(1, new int[] {white}, 0);
    }

    @Override
    public boolean bounds(float[] out) {
        // The first visible actor's sphere is copied into out and each later one is merged into
        // it. When no actor is visible, out is left untouched and false comes back.
        boolean any = false;
        for (Actor a : actors) {
            if (!a.bounds(sphere)) continue;
            if (!any) System.arraycopy(sphere, 0, out, 0, 4);
            else merge(out, sphere);
            any = true;
        }
        return any;
    }

    /** Grows sphere a (centre, radius) to hold sphere b. */
    private static void merge(float[] a, float[] b) {
        // When one sphere already holds the other, the larger one is kept. Otherwise the result
        // runs from the far side of a to the far side of b. Example: a = (0,0,0, r 1) and b =
        // (3,0,0, r 1) give d = 3, r = 2.5 and k = 0.5, so the centre moves to x = 1.5 and the
        // sphere spans -1 to 4. When d = 0, one of the two containment tests always holds, so k
        // never divides by zero.
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d + b[3] <= a[3]) return;
        if (d + a[3] <= b[3]) {
            System.arraycopy(b, 0, a, 0, 4);
            return;
        }
        float r = (d + a[3] + b[3]) * 0.5f, k = (r - a[3]) / d;
        a[0] += dx * k;
        a[1] += dy * k;
        a[2] += dz * k;
        a[3] = r;
    }

    @Override
    public void update(FrameContext f) {
        // Each actor advances its own fades, charge and animation, and syncs its GL copy.
        for (Actor a : actors) a.update(f);
    }

    @Override
    public boolean busy() {
        // True while any actor is animating, fading or showing a charge burst.
        for (Actor a : actors) {
            if (a.busy()) return true;
        }
        return false;
    }

    @Override
    public void drawShadow(FrameContext f) {
        // The depth pass sets only the view-projection; the toon lighting and stage uniforms are
        // not used here.
        depth.use();
        GLES30.glUniformMatrix4fv(depthU.viewProj, 1, false, f.viewProjection, 0);
        for (Actor a : actors) draw(a, f, depthU, PASS_DEPTH);
    }

    @Override
    public void drawReflection(FrameContext f) {
        drawToon(f, PASS_REFLECTION);
    }

    @Override
    public void drawOpaque(FrameContext f) {
        drawToon(f, PASS_OPAQUE);
    }

    @Override
    public void drawTransparent(FrameContext f) {
        drawToon(f, PASS_TRANSPARENT);
    }

    @Override
    public void drawOutline(FrameContext f) {
        outline.use();
        outlineStage.apply(f);
        GLES30.glUniformMatrix4fv(outlineU.viewProj, 1, false, f.viewProjection, 0);
        GLES30.glUniformMatrix4fv(outlineView, 1, false, f.view, 0);
        // 1.6 px at 720 lines, full weight at 3.5 m.
        GLES30.glUniform4f(outlineSize, 1.6f * f.viewportHeight / 720f, f.viewportWidth, f.viewportHeight, 3.5f);
        GLES30.glUniform4f(outlineP, 0.0002f, 1f, 0f, 0f);
        GLES30.glUniform4f(outlineInk, 0.05f, 0.04f, 0.06f, 0.35f);
        for (Actor a : actors) draw(a, f, outlineU, PASS_OUTLINE);
    }

    /** The toon program's frame uniforms, then both actors' meshes of the pass. */
    private void drawToon(FrameContext f, int pass) {
        // The frame-wide toon uniforms are set once per pass, then draw adds the per-actor and
        // per-mesh values.
        toon.use();
        toonStage.apply(f);
        GLES30.glUniformMatrix4fv(toonU.viewProj, 1, false, f.viewProjection, 0);
        GLES30.glUniform3fv(toonKey, 1, f.keyDirection, 0);
        GLES30.glUniform3fv(toonLight, 1, f.keyLight, 0);
        // Shade comes from the environment's shadow tint when an environment is set, else from the
        // ambient ground colour.
        float[] shade = f.environment != null ? f.environment.shadowTint : f.ambientGround;
        GLES30.glUniform3fv(toonShade, 1, shade, 0);
        // Skin shade is derived from the shade colour. Example: shade (0.2, 0.2, 0.2) becomes
        // (0.34, 0.22, 0.17).
        GLES30.glUniform3f(toonSkin, shade[0] * 1.1f + 0.12f, shade[1] * 0.9f + 0.04f, shade[2] * 0.85f);
        GLES30.glUniform3fv(toonRimDir, 1, f.rimDirection, 0);
        GLES30.glUniform3fv(toonRim, 1, f.rimLight, 0);
        GLES30.glUniform3fv(toonFlashDir, 1, f.flashDirection, 0);
        GLES30.glUniform3fv(toonFlash, 1, f.flashLight, 0);
        GLES30.glUniform4f(toonRamp, 0.1f, 0.05f, -0.35f, 0.5f);
        GLES30.glUniform4f(toonRamp2, -0.12f, 1.15f, 0f, 0f);
        GLES30.glUniform1f(toonTime, f.time);
        for (Actor a : actors) draw(a, f, toonU, pass);
    }

    /**
     * drawToon uses the middle three. In draw's switch, reflection and opaque share the default
     * branch.
     */
    private static final int PASS_DEPTH = 0, PASS_REFLECTION = 1, PASS_OPAQUE = 2,
            PASS_TRANSPARENT = 3, PASS_OUTLINE = 4;

    /** Draws the meshes of one actor that belong to the pass. */
    private void draw(Actor a, FrameContext f, Uniforms u, int pass) {
        // An actor is skipped whole if it has no upload yet, no visibility array from its first
        // update, is fully dissolved (fx[0] at or near 1), or is nearly fully faded (opacity at or
        // near 0).
        Gpu g = a.gpu;
        if (g == null || a.drawn == null || a.fx[0] >= 0.999f || a.fx[2] <= 0.001f) return;
        CharacterData d = g.data;
        GlUtil.bindTexture(UNIT_BONES, g.bones);
        GlUtil.bindTexture(UNIT_NOISE, stage.noiseTexture());
        GLES30.glUniform4fv(u.fx, 1, a.fx, 0);
        // For example, a height of 1.8 gives about 0.556. A zero or negative height falls back to
        // 1 so the shader never gets a division by zero.
        GLES30.glUniform1f(u.invHeight, d.height > 0f ? 1f / d.height : 1f);
        GLES30.glUniform4fv(u.fxCol, 1, EDGE_COLOUR, 0);
        // An identity check: only the toon program has the look, head and aura uniforms, while
        // depth and outline share this method.
        if (u == toonU) {
            GLES30.glUniform4f(toonLook, 1f, a.hairBand, 0.5f, 1f);
            GLES30.glUniform4fv(toonHead, 1, a.headShown, 0);
            GLES30.glUniform4fv(toonAura, 1, a.auraShown, 0);
        }
        for (int m = 0; m < d.meshes.length; m++) {
            MeshData mesh = d.meshes[m];
            // Skipped are meshes the animator hides this frame, meshes at a lod other than 0, and
            // meshes with no vertex array name.
            if (!a.drawn[m] || mesh.lod != 0 || g.vaos[m] == 0) continue;
            // A negative material index means the mesh has none; it is then treated as opaque
            // (blend 0) with no alpha test and no outline.
            MaterialData mat = mesh.material >= 0 ? d.materials[mesh.material] : null;
            int blend = mat == null ? 0 : mat.blend;
            boolean alphaTest = mat != null && mat.alphaTest;
            switch (pass) {
                case PASS_DEPTH:
                    // Only unblended meshes cast shadows, and never those whose material kind is
                    // 7. Alpha-tested ones pass their reference value; others pass 0.
                    if (blend != 0 || (mat != null && mat.kind == 7)) continue;
                    GLES30.glUniform1f(depthAlpha, alphaTest ? mat.alphaRef : 0f);
                    break;
                case PASS_OUTLINE:
                    // The ink hull is drawn only for materials that ask for an outline.
                    if (mat == null || !mat.outline) continue;
                    break;
                case PASS_TRANSPARENT:
                    // A nonzero blend implies a material exists, so mat is not null below. Blend 2
                    // switches to additive blending for this one mesh.
                    if (blend == 0) continue;
                    GLES30.glUniform4f(toonMat, mat.kind, alphaTest ? mat.alphaRef : 0f, 1f, 0f);
                    if (blend == 2) GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
                    break;
                default:
                    if (blend != 0) continue;
                    // Reflection and opaque draw only unblended meshes. The w component is 1 for
                    // the reflection pass and 0 otherwise, and z is 0 here but 1 in the
                    // transparent pass.
                    GLES30.glUniform4f(toonMat, mat == null ? 0 : mat.kind, alphaTest ? mat.alphaRef : 0f, 0f,
                            pass == PASS_REFLECTION ? 1f : 0f);
                    break;
            }
            // A material's diffuse index picks from this character's textures; with no index or no
            // material, the shared white texture is used.
            int diffuse = mat != null && mat.diffuse >= 0 ? g.textures[mat.diffuse] : white;
            GlUtil.bindTexture(UNIT_TEX, diffuse);
            // Low texture quality samples mip level 1 and coarser; default and high the full texture.
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_LOD,
                    f.quality != null && f.quality.textures < 0 ? 1f : -1000f);
            // Double-sided materials turn culling off for their own draw, except in the outline
            // pass, which keeps culling on. Culling is turned back on right after the draw.
            boolean twoSided = mat != null && mat.doubleSided && pass != PASS_OUTLINE;
            if (twoSided) GLES30.glDisable(GLES30.GL_CULL_FACE);
            GLES30.glBindVertexArray(g.vaos[m]);
            // Indices are 32-bit, matching the int buffer that upload wrote to the element buffer.
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, mesh.indices.length, GLES30.GL_UNSIGNED_INT, 0);
            if (twoSided) GLES30.glEnable(GLES30.GL_CULL_FACE);
            // Restores the blend function after an additive mesh; later meshes in the pass expect
            // ONE, ONE_MINUS_SRC_ALPHA.
            if (pass == PASS_TRANSPARENT && blend == 2) {
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        // Unbinding keeps later GL calls from changing this actor's last vertex array.
        GLES30.glBindVertexArray(0);
    }

    /**
     * Works on a duplicate with its position reset, so the caller's buffer position does not
     * matter and is left unchanged. Wrap is repeat; mipmaps and trilinear filtering are used only
     * when asked for, as for character textures.
     */
    private static int texture(int width, int height, ByteBuffer rgba, boolean mipmaps) {
        int[] id = new int[1];
        GLES30.glGenTextures(1, id, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0]);
        ByteBuffer pixels = rgba.duplicate();
        pixels.position(0);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
        if (mipmaps) GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                mipmaps ? GLES30.GL_LINEAR_MIPMAP_LINEAR : GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
        return id[0];
    }

    /** The GL objects of one uploaded character. */
    private static final class Gpu {
        /**
         * buffers holds two names per mesh: the vertex buffer at 2m and the index buffer at 2m +
         * 1.
         */
        final CharacterData data;
        final int[] vaos, buffers, textures;
        final int bones;
        final FloatBuffer palette;

        Gpu(CharacterData d) {
            data = d;
            int meshes = d.meshes.length;
            vaos = new int[meshes];
            buffers = new int[meshes * 2];
            GLES30.glGenVertexArrays(meshes, vaos, 0);
            GLES30.glGenBuffers(buffers.length, buffers, 0);
            for (int m = 0; m < meshes; m++) upload(d.meshes[m], vaos[m], buffers[m * 2], buffers[m * 2 + 1]);
            textures = new int[d.textures.length];
            for (int t = 0; t < textures.length; t++) {
                TextureData tex = d.textures[t];
                textures[t] = texture(tex.width, tex.height, tex.rgba, true);
            }
            // One texel row per bone: the three rows of its skinning matrix.
            int[] id = new int[1];
            GLES30.glGenTextures(1, id, 0);
            bones = id[0];
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, bones);
            // The bone texture is 3 texels wide, with one row per bone, in immutable float
            // storage. At least one row is kept so that a character with no bones still gets a
            // valid texture.
            GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_RGBA32F, 3, Math.max(1, d.bones.length));
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
            // A CPU staging buffer in native order, refilled from the animator's palette before
            // each upload of the bone texture.
            palette = ByteBuffer.allocateDirect(Math.max(1, d.bones.length) * Animator.PALETTE_FLOATS * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        /** Interleaves position, normal, smoothed normal, uv, bones and weights: 17 words a vertex. */
        private static void upload(MeshData mesh, int vao, int vbo, int ibo) {
            // Each vertex takes 68 bytes: nine floats for position, normal and smoothed normal at
            // byte 0, 12 and 24, two uv floats at 36, four unsigned shorts for bones at 44, and
            // four weight floats at 52. The attribute pointers below use these offsets.
            int n = mesh.vertexCount;
            float[] smooth = smoothNormals(mesh);
            ByteBuffer v = ByteBuffer.allocateDirect(n * 68).order(ByteOrder.nativeOrder());
            for (int i = 0; i < n; i++) {
                v.putFloat(mesh.positions[i * 3]).putFloat(mesh.positions[i * 3 + 1]).putFloat(mesh.positions[i * 3 + 2]);
                v.putFloat(mesh.normals[i * 3]).putFloat(mesh.normals[i * 3 + 1]).putFloat(mesh.normals[i * 3 + 2]);
                v.putFloat(smooth[i * 3]).putFloat(smooth[i * 3 + 1]).putFloat(smooth[i * 3 + 2]);
                v.putFloat(mesh.uv0[i * 2]).putFloat(mesh.uv0[i * 2 + 1]);
                if (mesh.boneIndices != null) {
                    for (int k = 0; k < 4; k++) v.putShort(mesh.boneIndices[i * 4 + k]);
                    for (int k = 0; k < 4; k++) v.putFloat(mesh.boneWeights[i * 4 + k]);
                } else {
                    // A rigid piece follows its bone whole.
                    v.putShort((short) Math.max(0, mesh.attachBone)).putShort((short) 0).putShort((short) 0).putShort((short) 0);
                    v.putFloat(1f).putFloat(0f).putFloat(0f).putFloat(0f);
                }
            }
            // The puts advanced the position, so it is reset; glBufferData reads from the buffer's
            // position.
            v.position(0);
            ByteBuffer ix = ByteBuffer.allocateDirect(mesh.indices.length * 4).order(ByteOrder.nativeOrder());
            // The int view writes through from position 0 without moving ix's own position, so ix
            // needs no reset.
            ix.asIntBuffer().put(mesh.indices);
            GLES30.glBindVertexArray(vao);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, n * 68, v, GLES30.GL_STATIC_DRAW);
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo);
            GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, mesh.indices.length * 4, ix, GLES30.GL_STATIC_DRAW);
            // Attribute 4 uses the integer pointer, so bone indices reach the shader as integers
            // rather than as converted floats.
            for (int a = 0; a < 6; a++) GLES30.glEnableVertexAttribArray(a);
            GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 68, 0);
            GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 68, 12);
            GLES30.glVertexAttribPointer(2, 3, GLES30.GL_FLOAT, false, 68, 24);
            GLES30.glVertexAttribPointer(3, 2, GLES30.GL_FLOAT, false, 68, 36);
            GLES30.glVertexAttribIPointer(4, 4, GLES30.GL_UNSIGNED_SHORT, 68, 44);
            GLES30.glVertexAttribPointer(5, 4, GLES30.GL_FLOAT, false, 68, 52);
            GLES30.glBindVertexArray(0);
        }

        /** Normals averaged over the vertices that share a position, so the outline hull stays closed. */
        private static float[] smoothNormals(MeshData mesh) {
            // Vertices whose coordinates have the same bit patterns share one normal sum. Example:
            // two such vertices with normals (1,0,0) and (0,1,0) both get (0.707, 0.707, 0). A sum
            // near zero length, as from opposite normals, falls back to the vertex's own normal.
            int n = mesh.vertexCount;
            HashMap<Long, float[]> sums = new HashMap<>();
            long[] keys = new long[n];
            for (int i = 0; i < n; i++) {
                long key = (long) Float.floatToIntBits(mesh.positions[i * 3]) * 31L * 31L
                        + (long) Float.floatToIntBits(mesh.positions[i * 3 + 1]) * 31L
                        + Float.floatToIntBits(mesh.positions[i * 3 + 2]);
                keys[i] = key;
                float[] s = sums.get(key);
                if (s == null) sums.put(key, s = new float[3]);
                for (int k = 0; k < 3; k++) s[k] += mesh.normals[i * 3 + k];
            }
            float[] out = new float[n * 3];
            for (int i = 0; i < n; i++) {
                float[] s = sums.get(keys[i]);
                float l = (float) Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
                for (int k = 0; k < 3; k++) out[i * 3 + k] = l > 1e-6f ? s[k] / l : mesh.normals[i * 3 + k];
            }
            return out;
        }

        void upload(Animator animator) {
            // The position is reset before the put and again after it, so that the texture upload
            // reads the palette from the start.
            palette.position(0);
            palette.put(animator.palette);
            palette.position(0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, bones);
            // Rows are counted by the character's bone count; with no bones the upload has height
            // zero and writes nothing.
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, 3, data.bones.length,
                    GLES30.GL_RGBA, GLES30.GL_FLOAT, palette);
        }

        void delete() {
            // Frees every GL name this instance made; the caller then drops its reference.
            GLES30.glDeleteVertexArrays(vaos.length, vaos, 0);
            GLES30.glDeleteBuffers(buffers.length, buffers, 0);
            GLES30.glDeleteTextures(textures.length, textures, 0);
            GLES30.glDeleteTextures(1, new int[] {bones}, 0);
        }
    }

    /**
     * One character slot. Every method may be called from any thread; the renderer reads the
     * state on the GL thread.
     */
    public class Actor {
        /**
         * Guarded by the actor's lock, except gpu and the fields the draw calls read, which only
         * the GL thread touches.
         */
        private CharacterData data;
        private Animator animator;
        /** GL thread only. */
        private Gpu gpu;
        private boolean[] drawn;

        /**
         * The placement that rootMatrix and bounds read: floor position, turn in degrees, and
         * uniform scale.
         */
        private float x, z, turn, scale = 1f;
        private float opacity = 1f, dissolve;
        /**
         * A fade moves dissolve from fadeFrom to fadeTo over fadeSeconds. fadeDir goes to the
         * shader as the fourth value of uFx.
         */
        private float fadeFrom, fadeTo, fadeSeconds, fadeTime, fadeDir;
        private boolean fading;
        private float hairBand;
        private final float[] aura = new float[4];
        private final float[] chargeColour = new float[3];
        /**
         * chargeTime grows by each frame's dt; the burst lasts while chargeTime is below
         * chargeSeconds.
         */
        private float chargeStrength, chargeSeconds, chargeTime;

        private final float[] root = new float[16];
        private final float[] stageRoot = new float[16];
        /** Per frame copies the draw calls read: uFx, uHead, uAura. */
        final float[] fx = new float[4];
        final float[] headShown = new float[4];
        final float[] auraShown = new float[4];

        Actor() {}

        /**
         * Puts a character in the slot, or empties it with null; its GL upload waits for the next
         * frame. A new character stays dissolved until it is made to appear.
         */
        public synchronized void set(CharacterData data) {
            // The new animator is posed once with zero time, so a pose exists before the first
            // update. Dissolve 1 keeps the character hidden until appear or setDissolve. The old
            // Gpu is freed by the next update, not here.
            this.data = data;
            animator = data == null ? null : new Animator(data);
            if (animator != null) {
                dissolve = 1f;
                fading = false;
                rootMatrix();
                animator.update(0f, root, null, null);
            }
        }

        /** Plays the clip from its start, blending from the current pose; false if nothing was played. */
        public synchronized boolean play(Clip clip, float blendSeconds) {
            // Clips are matched by identity against this character's list, so a clip from another
            // character is refused.
            if (!owns(clip)) return false;
            animator.play(clip, blendSeconds);
            return true;
        }

        /** Plays the clip once the current one ends; false if it cannot be queued. */
        public synchronized boolean queue(Clip clip, float blendSeconds) {
            if (!owns(clip)) return false;
            animator.queue(clip, blendSeconds);
            return true;
        }

        private boolean owns(Clip clip) {
            if (animator == null || clip == null || data.clips == null) return false;
            for (Clip c : data.clips) {
                if (c == clip) return true;
            }
            return false;
        }

        /** Plays the first clip of the role; false if the character has none. */
        public synchronized boolean playRole(int role, float blendSeconds) {
            // clipOfRole's result goes through play, so a missing clip makes this return false.
            return data != null && play(data.clipOfRole(role), blendSeconds);
        }

        /** Blends back to the standing pose. */
        public synchronized void stop(float blendSeconds) {
            // A null clip is how the animator is asked to blend back to the standing pose.
            if (animator != null) animator.play(null, blendSeconds);
        }

        public synchronized void seek(float t01) {
            if (animator != null) animator.seek(t01);
        }

        public synchronized void setSpeed(float speed) {
            if (animator != null) animator.setSpeed(speed);
        }

        public synchronized void setLookAt(float weight) {
            if (animator != null) animator.setLookAt(weight);
        }

        /** Strength of the hair sheen band. */
        public synchronized void setHairBand(float v) {
            hairBand = v;
        }

        /** Stands the character at (x, z) on the floor, turned by turnDeg about the vertical. */
        public synchronized void place(float x, float z, float turnDeg) {
            this.x = x;
            this.z = z;
            this.turn = turnDeg;
        }

        public synchronized void setScale(float s) {
            scale = s;
        }

        public synchronized void setOpacity(float a) {
            opacity = a;
        }

        /** 0 whole, 1 gone; stops any appear or vanish. */
        public synchronized void setDissolve(float progress) {
            dissolve = progress;
            fading = false;
        }

        /** Dissolves in over the seconds; dir picks which end of the body comes first. */
        public synchronized void appear(float seconds, int dir) {
            // Runs dissolve from 1 down to 0.
            fade(1f, 0f, seconds, dir);
        }

        /** Dissolves away over the seconds. */
        public synchronized void vanish(float seconds, int dir) {
            fade(0f, 1f, seconds, dir);
        }

        /**
         * A zero or negative duration jumps straight to the end value; vanish(0, dir), for
         * example, hides the character at once.
         */
        private void fade(float from, float to, float seconds, int dir) {
            fadeFrom = from;
            fadeTo = to;
            fadeSeconds = seconds;
            fadeTime = 0f;
            fadeDir = dir;
            dissolve = from;
            fading = seconds > 0f;
            if (!fading) dissolve = to;
        }

        public synchronized void setAura(float r, float g, float b, float a) {
            aura[0] = r;
            aura[1] = g;
            aura[2] = b;
            aura[3] = a;
        }

        /** A burst of aura that fades out over the seconds. */
        public synchronized void charge(float r, float g, float b, float strength, float seconds) {
            // The burst adds to the aura and weakens linearly as it runs out. Example: strength 2
            // over 0.5 s gives strength 1 after 0.25 s.
            chargeColour[0] = r;
            chargeColour[1] = g;
            chargeColour[2] = b;
            chargeStrength = strength;
            chargeSeconds = seconds;
            chargeTime = 0f;
        }

        /** World position of the head into out[0..2], its radius into out[3]; false without one. */
        public synchronized boolean head(float[] out) {
            // World matrices take 16 floats per bone, with the translation at offsets 12 to 14.
            // The radius is 7% of the scaled height; a height of 1.7 at scale 1 gives 0.119.
            if (animator == null || animator.headBone() < 0) return false;
            int o = animator.headBone() * 16;
            out[0] = animator.world[o + 12];
            out[1] = animator.world[o + 13];
            out[2] = animator.world[o + 14];
            out[3] = data.height * scale * 0.07f;
            return true;
        }

        /** root = T(x, 0, z) · Ry(turn) · S(scale) · modelToStage. */
        private void rootMatrix() {
            // Column-major: column 0 is (c, 0, -s) and column 2 is (s, 0, c). At a 90° turn the
            // model's x axis points along -z.
            float c = (float) Math.cos(Math.toRadians(turn)), s = (float) Math.sin(Math.toRadians(turn));
            java.util.Arrays.fill(stageRoot, 0f);
            stageRoot[0] = c * scale;
            stageRoot[2] = -s * scale;
            stageRoot[5] = scale;
            stageRoot[8] = s * scale;
            stageRoot[10] = c * scale;
            stageRoot[12] = x;
            stageRoot[14] = z;
            stageRoot[15] = 1f;
            if (data.modelToStage != null) {
                com.solsarex.port.s4l.model.Pose.multiply(stageRoot, 0, data.modelToStage, 0, root, 0);
            } else {
                System.arraycopy(stageRoot, 0, root, 0, 16);
            }
        }

        synchronized boolean bounds(float[] out) {
            // The centre is the model box's centre scaled and moved to (x, z), and the radius is
            // half the box diagonal. Example: box (-0.5, 0, -0.5) to (0.5, 2, 0.5) at x 3, z 4
            // gives (3, 1, 4) with radius about 1.22.
            if (data == null || dissolve >= 0.999f) return false;
            float s = scale;
            out[0] = x + (data.boundsMin[0] + data.boundsMax[0]) * 0.5f * s;
            out[1] = (data.boundsMin[1] + data.boundsMax[1]) * 0.5f * s;
            out[2] = z + (data.boundsMin[2] + data.boundsMax[2]) * 0.5f * s;
            float dx = data.boundsMax[0] - data.boundsMin[0], dy = data.boundsMax[1] - data.boundsMin[1],
                    dz = data.boundsMax[2] - data.boundsMin[2];
            out[3] = 0.5f * s * (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            return true;
        }

        synchronized boolean busy() {
            // An empty slot is never busy, even mid-fade.
            return animator != null && (animator.busy() || fading || chargeTime < chargeSeconds);
        }

        /** Advances the fades and the animation, and keeps the GL copy in step with the slot. */
        void update(FrameContext f) {
            // The locked section copies state for the frame; the GL upload runs outside it so
            // other threads are not held up. fading is set only when seconds > 0, so fadeSeconds
            // is never zero in the division.
            CharacterData want;
            Animator anim;
            synchronized (this) {
                want = data;
                anim = animator;
                if (fading) {
                    fadeTime += f.dt;
                    float t = Math.min(1f, fadeTime / fadeSeconds);
                    dissolve = fadeFrom + (fadeTo - fadeFrom) * t;
                    if (t >= 1f) fading = false;
                }
                fx[0] = dissolve;
                fx[1] = EDGE;
                fx[2] = opacity;
                fx[3] = fadeDir;
                // The remaining fraction is taken before time advances, so the first frame after
                // charge shows the full strength.
                float left = chargeTime < chargeSeconds ? 1f - chargeTime / chargeSeconds : 0f;
                chargeTime += f.dt;
                // The steady aura is weighted by its alpha and the burst by its strength and
                // remaining fraction. The fourth value is a flag: 1 when either source is
                // positive.
                for (int k = 0; k < 3; k++) auraShown[k] = aura[k] * aura[3] + chargeColour[k] * chargeStrength * left;
                auraShown[3] = Math.max(aura[3], chargeStrength * left) > 0f ? 1f : 0f;
                if (anim != null) {
                    rootMatrix();
                    anim.update(f.dt, root, f.eye, null);
                    // The visibility array is reallocated only when the mesh count changes.
                    if (drawn == null || drawn.length != anim.visible.length) drawn = new boolean[anim.visible.length];
                    System.arraycopy(anim.visible, 0, drawn, 0, drawn.length);
                    // Without a head bone, a zero radius tells the shader there is no head.
                    if (!head(headShown)) headShown[3] = 0f;
                }
            }
            // Identity check: a slot emptied or given other data frees the old upload first.
            if (gpu != null && gpu.data != want) {
                gpu.delete();
                gpu = null;
            }
            if (want == null) return;
            if (gpu == null) gpu = new Gpu(want);
            synchronized (this) {
                // set may have replaced the animator since the first section; then the palette is
                // not uploaded, and the next update re-uploads the new data.
                if (animator == anim && anim != null) gpu.upload(anim);
            }
        }
    }
}
