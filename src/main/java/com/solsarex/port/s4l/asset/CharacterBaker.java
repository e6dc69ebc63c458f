/*
 * Builds a CharacterData from a game archive. bake finds and parses the body file, then a per-call
 * Baking object runs fixed stages in order: it picks the body clump, builds bones in parent-first
 * order with bind and inverse-bind matrices, and turns each model's polys into skinned or rigid
 * meshes with shared materials. It then optionally applies pose visibility and drops hidden
 * meshes, decodes the textures the materials kept, builds spring chains, and finally computes the
 * stage matrix and bounds. All intermediate state lives on the Baking instance (bone remap, bind
 * world matrices, material and texture indices, borrowed files), so each stage depends on the ones
 * before it having run. Runtime failures while parsing or baking reach callers as IOException
 * carrying the path or code.
 */
package com.solsarex.port.s4l.asset;

import com.solsarex.port.s4l.model.Bone;
import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;
import com.solsarex.port.s4l.model.MaterialData;
import com.solsarex.port.s4l.model.MeshData;
import com.solsarex.port.s4l.model.Pose;
import com.solsarex.port.s4l.model.SpringChain;
import com.solsarex.port.s4l.model.TextureData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns a character file into a {@link CharacterData}: reads the skeleton,
 * decodes every mesh, decodes the used textures, and gathers the materials the meshes
 * reference.
 *
 * The stage matrix maps the game's frame into the stage frame and converts centimetres to
 * metres.
 */
public final class CharacterBaker {

    /** Character file inside the archive: {@code data/spc/<code>bod1.xfbin}. */
    public static String path(String code) {
        // Lower-cases with Locale.ROOT so the result never depends on the default locale; e.g.
        // code "ABCD" gives data/spc/abcdbod1.xfbin.
        return "data/spc/" + code.toLowerCase(Locale.ROOT) + "bod1.xfbin";
    }

    /** The four letter codes of every body file in the archive, in listing order. */
    public static List<String> characters(AssetSource src) {
        List<String> out = new ArrayList<>();
        // Each listed entry is treated as a full path under the prefix; only names ending in
        // bod1.xfbin are kept, so variants such as ...bod1i.xfbin or ...bod1c.xfbin already fail
        // here.
        for (String p : src.list("data/spc/")) {
            if (!p.endsWith("bod1.xfbin")) continue;
            // Strips the folder prefix and the suffix, e.g. data/spc/abcdbod1.xfbin yields abcd.
            String name = p.substring("data/spc/".length(), p.length() - "bod1.xfbin".length());
            // Only exactly four-character names with no slash or underscore count, which skips
            // nested folders and suffixed variants that still end in bod1.xfbin.
            if (name.length() == 4 && !name.contains("/") && !name.contains("_")) out.add(name);
        }
        return out;
    }

    /**
     * Mutable settings read by Baking; a null Options passed to either bake overload is replaced
     * by a fresh instance with these defaults.
     */
    public static final class Options {
        /** Largest texture edge after fitting, in pixels. */
        public int maxTextureSize = 1024;
        /** Keep the full-detail meshes. */
        public boolean lod0 = true;
        /** Keep the simplified LOD copies. */
        public boolean lod1 = false;
        /** Keep meshes that start hidden; when false they are dropped. */
        public boolean hiddenPieces = true;
        /** Apply the visibility of a pose animation from the game folder, when it is known. */
        public boolean poseVisibility = true;
        public String[] clips;
    }

    /** Receives coarse progress: step name and fraction 0..1. */
    public interface Progress { void step(String name, float fraction); }

    /** The file has no character clump. */
    public static final class NotACharacterException extends java.io.IOException {
        /**
         * Subclass of IOException, so callers can tell a file without a body clump apart from
         * other read or parse failures while still catching both together.
         */
        public NotACharacterException(String message) { super(message); }
    }

    /**
     * Only static entry points are offered; all per-character state lives in Baking.
     */
    private CharacterBaker() {}

    /** Load and bake a character from the game's files. */
    public static CharacterData bake(AssetSource src, String code, Options options, Progress progress)
            throws java.io.IOException {
        // A null Options means all defaults.
        if (options == null) options = new Options();
        if (progress != null) progress.step("read", 0f);
        String path = path(code);
        // A null from read means the entry is absent; it is reported as an IOException naming the
        // path.
        byte[] bytes = src.read(path);
        if (bytes == null) throw new java.io.IOException("no " + path + " in the game folder");
        if (progress != null) progress.step("parse", 0.15f);
        Xfbin xfbin;
        try {
            // Parse errors surface as runtime exceptions; they are wrapped so callers only deal
            // with IOException, with the path in the message.
            xfbin = Xfbin.parse(bytes);
        } catch (RuntimeException e) {
            throw new java.io.IOException(path + ": " + e, e);
        }
        // The code is lower-cased so that clump, pose and texture names built from it match the
        // lower-case file names; the source is passed on so pose files and other characters'
        // textures can be read.
        return bake(xfbin, code.toLowerCase(Locale.ROOT), options, progress, src);
    }

    /** Bake from an already parsed file. */
    public static CharacterData bake(Xfbin xfbin, String code, Options options, Progress progress)
            throws java.io.IOException {
        // With no source, pose visibility and texture borrowing are skipped, because both read
        // other files through src.
        return bake(xfbin, code, options, progress, null);
    }

    private static CharacterData bake(Xfbin xfbin, String code, Options options, Progress progress,
            AssetSource src) throws java.io.IOException {
        if (options == null) options = new Options();
        // src is not a constructor argument and is set right after; it may be null.
        Baking baking = new Baking(xfbin, code, options, progress);
        baking.src = src;
        try {
            // Any runtime exception from any stage is wrapped with the code, so callers see a
            // single checked failure type.
            return baking.run();
        } catch (RuntimeException e) {
            throw new java.io.IOException(code + ": " + e, e);
        }
    }

    /**
     * Euler angles (degrees) to a quaternion (x, y, z, w) written at {@code out[at]}.
     */
    public static void eulerToQuat(float rx, float ry, float rz, float[] out, int at) {
        // Half angles in radians. The products below equal the Hamilton product qx·qy·qz of the
        // three single-axis quaternions; e.g. rx = 90, ry = rz = 0 gives (0.7071, 0, 0, 0.7071).
        double hx = Math.toRadians(rx) * 0.5, hy = Math.toRadians(ry) * 0.5, hz = Math.toRadians(rz) * 0.5;
        double cx = Math.cos(hx), sx = Math.sin(hx), cy = Math.cos(hy), sy = Math.sin(hy),
                cz = Math.cos(hz), sz = Math.sin(hz);
        double cxcy = cx * cy, sxsy = sx * sy, sxcy = sx * cy, cxsy = cx * sy;
        out[at] = (float) (sxcy * cz + cxsy * sz);
        out[at + 1] = (float) (cxsy * cz - sxcy * sz);
        out[at + 2] = (float) (cxcy * sz + sxsy * cz);
        out[at + 3] = (float) (cxcy * cz - sxsy * sz);
    }

    /** Centimetres (the game's unit) to metres (the stage's unit). */
    public static final float UNIT = 0.01f;

    /* ===================================================================== assembly */

    private static final class Baking {

        final Xfbin xfbin;
        final String code;
        final Options options;
        final Progress progress;
        /** The game folder, when known; supplies textures from other characters' files. */
        AssetSource src;
        /**
         * Filled stage by stage and returned by run.
         */
        final CharacterData result = new CharacterData();

        /**
         * Meshes in creation order; meshJoint holds one entry per mesh at the same index, so any
         * removal must touch both lists.
         */
        final List<MeshData> meshes = new ArrayList<>();
        final List<MaterialData> materials = new ArrayList<>();
        /**
         * Maps the key string built in material() to an index into materials, so meshes with the
         * same setup share one MaterialData.
         */
        final Map<String, Integer> materialIndex = new HashMap<>();
        final List<TextureData> textures = new ArrayList<>();
        /**
         * Maps a texture ref index to its slot, caching -1 for refs that cannot be used, so each
         * ref is resolved and parsed only once.
         */
        final Map<Integer, Integer> textureIndex = new HashMap<>();

        /**
         * Models parsed so far, keyed by ref index; hiddenByDefault and addModel both ask for the
         * same model, and the cache keeps it from being parsed twice.
         */
        final Map<Integer, Nucc.Model> parsed = new HashMap<>();
        /**
         * Body clump parsed by pickClump; every later stage reads its coords, parents, models and
         * groups.
         */
        Nucc.Clump clump;
        /** Coord index to bone index. */
        int[] boneOfCoord;
        /** Bind-pose world matrix per bone, 16 floats each. */
        float[] bindWorld;
        /** Joint that owns each mesh, by order; drives the pose's visibility rules. */
        final List<String> meshJoint = new ArrayList<>();
        /** Texture chunks that survived selection, index parallel to {@link #textures}. */
        final List<Xfbin.Chunk> textureChunks = new ArrayList<>();
        /**
         * Other characters' files by four-letter code; a null value records a file that could not
         * be read, so it is not tried again.
         */
        final Map<String, Xfbin> borrowedFiles = new HashMap<>();
        /** The character's own clump chunk; models bound to a different clump carry their own coord list. */
        Xfbin.Chunk clumpChunk;

        Baking(Xfbin xfbin, String code, Options options, Progress progress) {
            this.xfbin = xfbin;
            this.code = code;
            this.options = options;
            this.progress = progress;
        }

        void step(String name, float fraction) {
            // Progress is optional; every stage reports through here.
            if (progress != null) progress.step(name, fraction);
        }

        CharacterData run() throws java.io.IOException {
            // Stages must keep this order: the skeleton needs the clump, models need boneOfCoord
            // and bindWorld, visibility and dropHidden need meshJoint, decodeTextures needs the
            // textureChunks that material() fills, and stage reads result.materials.
            result.code = code;
            result.model = code + "bod1";
            pickClump();
            step("skeleton", 0.2f);
            skeleton();
            step("meshes", 0.3f);
            models();
            if (src != null && options.poseVisibility) poseVisibility();
            if (!options.hiddenPieces) dropHidden();
            step("textures", 0.6f);
            decodeTextures();
            step("springs", 0.92f);
            springs();
            // Lists become arrays only after every stage that adds or removes entries has run.
            result.meshes = meshes.toArray(new MeshData[0]);
            result.materials = materials.toArray(new MaterialData[0]);
            result.textures = textures.toArray(new TextureData[0]);
            // alphaTests reads result.materials and result.textures, so it has to run after the
            // copies above.
            alphaTests();
            // No clips are baked here.
            result.clips = new Clip[0];
            // Reads only the result arrays, so it comes after everything else.
            stage();
            step("done", 1f);
            return result;
        }

        /* --------------------------------------------------------------- clump & bones */

        void pickClump() throws java.io.IOException {
            // Tries the exact name <code>bod1 first.
            Xfbin.Chunk chunk = xfbin.find("nuccChunkClump", code + "bod1");
            if (chunk == null) {
                // Prefer clumps whose name ends with bod1, then the one with the most coords.
                int bestScore = -1;
                for (Xfbin.Chunk c : xfbin.all("nuccChunkClump")) {
                    // Coord count is read as an unsigned 16-bit value at byte offset 4 of the
                    // chunk data; chunks shorter than 6 bytes score 0.
                    int coords = c.data.limit() >= 6 ? c.data.getShort(4) & 0xffff : 0;
                    // The 100000 bonus makes any clump ending in bod1 beat any other, whatever its
                    // coord count; e.g. an unrelated clump with 300 coords scores 300, while a
                    // bod1 clump with 50 scores 100050.
                    int score = coords + (c.name.toLowerCase(Locale.ROOT).endsWith("bod1") ? 100000 : 0);
                    if (score > bestScore) {
                        bestScore = score;
                        chunk = c;
                    }
                }
            }
            // Even a fallback pick must end in bod1, so a file whose clumps all have other names
            // fails with NotACharacterException.
            if (chunk == null || !chunk.name.toLowerCase(Locale.ROOT).endsWith("bod1")) {
                throw new NotACharacterException(code + "bod1.xfbin has no character model (no clump named ...bod1)");
            }
            // Kept so later stages can use its page to resolve coord refs and compare its ref
            // index with the clumps that models and dynamics point at.
            clumpChunk = chunk;
            clump = Nucc.Clump.parse(chunk);
        }

        void skeleton() throws java.io.IOException {
            int n = clump.coords.length;
            // Order coords so every parent comes before its children. A coord whose parent is out
            // of range or itself counts as a root; coords left over (cycles) follow in file order.
            int[] order = new int[n];
            boolean[] done = new boolean[n];
            int placed = 0;
            // Each pass places every coord whose parent is already placed; a pass that places
            // nothing means the rest form a cycle. E.g. parents [2, -1, 1] place coords 1 and 2 in
            // the first pass and coord 0 in the second, giving order [1, 2, 0].
            for (int pass = 0; pass < n && placed < n; pass++) {
                boolean progressed = false;
                for (int i = 0; i < n; i++) {
                    if (done[i]) continue;
                    int p = clump.coordParents[i];
                    boolean ready = p < 0 || p >= n || p == i || done[p];
                    if (ready) {
                        done[i] = true;
                        order[placed++] = i;
                        progressed = true;
                    }
                }
                if (!progressed) break;
            }
            // Coords caught in cycles are appended in file order, so every coord still gets
            // exactly one bone.
            for (int i = 0; i < n; i++) if (!done[i]) order[placed++] = i;

            boneOfCoord = new int[n];
            // boneOfCoord inverts order, mapping file coord index to bone index; order [1, 2, 0]
            // gives boneOfCoord [2, 0, 1].
            for (int b = 0; b < n; b++) boneOfCoord[order[b]] = b;

            result.bones = new Bone[n];
            Xfbin.Page page = clumpChunk.page;
            for (int b = 0; b < n; b++) {
                int ci = order[b];
                Bone bone = new Bone();
                Xfbin.Ref coordRef = page.ref(clump.coords[ci]);
                Xfbin.Chunk coordChunk = page.chunk(clump.coords[ci]);
                // A coord with no name ref gets a generated name from its file index.
                bone.name = coordRef != null ? coordRef.name : "coord" + ci;
                int parentCoord = clump.coordParents[ci];
                // A parent that is not placed before the bone makes it a root.
                int parent = (parentCoord >= 0 && parentCoord < n && parentCoord != ci)
                        ? boneOfCoord[parentCoord] : -1;
                // Coords appended from a cycle can have a parent placed later; cutting those links
                // keeps every bone's parent index lower than its own.
                if (parent >= b) parent = -1;
                bone.parent = parent;
                float[] local = bone.bindLocal;
                // Sets the quaternion w (index 6) and scale (7..9) to identity first; slots 0..5
                // keep what bindLocal already holds when there is no coord chunk.
                local[6] = 1;
                local[9] = local[8] = local[7] = 1;
                if (coordChunk != null && coordChunk.type.equals("nuccChunkCoord")) {
                    Nucc.Coord coord = Nucc.Coord.parse(coordChunk);
                    local[0] = coord.position[0];
                    local[1] = coord.position[1];
                    local[2] = coord.position[2];
                    // Layout of bindLocal here: translation 0..2, quaternion x, y, z, w at 3..6,
                    // scale at 7..9.
                    eulerToQuat(coord.rotation[0], coord.rotation[1], coord.rotation[2], local, 3);
                    local[7] = coord.scale[0];
                    local[8] = coord.scale[1];
                    local[9] = coord.scale[2];
                    // Non-finite components are reset: translation and quaternion xyz to 0, w to
                    // 1, scale to 1.
                    for (int c = 0; c < 10; c++) {
                        if (Float.isNaN(local[c]) || Float.isInfinite(local[c]))
                            local[c] = c == 6 ? 1 : (c < 7 ? 0 : 1);
                    }
                }
                result.bones[b] = bone;
            }

            // The bind frame built from the bones is expanded into one 16-float world matrix per
            // bone in bindWorld.
            float[] chosenFrame = Pose.bind(result);
            bindWorld = new float[n * 16];
            Pose.worldMatrices(result, chosenFrame, bindWorld);
            for (int b = 0; b < n; b++) {
                // When invert fails (a singular matrix, such as one with a zero scale), the
                // inverse bind only undoes the bone's world translation, taken from slots 12..14.
                if (!Pose.invert(bindWorld, b * 16, result.bones[b].inverseBind, 0)) {
                    // Degenerate scale: fall back to a pure translation bind.
                    float[] inv = result.bones[b].inverseBind;
                    Arrays.fill(inv, 0f);
                    inv[0] = inv[5] = inv[10] = inv[15] = 1f;
                    inv[12] = -bindWorld[b * 16 + 12];
                    inv[13] = -bindWorld[b * 16 + 13];
                    inv[14] = -bindWorld[b * 16 + 14];
                }
            }
            // Flag bones at or below a face bone (...face0 / ...face), except hair bones.
            for (int b = 0; b < placed; b++) {
                String name = result.bones[b].name.toLowerCase(Locale.ROOT);
                for (int a = b; a >= 0; a = result.bones[a].parent) {
                    String an = result.bones[a].name.toLowerCase(Locale.ROOT);
                    if (an.contains(" face0") || an.endsWith(" face")) {
                        if (!name.contains("hair") && !name.contains("kami")) result.bones[b].flags |= 1;
                        break;
                    }
                }
            }
        }

        /* --------------------------------------------------------------- models & meshes */

        /** Parses a model chunk once, cached by its ref index; null when the ref is not a model. */
        Nucc.Model model(Xfbin.Page page, int r) throws java.io.IOException {
            // A missing ref or a chunk of another type returns null; nulls are not cached, so
            // those refs are looked up again on the next call.
            Xfbin.Ref ref = page.ref(r);
            if (ref == null) return null;
            Nucc.Model m = parsed.get(ref.index);
            if (m == null) {
                // The ref is resolved across the whole file, not only the clump's page.
                Xfbin.Chunk mc = xfbin.chunk(ref);
                if (mc == null || !mc.type.equals("nuccChunkModel")) return null;
                m = Nucc.Model.parse(mc);
                parsed.put(ref.index, m);
            }
            return m;
        }

        void models() throws java.io.IOException {
            Xfbin.Page cp = clumpChunk.page;
            // The LOD group is the one with the smallest positive finite distance.
            int[] group0 = null;
            float bestDistance = Float.MAX_VALUE;
            for (Nucc.Clump.ModelGroup g : clump.groups) {
                if (g.distance > 0 && g.distance < 1e30f && g.distance < bestDistance
                        && g.models.length == clump.models.length) {
                    bestDistance = g.distance;
                    group0 = g.models;
                }
            }
            // Models listed in groups with an infinite distance.
            java.util.Set<Integer> farRefs = new java.util.HashSet<>();
            for (Nucc.Clump.ModelGroup g : clump.groups) {
                if (g.distance < 1e30f) continue;
                for (int r : g.models) {
                    Xfbin.Ref ref = cp.ref(r);
                    if (ref != null) farRefs.add(ref.index);
                }
            }
            // Whether any base model also appears in such a group.
            boolean musclePair = false;
            for (int r : clump.models) {
                Xfbin.Ref ref = cp.ref(r);
                if (ref != null && farRefs.contains(ref.index)) musclePair = true;
            }
            int modelCount = clump.models.length;
            for (int mi = 0; mi < clump.models.length; mi++) {
                int r0 = clump.models[mi];
                // Without a paired group, each model stands as its own LOD1, so twin stays false.
                int r1 = group0 != null ? group0[mi] : r0;
                boolean twin = group0 != null && r1 != r0;
                // Hidden state is decided on the base model and applied to both of its LODs.
                boolean farAll = hiddenByDefault(cp, r0, cp.ref(r0), musclePair, farRefs);
                // The base model is kept when LOD0 is wanted, and always when it has no separate
                // LOD1, so turning off lod0 never drops a model that has no replacement. lodTwin
                // marks base meshes whose LOD1 copy is also kept.
                if (options.lod0 || !twin) addModel(cp, r0, 0, !farAll, twin && options.lod1);
                // A negative ref in the group never produces a LOD1 copy.
                if (options.lod1 && twin && r1 >= 0) addModel(cp, r1, 1, !farAll, false);
                // Reports progress from 0.3 to 0.6 across the models.
                step("meshes", 0.3f + 0.3f * (mi + 1) / modelCount);
            }
        }

        /**
         * A model starts hidden when it is a stretch piece, or when the clump has models in
         * infinite-distance groups, this model is not one of them, and one of its polys blends.
         */
        boolean hiddenByDefault(Xfbin.Page cp, int m, Xfbin.Ref mRef, boolean musclePair,
                java.util.Set<Integer> farRefs) throws java.io.IOException {
            // A missing ref or a non-model chunk counts as visible.
            if (mRef == null) return false;
            Nucc.Model model = model(cp, m);
            if (model == null) return false;
            if (stretchPiece(model)) return true;
            // Only the first material of each poly is tested, and one blended poly is enough to
            // hide the whole model.
            if (musclePair && !farRefs.contains(mRef.index)) {
                for (Nud.Group grp : model.nud.groups) {
                    for (Nud.Poly poly : grp.polys) {
                        if (poly.materials.isEmpty()) continue;
                        if (blendOf(poly.materials.get(0)) != 0) return true;
                    }
                }
            }
            return false;
        }

        /**
         * True when the piece is skinned to two or more bones that all sit at nearly the same
         * bind position.
         */
        boolean stretchPiece(Nucc.Model model) {
            Set<Integer> used = new HashSet<>();
            for (Nud.Group grp : model.nud.groups) {
                for (Nud.Poly poly : grp.polys) {
                    // A single unskinned poly means the model is not a stretch piece.
                    if (poly.boneIds == null) return false;
                    for (int k = 0; k < poly.boneIds.length; k++) {
                        // Bone ids here are the model's coord indices, and only influences with
                        // positive weight count.
                        if (poly.weights[k] > 0) used.add(poly.boneIds[k]);
                    }
                }
            }
            // Fewer than two distinct bones can never count as a stretch piece.
            if (used.size() < 2) return false;
            float px = 0, py = 0, pz = 0;
            boolean first = true;
            for (int id : used) {
                // An id outside the character's coords makes the test fail.
                if (id < 0 || id >= boneOfCoord.length) return false;
                int o = boneOfCoord[id] * 16;
                // Compares each bone's bind world translation with the first one by Manhattan
                // distance in game units; a gap above 0.05 rejects. E.g. offsets of 0.02 on each
                // axis sum to 0.06 and reject.
                if (first) { px = bindWorld[o + 12]; py = bindWorld[o + 13]; pz = bindWorld[o + 14]; first = false; }
                else if (Math.abs(bindWorld[o + 12] - px) + Math.abs(bindWorld[o + 13] - py)
                        + Math.abs(bindWorld[o + 14] - pz) > 0.05f) return false;
            }
            return true;
        }

        static int blendOf(Nud.Material mat) {
            // Returns 2 when the low four bits of destFactor are 2, 0 when they are 0 and
            // sourceFactor is not 5, and 1 otherwise; e.g. destFactor 0x12 gives 2. Callers treat
            // 0 as opaque, and kindOf treats 2 as effect.
            int dst = mat.destFactor & 0xf;
            if (dst == 2) return 2;
            if (dst == 0 && mat.sourceFactor != 5) return 0;
            return 1;
        }

        void addModel(Xfbin.Page cp, int r, int lod, boolean alwaysVisible, boolean twinLod) throws java.io.IOException {
            Xfbin.Ref mRef = cp.ref(r);
            Nucc.Model model = model(cp, r);
            if (model == null) return;
            // Resolve the model's own coord indices: a model can be bound to a different clump than
            // the character's.
            Xfbin.Chunk mChunk = xfbin.chunk(mRef);
            Xfbin.Page mPage = mChunk.page;
            int[] boneMap = boneOfCoord;
            Xfbin.Ref ownClump = mPage.ref(model.clump);
            if (ownClump != null && clumpChunk.ref != null
                    && ownClump.index != clumpChunk.ref.index) boneMap = foreignBones(mPage, model.clump);
            // The mesh bone is mapped to a bone index, or -1 when it is unset or outside the map.
            int meshBone = model.meshBone >= 0 && boneMap != null && model.meshBone < boneMap.length
                    ? boneMap[model.meshBone] : -1;
            // This joint name is what pose visibility matches; a model without a mesh bone uses
            // its own ref name.
            String mJoint = meshBone >= 0 ? result.bones[meshBone].name : mRef.name;
            int polyIndex = 0;
            int partIndex = 0;
            for (Nud.Group grp : model.nud.groups) {
                for (Nud.Poly poly : grp.polys) {
                    // The model's material ref list is indexed by poly, in group order.
                    int matRef = polyIndex < model.materials.length ? model.materials[polyIndex] : -1;
                    polyIndex++;
                    // Polys with three or fewer vertices or indices are skipped, so a single
                    // triangle never becomes a mesh.
                    if (poly.vertexCount <= 3 || poly.indices.length <= 3) continue;
                    MeshData mesh = new MeshData();
                    mesh.model = mRef.name;
                    // partIndex counts only kept polys, so names run <model>#0, #1, ... without
                    // gaps.
                    mesh.name = mRef.name + "#" + (partIndex++);
                    mesh.lod = lod;
                    mesh.lodTwin = twinLod;
                    mesh.visible = alwaysVisible;
                    mesh.vertexCount = poly.vertexCount;
                    // Vertex arrays are taken from the poly without copying; fixNormals later
                    // cleans positions, UVs and normals in place.
                    mesh.positions = poly.positions;
                    mesh.normals = poly.normals;
                    // Every mesh has uv0; missing UVs become zeros, two floats per vertex.
                    mesh.uv0 = poly.uv0 != null ? poly.uv0 : new float[poly.vertexCount * 2];
                    mesh.uv1 = poly.uv1;
                    mesh.colors = poly.colors;
                    mesh.indices = poly.indices;
                    // Skinned polys need both bone ids and a remap; everything else is rigidly
                    // attached to one bone.
                    if (poly.boneIds != null && boneMap != null) {
                        skin(mesh, poly, boneMap);
                    } else {
                        // Rigid meshes without a mesh bone attach to bone 0.
                        mesh.attachBone = meshBone >= 0 ? meshBone : 0;
                        // Rigid pieces are authored in their mesh bone's frame; move them to model space.
                        if (meshBone >= 0) toModelSpace(mesh, meshBone);
                    }
                    // Runs after toModelSpace, so transformed normals are renormalized and holes
                    // in them are rebuilt.
                    fixNormals(mesh);
                    // material() may swap uv0 for an offset and scaled copy, and it runs after
                    // fixNormals has cleared non-finite UVs.
                    mesh.material = material(mPage, matRef, model, poly, mRef.name, mesh);
                    meshes.add(mesh);
                    // Keeps meshJoint parallel to meshes.
                    meshJoint.add(mJoint);
                }
            }
        }

        /**
         * Applies the mesh visibility of the first usable pose animation: the character-select
         * pose, then the bod1i and bod1c files.
         */
        void poseVisibility() {
            // Each rule pairs a file path with the animation chunk name to look for in it; the
            // rules are tried in this order.
            String[][] charsel = {
                    {"data/ui/max/crsel/c/" + code + "charsel.xfbin", code + "charsel00"},
                    {"data/spc/" + code + "bod1i.xfbin", code + "nut0"},
                    {"data/spc/" + code + "bod1c.xfbin", code + "nut0"}};
            for (String[] rule : charsel) {
                try {
                    byte[] bytes = src.read(rule[0]);
                    // A missing or non-xfbin file moves on to the next rule.
                    if (bytes == null || !Xfbin.isXfbin(bytes)) continue;
                    AnmNodes nodes = null;
                    for (Xfbin.Chunk c : Xfbin.parse(bytes).all("nuccChunkAnm")) {
                        if (c.name.equalsIgnoreCase(rule[1])) {
                            // Animation nodes are read relative to the body clump's name.
                            nodes = AnmNodes.read(c, clumpChunk.name);
                            break;
                        }
                    }
                    if (nodes == null || nodes.joints.isEmpty()) continue;
                    int n = meshes.size();
                    boolean[] show = new boolean[n];
                    int shown = 0;
                    for (int i = 0; i < n; i++) {
                        // A mesh is shown when the pose shows its joint, by the name stored in
                        // meshJoint.
                        show[i] = nodes.shows(meshJoint.get(i));
                        if (show[i]) shown++;
                    }
                    // A pose that shows only a few meshes is not applied.
                    if (shown * 2 < n && shown < 4) continue;
                    for (int i = 0; i < n; i++) {
                        meshes.get(i).visible = show[i];
                    }
                    step("visibility " + rule[1], 0.6f);
                    // The first rule that applies wins; later rules are not read.
                    return;
                } catch (java.io.IOException | RuntimeException e) {
                    // An unreadable pose file is skipped.
                }
            }
        }

        /** Drop the meshes that are not visible. */
        void dropHidden() {
            // Walks backward so a removal does not shift entries still to be visited, and both
            // lists drop the same index to stay parallel.
            for (int i = meshes.size() - 1; i >= 0; i--) {
                if (!meshes.get(i).visible) {
                    meshes.remove(i);
                    meshJoint.remove(i);
                }
            }
        }

        /** Coord-index remap for a model bound to a clump other than the character's own. */
        int[] foreignBones(Xfbin.Page page, int clumpRef) throws java.io.IOException {
            Xfbin.Chunk c = page.chunk(clumpRef);
            // Falls back to the character's own remap when the ref is not a clump.
            if (c == null || !c.type.equals("nuccChunkClump")) return boneOfCoord;
            Nucc.Clump oc = Nucc.Clump.parse(c);
            int[] map = new int[oc.coords.length];
            for (int i = 0; i < map.length; i++) {
                Xfbin.Ref r = c.page.ref(oc.coords[i]);
                // Coords are matched to the character's bones by name; names that are missing or
                // not found map to bone 0.
                int bone = r == null ? -1 : result.boneIndex(r.name);
                map[i] = bone >= 0 ? bone : 0;
            }
            return map;
        }

        /**
         * Copies four influences per vertex, dropping invalid ones, and normalizes the weights; a
         * vertex without a usable weight goes fully to its first bone.
         */
        void skin(MeshData mesh, Nud.Poly poly, int[] ids) {
            int vertexCount = poly.vertexCount;
            mesh.boneIndices = new short[vertexCount * 4];
            mesh.boneWeights = new float[vertexCount * 4];
            for (int v = 0; v < vertexCount; v++) {
                float total = 0;
                for (int k = 0; k < 4; k++) {
                    int seated = v * 4 + k;
                    float weight = poly.weights[seated];
                    int boneId = poly.boneIds[seated];
                    // A weight that is not positive (NaN included, through the negated comparison)
                    // or infinite, or one whose id is out of range, is zeroed.
                    if (!(weight > 0) || Float.isInfinite(weight) || boneId < 0 || boneId >= ids.length)
                        weight = 0;
                    mesh.boneWeights[seated] = weight;
                    // Slots with zero weight point at bone 0.
                    mesh.boneIndices[seated] = (short) (weight > 0 ? ids[boneId] : 0);
                    total += weight;
                }
                // Normalizes the weights to sum to 1; e.g. 0.6, 0.6, 0, 0 become 0.5, 0.5, 0, 0.
                if (total > 1e-6f) {
                    for (int k = 0; k < 4; k++) mesh.boneWeights[v * 4 + k] /= total;
                } else {
                    // With no usable weight, the vertex binds fully to its first slot's bone, or
                    // to bone 0 when that id is out of range; the other slots stay at weight 0.
                    int boneId = poly.boneIds[v * 4];
                    mesh.boneIndices[v * 4] = (short) (boneId >= 0 && boneId < ids.length ? ids[boneId] : 0);
                    mesh.boneWeights[v * 4] = 1f;
                }
            }
        }

        /** Move a rigid piece's positions and normals by the bone's bind world matrix (no-op if identity). */
        void toModelSpace(MeshData mesh, int bone) {
            int o = bone * 16;
            float[] bw = bindWorld;
            boolean identity = true;
            for (int k = 0; k < 16; k++) {
                // k % 5 == 0 picks offsets 0, 5, 10 and 15, the diagonal of the 4x4; any entry
                // more than 1e-4 away from identity triggers the transform.
                boolean diagonal = (k % 5) == 0;
                float expect = diagonal ? 1f : 0f;
                if (Math.abs(bw[o + k] - expect) > 1e-4f) { identity = false; break; }
            }
            if (identity) return;
            // Works on copies, so the poly's own arrays keep their authored values.
            float[] pos = mesh.positions.clone();
            float[] nor = mesh.normals == null ? null : mesh.normals.clone();
            for (int v = 0; v < mesh.vertexCount; v++) {
                int i = 3 * v;
                float x = pos[i], y = pos[i + 1], z = pos[i + 2];
                // The matrix is column-major: column j sits at offsets 4j..4j+2, and the
                // translation at 12..14.
                pos[i]     = x * bw[o]     + y * bw[o + 4] + z * bw[o + 8]  + bw[o + 12];
                pos[i + 1] = x * bw[o + 1] + y * bw[o + 5] + z * bw[o + 9]  + bw[o + 13];
                pos[i + 2] = x * bw[o + 2] + y * bw[o + 6] + z * bw[o + 10] + bw[o + 14];
                if (nor != null) {
                    float nx = nor[i], ny = nor[i + 1], nz = nor[i + 2];
                    // Normals use only the 3x3 part, with no translation, and are not renormalized
                    // here; fixNormals does that next.
                    nor[i]     = nx * bw[o]     + ny * bw[o + 4] + nz * bw[o + 8];
                    nor[i + 1] = nx * bw[o + 1] + ny * bw[o + 5] + nz * bw[o + 9];
                    nor[i + 2] = nx * bw[o + 2] + ny * bw[o + 6] + nz * bw[o + 10];
                }
            }
            mesh.positions = pos;
            mesh.normals = nor;
        }

        /** Clean non-finite positions and UVs, and rebuild missing or zero-length normals. */
        void fixNormals(MeshData mesh) {
            int vertexCount = mesh.vertexCount;
            float[] pos = mesh.positions;
            // Non-finite positions and UVs become 0 before any normal is rebuilt from them.
            for (int i = 0; i < pos.length; i++) if (Float.isNaN(pos[i]) || Float.isInfinite(pos[i])) pos[i] = 0f;
            for (int i = 0; i < mesh.uv0.length; i++) if (Float.isNaN(mesh.uv0[i]) || Float.isInfinite(mesh.uv0[i])) mesh.uv0[i] = 0f;
            if (mesh.uv1 != null) {
                for (int i = 0; i < mesh.uv1.length; i++) if (Float.isNaN(mesh.uv1[i]) || Float.isInfinite(mesh.uv1[i])) mesh.uv1[i] = 0f;
            }

            // Missing normals start as zeros, which the checks below treat as degenerate.
            if (mesh.normals == null) mesh.normals = new float[vertexCount * 3];
            float[] geometric = null;
            boolean degenerate = false;
            // One bad normal is enough to compute face normals for the whole mesh; the scan stops
            // at the first.
            for (int v = 0; v < vertexCount && !degenerate; v++) {
                float nx = mesh.normals[3 * v], ny = mesh.normals[3 * v + 1], nz = mesh.normals[3 * v + 2];
                float len2 = nx * nx + ny * ny + nz * nz;
                // The negated comparison also catches NaN lengths.
                if (!(len2 > 1e-12f) || Float.isInfinite(len2)) degenerate = true;
            }
            if (degenerate) {
                // Surface normals from the triangle list.
                geometric = new float[vertexCount * 3];
                int[] ix = mesh.indices;
                // Raw cross products are summed into each corner, so larger triangles weigh more
                // in the vertex normal.
                for (int t = 0; t + 2 < ix.length; t += 3) {
                    int a = ix[t] * 3, b = ix[t + 1] * 3, c = ix[t + 2] * 3;
                    float ux = pos[b] - pos[a], uy = pos[b + 1] - pos[a + 1], uz = pos[b + 2] - pos[a + 2];
                    float vx = pos[c] - pos[a], vy = pos[c + 1] - pos[a + 1], vz = pos[c + 2] - pos[a + 2];
                    float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
                    geometric[a] += cx; geometric[a + 1] += cy; geometric[a + 2] += cz;
                    geometric[b] += cx; geometric[b + 1] += cy; geometric[b + 2] += cz;
                    geometric[c] += cx; geometric[c + 1] += cy; geometric[c + 2] += cz;
                }
            }
            for (int v = 0; v < vertexCount; v++) {
                float nx = mesh.normals[3 * v], ny = mesh.normals[3 * v + 1], nz = mesh.normals[3 * v + 2];
                float len2 = nx * nx + ny * ny + nz * nz;
                // Only bad normals are replaced; good ones are just renormalized. When the face
                // normal is also near zero, +Z is used.
                if (!(len2 > 1e-12f) || Float.isInfinite(len2)) {
                    if (geometric != null) { nx = geometric[3 * v]; ny = geometric[3 * v + 1]; nz = geometric[3 * v + 2]; len2 = nx * nx + ny * ny + nz * nz; }
                    if (!(len2 > 1e-20f) || Float.isInfinite(len2)) { nx = 0; ny = 0; nz = 1; len2 = 1; }
                }
                // Normalizes to unit length; e.g. (0, 0, 2) becomes (0, 0, 1).
                float inv = (float) (1.0 / Math.sqrt(len2));
                mesh.normals[3 * v] = nx * inv;
                mesh.normals[3 * v + 1] = ny * inv;
                mesh.normals[3 * v + 2] = nz * inv;
            }
        }

        /* --------------------------------------------------------------- materials */

        int material(Xfbin.Page cp, int matRef, Nucc.Model model, Nud.Poly poly, String modelName,
                MeshData mesh) throws java.io.IOException {
            Xfbin.Ref matNameRef = matRef >= 0 ? cp.ref(matRef) : null;
            Xfbin.Chunk matChunk = matNameRef == null ? null : xfbin.chunk(matNameRef);
            // A ref that is missing or resolves to another chunk type leaves nm null, so no
            // textures or params are attached.
            Nucc.Material nm = matChunk != null && matChunk.type.equals("nuccChunkMaterial")
                    ? Nucc.Material.parse(matChunk) : null;
            // The poly's first NUD material decides blend, alpha test and culling.
            Nud.Material nudMat = poly.materials.isEmpty() ? null : poly.materials.get(0);
            boolean hasOutline = false;
            // Any NUD material with cull mode 0x404 marks the poly as having an outline.
            for (Nud.Material m : poly.materials) if (m.cullMode == 0x404) hasOutline = true;
            int blend = 0;
            boolean alphaTest = false;
            float alphaRef = 0.5f;
            boolean doubleSided = false;
            if (nudMat != null) {
                blend = blendOf(nudMat);
                alphaTest = nudMat.alphaTest != 0;
                // refAlpha runs from 0 to 255; e.g. 128 gives about 0.502, while zero keeps the
                // 0.5 default.
                if (alphaTest && nudMat.refAlpha > 0) alphaRef = Math.min(1f, nudMat.refAlpha / 255f);
                // Cull mode 0 is treated as no culling, so the material is double-sided.
                doubleSided = nudMat.cullMode == 0;
            }
            String materialName = matNameRef != null ? matNameRef.name : modelName;
            int kind = kindOf(materialName, modelName, nudMat, blend);
            // Meshes share a MaterialData only when material ref, blend, alpha test, sidedness,
            // outline, rigging bit 4 and kind all match; e.g. -1/0/false/false/false/0/2 for an
            // unnamed opaque wear material.
            String key = (matNameRef != null ? matNameRef.index : -1) + "/" + blend + "/" + alphaTest + "/"
                    + doubleSided + "/" + hasOutline + "/" + (model.riggingFlag & 4) + "/" + kind;
            // With format bit 0 set, the first four material floats are a UV offset and scale.
            if (nm != null && (nm.format & 1) != 0 && nm.floats.length >= 4) {
                float du = nm.floats[0], dv = nm.floats[1], su = nm.floats[2], sv = nm.floats[3];
                // The UV transform is applied per mesh before the cache lookup, so a reused
                // material still moves this mesh's UVs; offset 0, 0 with scale 1, 1 skips the
                // copy. E.g. offset (0.5, 0) and scale (0.5, 1) take u = 0.2 to 0.6.
                if (du != 0 || dv != 0 || su != 1 || sv != 1) {
                    float[] uv = mesh.uv0.clone();
                    for (int k = 0; k < uv.length; k += 2) {
                        uv[k] = uv[k] * su + du;
                        uv[k + 1] = uv[k + 1] * sv + dv;
                    }
                    mesh.uv0 = uv;
                }
            }
            Integer existing = materialIndex.get(key);
            if (existing != null) return existing;

            MaterialData material = new MaterialData();
            material.name = materialName;
            material.blend = blend;
            material.alphaTest = alphaTest;
            material.alphaRef = alphaRef;
            material.doubleSided = doubleSided;
            // An outline needs rigging bit 4, a poly with an outline material and an opaque blend.
            material.outline = (model.riggingFlag & 0x4) != 0 && hasOutline && blend == 0;
            if (nm != null) {
                java.util.List<Integer> slots = new java.util.ArrayList<>();
                if (!nm.groups.isEmpty()) {
                    // Only the first texture group is read; unusable textures (-1) are skipped, so
                    // the slots stay compact.
                    for (int textureRef : nm.groups.get(0).textures) {
                        int textureIndex = texture(matChunk.page, textureRef);
                        if (textureIndex >= 0) slots.add(textureIndex);
                    }
                }
                if (!slots.isEmpty()) material.diffuse = slots.get(0);
                // The second texture is set only when it differs from the diffuse.
                if (slots.size() > 1 && !slots.get(1).equals(slots.get(0))) material.second = slots.get(1);
                // Shader parameters: [field02 / 255, field04, format, material floats, NUD flags, src, dst].
                float[] params = new float[3 + nm.floats.length + 3];
                params[0] = nm.field02 / 255f;
                params[1] = nm.field04;
                params[2] = nm.format;
                System.arraycopy(nm.floats, 0, params, 3, nm.floats.length);
                if (nudMat != null) {
                    params[3 + nm.floats.length] = nudMat.flags;
                    params[3 + nm.floats.length + 1] = nudMat.sourceFactor;
                    params[3 + nm.floats.length + 2] = nudMat.destFactor;
                }
                material.params = params;
            }
            if (nudMat != null) {
                // The shader id is the flags written as eight lower-case hex digits, e.g. 0xF000
                // becomes 0000f000.
                material.shader = String.format("%08x", nudMat.flags);
            }
            material.kind = kind;
            materials.add(material);
            // The new index is cached under the key so that later matching meshes reuse it.
            materialIndex.put(key, materials.size() - 1);
            return materials.size() - 1;
        }

        /**
         * Any NUD shader id (low 16 bits of the flags) other than 0xF000, 0xF001 and 0xF00A
         * counts as an effect shader.
         */
        static boolean effectShader(Nud.Material nudMat) {
            if (nudMat == null) return false;
            // Only the low 16 bits of the flags form the shader id.
            int id = nudMat.flags & 0xFFFF;
            return id != 0xF00A && id != 0xF000 && id != 0xF001;
        }

        /**
         * Classifies a material from its material name and its model name (the part after the
         * first space): 7 shadow, 6 effect or additive, 4 eye, 5 face, 3 hair, 2 wear, 0 other.
         */
        int kindOf(String materialName, String modelName, Nud.Material nudMat, int blend) {
            String surface = materialName.toLowerCase(Locale.ROOT);
            String model = modelName.toLowerCase(Locale.ROOT);
            // Only the part of the model name after the first space is tested, e.g. "abcd body01"
            // tests "body01".
            int space = model.indexOf(' ');
            if (space >= 0) model = model.substring(space + 1);
            // Checks run in priority order: shadow beats effect, effect beats eye, and so on, so a
            // blended hair piece gets 6, not 3.
            if (surface.contains("shadow") || model.contains("shadow")) return 7;
            if (effectShader(nudMat) || blend == 2) {
                return 6;
            }
            if (model.startsWith("eye") || surface.contains("eye")) return 4;
            if (model.startsWith("kao") || model.startsWith("face")) return 5;
            if (model.startsWith("kami") || model.startsWith("hair") ||
                    model.startsWith("hige") || model.startsWith("mayu")) {
                return 3;
            }
            // Teeth and tongue return 0 before the wear test, so a name such as body_teeth is not
            // classed as wear.
            if (model.contains("teeth") || model.contains("tongue")) return 0;
            if (model.startsWith("body") || model.contains("wear") || model.contains("cloth")
                    || model.startsWith("mant")) {
                return 2;
            }
            return 0;
        }

        int texture(Xfbin.Page cp, int textureRef) {
            Xfbin.Ref ref = cp.ref(textureRef);
            if (ref == null) return -1;
            Integer existing = textureIndex.get(ref.index);
            // Cached results include -1, so a failed ref is not retried.
            if (existing != null) return existing;
            Xfbin.Chunk textureChunk = xfbin.chunk(ref);
            // A texture missing from this file may live in another character's file.
            if (textureChunk == null && ref.type.equals("nuccChunkTexture")) {
                textureChunk = borrowedTexture(ref.name);
            }
            int chosen = -1;
            if (textureChunk != null && textureChunk.type.equals("nuccChunkTexture")
                    && textureChunk.data.limit() > 0x1C) {
                try {
                    // Surfaces are parsed here only to confirm a decodable one exists;
                    // decodeTextures parses them again.
                    List<Nut.Surface> surfaces = Nut.surfaces(textureChunk.data);
                    Nut.Surface best = pickSurface(surfaces);
                    if (best != null) {
                        // The slot is the chunk's position in textureChunks, which decodeTextures
                        // turns into the same position in textures.
                        chosen = textureChunks.size();
                        textureChunks.add(textureChunk);
                    }
                } catch (java.io.IOException ignored) {}
            }
            textureIndex.put(ref.index, chosen);
            return chosen;
        }

        /**
         * A texture reference into another character's file, found by the code its name starts with.
         * Resolved by name and kind in that file alone; null when there is no source to borrow from.
         */
        Xfbin.Chunk borrowedTexture(String name) {
            // Names shorter than five characters, or whose first four letters are this character's
            // own code, are not borrowed.
            if (src == null || name.length() < 5) return null;
            String other = name.substring(0, 4).toLowerCase(Locale.ROOT);
            if (other.equals(code)) return null;
            Xfbin borrowed = borrowedFiles.get(other);
            // containsKey tells a cached failure (a null value) apart from a file that has not
            // been tried yet.
            if (borrowed == null && !borrowedFiles.containsKey(other)) {
                try {
                    byte[] otherBytes = src.read(path(other));
                    if (otherBytes != null && Xfbin.isXfbin(otherBytes))
                        borrowed = Xfbin.parse(otherBytes);
                } catch (java.io.IOException | RuntimeException ignored) {}
                borrowedFiles.put(other, borrowed);
            }
            // Looks up a texture chunk of the same name in the other file.
            return borrowed == null ? null : borrowed.find("nuccChunkTexture", name);
        }

        /* Pick the largest surface in a format we can decode. */
        static Nut.Surface pickSurface(List<Nut.Surface> surfaces) {
            // The largest decodable area wins, with areas compared as long so large sizes cannot
            // overflow int; ties keep the earlier surface, and null means none is usable.
            Nut.Surface best = null;
            for (Nut.Surface surface : surfaces) {
                if (!Nut.known(surface.format)) continue;
                if (surface.width <= 0 || surface.height <= 0) continue;
                if (best == null || (long) surface.width * surface.height > (long) best.width * best.height) best = surface;
            }
            return best;
        }

        void decodeTextures() throws java.io.IOException {
            int count = textureChunks.size();
            for (int i = 0; i < count; i++) {
                Xfbin.Chunk chunk = textureChunks.get(i);
                ByteBuffer data = chunk.data;
                List<Nut.Surface> surfaces = Nut.surfaces(data);
                // best is not null here, because texture() keeps a chunk only after pickSurface
                // found a surface in it.
                Nut.Surface best = pickSurface(surfaces);
                // The decoded image is fitted within maxTextureSize, which is held to at least 1.
                TextureData fit = Nut.reduce(Nut.decode(data, best), best.width, best.height,
                        Math.max(1, options.maxTextureSize));
                fit.name = chunk.name;
                textures.add(fit);
                // Reports progress from 0.6 to 0.92.
                step("textures", 0.6f + 0.32f * (i + 1) / count);
            }
        }

        /**
         * Opaque materials whose diffuse texture has alpha and whose field02 is positive become
         * alpha-tested, with field02 / 255 (capped at 1) as the reference.
         */
        void alphaTests() {
            for (MaterialData material : result.materials) {
                // Skips blended materials, materials without a diffuse texture, and materials that
                // have no params because no material chunk was found.
                if (material.blend != 0 || material.diffuse < 0 || material.params == null) continue;
                if (!result.textures[material.diffuse].hasAlpha) continue;
                // params[0] is field02 / 255, so e.g. field02 = 128 gives an alpha reference of
                // about 0.502.
                if (!(material.params[0] <= 0f)) {
                    material.alphaTest = true;
                    material.alphaRef = Math.min(1f, material.params[0]);
                }
            }
        }

        /**
         * Builds spring chains from the dynamics chunks bound to this body's clump and flags
         * their bones.
         */
        void springs() {
            List<SpringChain> out = new ArrayList<>();
            for (Xfbin.Chunk dyn : xfbin.all("nuccChunkDynamics")) {
                Nucc.Dynamics dynamics;
                // Dynamics chunks that fail to parse are skipped.
                try { dynamics = Nucc.Dynamics.parse(dyn); } catch (java.io.IOException e) { continue; }
                Xfbin.Ref clumpRef = dyn.page.ref(dynamics.clump);
                // Only dynamics bound to the body clump, matched by ref index, are used.
                if (clumpRef == null || clumpChunk.ref == null || clumpRef.index != clumpChunk.ref.index) continue;
                for (Nucc.Dynamics.Chain chain : dynamics.chains) {
                    // chain.coord indexes the body clump's coords directly; a chain that starts
                    // past the end is skipped.
                    if (chain.coord >= boneOfCoord.length) continue;
                    SpringChain springChain = new SpringChain();
                    // Take consecutive coords from the chain's first coord while each one
                    // descends from the first bone.
                    int count = Math.max(1, chain.count);
                    int[] bs = new int[count];
                    int len = 0;
                    for (int i = 0; i < count; i++) {
                        int coord = chain.coord + i;
                        if (coord >= boneOfCoord.length) break;
                        int bone = boneOfCoord[coord];
                        // Later coords must have the first bone among their ancestors; the first
                        // one that does not ends the chain. E.g. coords 10..13 where 13 sits on
                        // another branch give a three-bone chain.
                        if (i > 0) {
                            boolean linked = false;
                            for (int a = result.bones[bone].parent; a >= 0; a = result.bones[a].parent)
                                if (a == bs[0]) { linked = true; break; }
                            if (!linked) break;
                        }
                        bs[len++] = bone;
                        // Flag bit 2 marks bones driven by a spring.
                        result.bones[bone].flags |= 2;
                    }
                    springChain.bones = Arrays.copyOf(bs, len);
                    // floats[2] is used as stiffness, 1 - floats[0] as damping and floats[3] as
                    // gravity, each clamped to 0..1; e.g. floats[0] = 0.8 gives damping 0.2.
                    springChain.stiffness = clamp01(chain.floats[2]);
                    springChain.damping = clamp01(1f - chain.floats[0]);
                    springChain.gravity = clamp01(chain.floats[3]);
                    springChain.radius = 0f;
                    // raw keeps the four floats first, then the shorts converted to float.
                    float[] raw = new float[4 + chain.shorts.length];
                    System.arraycopy(chain.floats, 0, raw, 0, 4);
                    for (int i = 0; i < chain.shorts.length; i++) raw[4 + i] = chain.shorts[i];
                    springChain.raw = raw;
                    if (len > 0) out.add(springChain);
                }
            }
            result.springs = out.toArray(new SpringChain[0]);
        }

        static float clamp01(float f) {
            // NaN becomes 0.5; everything else is clamped to 0..1.
            return Float.isNaN(f) ? 0.5f : Math.max(0f, Math.min(1f, f));
        }

        /* --------------------------------------------------------------- staging */

        void stage() {
            // Bounds of the visible opaque, non-shadow meshes in game units; when there are none,
            // of all meshes.
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            boolean framed = false;
            // Two passes: the first counts only visible, opaque (blend 0) meshes whose kind is not
            // 7 (shadow); the second runs only when the first found no vertex, and uses every
            // mesh.
            for (int wide = 0; wide < 2 && !framed; wide++) {
                for (MeshData mesh : result.meshes) {
                    if (wide == 0 && (!mesh.visible || mesh.material < 0
                            || result.materials[mesh.material].blend != 0
                            || result.materials[mesh.material].kind == 7)) continue;
                    for (int v = 0; v < mesh.vertexCount; v++) {
                        float x = mesh.positions[3 * v], y = mesh.positions[3 * v + 1],
                                z = mesh.positions[3 * v + 2];
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                        if (z < minZ) minZ = z;
                        if (z > maxZ) maxZ = z;
                        framed = true;
                    }
                }
            }
            // With no vertices at all the bounds collapse to the origin, so feet is 0.
            if (!framed) { minX = minY = minZ = 0; maxX = maxY = maxZ = 0; }
            // minZ is the feet plane; the game's +Z is the stage's +Y, its +Y the stage's -Z.
            float feet = minZ;
            float s = UNIT;
            // Column-major: x = s*g.x, y = s*(g.z - feet), z = -s*g.y.
            result.modelToStage = new float[]{ s, 0, 0, 0,  0, 0, -s, 0,  0, s, 0, 0,  0, -feet * s, 0, 1 };
            // Bounds in stage metres: X = game x, Y = game z above the feet plane, Z = -game y.
            result.boundsMin[0] = minX * s;
            result.boundsMax[0] = maxX * s;
            // The feet plane sits at stage y = 0 by construction.
            result.boundsMin[1] = 0f;
            result.boundsMax[1] = (maxZ - feet) * s;
            // The z bounds flip: the largest game y gives the smallest stage z.
            result.boundsMin[2] = -maxY * s;
            result.boundsMax[2] = -minY * s;
            // Height is the top of the bounds, because the bottom is always 0.
            result.height = result.boundsMax[1];
        }
    }
}
