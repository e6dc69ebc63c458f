package com.solsarex.port.s4l.anim;

import com.solsarex.port.s4l.asset.AssetSource;
import com.solsarex.port.s4l.asset.CharacterBaker;
import com.solsarex.port.s4l.asset.Xfbin;
import com.solsarex.port.s4l.model.Bone;
import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;
import com.solsarex.port.s4l.model.MaterialData;
import com.solsarex.port.s4l.model.MeshData;
import com.solsarex.port.s4l.model.Pose;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns parsed animations into runtime {@link Clip}s and adds them to a character.
 *
 * <p>A clip carries only the bones it actually moves, as one 10-float (translation, quaternion,
 * scale) pose per frame per bone, in the same space as {@link Bone#bindLocal}. Joints are matched
 * to bones by name; a joint that has no bone is skipped and counted.
 */
public final class ClipBaker {
    /** Playback rate of every baked clip. */
    public static final float FPS = 30f;

    /** Leave root motion in the clip. */
    public static final int ROOT_KEEP = 0;
    /** Pin the horizontal translation of the hips' ancestors to their bind pose. */
    public static final int ROOT_IN_PLACE = 1;

    public static final class Options {
        /** {@link ClipBaker#ROOT_KEEP} or {@link ClipBaker#ROOT_IN_PLACE}. */
        public int rootMotion = ROOT_IN_PLACE;

        /** Leave out meshes that are hidden at bind but shown by the standing animation. */
        public boolean maskAlternates = true;

        /** Bake any camera the animation carries. */
        public boolean camera = true;

        /** When this code has no animations of its own, borrow those of a similarly named code. */
        public boolean borrow = true;

        /** Attack animations to bake (0 bakes none). */
        public int attacks = 3;

        /** Attack animations longer than this many frames are skipped. */
        public int attackMaxFrames = 60;

        /** Animation code whose files are read, or null for the character's own. */
        public String animationCode;
    }

    private ClipBaker() {}

    // ==== build path ===================================================================================

    /**
     * Bake animations into an already built model.
     *
     * @param source where every animation file is looked up
     * @param model the character to add the clips to
     * @param wanted the animation names, or null for the default set
     */
    public static void addClips(AssetSource source, CharacterData model, String[] wanted,
                                CharacterBaker.Progress progress) throws IOException {
        addClips(source, model, wanted, new Options(), progress);
    }

    /** Same, with options, returning what each baked clip came out as. */
    public static List<Info> addClips(AssetSource source, CharacterData model, String[] wanted,
                                      Options options, CharacterBaker.Progress progress)
            throws IOException {
        // A null options means the defaults.
        options = options == null ? new Options() : options;

        Session s = new Session(source, model, options);

        List<Info> infos = new ArrayList<Info>();
        List<Pick> picks = wanted == null ? s.defaultSet() : s.named(wanted);

        s.fixDefaults(picks);

        int n = 0;
        for (Pick pick : picks) {
            // The fraction is the share of picks done so far. max(1, …) avoids dividing by zero on
            // an empty list.
            if (progress != null) progress.step("clip " + pick.anm.name, n / (float) Math.max(1, picks.size()));
            n++;
            // A clip the model already has is not baked again.
            if (model.clip(pick.anm.name) != null) continue;
            Info info = s.bake(pick);
            if (info != null) infos.add(info);
        }

        // Append rather than replace, so the model keeps the clips it already had.
        List<Clip> all = new ArrayList<Clip>();
        if (model.clips != null) all.addAll(java.util.Arrays.asList(model.clips));
        for (Info info : infos) all.add(info.clip);
        // The model gets a new array with the old clips first and the new ones in pick order.
        model.clips = all.toArray(new Clip[0]);

        if (progress != null) progress.step("clips done", 1f);
        return infos;
    }

    /** Bake one already parsed animation against a model, without reading any files. */
    public static Info bake(Anm anm, CharacterData data, String source, int role, Options options) {
        options = options == null ? new Options() : options;
        Pick pick = new Pick();
        pick.anm = anm;
        pick.path = source;
        pick.role = role;
        // Without a source, no file is read, so fixDefaults, alternates and learnKnown do nothing.
        return new Session(null, data, options).bake(pick);
    }

    /** The files an animation code's animations live in, in the order they are searched. */
    public static String[] files(String animationCode) {
        String c = animationCode.toLowerCase(Locale.ROOT);
        return new String[] {
            "data/spc/"     + c + "bod1i.xfbin",
            "data/ui/max/crsel/c/" + c + "charsel.xfbin",
            "data/spc/"     + c + "bod1c.xfbin",
            "data/spc/"     + c + "bod1l.xfbin",
            "data/spc/"     + c + "bod1s.xfbin",
            "data/spc/"     + c + "awa.xfbin",
        };
    }

    /** File-space names of each animation, in the order they sit in the files. */
    public static List<String> list(AssetSource source, String animationCode) throws IOException {
        List<String> names = new ArrayList<String>();
        for (String file : files(animationCode)) {
            byte[] data = source.read(file);
            // Missing or non-xfbin files are skipped silently.
            if (data == null || !Xfbin.isXfbin(data)) continue;
            for (Xfbin.Chunk c : Xfbin.parse(data).all("nuccChunkAnm")) {
                names.add(file + ":" + c.name);
            }
        }
        return names;
    }

    // ==== naming ========================================================================================

    /** The role an animation plays, from the suffix of its name. */
    public static int roleOf(String animName) {
        String a = animName.toLowerCase(Locale.ROOT);
        if (a.endsWith("charsel00"))  return 4;   // select
        if (a.endsWith("charsel10"))  return 5;   // standby
        if (a.endsWith("charsel11"))  return 10;
        if (a.endsWith("nut0"))  return 1;
        // The rest is matched on the name without its four-letter code.
        String s = a.length() > 4 ? a.substring(4) : a;
        if (s.equals("ent0"))    return 2;
        if (s.equals("win10"))   return 3;
        if (s.equals("win11"))   return 11;
        // For example, a tail "cmb01": starts with "cm", a digit at index 3, at least five
        // characters.
        if (s.startsWith("cm") && s.length() >= 5 && Character.isDigit(s.charAt(3))) return 6;
        if (s.startsWith("run")) return 7;
        if (s.startsWith("grd")) return 8;
        if (s.startsWith("awa") || s.startsWith("aws")) return 9;
        return 0;
    }

    // ==== per-character session =========================================================================

    private static final class Session {
        final AssetSource source;
        final CharacterData data;
        final Options options;

        /** Animation code whose files are read; may switch to a borrowed code. */
        String animCode;

        /** Parsed files by path, with null for files that are missing or not xfbin. */
        final Map<String, Xfbin> open = new HashMap<String, Xfbin>();

        /** Full name to bone, and the one that ignores the four-letter prefix. */
        final Map<String, Integer> boneByName = new HashMap<String, Integer>();
        final Map<String, Integer> boneByTail = new HashMap<String, Integer>();

        /** Each mesh's bone, or -1. */
        final int[] meshBone;

        boolean defaultsFixed;
        boolean alternatesKnown;
        boolean[] alternates;

        boolean triedBase;

        Session(AssetSource source, CharacterData data, Options options) {
            this.source = source;
            this.data = data;
            this.options = options;
            for (int i = 0; i < data.bones.length; i++) {
                // With duplicate full names, the later bone wins in boneByName.
                boneByName.put(data.bones[i].name, i);
                String n = data.bones[i].name;
                if (n.length() > 4) {
                    String tail = n.substring(4);
                    if (!boneByTail.containsKey(tail)) boneByTail.put(tail, i);
                    else boneByTail.put(tail, -1); // ambiguous, never guess between them
                }
            }
            this.animCode = options.animationCode != null
                ? options.animationCode.toLowerCase(Locale.ROOT) : data.code;
            meshBone = new int[data.meshes == null ? 0 : data.meshes.length];
            for (int i = 0; i < meshBone.length; i++) {
                String model = data.meshes[i].model;
                Integer b = model == null ? null : boneByName.get(model);
                // An LOD mesh falls back to the bone of its base model.
                if (b == null && model != null && model.endsWith("_lod1"))
                    b = boneByName.get(model.substring(0, model.length() - "_lod1".length()));
                if (b == null && model != null && model.endsWith("_lod2"))
                    b = boneByName.get(model.substring(0, model.length() - "_lod2".length()));
                meshBone[i] = b == null ? -1 : b;
            }
        }

        int bone(String name) {
            Integer b = boneByName.get(name);
            // A -1 stored for an ambiguous tail is passed through as no match.
            if (b == null && name.length() > 4) b = boneByTail.get(name.substring(4));
            return b == null ? -1 : b;
        }

        Xfbin file(String path) throws IOException {
            if (source == null) return null;
            // Missing files are cached too, so they are only looked up once.
            if (open.containsKey(path)) return open.get(path);
            byte[] data = source.read(path);
            Xfbin x = null;
            if (data != null && Xfbin.isXfbin(data)) {
                try { x = Xfbin.parse(data); }
                catch (RuntimeException e) { throw new IOException(path + ": " + e, e); }
            }
            open.put(path, x);
            return x;
        }

        Pick byTail(String path, String tail, int role) throws IOException {
            Xfbin x = file(path);
            if (x == null) return null;
            Xfbin.Chunk best = null;
            for (Xfbin.Chunk c : x.all("nuccChunkAnm")) {
                String n = c.name.toLowerCase(Locale.ROOT);
                // Only a chunk whose name is exactly some four characters followed by the tail
                // matches.
                if (n.length() != 4 + tail.length() || !n.endsWith(tail)) continue;
                // Among several matches, one named with the current animation code wins.
                if (best == null || n.startsWith(animCode)) best = c;
            }
            return best == null ? null : pick(best, path, role);
        }

        Pick pick(Xfbin.Chunk c, String path, int role) throws IOException {
            Pick p = new Pick();
            p.anm = Anm.read(c);
            p.path = path;
            p.role = role;
            return p;
        }

        // ---- which clips ----------------------------------------------------------------------

        /** The default animations, falling back on a borrowed code when this one has none. */
        List<Pick> defaultSet() throws IOException {
            List<Pick> list = defaultSetOf(animCode);
            // Borrowing happens only when no animation code was given explicitly. A switched
            // animCode also applies to later lookups in this session.
            if (list.isEmpty() && options.animationCode == null && options.borrow) {
                String base = baseCode();
                if (base != null) { animCode = base; list = defaultSetOf(base); }
            }
            return list;
        }

        List<Pick> defaultSetOf(String code) throws IOException {
            String[] to = files(code);
            String bod1i = to[0], charsel = to[1], bod1c = to[2], bod1l = to[3];

            List<Pick> list = new ArrayList<Pick>();

            // Files are tried in order and the first one found is taken.
            add(list, first(byTail(bod1i, "nut0", 1), byTail(bod1c, "nut0", 1),
                    byTail(charsel, "charsel_nut0", 1)));
            add(list, first(byTail(bod1i, "ent0", 2), byTail(bod1c, "ent0", 2)));
            add(list, first(byTail(bod1i, "win10", 3), byTail(bod1c, "win10", 3)));
            add(list, first(byTail(bod1i, "win11", 11), byTail(bod1c, "win11", 11)));
            add(list, byTail(charsel, "charsel00", 4));
            add(list, byTail(charsel, "charsel10", 5));
            add(list, byTail(charsel, "charsel11", 10));

            // Drops default picks that drive no clump of this skeleton. Walking backwards keeps
            // the remaining indices valid while removing.
            for (int i = list.size() - 1; i >= 0; i--) if (pickClump(list.get(i).anm) < 0) list.remove(i);

            // Attack animations: the "cmb" and "cma" chunks of bod1l, "cmb" first, then by name.
            Xfbin ax = options.attacks > 0 ? file(bod1l) : null;
            if (ax != null) {
                List<Xfbin.Chunk> atk = new ArrayList<Xfbin.Chunk>();
                for (Xfbin.Chunk c : ax.all("nuccChunkAnm")) {
                    String n = c.name.toLowerCase(Locale.ROOT);
                    // Nine characters is the four-letter code plus a five-character tail such as
                    // "cmb01".
                    if (n.length() == 9 && (n.startsWith("cmb", 4) || n.startsWith("cma", 4))
                            && roleOf(n) == 6) atk.add(c);
                }
                Collections.sort(atk, new Comparator<Xfbin.Chunk>() {
                    public int compare(Xfbin.Chunk a, Xfbin.Chunk b) {
                        String x = a.name.toLowerCase(Locale.ROOT).substring(4);
                        String y = b.name.toLowerCase(Locale.ROOT).substring(4);
                        boolean xb = x.startsWith("cmb"), yb = y.startsWith("cmb");
                        // "cmb" tails sort before "cma" tails, and within each group by tail.
                        return xb != yb ? (xb ? -1 : 1) : x.compareTo(y);
                    }
                });

                int added = 0;
                for (Xfbin.Chunk c : atk) {
                    if (added >= options.attacks) break;
                    Pick p = pick(c, bod1l, 6);
                    // An attack that is too long or drives no clump is skipped without using up
                    // one of the options.attacks slots.
                    if (p.anm.lastFrame() > options.attackMaxFrames) continue;
                    if (pickClump(p.anm) < 0) continue;

                    list.add(p);
                    added++;
                }
            }
            return list;
        }

        /**
         * Another code with a similar name whose standing animation fits this skeleton, or null.
         * Up to ten candidates are scored on matched joints, unmatched joints and how far their
         * static translations sit from the bind pose.
         */
        String baseCode() throws IOException {
            if (source == null || data.code == null || data.code.length() != 4) return null;

            List<String> candidates = new ArrayList<String>();
            final Map<String, Integer> letters = new HashMap<String, Integer>();
            for (String path : source.list("data/spc/")) {
                // Only files directly named as a four-letter code followed by "bod1c.xfbin" count
                // as candidates.
                if (!path.endsWith("bod1c.xfbin")
                        || path.length() != "data/spc/".length() + 4 + "bod1c.xfbin".length()) continue;
                String code = path.substring("data/spc/".length(), "data/spc/".length() + 4);
                if (code.equals(data.code)) continue;
                int score = 0;
                // One point per matching letter in positions 1 to 3, plus 2 for a shared
                // two-letter run, plus 2 more when the last three letters are equal. For example,
                // "xbcd" against "abcd" scores 3 + 2 + 2 = 7. Anything under 2 is dropped.
                for (int k = 1; k < 4; k++) if (code.charAt(k) == data.code.charAt(k)) score++;
                if (data.code.contains(code.substring(1, 3)) || data.code.contains(code.substring(2, 4))) score += 2;
                if (code.substring(1).equals(data.code.substring(1))) score += 2;
                if (score < 2) continue;
                letters.put(code, score);
                candidates.add(code);
            }
            Collections.sort(candidates, new Comparator<String>() {
                public int compare(String a, String b) {
                    int x = letters.get(a), y = letters.get(b);
                    // Highest letter score first, ties by code, so the ten tried are the closest
                    // names.
                    return x != y ? y - x : a.compareTo(b);
                }
            });

            String best = null;
            int bestScore = 0;
            for (int c = 0; c < candidates.size() && c < 10; c++) {
                String code = candidates.get(c);
                String[] to = files(code);
                // byTail prefers names carrying animCode, so it is pointed at the candidate for
                // this lookup and restored right after.
                String saved = animCode;
                animCode = code;
                Pick st = first(byTail(to[0], "nut0", 0), byTail(to[2], "nut0", 0));
                animCode = saved;
                if (st == null) continue;

                int bestClump = -1, matched = 0, coords = 0;
                for (int k = 0; k < st.anm.clumps.size(); k++) {
                    int mine = 0, all = 0;
                    for (Xfbin.Ref r : st.anm.clumps.get(k).joints) {
                        if (r != null && "nuccChunkCoord".equals(r.type)) {
                            all++;
                            if (bone(r.name) >= 0) mine++;
                        }
                    }
                    if (mine > matched) { matched = mine; bestClump = k; coords = all; }
                }
                // At least 40 joints must match, and at least 60% of the clump's coordinate
                // joints. With 50 coordinate joints, 30 would meet the share but not the floor of
                // 40.
                if (matched < 40 || matched < coords * 0.6f) continue;

                double sum = 0.0;
                int counted = 0;
                for (Anm.Entry e : st.anm.entries) {
                    if (e.clump != bestClump || e.kind != 1 || e.target == null) continue;
                    Anm.Curve curve = e.curve(0);
                    int b = bone(e.target.name);
                    // Only a single-key, three-wide translation on a non-root bone is compared
                    // with the bind pose.
                    if (curve == null || curve.keys != 1 || curve.width != 3 || b < 0
                            || data.bones[b].parent < 0) continue;
                    float[] bind = data.bones[b].bindLocal;
                    float dx = curve.values[0] - bind[0];
                    float dy = curve.values[1] - bind[1];
                    float dz = curve.values[2] - bind[2];
                    sum += Math.sqrt(dx * dx + dy * dy + dz * dz);
                    counted++;
                }
                if (counted < 20) continue;
                double mean = sum / counted;
                // A mean offset over 1.0 from the bind translations rejects the candidate.
                if (mean > 1.0) continue;
                // For example, 60 matched of 64, a mean of 0.25 and a letter score of 7 give 240 -
                // 16 - 25 + 7 = 206. bestScore starts at 0, so only a positive score can win.
                int score = matched * 4 - (coords - matched) * 4 - (int) (mean * 100.0) + letters.get(code);
                if (score > bestScore) { bestScore = score; best = code; }
            }
            return best;
        }

        static Pick first(Pick... picks) {
            for (Pick p : picks) if (p != null) return p;
            return null;
        }

        static void add(List<Pick> list, Pick p) {
            if (p != null) list.add(p);
        }

        List<Pick> named(String[] wanted) throws IOException {
            List<Pick> list = new ArrayList<Pick>();
            for (String name : wanted) {
                if (name == null || name.isEmpty()) continue;

                int colon = name.indexOf(".xfbin:");
                Pick p;
                // colon > 0 requires some path before ".xfbin:".
                if (colon > 0) {
                    // colon is the index of ".xfbin:". Cutting at colon + 6 keeps ".xfbin" in the
                    // path, and colon + 7 skips the colon.
                    Xfbin x = file(name.substring(0, colon + 6));
                    String short_ = name.substring(colon + 7);
                    p = null;
                    if (x != null) for (Xfbin.Chunk c : x.all("nuccChunkAnm")) {
                        // No break here, so the last chunk with that name in the file wins.
                        if (c.name.equalsIgnoreCase(short_)) p = pick(c, name.substring(0, colon + 6), roleOf(c.name));
                    }
                } else {
                    p = byName(name);
                    // Borrow once from a similar code when this code's files lack the animation.
                    if (p == null && !triedBase && options.animationCode == null && options.borrow) {
                        triedBase = true;
                        String base = baseCode();
                        if (base != null) { animCode = base; p = byName(name); }
                    }
                }
                // Any name that is not found fails the whole call, not just that clip.
                if (p == null) throw new IOException("no animation '" + name + "' for " + data.code);
                list.add(p);
            }
            return list;
        }

        /** Finds an animation by its full name or by its name without the four-letter code. */
        Pick byName(String name) throws IOException {
            String n = name.toLowerCase(Locale.ROOT);
            for (String path : files(animCode)) {
                Xfbin x = file(path);
                if (x == null) continue;
                for (Xfbin.Chunk c : x.all("nuccChunkAnm")) {
                    String m = c.name.toLowerCase(Locale.ROOT);
                    // Matches the full name, or the name with any four characters in front of it.
                    if (m.equals(n) || (m.length() == n.length() + 4 && m.endsWith(n))) {
                        return pick(c, path, roleOf(c.name));
                    }
                }
            }
            return null;
        }

        /**
         * The clump with the most joints matching bones, preferring the model's own; -1 when none
         * matches at least two.
         */
        int pickClump(Anm anm) {
            int best = -1, score = 0;
            for (int i = 0; i < anm.clumps.size(); i++) {
                Anm.ClumpRef cl = anm.clumps.get(i);
                int mine = 0;
                for (Xfbin.Ref j : cl.joints) if (j != null && bone(j.name) >= 0) mine++;
                if (mine < 2) continue;
                // The bonus outweighs any joint count, so the model's own clump wins whenever it
                // matches at least two joints.
                int s = mine + (cl.name().equalsIgnoreCase(data.model) ? 100000 : 0);
                // Strictly greater, so on equal scores the earlier clump is kept.
                if (s > score) { score = s; best = i; }
            }
            return best;
        }

        /** Whether the clump belongs to a model other than this character's. */
        boolean foreign(Anm anm, int clump) {
            return clump >= 0 && !anm.clumps.get(clump).name().equalsIgnoreCase(data.model);
        }

        // ---- scenery state --------------------------------------------------------------------

        /**
         * Meshes hidden at bind that the standing animation shows on its first frame, or null
         * when there are none.
         */
        boolean[] alternates() {
            // Cached after the first call, including a null result and one caused by a read
            // failure.
            if (alternatesKnown) return alternates;
            alternatesKnown = true;
            if (source == null || !options.maskAlternates) return null;

            try {
                String[] to = files(animCode);
                Pick st = first(byTail(to[0], "nut0", 0), byTail(to[2], "nut0", 0));
                if (st == null) return null;
                int clump = pickClump(st.anm);
                if (clump < 0) return null;

                byte[] vis = visibility(st.anm, clump, 1);
                int n = data.meshes.length;
                boolean[] alt = new boolean[n];
                boolean any = false;
                for (int i = 0; i < n; i++) {
                    // An alternate has a bone, is hidden at bind and is shown on frame zero of the
                    // standing animation.
                    alt[i] = meshBone[i] >= 0 && !data.meshes[i].visible && vis[i] != 0;
                    any |= alt[i];
                }
                alternates = any ? alt : null;
            } catch (IOException e) {
                alternates = null;
            }
            return alternates;
        }

        /** Visibility (0 or 1) of every mesh on every frame, frame-major. */
        byte[] visibility(Anm anm, int clump, int frames) {
            Anm.ClumpRef cl = anm.clumps.get(clump);
            int n = data.meshes.length;
            byte[] vis = new byte[frames * n];

            // Visibility curves (channel 3) by bone, and the bones the clump has joints for.
            Map<Integer, Anm.Curve> vis3 = new HashMap<Integer, Anm.Curve>();
            boolean[] keyed = new boolean[data.bones.length];
            for (Xfbin.Ref r : cl.joints) {
                int b = r == null ? -1 : bone(r.name);
                if (b >= 0) keyed[b] = true;
            }
            for (Anm.Entry e : anm.entries) {
                if (e.clump != clump || e.kind != 1 || e.target == null) continue;
                int b = bone(e.target.name);
                Anm.Curve c = e.curve(3);
                if (b >= 0 && c != null && c.keys > 0) vis3.put(b, c);
            }

            float[] v = new float[4];
            for (int i = 0; i < n; i++) {
                int mb = meshBone[i];
                Anm.Curve curve = mb < 0 ? null : vis3.get(mb);

                // A foreign animation that has no joint for a bone no animation of this code knows
                // leaves the mesh as it was built.
                boolean keepBind = mb >= 0 && !keyed[mb] && knownTails != null
                    && foreign(anm, clump) && !known(mb);
                for (int f = 0; f < frames; f++) {
                    byte on;
                    if (keepBind) on = (byte) (data.meshes[i].visible ? 1 : 0);
                    // A mesh whose bone the clump does not carry is hidden.
                    else if (mb >= 0 && !keyed[mb]) on = 0;
                    else if (curve != null) { stepAt(curve, f * anm.frameSize, anm.frameSize, v); on = (byte) (v[0] != 0 ? 1 : 0); }
                    else on = 1;
                    vis[f * n + i] = on;
                }
            }
            return vis;
        }

        // ---- bake -----------------------------------------------------------------------------

        /** Bone-name tails (without the four-letter prefix) that this code's animations drive. */
        Set<String> knownTails;

        void learnKnown() throws IOException {
            if (knownTails != null || source == null) return;
            Set<String> seen = new HashSet<String>();
            String[] to = files(animCode);
            // The first four files of files(): bod1i, charsel, bod1c and bod1l. awa and bod1s are
            // not consulted.
            for (int f = 0; f < 4; f++) {
                Xfbin x = file(to[f]);
                if (x == null) continue;
                for (Xfbin.Chunk c : x.all("nuccChunkAnm")) {
                    // An unreadable animation is skipped rather than failing the model.
                    Anm a;
                    try { a = Anm.read(c); }
                    catch (IOException e) { continue; }
                    int cl = pickClump(a);
                    if (cl < 0) continue;
                    for (Xfbin.Ref r : a.clumps.get(cl).joints) {
                        if (r != null && r.name.length() > 4) seen.add(r.name.substring(4));
                    }
                }
            }
            knownTails = seen;
        }

        boolean known(int bone) {
            String name = data.bones[bone].name;
            // Before learnKnown has run, every bone counts as known.
            return knownTails == null || name.length() > 4 && knownTails.contains(name.substring(4));
        }

        /**
         * Sets the meshes' default visibility from a foreign select or standing animation, once.
         */
        void fixDefaults(List<Pick> picks) throws IOException {
            // These early returns leave defaultsFixed unset, so a later call can still apply the
            // defaults.
            if (defaultsFixed || source == null || data.meshes == null || data.materials == null) return;

            // A foreign select pose wins, then a foreign standing pose, then the first foreign one.
            Pick entrance = null;
            for (Pick p : picks) {
                int cl = pickClump(p.anm);
                if (!foreign(p.anm, cl)) continue;
                // && binds tighter than ||. A select pose always replaces, a standing pose
                // replaces anything but a select pose, and otherwise the first foreign pick is
                // kept.
                if (entrance == null || p.role == 4 || p.role == 1 && entrance.role != 4) entrance = p;
            }
            if (entrance == null) return;

            defaultsFixed = true;
            learnKnown();
            // own is true only while no borrowed code has replaced animCode.
            boolean own = animCode.equals(data.code);

            byte[] vis = visibility(entrance.anm, pickClump(entrance.anm), 1);
            for (int i = 0; i < data.meshes.length; i++) {
                MeshData md = data.meshes[i];
                int mb = meshBone[i];
                if (mb < 0) continue;
                if (!known(mb)) {
                    // No animation drives this bone: show a hidden opaque mesh.
                    if (!md.visible && md.material >= 0 && md.material < data.materials.length) {
                        MaterialData m = data.materials[md.material];
                        if (m.blend == 0 && m.kind != 7) md.visible = true;
                    }
                    continue;
                }

                // With borrowed animations, the select or standing pose decides what is shown.
                if (!own && (entrance.role == 4 || entrance.role == 1)) md.visible = vis[i] != 0;
            }
        }

        Info bake(Pick pick) {
            Anm anm = pick.anm;
            Info info = new Info();
            info.name = anm.name;
            info.source = pick.path;
            info.role = pick.role;

            int cl = pickClump(anm);
            // addClips leaves out a null result, so such an animation adds no clip.
            if (cl < 0) return null;   // no clump drives this skeleton
            info.otherClumps = anm.clumps.size() - 1;

            Anm.ClumpRef clump = anm.clumps.get(cl);

            int clumpLast = Math.max(0, anm.lastFrame());
            // A one-frame animation never loops, which also keeps frames at least 1.
            boolean loop = anm.loopFlag != 0 && clumpLast > 0;
            // A looping clip leaves out its last frame, since playback wraps to frame zero.
            int frames = loop ? clumpLast : clumpLast + 1;
            int frameSize = Math.max(1, anm.frameSize);

            // Joint index to bone, by name.
            int njoints = clump.joints.length;
            int[] jb = new int[njoints];
            for (int i = 0; i < njoints; i++) {
                Xfbin.Ref r = clump.joints[i];
                jb[i] = -1;
                if (r == null || !"nuccChunkCoord".equals(r.type)) continue;
                info.jointsInFile++;
                int b = bone(r.name);
                if (b < 0) info.unmatched.add(r.name);
                else { jb[i] = b; info.jointsMatched++; }
            }

            // Count the animation's parent links that disagree with the skeleton's.
            for (int i = 0; i + 3 < anm.parents.length; i += 4) {
                // parents holds groups of four: clump, parent joint, clump, child joint. Only
                // links within the baked clump are checked.
                if (anm.parents[i] != cl || anm.parents[i + 2] != cl) continue;
                int p = anm.parents[i + 1], c = anm.parents[i + 3];
                if (p >= njoints || c >= njoints) continue;
                if (jb[p] < 0 || jb[c] < 0) continue;
                if (data.bones[jb[c]].parent != jb[p]) {
                    info.parentMismatch++;
                    int sp = data.bones[jb[c]].parent;
                    info.mismatches.add(data.bones[jb[c]].name + ": " + data.bones[jb[p]].name
                                         + " (skeleton: " + (sp < 0 ? "none" : data.bones[sp].name) + ")");
                }
            }

            // ---- tracks --------------------------------------------------------------------------
            List<Integer> keptBones = new ArrayList<Integer>();
            List<float[]> keptPose  = new ArrayList<float[]>();
            float[] v = new float[4];
            boolean[] entered = new boolean[data.bones.length];

            for (Anm.Entry e : anm.entries) {
                if (e.clump != cl || e.kind != 1) continue;
                if (e.joint >= njoints) continue;
                int b = jb[e.joint];
                // Only the first entry for a bone is used. Later entries for the same bone are
                // ignored.
                if (b < 0 || entered[b]) continue;
                entered[b] = true;

                float[] bind = data.bones[b].bindLocal;
                Anm.Curve qx = e.curve(0), qr = e.curve(1), qs = e.curve(2);
                // Rewrites the curve's key values in place, so the Anm passed in is changed.
                if (qr != null && qr.width == 4) continuous(qr);

                // 10 floats per frame: translation 0-2, rotation quaternion 3-6, scale 7-9.
                float[] pose = new float[frames * 10];
                boolean anyChanged = false;

                for (int f = 0; f < frames; f++) {
                    float[] dst = pose;
                    int o = f * 10;
                    int t = f * frameSize;
                    // Channels without keys keep the bind pose.
                    System.arraycopy(bind, 0, dst, o, 10);
                    if (qx != null && qx.keys > 0 && qx.width == 3) {
                        qx.at(t, frameSize, v);
                        dst[o]     = v[0]; dst[o + 1] = v[1]; dst[o + 2] = v[2];
                    }
                    if (qr != null && qr.keys > 0) {
                        qr.at(t, frameSize, v);
                        if (qr.width == 3) CharacterBaker.eulerToQuat(v[0], v[1], v[2], dst, o + 3);
                        else if (qr.width == 4) {
                            // The stored quaternion is conjugated: x, y and z are negated.
                            dst[o + 3] = -v[0];       dst[o + 4] = -v[1];  dst[o + 5] = -v[2];  dst[o + 6] = v[3];
                        }
                        normalize(dst, o + 3, bind);
                    }
                    if (qs != null && qs.keys > 0 && qs.width == 3) {
                        qs.at(t, frameSize, v);
                        dst[o + 7] = v[0]; dst[o + 8] = v[1]; dst[o + 9] = v[2];
                    }

                    for (int k = 0; k < 10; k++) {
                        // A NaN or infinite value falls back to that float of the bind pose, so
                        // one bad key cannot spread to the rest of the pose.
                        if (Float.isNaN(dst[o + k]) || Float.isInfinite(dst[o + k])) dst[o + k] = bind[k];
                    }

                    // Keep the quaternion in the hemisphere of the previous frame's (the bind pose's on frame zero).
                    float[] prev = f == 0 ? bind : dst;
                    // Offset of the previous frame's quaternion: its pose starts at o - 10 and its
                    // rotation 3 floats in, so o - 7. For frame 2 (o = 20) that is floats 13 to
                    // 16. Frame zero compares with the bind rotation at 3 instead.
                    int p = f == 0 ? 3 : o - 7;
                    float dot = dst[o + 3] * prev[p]
                              + dst[o + 4] * prev[p + 1]
                              + dst[o + 5] * prev[p + 2]
                              + dst[o + 6] * prev[p + 3];
                    // q and -q give the same orientation, so flipping only keeps neighbouring
                    // frames on the same side for interpolation. It does not change the pose.
                    if (dot < 0) for (int k = 0; k < 4; k++) dst[o + 3 + k] = -dst[o + 3 + k];

                    if (!anyChanged && differs(pose, o, bind)) anyChanged = true;
                    for (int k = 7; k < 10; k++) {
                        // The outer abs makes a mirrored scale of -1 count as no deviation.
                        info.maxScaleOff = Math.max(info.maxScaleOff, Math.abs(Math.abs(dst[o + k]) - 1f));
                    }
                }

                // How far the key at the end of a loop is from frame zero.
                if (loop && qx != null) {
                    float[] wrap = new float[10];
                    System.arraycopy(bind, 0, wrap, 0, 10);
                    if (qx.keys > 0 && qx.width == 3) {
                        qx.at(clumpLast * frameSize, frameSize, v);
                        for (int k = 0; k < 3; k++) info.loopGap = Math.max(info.loopGap, Math.abs(v[k] - pose[k]));
                    }
                    if (qr != null && qr.keys > 0 && qr.width == 4) {
                        qr.at(clumpLast * frameSize, frameSize, v);
                        // The stored key is conjugated, hence the negated x, y and z. The absolute
                        // value treats q and -q alike, and dividing by the key's length gives 1
                        // for a perfect match.
                        float qd = Math.abs(-v[0] * pose[3] - v[1] * pose[4]
                                          - v[2] * pose[5] + v[3] * pose[6]);
                        float nl = (float) Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2] + v[3]*v[3]);
                        if (nl > 0) info.loopGap = Math.max(info.loopGap, 1f - Math.min(1f, qd / nl));
                    }
                }

                // A bone that never leaves its bind pose gets no track, so clips carry only moving
                // bones.
                if (anyChanged) {
                    keptBones.add(b);
                    keptPose.add(pose);
                }
            }

            // ---- root motion ----------------------------------------------------------------------
            // World position of the hips on the first and the last frame.
            int hips = hipsBone();
            float[] root = new float[6];
            worldPosition(hips, keptBones, keptPose, 0, root, 0);
            // frames is at least 1, so this is a valid frame index.
            worldPosition(hips, keptBones, keptPose, frames - 1, root, 3);
            if (options.rootMotion == ROOT_IN_PLACE && hips >= 0) {
                // Pin the x and y translation of every ancestor of the hips to its bind pose.
                Bone b = data.bones[hips];
                // Starts at the hips' parent, so the hips' own track keeps its translation, and z
                // is kept on every ancestor. Ancestors without a kept track already play their
                // bind pose.
                while (b.parent >= 0) {
                    int at = keptBones.indexOf(b.parent);
                    if (at >= 0) {
                        float[] pose = keptPose.get(at);
                        float[] bind = data.bones[b.parent].bindLocal;
                        for (int f = 0; f < frames; f++) {
                            int o = f * 10;
                            pose[o] = bind[0]; pose[o + 1] = bind[1];
                        }
                    }
                    b = data.bones[b.parent];
                }
            }

            // ---- pack ---------------------------------------------------------------------------------
            Clip clip = new Clip();
            clip.name      = anm.name;
            clip.source    = pick.path;
            clip.role      = pick.role;
            clip.fps       = FPS;
            clip.frameCount= frames;
            clip.loop      = loop;

            int K = keptBones.size();
            clip.bones = new int[K];
            clip.local = new float[frames * K * 10];

            for (int k = 0; k < K; k++) {
                clip.bones[k] = keptBones.get(k);
                float[] ch = keptPose.get(k);
                // Frame-major: all tracks of frame 0, then frame 1, and so on.
                for (int f = 0; f < frames; f++) System.arraycopy(ch, f * 10, clip.local, (f * K + k) * 10, 10);
            }

            clip.rootPath = root;

            // ---- visibility --------------------------------------------------------------------------
            if (data.meshes != null && data.meshes.length > 0) {
                byte[] vis = visibility(anm, cl, frames);
                // Select, standby and role-10 clips keep the alternate meshes. Other roles leave
                // them out.
                boolean[] alt = pick.role == 4 || pick.role == 5 || pick.role == 10 ? null : alternates();

                int n = data.meshes.length;
                List<Integer> which = new ArrayList<Integer>();
                for (int i = 0; i < n; i++) {
                    // Meshes without a bone and alternates get no visibility track.
                    if (meshBone[i] < 0 || alt != null && alt[i]) continue;
                    // Only meshes whose visibility differs from the bind state on some frame are kept.
                    byte bind = (byte) (data.meshes[i].visible ? 1 : 0);
                    for (int f = 0; f < frames; f++) if (vis[f * n + i] != bind) { which.add(i); break; }
                }
                if (!which.isEmpty()) {
                    clip.visMeshes = new int[which.size()];
                    clip.visibility = new byte[which.size() * frames];
                    for (int i = 0; i < clip.visMeshes.length; i++) {
                        clip.visMeshes[i] = which.get(i);
                        // Same frame-major layout: frame f of kept mesh i sits at f * count + i.
                        for (int f = 0; f < frames; f++) clip.visibility[f * clip.visMeshes.length + i] = vis[f * n + which.get(i)];
                    }
                }
            }

            if (options.camera) clip.camera = camera(anm, frames, frameSize);
            info.hasCamera = clip.camera != null;

            info.clip   = clip;
            info.frames = frames;
            info.loop   = loop;
            info.tracks = K;
            // An estimate: 4 bytes per float and per bone index, 1 per visibility byte, plus a
            // fixed 200.
            info.bytes  = (long) clip.local.length * 4 + (long) K * 4
                        + (clip.visibility == null ? 0 : clip.visibility.length)
                        + (clip.camera == null ? 0L : clip.camera.length * 4L) + 200;
            return info;
        }

        void worldPosition(int bone, List<Integer> keptBones, List<float[]> keptPose,
                           int frame, float[] into, int at) {
            // With no hips bone the root path stays all zeros.
            if (bone < 0) return;
            float[] mat = new float[16], local = new float[16];
            float[] parent = null;
            // Walks from the bone up to the root, folding each ancestor's local matrix into the
            // accumulated one. Bones without a kept track use their bind pose.
            for (int b = bone; b >= 0; b = data.bones[b].parent) {
                int k = keptBones.indexOf(b);
                if (k >= 0) Pose.localMatrix(keptPose.get(k), frame * 10, local, 0);
                else        Pose.localMatrix(data.bones[b].bindLocal, 0, local, 0);

                if (parent == null) parent = local.clone();
                else { Pose.multiply(local, 0, parent, 0, mat, 0); System.arraycopy(mat, 0, parent, 0, 16); }
            }
            into[at + 0] = parent[12];
            into[at + 1] = parent[13];
            into[at + 2] = parent[14];
        }

        int hipsBone() {
            for (int i = 0; i < data.bones.length; i++) {
                Bone b = data.bones[i];
                // The hips are a bone whose parent is a root named after it with " trall"
                // appended.
                if (b.parent >= 0 && data.bones[b.parent].parent < 0
                        && data.bones[b.parent].name.equals(b.name + " trall")) return i;
            }
            // Otherwise the first bone that has a parent.
            for (int i = 0; i < data.bones.length; i++) {
                if (data.bones[i].parent >= 0) return i;
            }
            // Every bone is a root here, so bone 0 is used. An empty skeleton gives -1.
            return data.bones.length > 0 ? 0 : -1;
        }

        /** 8 floats per frame: position, rotation quaternion, angle of view. */
        float[] camera(Anm anm, int frames, int frameSize) {
            // The first camera entry with position and rotation keys is used.
            for (Anm.Entry e : anm.entries) {
                if (e.kind != 2) continue;
                Anm.Curve qx = e.curve(0), qr = e.curve(1), fv = e.curve(2);
                if (qx == null || qr == null || qx.keys == 0 || qr.keys == 0) continue;
                if (qx.width != 3 || qr.width != 4) continue;
                continuous(qr);

                float[] out = new float[frames * 8];
                float[] v = new float[4];
                float[] identity = new float[] { 0, 0, 0, 1 };

                for (int f = 0; f < frames; f++) {
                    int o = f * 8, t = f * frameSize;
                    qx.at(t, frameSize, v);
                    out[o] = v[0]; out[o + 1] = v[1]; out[o + 2] = v[2];

                    qr.at(t, frameSize, v);
                    out[o + 3] = -v[0]; out[o + 4] = -v[1]; out[o + 5] = -v[2]; out[o + 6] = v[3];
                    normalize(out, o + 3, identity);

                    // Default angle of view when none is keyed.
                    out[o + 7] = 45f;
                    if (fv != null && fv.keys > 0) { fv.at(t, frameSize, v); out[o + 7] = v[0]; }
                }
                return out;
            }
            return null;
        }
    }

    private static final class Pick {
        Anm anm;
        String path;
        int role;
    }

    /** What a baked clip came out as. */
    public static final class Info {
        public String name;
        public String source;
        public int role;
        public int frames;
        public boolean loop;
        public int tracks;
        /** Clumps in the animation besides the one baked. */
        public int otherClumps;
        /** Coordinate joints in the baked clump, and how many of them had a bone. */
        public int jointsInFile, jointsMatched;
        public long bytes;
        /** Largest deviation of a scale value from 1. */
        public float maxScaleOff;
        /** Largest difference between a loop's last key and its first frame. */
        public float loopGap;

        /** Joint names with no bone. */
        public final List<String> unmatched = new ArrayList<String>();
        /** Parent links in the animation that differ from the skeleton's. */
        public int parentMismatch;
        public final List<String> mismatches = new ArrayList<String>();
        /** Whether a camera was baked. */
        public boolean hasCamera;

        public Clip clip;
    }

    // ==== keyframes =====================================================================================

    static void stepAt(Anm.Curve c, int t, int frameSize, float[] out) {
        int k = 0;
        if (c.times == null) {
            // Without key times, keys sit frameSize apart.
            k = Math.max(0, Math.min(c.keys - 1, t / Math.max(1, frameSize)));
        } else {
            // Takes the last key whose time is at or before t, stopping at the first later time. A
            // t before the first key still yields key 0.
            for (int i = 0; i < c.keys && c.times[i] <= t; i++) k = i;
        }
        for (int ch = 0; ch < c.width; ch++) out[ch] = c.values[k * c.width + ch];
    }

    /** Negate successive quaternions toward a continuous arc. {@code q} and {@code -q} share an orientation. */
    static void continuous(Anm.Curve c) {
        for (int k = 1; k < c.keys; k++) {
            int a = (k - 1) * 4, b = k * 4;
            float dot = c.values[a] * c.values[b] + c.values[a + 1] * c.values[b + 1]
                      + c.values[a + 2] * c.values[b + 2] + c.values[a + 3] * c.values[b + 3];
            // Each key is compared with its already adjusted predecessor, so the sign choice
            // carries along the whole curve.
            if (dot >= 0) continue;
            for (int ch = 0; ch < 4; ch++) c.values[b + ch] = -c.values[b + ch];
        }
    }

    /** Normalizes a quaternion, falling back on the fallback's (a 10-float pose's rotation, or a bare quaternion). */
    static void normalize(float[] q, int o, float[] identity) {
        float len = (float) Math.sqrt(q[o] * q[o] + q[o+1] * q[o+1] + q[o+2] * q[o+2] + q[o+3] * q[o+3]);
        if (len < 1e-6f || Float.isNaN(len)) {
            // A fallback of 10 or more floats is a pose, whose rotation starts at index 3.
            System.arraycopy(identity, identity.length >= 10 ? 3 : 0, q, o, 4);
            return;
        }
        len = 1f / len;
        for (int i = 0; i < 4; i++) q[o + i] *= len;
    }

    static boolean differs(float[] pose, int o, float[] bind) {
        for (int i = 0; i < 3; i++) if (Math.abs(pose[o + i] - bind[i]) > 1e-3f) return true;
        float dot = pose[o + 3] * bind[3] + pose[o + 4] * bind[4]
                  + pose[o + 5] * bind[5] + pose[o + 6] * bind[6];
        // The absolute dot treats q and -q as the same rotation.
        if (Math.abs(dot) < 0.9999998f) return true;
        for (int i = 7; i < 10; i++) if (Math.abs(pose[o + i] - bind[i]) > 2e-4f) return true;
        return false;
    }

    /** Group clips by role, in the order they appear. */
    public static Map<Integer, List<Clip>> byRole(CharacterData data) {
        // LinkedHashMap keeps roles in the order they first appear.
        Map<Integer, List<Clip>> m = new LinkedHashMap<Integer, List<Clip>>();
        if (data.clips == null) return m;
        for (Clip c : data.clips) {
            List<Clip> l = m.get(c.role);
            if (l == null) m.put(c.role, l = new ArrayList<Clip>());
            l.add(c);
        }
        return m;
    }
}
