package com.solsarex.port.s4l.anim;

import com.solsarex.port.s4l.asset.Xfbin;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * nuccChunkAnm reader.
 *
 * Entries name a clump, a joint and a kind, and each carries its own
 * curves. Each curve has its own format id, so they are read
 * interleaved, curve by curve.
 *
 * Timed formats store absolute key times; the others are sampled at
 * frame / frameSize. Unknown formats are rejected while reading.
 */
public final class Anm {

  public static final int KIND_JOINT = 1;
  public static final int KIND_CAMERA = 2;
  public static final int KIND_MATERIAL = 4;
  public static final int KIND_LIGHT_DIR = 5;
  public static final int KIND_LIGHT_POINT = 6;
  public static final int KIND_AMBIENT = 8;

  /** Curve component indices. */
  public static final int POSITION = 0;
  public static final int ROTATION = 1;
  public static final int SCALE = 2;
  public static final int VISIBILITY = 3;

  /** The clump a track set animates. */
  public static final class ClumpRef {
    public Xfbin.Ref clump;
    /** Joint targets, indexed by joint number. */
    public Xfbin.Ref[] joints;
    public Xfbin.Ref[] models;

    public String name() {
      // Falls back to "?" when clump is null.
      return clump == null ? "?" : clump.name;
    }
  }

  /** One clump/joint/kind record with its curves. */
  public static final class Entry {
    /** Index into clumps, or negative when the target is in others. */
    public int clump;
    public int joint;
    public int kind;
    public Xfbin.Ref target;
    public Curve[] curves;

    /** The curve carrying the given component (record index), if any. */
    public Curve curve(int comp) {
      // The first curve with that index wins. Returns null when no curve has it.
      for (Curve c : curves) if (c.index == comp) return c;
      return null;
    }
  }

  /** Decoded key stream; values is flat [key][width]. */
  public static final class Curve {
    public int index;
    public int format;
    public int keys;
    public int width;
    public int flags;
    /** null = keys sit at frameSize intervals. */
    public int[] times;
    public float[] values;

    /** Sample at the given frame, writing width components into out.
     *  Linear interpolation between neighbouring keys, clamped to the
     *  first and last key. */
    public void at(int frame, int frameSize, float[] out) {
      // With no keys, out is left unchanged.
      if (keys <= 0) return;
      int lo, hi;
      float f = 0f;
      if (times != null) {
        int last = keys - 1;
        // Frames before the first key or after the last clamp to that key.
        if (frame <= times[0]) {
          lo = hi = 0;
        } else if (frame >= times[last]) {
          lo = hi = last;
        } else {
          lo = 0;
          hi = last;
          // The loop keeps times[lo] <= frame < times[hi], so the divisor below is always
          // positive.
          while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= frame) lo = mid;
            else hi = mid;
          }
          // Example: keys at 10 and 20 with frame 15 give f = 0.5.
          f = (frame - times[lo]) / (float) (times[hi] - times[lo]);
        }
      } else {
        // Example: frameSize 100 and frame 250 give ft = 2.5, so keys 2 and 3 blend at 0.5.
        float ft = frame / (float) frameSize;
        // A single key is used as-is, which also keeps hi inside the array.
        if (ft <= 0 || keys == 1) {
          lo = hi = 0;
        } else if (ft >= keys - 1) {
          lo = hi = keys - 1;
        } else {
          lo = (int) ft;
          hi = lo + 1;
          f = ft - lo;
        }
      }
      // out needs at least width slots.
      for (int c = 0; c < width; c++) {
        float a = values[lo * width + c];
        out[c] = lo == hi ? a : a + (values[hi * width + c] - a) * f;
      }
    }
  }

  public String name;
  public int length;
  public int frameSize;
  public int loopFlag;
  /** Bytes after the last entry the decoders didn't consume. */
  public int unread;
  public final List<ClumpRef> clumps = new ArrayList<>();
  public Xfbin.Ref[] others = new Xfbin.Ref[0];
  /** Raw rows of four shorts each. */
  public int[] parents = new int[0];
  public final List<Entry> entries = new ArrayList<>();

  /** Extent of the animation in frames. */
  public int lastFrame() {
    // Example: length 3000 with frameSize 100 gives 30. A non-positive frameSize returns length
    // unchanged.
    return frameSize > 0 ? length / frameSize : length;
  }

  public static List<Anm> readAll(Xfbin x) throws IOException {
    List<Anm> out = new ArrayList<>();
    for (Xfbin.Chunk c : x.all("nuccChunkAnm")) out.add(read(c));
    return out;
  }

  public static Anm find(Xfbin x, String name) throws IOException {
    for (Xfbin.Chunk c : x.all("nuccChunkAnm")) {
      // Names match ignoring case. Only the first matching chunk is read, and null means none
      // matched.
      if (c.name.equalsIgnoreCase(name)) return read(c);
    }
    return null;
  }

  public static Anm read(Xfbin.Chunk chunk) throws IOException {
    ByteBuffer b = chunk.view();
    Xfbin.Page page = chunk.page;
    Anm a = new Anm();
    a.name = chunk.name;
    try {
      a.length = b.getInt();
      a.frameSize = b.getInt();
      int entryCount = u16(b);
      a.loopFlag = u16(b);
      int clumpCount = u16(b);
      // Both counts are summed because both index one shared array, others, read below.
      int jTotal = u16(b) + u16(b); // two counts, one shared array
      int mCount = u16(b);

      for (int i = 0; i < clumpCount; i++) {
        ClumpRef ref = new ClumpRef();
        ref.clump = page.extraRef(b.getInt());
        int jc = u16(b);
        int mc = u16(b);
        ref.joints = new Xfbin.Ref[jc];
        for (int j = 0; j < jc; j++) ref.joints[j] = page.extraRef(b.getInt());
        ref.models = new Xfbin.Ref[mc];
        for (int j = 0; j < mc; j++) ref.models[j] = page.extraRef(b.getInt());
        a.clumps.add(ref);
      }
      a.others = new Xfbin.Ref[jTotal];
      // Clump, joint and model refs resolve through extraRef, but others resolve through page.ref.
      for (int i = 0; i < jTotal; i++) a.others[i] = page.ref(b.getInt());

      // Each row is four shorts (signed, unsigned, signed, unsigned), stored flat, so row i starts
      // at i * 4.
      a.parents = new int[mCount * 4];
      for (int i = 0; i < mCount; i++) {
        int o = i * 4;
        a.parents[o] = b.getShort();
        a.parents[o + 1] = u16(b);
        a.parents[o + 2] = b.getShort();
        a.parents[o + 3] = u16(b);
      }

      for (int i = 0; i < entryCount; i++) {
        Entry e = new Entry();
        // Read signed so that a negative clump selects others instead of clumps.
        e.clump = b.getShort();
        e.joint = u16(b);
        e.kind = u16(b);
        int cc = u16(b);
        // A clump or joint index out of range leaves target null instead of failing.
        if (e.clump >= 0 && e.clump < a.clumps.size()) {
          Xfbin.Ref[] js = a.clumps.get(e.clump).joints;
          e.target = e.joint < js.length ? js[e.joint] : null;
        } else if (e.clump < 0 && e.joint < a.others.length) {
          e.target = a.others[e.joint];
        }
        e.curves = new Curve[cc];
        for (int k = 0; k < cc; k++) {
          Curve c = new Curve();
          c.index = u16(b);
          c.format = u16(b);
          c.keys = u16(b);
          c.flags = u16(b);
          e.curves[k] = c;
        }
        // Key data follows the curve headers; each curve's data is
        // padded to a multiple of 4 bytes.
        for (Curve c : e.curves) {
          // keyBytes rejects unknown ids here, so decode always fills values for curves that are
          // kept.
          int stride = keyBytes(c.format);
          if (stride < 0) {
            throw new IOException("curve format 0x" + Integer.toHexString(c.format));
          }
          // byteLen uses the key count before decode, because timed formats trim keys but the
          // trimmed bytes are still stored. Example: format 20 with 5 keys is 15 bytes, so the
          // next curve starts 16 bytes on.
          int at = b.position(), byteLen = stride * c.keys;
          // decode reads by absolute index and leaves the position alone, so the position is
          // advanced explicitly afterwards.
          decode(b, at, c);
          ((Buffer) b).position((at + byteLen + 3) & ~3);
        }
        a.entries.add(e);
      }
      // Bytes after the last entry are only counted, never parsed.
      a.unread = b.remaining();
    } catch (RuntimeException e) {
      // Buffer underflow and index errors arrive as RuntimeException and are rethrown with the
      // chunk name.
      throw new IOException("anm '" + chunk.name + "': " + e, e);
    }
    return a;
  }

  private static int u16(ByteBuffer b) {
    return b.getShort() & 0xFFFF;
  }

  /** Decode one curve's keys into times and values. Formats without a
   *  decoder leave values null. */
  private static void decode(ByteBuffer b, int at, Curve c) {
    switch (c.format) {
      case 12: // time + 1 float
      case 13:
        timed(b, at, c, 1);
        break;
      case 6:  // time + 3 floats
      case 23:
        timed(b, at, c, 3);
        break;
      case 10: // time + 4 floats
        timed(b, at, c, 4);
        break;
      case 5: // 3 x f32 vector
      case 8:
      case 14:
      case 21:
      case 25:
      case 26: {
        c.width = 3;
        c.values = new float[c.keys * 3];
        for (int i = 0; i < c.keys * 3; i++) {
          c.values[i] = b.getFloat(at + i * 4);
        }
        break;
      }
      case 16: { // 3 x i16 vector
        c.width = 3;
        c.values = new float[c.keys * 3];
        for (int i = 0; i < c.keys * 3; i++) {
          // Example: 4096 decodes to 1.0.
          c.values[i] = b.getShort(at + i * 2) / 4096f;
        }
        break;
      }
      case 20: { // 3 x u8 vector
        c.width = 3;
        c.values = new float[c.keys * 3];
        for (int i = 0; i < c.keys * 3; i++) {
          // Example: 255 decodes to 1.0.
          c.values[i] = (b.get(at + i) & 0xFF) / 255f;
        }
        break;
      }
      case 17: // quaternion as 4 x i16
      case 27:
        c.width = 4;
        c.values = new float[c.keys * 4];
        for (int i = 0; i < c.keys * 4; i++) {
          // Example: 16384 decodes to 1.0.
          c.values[i] = b.getShort(at + i * 2) / 16384f;
        }
        break;
      case 29: // i16 scalar
      case 15:
        c.width = 1;
        c.values = new float[c.keys];
        for (int i = 0; i < c.keys; i++) {
          c.values[i] = b.getShort(at + i * 2);
        }
        break;
      case 22: // scalar f32
      case 24:
      case 11:
        c.width = 1;
        c.values = new float[c.keys];
        for (int i = 0; i < c.keys; i++) {
          c.values[i] = b.getFloat(at + i * 4);
        }
        break;
      default:
        break; // unknown layout; values stay null
    }
  }

  private static void timed(ByteBuffer b, int at, Curve c, int width) {
    int n = c.keys;
    int stride = 4 + width * 4;
    // Trailing keys with a negative time are unused; drop them.
    while (n > 0 && b.getInt(at + (n - 1) * stride) < 0) n--;
    c.width = width;
    c.times = new int[n];
    c.values = new float[n * width];
    for (int i = 0; i < n; i++) {
      int p = at + stride * i;
      c.times[i] = b.getInt(p);
      for (int j = 0; j < width; j++) {
        c.values[i * width + j] = b.getFloat(p + 4 + j * 4);
      }
    }
    // From here on, keys counts decoded keys rather than stored ones.
    c.keys = n;
  }

  /** Bytes per key for a format id, -1 when unknown. */
  public static int keyBytes(int format) {
    // Must cover the same ids as decode and match AnmNodes.keyBytes, since a mismatch shifts every
    // later curve. Timed sizes are 4 bytes of time plus 4 per float. Example: format 10 is 4 + 4 *
    // 4 = 20.
    switch (format) {
      case 5: case 8: case 14: case 21: case 25: case 26: return 12;
      case 6: case 23: return 16;
      case 10: return 20;
      case 16: return 6;
      case 20: return 3;
      case 17: case 27: case 12: case 13: return 8;
      case 15: case 29: return 2;
      case 22: case 24: case 11: return 4;
      default: return -1;
    }
  }
}
